package com.norvivel.android.mdm.safeclient.thirdparty.generic;

import android.app.Activity;
import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWPayload;
import com.norvivel.android.mdm.safeclient.thirdparty.huawei.HuaweiPayload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SafePayload;
import com.norvivel.android.mdm.safeclient.thirdparty.zebra.ZebraPayload;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the "actions" array of a task document one action at a time and collects one result object
 * per action under "action_results". Vendor subclasses override process() to add their own
 * packages.
 */
public class Payload {

    public static final String ESIM_ESIM_DOWNLOAD = "Waiting for eSIM download";
    public static final String ESIM_DELETION_MESSAGE = "Waiting for eSIM deletion";
    protected static final String TAG = Constants.TAG_PREFFIX + "PYLD";
    private final JSONObject tasks;
    private final JSONObject results;
    private final JSONArray action_results;
    /**
     * Zero means no error. A later non-zero code replaces an earlier one, but nothing here ever
     * resets it to zero.
     */
    private int errorCode = 0;
    private final Context context;
    private MDMWrapper wrapper;
    private JSONObject currentAction;
    private String name;
    private String currentPackage;
    private int fileCommandId;
    private String mode;
    private String target;
    private Activity callingActivity;
    private String lastMessage;
    private Async asyncStatus;

    protected Payload(Context context, JSONObject tasks, MDMWrapper wrapper) {
        setWrapper(wrapper);
        this.context = context;
        this.tasks = tasks;
        results = new JSONObject();
        action_results = new JSONArray();
        try {
            // The array is attached before any action runs. Results are appended to the same
            // instance later, so getResults() sees them without being re-put.
            results.put("action_results", action_results);
        } catch (JSONException e) {
            setErrorCode(411002);
            e.printStackTrace();
        }
    }

    /**
     * The three samsung names share one class. Any other name returns null, so callers must check.
     * A null name throws NullPointerException from the switch.
     */
    public static Payload fromName(String name, MDMWrapper wrapper, JSONObject tasks) {
        switch (name) {
            case "afw": {
                Payload payload = new AFWPayload(wrapper.getAppContext(), tasks, wrapper);
                payload.setName(name);
                return payload;
            }
            case "generic-mdm": {
                Payload payload = new Payload(wrapper.getAppContext(), tasks, wrapper);
                payload.setName(name);
                return payload;
            }
            case "samsung-mdm":
            case "samsung-knox":
            case "samsung-safe": {
                Payload payload = new SafePayload(wrapper.getAppContext(), tasks, wrapper);
                payload.setName(name);
                return payload;
            }
            case "huawei-mdm": {
                Payload payload = new HuaweiPayload(wrapper.getAppContext(), tasks, wrapper);
                payload.setName(name);
                return payload;
            }
            case "zebra-mdm": {
                Payload payload = new ZebraPayload(wrapper.getAppContext(), tasks, wrapper);
                payload.setName(name);
                return payload;
            }
        }
        return null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Zero is ignored, so a successful call cannot clear a failure recorded earlier in the same
     * payload.
     */
    public void setErrorCode(int errorCode) {
        if (errorCode != 0) {
            this.errorCode = errorCode;
        }
    }

    public void execute() throws Exception{
        executeAsArray();
    }


    private void executeAsArray() throws Exception{

        // A missing "actions" key leaves results empty and the error code at 0. A non-array value
        // throws ClassCastException out of execute().
        JSONArray actions = (JSONArray) tasks.opt("actions");
        if(actions==null){
            return;
        }
        for (int i = 0; i < actions.length(); i++) {
            // This cast is outside the try, so a non-object element aborts every action after it
            // instead of producing an error entry.
            JSONObject action = (JSONObject) actions.get(i);
            // A failure in one action becomes an error entry carrying that action's ref, and the
            // following actions still run.
            try {
                JSONObject result = executeSingleAction(action);
                action_results.put(result);
            } catch (Exception exc) {
                JSONObject mine = new JSONObject();
                mine.put("ref", action.optString("ref"));
                mine.put("status", "error");
                mine.put("message", exc.toString());
                action_results.put(mine);
                setErrorCode(411002);
            }
            if(Release.VERBOSE){
            }
        }
    }

    /**
     * "package" and "function" are required; getString throws JSONException, which the caller
     * records as an error entry. A missing or non-object "parameters" becomes an empty object.
     */
    private JSONObject executeSingleAction(JSONObject action) throws Exception{

        setCurrentAction(action);
        // documentName is filled from this payload's name only when the action does not already
        // carry one.
        if (!action.has("documentName")) {
            action.put("documentName", getName());
        }
        JSONObject resultAsObject = new JSONObject();
        String reference = action.optString("ref");
        String packageName = action.getString("package");
        String function = action.getString("function");
        resultAsObject.put("ref", reference);
        Call poly = null;
        JSONObject parms;
        try {
            parms = (JSONObject) action.get("parameters");
        } catch (Exception e) {
            parms = new JSONObject();
        }

        // Each failure still produces a Call, so a result is always built. The two linkage Errors
        // get their own tags, and any other Throwable is tagged SevereException.
        try {
            poly = process(resultAsObject, packageName, function, parms);
        } catch (NoClassDefFoundError e) {
            poly = new Call(this, resultAsObject, function, parms);
            poly.setFailure(Call.ErrorTag.NoClassDefFoundError, e.toString());
        } catch (NoSuchMethodError e) {
            poly = new Call(this, resultAsObject, function, parms);
            poly.setFailure(Call.ErrorTag.NoSuchMethodError, e.toString());
        } catch (Exception e) {
            show(e);
            poly = new Call(this, resultAsObject, function, parms);
            poly.setFailure(Call.ErrorTag.Exception, e.toString());
        } catch (Throwable e) {
            show(e);
            poly = new Call(this, resultAsObject, function, parms);
            poly.setFailure(Call.ErrorTag.SevereException, e.toString());
        }

        // process() returns null for a package name it does not recognise.
        if (poly == null) {
            poly = new Call(this, resultAsObject, function, parms);
            poly.setFailure(Call.ErrorTag.InvalidPackage);
        }

        setLastMessage(poly.getMessage());

        return poly.buildResult();

    }

    private void show(Throwable ex) {
        AppLog.e(TAG, ex.getMessage(), ex);
    }

    /**
     * Package names match ignoring case. Unknown names return null, which executeSingleAction
     * reports as InvalidPackage.
     */
    protected Call process(JSONObject resultAsObject, String packageName, String function, JSONObject parms)
            throws Exception {

        // Set before dispatch so handlers can read it through getCurrentPackage().
        setCurrentPackage(packageName);

        AppLog.i(TAG, "At Payload [" + packageName + "]");
        if (packageName.equalsIgnoreCase("PolicyManagement")) {
            return new CallPolicyManagement(this, resultAsObject, function, parms).execute();
        }
        if (packageName.equalsIgnoreCase("ConnectivityPolicy")) {
            return new CallConnectivityPolicy(this, resultAsObject, function, parms).execute();
        }
        if (packageName.equalsIgnoreCase("ThirdPartyApp")) {
            return new CallThirdPartyApp(this, resultAsObject, function, parms).execute();
        }
        if (packageName.equalsIgnoreCase("ManagedUsers")) {
            return new CallManagedUsers(this, resultAsObject, function, parms).execute();
        }
        return null;
    }

    public JSONObject getResults() {
        return results;
    }

    public Context getContext() {
        return context;
    }

    public MDMWrapper getWrapper() {
        return wrapper;
    }

    private void setWrapper(MDMWrapper wrapper) {
        this.wrapper = wrapper;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public JSONObject getCurrentAction() {
        return currentAction;
    }

    private void setCurrentAction(JSONObject currentAction) {
        this.currentAction = currentAction;
    }

    public String getCurrentPackage() {
        return currentPackage;
    }

    protected void setCurrentPackage(String currentPackage) {
        this.currentPackage = currentPackage;
    }

    public int getFileCommandId() {
        return fileCommandId;
    }

    public void setFileCommandId(int fileCommandId) {
        this.fileCommandId = fileCommandId;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public Activity getCallingActivity() {
        return callingActivity;
    }

    public void setCallingActivity(Activity activity) {
        this.callingActivity = activity;
    }

    public void setAsyncStatus(Async async) {
        this.asyncStatus = async;
    }

    public Async getAsyncStatus() {
        return this.asyncStatus;
    }

    public void setLastMessage(String message) {
        this.lastMessage = message;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public enum Async {
        ESIM_DOWNLOAD,
        KNOX_LICENSE_WAIT,
        WAIT_USER_APP_INSTALL,
        ESIM_DELETION
    }
}
