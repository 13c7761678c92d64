/*
 * Runs one command document, chosen by its name, and returns the handler's JSON report as a
 * string. Payload.fromName is tried first. When it yields a payload, that payload gets the
 * document's mode, target and file command id before it runs, and its error code, last message and
 * async status are copied here. Otherwise the name is compared against a fixed chain of strings.
 * Each match either calls a dedicated handler or writes straight to the wrapper's DB, and a name
 * that matches nothing throws. The getters reflect only the latest execute() call.
 */
package com.norvivel.android.mdm.safeclient.documents;

import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.receivers.KioskHelper;
import com.norvivel.android.mdm.safeclient.enterprise.AndroidEnterprise;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.norvivel.COSU;
import com.norvivel.android.mdm.safeclient.thirdparty.norvivel.Kiosk;
import com.norvivel.android.mdm.safeclient.thirdparty.norvivel.SecureFileContainerActivation;
import com.norvivel.android.mdm.safeclient.thirdparty.norvivel.SecureFileContainerBookmarksUpdate;

import org.json.JSONArray;
import org.json.JSONObject;

public class Document {
    private static final String TAG = Constants.TAG_PREFFIX + "Document";

    private final MDMWrapper _wrapper;

    private final JSONObject command;
    private final String name;
    /**
     * Passed on only to a payload, not to any of the named handlers.
     */
    private final int fileCommandId;
    /**
     * Stays 0 unless the payload, push-notification or antivirus branch sets it.
     */
    private int errorCode = 0;
    private String message;
    /**
     * Set only on the payload path. Any other name leaves it null.
     */
    private Payload.Async asyncStatus;

    public Document(MDMWrapper wrapper, String name, JSONObject command, int fileCommandId) {
        this._wrapper = wrapper;
        this.command = command;
        this.name = name;
        this.fileCommandId = fileCommandId;
    }

    public String execute() throws Exception {
        // optJSONObject gives null when "document" is missing or is not an object. That is why the
        // android-enterprise-issue-command branch, whose document is an array, reads command.get
        // directly.
        JSONObject docContent = command.optJSONObject("document");
        Payload payload = Payload.fromName(name, _wrapper, docContent);

        if (null != payload) {
            // An absent mode or target reaches the payload as an empty string, never null.
            payload.setMode(docContent.optString("mode", ""));
            payload.setTarget(docContent.optString("target", ""));
            payload.setFileCommandId(fileCommandId);
            payload.execute();

            // The report is taken after execute(), so it already holds the payload's final
            // results.
            String report = payload.getResults().toString();
            setErrorCode(payload.getErrorCode());
            setMessage(payload.getLastMessage());
            setAsyncStatus(payload.getAsyncStatus());

            return report;
        } else {
            if (name.equals("push-notification")) {
                // command.get throws JSONException when "document" is absent. The cast throws
                // ClassCastException when it is not an object.
                PushCommandActivation f = new PushCommandActivation(this._wrapper, (JSONObject) command.get("document"));
                String report = f.execute();
                // The error code is forced to 0 whatever status the report holds.
                setErrorCode(0);

                return report;
            } else if (name.equals("sfc-activation") ||
                    name.equals("secure-file-container")) {
                SecureFileContainerActivation f = new SecureFileContainerActivation((JSONObject) command.get("document"));
                f.execute();
                JSONObject results = f.getResults();
                _wrapper.trace("===> report = [" + results.toString() + "]");
                return results.toString();
            } else if (name.equals("sfc-bookmark-update")) {
                SecureFileContainerBookmarksUpdate bm = new SecureFileContainerBookmarksUpdate((JSONObject) command.get("document"));
                bm.execute();
                JSONObject results = bm.getResults();
                _wrapper.trace("===> report = [" + results.toString() + "]");
                return results.toString();
            } else if (name.equals("kiosk-activation-v1")) {
                Kiosk f = new Kiosk(this._wrapper.getAppContext(), (JSONObject) command.get("document"));
                f.execute();
                JSONObject results = f.getResults();
                _wrapper.trace("===> report = [" + results.toString() + "]");
                return results.toString();
            } else if (name.equals("kiosk-activation")) {
                // The raw document is stored under KioskConfiguration before executeV2 runs.
                // Afterwards the singleton's kiosk status is set to "ActivatedFromUI", whatever
                // the results say.
                _wrapper.getDB().setString(Constants.Keys.KioskConfiguration.toString(), String.valueOf(command.get("document")));
                Kiosk f = new Kiosk(this._wrapper.getAppContext(), (JSONObject) command.get("document"));
                f.executeV2();
                JSONObject results = f.getResults();
                MDMWrapper.getInstance().setKioskStatus("ActivatedFromUI");
                _wrapper.trace("===> report = [" + results.toString() + "]");
                return results.toString();
            } else if (name.equals("remove-kiosk")) {
                JSONObject doc = (JSONObject) command.get("document");
                // getString throws if "kioskPackage" is missing, so the exception goes to the
                // caller instead of becoming a report.
                JSONObject report = COSU.remove(doc.getString("kioskPackage"));
                _wrapper.trace("===> report = [" + report + "]");
                return report.toString();
            } else if (name.equals("remove-kiosk-by-admin")) {
                JSONObject report = KioskHelper.deactivateKioskByAdmin();
                _wrapper.trace("===> report = [" + report + "]");
                return report.toString();
            } else if (name.equals("android-enterprise-apply-policy")) {
                JSONObject o = AndroidEnterprise.applyPolicy((JSONObject) command.get("document"));
                Log.d(TAG, "### android-enterprise-apply-policy ==  " + command.get("document"));
                return o.toString();
            } else if (name.equals("android-enterprise-get-device-info")) {
                JSONObject o = AndroidEnterprise.getDeviceInfo();
                return o.toString();
            } else if (name.equals("android-enterprise-issue-command")) {
                JSONObject o = AndroidEnterprise.issueCommand((JSONArray) this.command.get("document"));
                return o.toString();
            } else if (name.equals("antivirus")) {
                Ikarus f = new Ikarus(docContent);
                f.execute();
                JSONObject results = f.getResults();
                _wrapper.trace("===> report = [" + results.toString() + "]");
                // Ikarus reports 0 on success and 411002 on failure, and that value is copied into
                // errorCode here.
                setErrorCode(f.getError());
                return results.toString();
            } else if (name.equals("app-configuration")) {
                AppConfiguration f = new AppConfiguration(docContent);
                f.execute();
                JSONObject results = f.getResults();
                _wrapper.trace("===> report = [" + results.toString() + "]");
                return results.toString();
            } else if (name.equals("afw-nfc-provisioning")) {
                // The whole document is kept as a string under AFW_NFC_Provisioning. The
                // remove-afw-nfc-provisioning branch below deletes that same key.
                MDMWrapper.getInstance().getDB().setString(Constants.Keys.AFW_NFC_Provisioning.toString(), docContent.toString());
                JSONObject o = new JSONObject();
                o.put("status", "success");
                return o.toString();
            } else if (name.equals("remove-afw-nfc-provisioning")) {
                MDMWrapper.getInstance().getDB().remove(Constants.Keys.AFW_NFC_Provisioning.toString());
                JSONObject o = new JSONObject();
                o.put("status", "success");
                return o.toString();
            } else if (name.equals("integrated-app-configuration")) {
                String remoteAppCode = docContent.getString("remoteAppCode");
                String content = docContent.getJSONObject("payload").toString();
                // The key is the app code, then "::", then the string form of RemotePayload. For
                // example, code "abc" gives "abc::" followed by that string, so each app code gets
                // its own stored payload.
                String container = remoteAppCode + "::" + Constants.Keys.RemotePayload;
                MDMWrapper.getInstance().getDB().setString(container, content);
                JSONObject o = new JSONObject();
                o.put("status", "success");
                return o.toString();
            }
            // Reached only when no branch above matched. Every matched branch returns first.
            throw new Exception("unknown document name: " + name);
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    private void setErrorCode(int code) {
        errorCode = code;
    }

    public void setAsyncStatus(Payload.Async status) {
        asyncStatus = status;
    }

    public Payload.Async getAsyncStatus() {
        return asyncStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
