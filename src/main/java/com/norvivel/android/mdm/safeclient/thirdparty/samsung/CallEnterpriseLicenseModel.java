/*
 * Dispatches Knox and SAFE license commands by function name. The two activation branches pass the
 * request's keys to SAFE.reactivate and save the current action through SafeCompatibilityLayer.
 * The async variant also marks the payload as waiting for the user, stores a reminder record that
 * expires a day later, and may finish at once through automaticActivation. The simple* branches
 * call the Knox license manager or device policies directly, and deactivateKnoxLicense uses a
 * token kept in the wrapper's shared storage. execute declares Exception, and exceptions from
 * these calls propagate to the caller rather than being caught here.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.app.Activity;
import android.content.Intent;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.data.SharedStorageUID;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.ui.ActivateSAFE;
import com.norvivel.android.mdm.safeclient.ui.KnoxLicense;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import org.json.JSONObject;

public class CallEnterpriseLicenseModel extends Call {

    private static final String TAG = Constants.TAG_PREFFIX + "ELM";

    public CallEnterpriseLicenseModel(Payload payload, JSONObject request, String context, JSONObject additional) {

        super(payload, request, context, additional);
    }

    @Override
    public Call execute() throws Exception {

        if (is("activateLicenseAsync")) {

            // The mode is stored only when supplied, so an earlier stored mode stays in effect
            // otherwise; automaticActivation reads it below.
            if (has("knox_activation_mode")) {
                MDM.DB().setLong(Constants.Keys.KnoxActivationMode.name(),getI("knox_activation_mode"));
            }

            SAFE.reactivate(getPayload().getWrapper(), optS("key"), optS("knoxLicense"), optS("knox30Key"), optS("knox30BackwardsKey"));
            SafeCompatibilityLayer.saveActivationParameters(getPayload().getCurrentAction());

            // Success here only means the request was accepted. KNOX_LICENSE_WAIT marks the
            // payload as waiting for the user to finish activation.
            setStatus(Status.success);
            setMessage("Waiting for user");
            getPayload().setAsyncStatus(Payload.Async.KNOX_LICENSE_WAIT);

            // Save a reference to this request...
            JSONCursor data = new JSONCursor();
            data.put("safeKey", optS("key"));
            data.put("knoxKey", optS("knoxLicense"));
            data.put("knox30Key", optS("knox30Key"));
            // Expiry is now plus 86,400,000 ms, which is 24 hours; a request made at t ms expires
            // at t + 86400000.
            data.put("expires", System.currentTimeMillis() + 86400000L);
            data.put("fileCommandId", getPayload().getFileCommandId());
            data.put("currentAction", getPayload().getCurrentAction());
            // Upserting under one fixed key keeps a single reminder, so each newer async
            // activation replaces the previous record.
            MDMWrapper.getInstance().getDB().upsert(Constants.Collections.Policies.toString(),
                    Constants.Keys.ELM_ActivationReminder.toString(), data);

            // Automatic activation is tried first when the request asks for it, then again when
            // MDM.SU() holds and the stored SEC_PROFILE_AUTO_KNOX value is "1". A null result
            // falls through to return this, keeping the waiting state.
            if (getB("automaticAcceptance")) {
                CallEnterpriseLicenseModel elm = automaticActivation();
                if (elm != null) {
                    return elm;
                }
            }

            if (MDM.SU()) {
                String secModeSu = MDMWrapper.loadString(ApplicationContext.getContext(), "SEC_PROFILE_AUTO_KNOX");
                if (StringHelper.equals(secModeSu, "1")) {
                    CallEnterpriseLicenseModel elm = automaticActivation();
                    if (elm != null) {
                        return elm;
                    }
                }
            }

        } else if (is("activateLicense")) {

            // Synchronous variant: it runs the same reactivation and saves the same parameters,
            // but sets no status, reminder or automatic activation here.
            SAFE.reactivate(getPayload().getWrapper(), optS("key"), optS("knoxLicense"), optS("knox30Key"), optS("knox30BackwardsKey"));
            SafeCompatibilityLayer.saveActivationParameters(getPayload().getCurrentAction());

        } else if (is("simpleDeactivateLicense")) {
            // The licenseKey goes straight to the Knox license manager, and success is set as soon
            // as the call returns.
            KnoxEnterpriseLicenseManager lm = KnoxEnterpriseLicenseManager.getInstance(getContext());
            String key = getS("licenseKey");
            lm.deActivateLicense(key);
            setSuccess(null);

        } else if (is("simpleReactivateLicense")) {
            KnoxEnterpriseLicenseManager lm = KnoxEnterpriseLicenseManager.getInstance(getContext());
            String key = getS("licenseKey");
            lm.activateLicense(key);
            setSuccess(null);

        } else if (is("simpleTestLicense")) {

            // Applies a fixed time zone and allows firmware auto-update, then reports success if
            // neither call throws.
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(getContext());
            edm.getDateTimePolicy().setTimeZone("America/Sao_Paulo");

            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance(getContext());
            ekm.getAdvancedRestrictionPolicy().allowFirmwareAutoUpdate(true);

            setSuccess(null);
        } else if (is("deactivateKnoxLicense")) {

            // With no token stored, the command fails through mustBeTrue(false) and nothing is
            // removed.
            String token = getPayload().getWrapper().getDB().getString(SharedStorageUID.Names.TemporaryKnoxEnterpiseLicense.toString(), null);
            if (token != null) {
                KnoxCompatibilityLayer.removeLicense(getContext(), token);
                mustBeTrue(true);
            } else {
                mustBeTrue(false);
            }

        } else if (is("reactivateLicense")) {

            return reactivate();
        } else {
            // Unknown names fail with UnknownFunction and error code 411005, as in the FOTA
            // handler.
            setFailure(ErrorTag.UnknownFunction);
            getPayload().setErrorCode(411005);
        }
        return this;
    }

    /**
     * Completes activation only when the stored mode is exactly 3 (the default is 0 when none was
     * stored). It turns the ActivateSafe policy off, starts KnoxLicense.TT_activate, sets success
     * and returns this. Any other mode returns null, so the caller keeps its waiting state.
     */
    private CallEnterpriseLicenseModel automaticActivation() {
        // try automated update

        AppLog.i(TAG, "Autoupdating KNOX");

        long mode = MDM.DB().getLong(Constants.Keys.KnoxActivationMode.name(), 0);
        if (mode == 3L) {
            PolicyHelper.setPolicy(Constants.PolicyType.ActivateSafe, false);
            KnoxLicense.TT_activate(getContext());
            setSuccess(null);
            return this;
        }
        return null;
    }


    /**
     * Opens ActivateSAFE as the root of a fresh task, because FLAG_ACTIVITY_CLEAR_TASK combined
     * with NEW_TASK clears any existing task for it first.
     */
    public static void showActivationForSAFE(Activity context) {

        Intent i = new Intent(context, ActivateSAFE.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    /**
     * Follows the same rules as the FOTA handler's reactivate. A non-empty knoxLicense goes to
     * KnoxCompatibilityLayer, an empty one fails with InvalidParameters, and a "key" field alone
     * starts SafeCompatibilityLayer with the "license" value.
     */
    private Call reactivate() {

        if (contains("knoxLicense")) {
            if (getS("knoxLicense").length() > 0) {
                KnoxCompatibilityLayer.reactivateLicense(getContext(), getS("knoxLicense"));
                return setSuccess(null);
            }
        } else if (contains("key")) {
            SafeCompatibilityLayer.activateLicense(getContext(), getS("license"));
            return setSuccess(null);
        }
        return setFailure(ErrorTag.InvalidParameters);
    }
}
