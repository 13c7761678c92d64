/*
 * Runs one synchronization round with the MDM server and applies the reply to the device. connect
 * either polls an earlier queued answer with a GET on async_response.php, or gathers inventory
 * through MDMDataGathering and posts it to engine.php. A 409 "token not found" reply during
 * polling falls back to that post. The reply is parsed into MDMServerParsedValues: a QUEUED status
 * stores the token and expiry on the wrapper and ends with a Queued exception, while any other
 * status clears the queue and applyChanges writes settings and policies through the wrapper and
 * its database. The last URL and post body are kept in static fields, and the parsed values stay
 * in an instance field that getHasNewFileCommands reads.
 */
package com.norvivel.android.mdm.safeclient.main;

import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.ParameterChangeDetector;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.base.web.Android11_Authentication;
import com.norvivel.android.mdm.safeclient.base.web.HTTPPostConnection;
import com.norvivel.android.mdm.safeclient.base.web.HTTPS_SafeGet;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.base.web.HttpErrorException;
import com.norvivel.android.mdm.safeclient.base.web.HttpResonse;
import com.norvivel.android.mdm.safeclient.exceptions.DeviceException;
import com.norvivel.android.mdm.safeclient.exceptions.MDMServerResponseException;
import com.norvivel.android.mdm.safeclient.main.pinning.CertificatePinningHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.AsyncOperationsHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.AuditLogPolicy;
import com.norvivel.android.mdm.safeclient.ui.AntiDozeHelper;
import com.norvivel.android.mdm.safeclient.ui.LocationPolicyManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDMServerConnection {
    private final MDMDataGathering dataGatherer;
    /**
     * Set on each inventory post before the request goes out, so they hold the latest request even
     * when it then fails; the GET polling path leaves them unchanged.
     */
    public static StringBuffer lastPost = null;
    public static String lastUrl = null;
    private static final String TAG = Constants.TAG_PREFFIX + "MDMS";
    private final MDMWrapper wrapper;
    /**
     * Assigned by connect after a successful parse; it stays null until then, and
     * getHasNewFileCommands checks for that.
     */
    private MDMServerParsedValues values = null;
    /**
     * Only read and written through isManualBackup and setManualBackup; nothing in this class acts
     * on it.
     */
    private boolean _manual_backup = false;

    public MDMServerConnection(MDMWrapper wrapper) {
        this.wrapper = wrapper;
        this.dataGatherer = new MDMDataGathering();
    }

    /**
     * Expects data_items to hold "url" and "password". Returns normally only after a non-queued
     * reply has been applied. A queued reply, a too-early retry, an HTTP or //MDM// server error
     * and a parse failure each end in MDMServerResponseException.
     */
    public void connect(JSONCursor data_items)
            throws JSONException, DeviceException, CertificateException, KeyStoreException, IOException, InterruptedException, HttpErrorException, MDMServerResponseException {
        String response = "";

        String url = data_items.getString("url");
        String pwd = data_items.getString("password");

        String baseUrl = url;
        if (!baseUrl.endsWith("/mobile")) {
            baseUrl += "/mobile";
        }
        url = baseUrl + "/engine.php";

        // let's check for the Queued tokens
        boolean gatherData = true;
        boolean postData = false;
        long expiration = wrapper.getQueuedTokenExpiration();
        // A queued token is followed only while its expiration lies in the future; an expiration
        // of 0 means no token, so the normal post is made.
        if (expiration > 0 && System.currentTimeMillis() < expiration) {
            long force = MDMWrapper.getInstance().getDB().getLong(Constants.Keys.LastManualForceConnect.name(), 0);
            // A nonzero LastManualForceConnect lets a manual connect poll the token at once;
            // resetting it makes that work only for one call.
            if (force != 0) {
                // basically this is a manual override attempt
                MDMWrapper.getInstance().getDB().setLong(Constants.Keys.LastManualForceConnect.name(), 0);
            } else {
                long asyncResponse = wrapper.getQueuedTokenAsyncResponse();
                // With no async-response signal and no forced connect, polling before the
                // expiration is refused as TooSoon and no request is sent.
                if (asyncResponse == 0) {
                    throw new MDMServerResponseException()
                            .setType(MDMServerResponseException.Type.TooSoon);
                }
            }

            // in this case, we will do a Get operation
            url = baseUrl + "/async_response.php?t=" + wrapper.getQueuedToken();
            // Polling replaces the inventory post, and the GET body is then parsed as the server
            // answer.
            gatherData = false;
            postData = true;
        }

        if (postData) {
            try {
                Log.w(TAG, "Connecting [GET]...");

                HttpResonse httpResonse = new HTTPS_SafeGet().connect(url);

                // Any code other than 200 counts as an error; both branches decode the body as
                // UTF-8 so the server text can be checked or logged.
                if (httpResonse.getResponseCode() == 200) {
                    response = new String(httpResonse.getData(), StandardCharsets.UTF_8);
                } else {
                    // error
                    response = new String(httpResonse.getData(), StandardCharsets.UTF_8);
                    if (httpResonse.getResponseCode() == 409) {
                        // we need to handle this for posible server migration
                        if (response.startsWith("//MDM//Passed response token not found")) {
                            // reset values
                            url = baseUrl + "/engine.php";
                            wrapper.setQueuedToken(null);
                            wrapper.setQueuedTokenExpiration(0);
                            wrapper.setQueuedAsyncResponse(0);

                            gatherData = true;
                            postData = true;
                        } else {
                            // this will be logged in the normal error
                            throw new Exception("Invalid HTTP error code " + httpResonse.getResponseCode() + " " + response);
                        }
                    } else {
                        // this will be logged in the normal error
                        throw new Exception("Invalid HTTP error code " + httpResonse.getResponseCode() + " " + response);
                    }
                }
            } catch (Exception exc) {
                // Every failure in the GET, including the exceptions thrown just above, is logged
                // and rethrown as MDMServerResponseException with only the message.
                AppLog.w(TAG, exc.getMessage(), exc);
                throw new MDMServerResponseException(exc.getMessage());
            }
        }

        if (gatherData) {
            VisualStatusHelper.setStatus(VisualStatus.GatheringInventory);
            long startedMillis = System.currentTimeMillis();
            // The gatherer receives this connection as well, so it can call back into it while it
            // builds the post parameters.
            HTTPURLParameter parameter = dataGatherer.gatherData(url, pwd, this.wrapper, data_items, this);
            long finishedMillis = System.currentTimeMillis();

            long elapsed = finishedMillis - startedMillis;
            AppLog.i(TAG, "Data gathering in " + elapsed + " ms");
            // Recorded before the network call, so they describe the attempt even when
            // connectNormal throws.
            lastUrl = url;
            lastPost = parameter.buildPost();

            response = connectNormal(parameter);

            // A body starting with //MDM// is a server-side error; the marker is stripped, so
            // "//MDM//Bad password" becomes the message "Bad password".
            if (response.startsWith("//MDM//")) {
                // an error
                Log.w(TAG, "MDM Server error: " + response);
                throw new MDMServerResponseException(response.substring("//MDM//".length()));
            }
        }

        try {
            // The count of earlier applied replies goes to the parser; it is raised only at the
            // end of connect, after applyChanges has returned.
            long successful_responses = this.wrapper.getDB().getLong("valid_connection_count", 0);
            values = MDMServerResponseParser.parse(wrapper, response, successful_responses);
        } catch (Exception exc) {
            throw new MDMServerResponseException().setType(MDMServerResponseException.Type.ParsingError)
                    .setOriginalException(exc);
        }

        // Even a fresh post can be answered with QUEUED. With expiration_seconds of 300 the expiry
        // becomes now plus 300000 ms, and until then later calls poll the token or are refused as
        // TooSoon.
        if (values.status != null &&
                values.status.equalsIgnoreCase("QUEUED")) {
            wrapper.setQueuedToken(values.token);
            // calculate the expiration
            expiration = System.currentTimeMillis() + values.expiration_seconds * 1000;
            ConnectionHelper.onQueued();
            wrapper.setLastConnectionTime(System.currentTimeMillis());
            wrapper.setQueuedTokenExpiration(expiration);
            wrapper.setLastConnectionTime(System.currentTimeMillis());
            wrapper.setQueuedAsyncResponse(0);
            AppLog.i(TAG, "Queued response");

            // Queued is reported as an exception so callers stop here, and nothing from this reply
            // is applied.
            throw new MDMServerResponseException().setType(MDMServerResponseException.Type.Queued);
        }

        ConnectionHelper.onServerSuccessfulResponse();

        // A non-queued answer uses up any pending token, so the next round posts fresh inventory.
        wrapper.setQueuedToken(null);
        wrapper.setQueuedTokenExpiration(0);
        wrapper.setQueuedAsyncResponse(0);

        MDMWrapper.getInstance().getDB().setString(Constants.Keys.LastSentSessionKey.name(), MDMWrapper.getInstance().getSessionKey());

        // applyChanges receives baseUrl, which ends in /mobile and not in engine.php, and compares
        // it with the activation URL built from the reply.
        applyChanges(baseUrl, pwd, values);

        wrapper.setLastConnectionTime(System.currentTimeMillis());
        wrapper.clearLastFailedConnectionTime();
        // Reached only after applyChanges returns; an exception there leaves the stored
        // parameters, the failure time and the counter unchanged.
        wrapper.storeLastSuccessfulConectionParameters(data_items);
        dataGatherer.postCleanup(wrapper);

        long valid_connections_count = wrapper.getDB().getLong("valid_connection_count", 0);
        wrapper.getDB().putLong("valid_connection_count",
                valid_connections_count + 1);

        AntiDozeHelper.protect();
    }

    private String connectNormal(HTTPURLParameter parameter) throws CertificateException, KeyStoreException, IOException, InterruptedException, HttpErrorException {
        // the normal flow
        return new HTTPPostConnection(parameter, true).connect();
    }

    /**
     * Writes each parsed value into the wrapper, its database or shared storage, then runs
     * wrapper.applyPolicies. Tags such as [NEW_POLICIES] collected along the way become one
     * audit-log entry.
     */
    private void applyChanges(String url, String pwd, MDMServerParsedValues values) throws JSONException, DeviceException {

        StringBuilder stringBuilder = new StringBuilder();
        long start = System.currentTimeMillis();
        AppLog.i(TAG, "Successful response [START]");

        String new_activation_url = MDMWrapper.generateFullActivationURL(values.web, values.pwd, values.page, values.port);

        // A version starting with "5" passes removeExisting false to every upsert below; a null or
        // any other version, the empty default included, passes true.
        boolean removeExisting = true;
        if (values.version == null) {
            removeExisting = true;
        } else {
            if (values.version.startsWith("5")) {
                removeExisting = false;
            }
        }

        // This runs after new_activation_url was built, so that URL uses the server's own pwd even
        // when empty, while the comparison and the activations below use the filled-in one.
        if (StringHelper.isEmpty(values.pwd)) {
            // if empty, the state does not change
            values.pwd = pwd;
        }
        
        if (new_activation_url != null && new_activation_url.length() > 0) {
            // Activation with the full URL happens only when the URL or password differ from the
            // ones used for this connection; the activation by parts below runs every time.
            if (!new_activation_url.equals(url) || !StringHelper.equals(pwd, values.pwd)) {
                // there seems to be a new activation/password
                // do not resgister the URL multiple times

                stringBuilder.append("[NEW_ACTIVATION]");

                wrapper.activate(new_activation_url, values.pwd, null);
            }
        }
        
        // (B.04)
        wrapper.activate(
                values.web, values.pwd, values.page, values.port, null, null);

        // Reads the values field, which connect set to the same object passed in here.
        if (getHasNewFileCommands()) {

            stringBuilder.append("[NEW_FILE_COMMANDS]");

            ProcessLocalApkInstallation.run(values.fileCommands);
            wrapper.pushFileCommands(values.fileCommands);
        }

        // mid-version handling
        wrapper.getDB().setString(Constants.Keys.SSPEnabled.toString(), values.ssp_enabled);

        if (values.getOwnership() != null) {
            wrapper.getDB().setString(Constants.Keys.Ownership.toString(), values.getOwnership());
        }

        if (!StringHelper.isEmpty(values.version))
            wrapper.getDB().setString(Constants.Keys.ServerVersion.toString(), values.version);

        // Negative means the field kept the -1 default of MDMServerParsedValues, that is, the
        // reply did not set it.
        if (values.disabled_flags >= 0) {
            // otherwise just do not change it
            wrapper.setDisabledFlags(values.disabled_flags);
        }
        if (values.enablemanualbackup >= 0) {
            // otherwise just do not change it
            wrapper.setManualBackupFlags(values.enablemanualbackup);
        }
        // add any new ssid
        if (values.getAccessPoints().size() > 0) {
            wrapper.trace("Some access points have been defined in the server");
            wrapper.saveAccessPoints(values.getAccessPoints());
        }

        // Each policy is stored under POLICY_ plus its type, so type "wifi" goes to POLICY_wifi;
        // the tag is added once per policy, so three policies add it three times.
        for (JSONCursor policy : values.policies) {
            String globalPolicyName = "POLICY_" + policy.getString("type");

            wrapper.getDB().upsert(globalPolicyName, policy, removeExisting);

            stringBuilder.append("[NEW_POLICIES]");
        }
        // theese are about IMSI messaging and evaulation
        wrapper.sharedStorage.putInt("IMSI_CHECK", values.getImsiCheck());

        wrapper.getDB().upsert("mandatory_app_policy", JSONCursor.fromArray(values.mandatory_app_policy), removeExisting);
        // With the flag set to "1" the received list names apps to drop from the stored blacklist;
        // what remains always replaces the stored entry, whatever the server version.
        if (safeCompare(values.blacklisted_app_policy_remove, "1")) {
            // this is an instant removal
            String oldPolicy = wrapper.getDB().getString("blacklisted_app_policy", null);
            // Without a stored blacklist nothing is written, so the key stays absent.
            if (oldPolicy != null) {
                JSONArray remainingBlacklist = removeFromBlacklist(values.blacklisted_app_policy, oldPolicy);
                wrapper.getDB().upsert("blacklisted_app_policy", JSONCursor.fromArray(remainingBlacklist), true);
            } else {
                AppLog.w(TAG, "No blacklist policy");
            }
        } else {
            wrapper.getDB().upsert("blacklisted_app_policy", JSONCursor.fromArray(values.blacklisted_app_policy), removeExisting);
        }

        wrapper.getDB().upsert("bluetooth_policy", values.policy_bluetooth, removeExisting);
        wrapper.getDB().upsert("riap_policy", values.policy_riap, removeExisting);
        wrapper.getDB().upsert("memory_policy", values.memory_policy, removeExisting);

        // Step (B.08)
        // make sure that we are handling appropriatelly the same owner
        MDMDeviceInfo deviceInfo = new MDMDeviceInfo(ApplicationContext.getContext());

        ResetPasswordTokenPolicyHelper.process(wrapper.getDB(), values.resetPasswordTokenPolicy, values.resetPasswordToken);
        if (values.notifyAppUpdates != null) {
            MDM.DB().putLong(Constants.Keys.NotifyServerUpdates.name(), values.notifyAppUpdates);
        }
        if (values.lastAppHistoryId != null) {
            MDM.DB().putLong(Constants.Keys.LastAppHistoryId.name(), values.lastAppHistoryId);
        }

        // (C.01)
        wrapper.setAppStorageVisibility(values.isAppStorageActivated());

        // nc, ncr and pli are 10, 20 and 5 unless the parser set them.
        wrapper.setServerConnectionInterval(values.nc);
        wrapper.setServerRoamingConnectionInterval(values.ncr);
        wrapper.setClientPolicyLoopInterval(values.pli);
        
        // Step (C.03)
        wrapper.setServerVersion(values.version);

        // Step (C.04)
        wrapper.setServerGPSInterval(values.gpsinterval);
        // Step (C.05)
        wrapper.setFeedbackSMS(values.smsfeedbackphonenr);
        // Step (C.06)
        wrapper.setServerConnectionDate(values.ncd);

        if (values.authToken != null) {
            Android11_Authentication.save(values.authToken);
        }

        wrapper.getDB().setInt(Constants.Keys.DebugMode.toString(), values.getDebugMode());

        // A missing APN value removes the stored key, so an earlier value does not linger.
        if (values.getApns() != null) {
            wrapper.getDB().setString(Constants.Keys.ManagedApns.toString(), values.getApns());
        } else {
            wrapper.getDB().remove(Constants.Keys.ManagedApns.toString());
        }

        ParameterChangeDetector.successfulSent();
        CertificatePinningHelper.processValue(values.caPin);

        if (values.additionalInfo != null) {
            // check if we need to enable LOCATION settings
            if ((values.additionalInfo & 2) != 0) {
                wrapper.sharedStorage.putString("ACTIVATION_SETTING_LOCATION", "1");
            } else {
                wrapper.sharedStorage.putString("ACTIVATION_SETTING_LOCATION", "0");
            }
        }

        LocationPolicyManager.onSuccessfulServerResponse(values.inventory_timestamp);
        if (values.knox_activation_mode >= 0) {
            MDM.DB().setLong(Constants.Keys.KnoxActivationMode.name(), values.knox_activation_mode);
        }

        // applyPolicies runs after every value above is stored, and the text it returns joins the
        // audit tags.
        stringBuilder.append(wrapper.applyPolicies(deviceInfo));

        // we have successfully sent this
        wrapper.getDB().putLong(Constants.Keys.AppInventorySentSuccess.toString(), MDM.DB().getLong(Constants.Keys.AppInventoryCalculation.toString(), 0));

        AsyncOperationsHelper.onSuccessfullConnection();

        long finished = System.currentTimeMillis();

        long elapsed = finished - start;
        AppLog.i(TAG, "Applying changes [FINISHED] in " + elapsed + "ms");

        // An audit entry is pushed only when a tag was added or applyPolicies returned text.
        if (stringBuilder.length() > 0) {
            AuditLogPolicy.push(AuditLogPolicy.EventType.PolicyChange, AuditLogPolicy.Level.Info, stringBuilder.toString());
        }
    }

    /**
     * Null-tolerant equality: two nulls are equal and a single null is not, so a missing remove
     * flag never matches "1".
     */
    private boolean safeCompare(String o1, String o2) {
        if (o1 == null && o2 == null) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        return o1.equals(o2);
    }

    public boolean getHasNewFileCommands() {
        // False before the first parse and when the last parsed reply carried no file commands.
        return values != null && values.fileCommands.size() > 0;
    }

    public boolean isManualBackup() {
        return this._manual_backup;
    }

    public void setManualBackup(boolean value) {
        this._manual_backup = value;
    }


    /**
     * Parses the stored JSON text, whose list sits under "value", and keeps the entries whose "f"
     * key matches none in deletedApps: stored a, b, c with b deleted gives a, c. On any error the
     * entries collected so far are returned, and the caller stores that result.
     */
    private JSONArray removeFromBlacklist(JSONArray deletedApps, String originalBlackistedApps) {
        // get the original values
        JSONArray new_blacklist = new JSONArray();
        try {
            JSONObject values = new JSONObject(originalBlackistedApps);
            JSONArray original_blacklist = values.getJSONArray("value");

            // now compare

            for (int i = 0; i < original_blacklist.length(); i++) {
                JSONObject application = original_blacklist.getJSONObject(i);
                JSONObject found = null;

                for (int j = 0; j < deletedApps.length(); j++) {
                    JSONObject j_application = deletedApps.getJSONObject(j);
                    String application_key = application.getString("f");
                    String j_application_key = j_application.getString("f");
                    if (application_key.equals(j_application_key)) {
                        found = application;
                        break;
                    }
                }

                if (found == null) {
                    new_blacklist.put(application);
                }
            }
        } catch (Exception exc) {
            AppLog.w(TAG, exc.getMessage());
        }


        return new_blacklist;
    }

}
