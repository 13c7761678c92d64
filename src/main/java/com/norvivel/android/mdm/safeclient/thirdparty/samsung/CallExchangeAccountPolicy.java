/*
 * Runs Exchange account commands against the Knox Exchange account policy, which is chosen for
 * each call by the payload's transparency setting. execute() first picks the policy object (SAFE
 * or Knox) and then dispatches on the function name to add, query, sync or delete accounts. It
 * reads every input from the call parameters through getS, getI and getB. Account additions share
 * notifyOthers, which broadcasts an accounts-changed event only for a non-negative response code.
 * The advanced path may first run certificate calls through CallSecurityPolicy, and it registers a
 * receiver for the add result. Deletion first tries an account ID stored in the wrapper's DB under
 * an md5-derived key, then looks the account up by user, domain and host.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.IntentFilter;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;
import com.norvivel.android.mdm.safeclient.ui.AppToast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class CallExchangeAccountPolicy extends Call {

    /**
     * Set to true only when execute() takes the Knox path; it stays false on the SAFE path and
     * when the transparency check fails.
     */
    private boolean container = false;

    public CallExchangeAccountPolicy(Payload p,
                                     JSONObject result,
                                     String function,
                                     JSONObject parameters) {
        super(p, result, function, parameters);
    }

    /**
     * Returns the MD5 of the string's bytes (platform default charset) as lowercase hex, two
     * characters per byte, so the result is 32 characters long. It returns an empty string if MD5
     * is unavailable.
     */
    public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a signed byte into 0..255 before formatting. For
                // example, byte -1 becomes 255 and gives "ff", while byte 0x0A gives "a", which
                // the loop below pads to "0a".
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public Call execute() throws Exception {
        ExchangeAccountPolicy eap = null;

        EnterpriseDeviceManager edm = KNOX3.enterprise();

        // SAFE takes priority: the Knox compatibility layer is used only when the SAFE check
        // fails. When neither check passes, the call fails before any function is dispatched.
        if (((SafePayload) this.getPayload()).getTransparency().isUseSafe(this)) {
            eap = edm.getExchangeAccountPolicy();
            MDMLogger.writeDebug("MDMClient", "using SAFE");
        } else if (((SafePayload) this.getPayload()).getTransparency().isUseKnox(this)) {
            eap = KnoxCompatibilityLayer.getExchangePolicy();
            setContainer(true);
            MDMLogger.writeDebug("MDMClient", "using KNOX");
        } else {
            setFailure(ErrorTag.InvalidTransparency);
            return this;
        }
        MDMLogger.writeDebug("MDMClient", "function=" + getFunction());
        // These three names build the account from only the five constructor fields. The response
        // code is broadcast about and then checked, so the broadcast happens before any failure is
        // recorded.
        if (is("addNewAccountV1") || is("addNewAccountSimple") || is("addNewAccountSmall")) {

            ExchangeAccount account = new ExchangeAccount(
                    getS("emailAddress"),
                    getS("easUser"),
                    getS("easDomain"),
                    getS("serverAddress"),
                    getS("serverPassword"));
            long responseCode = eap.addNewAccount(account);
            notifyOthers(eap, responseCode);
            mustBeNonNegative(responseCode);
        }

        else if (is("addNewAccountV2") || is("addNewAccountMedium")) {
            ExchangeAccount account = new ExchangeAccount(
                    getS("emailAddress"),
                    getS("easUser"),
                    getS("easDomain"),
                    getS("serverAddress"),
                    getS("serverPassword"));
            // After the base fields, optional settings are copied from parameters. serverAddress
            // and serverPassword are assigned again with the same values that were given to the
            // constructor.
            account.syncLookback = getI("syncLookback");
            account.syncInterval = getI("syncInterval");
            account.isDefault = getB("isDefault");
            account.senderName = getS("senderName");
            account.protocolVersion = getS("protocolVersion");
            account.signature = getS("signature");
            account.emailNotificationVibrateAlways = getB("emailNotificationVibrateAlways");
            account.serverAddress = getS("serverAddress");
            account.useSSL = getB("useSSL");
            account.acceptAllCertificates = getB("acceptAllCertificates");
            account.serverPassword = getS("serverPassword");
            account.serverPathPrefix = getS("serverPathPrefix");

            long responseCode = eap.addNewAccount(account);
            notifyOthers(eap, responseCode);
            mustBeNonNegative(responseCode);
        } else if (is("addNewAccount") || is("addNewAccountAdvanced")) {
            AppLog.i(TAG, "using advanced");
            // The advanced variants delegate everything, including setting the call's result, to
            // createExchangeAccountUsingSAFE.
            createExchangeAccountUsingSAFE(eap, this);
        } else if (is("getDeviceId")) {
            String deviceID = eap.getDeviceId();
            try {
                // The toast is shown only in verbose builds. Any Throwable it raises is logged, so
                // it can never prevent the result from being set below.
                if (Release.VERBOSE) {
                    AppToast.makeText(41, getContext(), "device id:" + deviceID);
                }
            } catch (Throwable t) {
                AppLog.e(TAG, t.getMessage());
            }
            if (deviceID == null)
                notFound();
            else
                setSuccess(deviceID);
        } else if( is("setDataSyncs")){
            // A returned ID of zero or less is treated as no matching account, and the call
            // reports notFound without changing sync settings.
            long id = eap.getAccountId(getS("easDomain"), getS("easUser"), getS("activeSyncHost"));
            if( id > 0 ) {
                boolean success = eap.setDataSyncs(getB("syncCalendar"), getB("syncContacts"), getB("syncTasks"), getB("syncNotes"), id);
                mustBeTrue(success);
            } else {
                notFound();
            }
        } else if (is("removePendingAccount")) {
            eap.removePendingAccount(
                    getS("emailAddress"),
                    getS("easUser"),
                    getS("easDomain"),
                    getS("activeSyncHost")
            );
        } else if (is("deleteAccount")) {
            // look up an account ID stored under a hash of user, domain and host
            String hash = "k" + getS("easUser") + "|"
                    + getS("easDomain") + "|"
                    + getS("activeSyncHost");
            // For user "u", domain "d" and host "h", the hashed text is "ku|d|h", and the key is
            // "ExchangeAccount_" followed by its 32-character md5.
            String key = "ExchangeAccount_" + md5(hash);

            String id = this.getPayload().getWrapper().getDB().getString(key, null);
            if (id != null) {
                try {
                    // Only a successful delete removes the stored key and returns early. A failed
                    // delete or an ID that can't be parsed falls through to the lookup by user,
                    // domain and host.
                    if (eap.deleteAccount(Long.parseLong(id))) {
                        this.getPayload().getWrapper().getDB().remove(key);
                        setSuccess(null);
                        return this;
                    }
                } catch (Exception e) {
                    AppLog.w(TAG, "parsing ea account id:" + e.getMessage());
                }
            }

            // This fallback lookup runs whenever there is no stored ID, the stored ID is
            // unparsable, or the delete by stored ID returned false.
            long accountId = eap.getAccountId(getS("easDomain"), getS("easUser"), getS("activeSyncHost"));
            if (accountId > 0) {
                mustBeTrue(eap.deleteAccount(accountId));
            } else {
                if (has("useEmailFallback")) {
                    getB("useEmailFallback");
                }
                notFound();
            }
        } else {
            // An unrecognised function name records this numeric error code on the payload as well
            // as the UnknownFunction tag.
            this.getPayload().setErrorCode(411005);
            setFailure(ErrorTag.UnknownFunction);
        }
        return this;
    }

    /**
     * SAFE specific implementation
     */
    private void createExchangeAccountUsingSAFE(ExchangeAccountPolicy eap, CallExchangeAccountPolicy call) {

        // With a SCEP URL, key storage is unlocked before a user certificate is enrolled from the
        // same parameters and result. A failed enrolment is logged and stops account creation.
        if (has("scepUrl")) {
            try {
                new CallSecurityPolicy(
                        this.getPayload(),
                        this.getResult(),
                        "unlockKeyStorage",
                        this.getParameters()).execute();
                CallSecurityPolicy cetc =
                        new CallSecurityPolicy(
                                this.getPayload(),
                                this.getResult(),
                                "enrollUserCertificate",
                                this.getParameters());
                cetc.execute();
                if (cetc.getMessage() != null) {
                    AppLog.e(TAG, "certificate enrollment failed:" + cetc.getMessage());
                    setFailure(ErrorTag.Unspecified, "certificate enrollment: " + cetc.getMessage());
                    return;
                }
            } catch (Exception e) {
                // An exception from either security call is only logged, so account creation
                // continues. Only a message left on the enrolment call stops it.
                AppLog.e(TAG, "certificate enrollment failed:" + e.getMessage());
            }

        }

        ExchangeAccount account = new ExchangeAccount(
                getS("emailAddress"),
                getS("easUser"),
                getS("easDomain"),
                getS("serverAddress"),
                getS("serverPassword"));
        account.syncLookback = getI("syncLookback");
        account.syncInterval = getI("syncInterval");
        account.isDefault = getB("isDefault");
        account.senderName = getS("senderName");
        account.protocolVersion = getS("protocolVersion");
        account.signature = getS("signature");
        account.emailNotificationVibrateAlways = getB("emailNotificationVibrateAlways");
        account.serverAddress = getS("serverAddress");
        account.useSSL = getB("useSSL");
        account.acceptAllCertificates = getB("acceptAllCertificates");
        account.serverPassword = getS("serverPassword");
        account.serverPathPrefix = getS("serverPathPrefix");
        account.displayName = getS("displayName");
        account.peakStartTime = getI("peakStartTime");
        account.peakEndTime = getI("peakEndTime");
        account.peakDays = getI("peakDays");
        account.offPeak = getI("offPeakSyncSchedule");
        account.roamingSchedule = getI("roamingSyncSchedule");
        account.retrivalSize = getI("retrivalSize");
        account.periodCalendar = getI("periodCalendar");
        account.isNotify = getB("isNotify");
        account.syncContacts = getI("syncContacts");
        account.syncCalendar = getI("syncCalendar");

        // Certificate data is taken only when the key is present and is converted to bytes with
        // the platform default charset. Otherwise the field is null.
        account.certificateData = !has("certificate_data") ? null : getS("certificate_data").getBytes();
        account.certificatePassword = getS("certificate_password");
        account.certificateAlias = getS("certificateAlias");
        long responseCode = eap.addNewAccount(account);
        notifyOthers(eap, responseCode);
        // The response code checked here comes from the synchronous addNewAccount call. Any later
        // outcome is handled by the receiver registered below.
        mustBeNonNegative(responseCode);

        // the result of the account creation arrives as a broadcast
        IntentFilter filterRegisterReceiver = new IntentFilter(
                "com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT");
        // The receiver is given the same parameters the account was built from, and it is
        // registered on the application context rather than the call's context.
        ExchangeAccountCreationReceiver e = new ExchangeAccountCreationReceiver(getParameters());
        ApplicationContext.getContext().registerReceiver(e, filterRegisterReceiver);
    }

    /**
     * Broadcasts an accounts-changed event only for response codes of zero or more. Any Throwable
     * from the broadcast is logged, so it never changes the call's result.
     */
    private void notifyOthers(ExchangeAccountPolicy eap, long responseCode) {
        if (responseCode >= 0) {
            try {
                eap.sendAccountsChangedBroadcast();
            } catch (Throwable t) {
                AppLog.w(TAG, t.getMessage());
            }
        }
    }

    public boolean isContainer() {
        return container;
    }

    public void setContainer(boolean container) {
        this.container = container;
    }
}
