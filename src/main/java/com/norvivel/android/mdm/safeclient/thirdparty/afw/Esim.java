/*
 * Starts eSIM download and deletion through the platform EuiccManager and turns the asynchronous
 * results into queued job reports. execute() picks a branch from the function name and registers a
 * one-shot receiver for a unique, millisecond-suffixed action. It then passes the system a
 * PendingIntent whose "payload" extra carries a JSON copy of the call parameters built by
 * addFileCommand. The call returns success once the request is dispatched and marks the payload as
 * waiting for an eSIM result. The real outcome arrives later in mDeleteESIMReceiver or
 * mDownloadESIMReceiver, which parse that JSON back, record the outcome, push a job report after a
 * delay, force a server connection and unregister themselves.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;

import androidx.core.content.ContextCompat;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.ui.EsimHelper;
import com.norvivel.android.mdm.safeclient.ui.JS;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Esim extends Call {

    private static final String TAG = Constants.TAG_PREFFIX + "ESIM" ;

    private static final String DOWNLOADE_ESIM = "download_esim";
    private static final String DELETE_ESIM = "delete_esim";
    private static final String GET_MANAGED_ESIM = "get_managed_esim";
    /**
     * Download actions get a millisecond suffix in execute(). The receiver only checks that the
     * action starts with it.
     */
    public static final String ACTION_DOWNLOAD_ESIM = "com.norvivel.android.mdm.safeclient.thirdparty.afw.esim_download";
    /**
     * Delete actions also get a millisecond suffix in execute(), so the delete receiver matches on
     * this prefix only.
     */
    private static final String ACTION_DELETE_ESIM = "com.norvivel.android.mdm.safeclient.thirdparty.afw.esim_delete";

    private static void logI(String m) {
        AppLog.i(TAG, m);
    }

    public Esim(Payload p, JSONObject parameters, String f, JSONObject extra) {
        super(p,parameters,f,extra);
    }

    /**
     * Logs every extra of the intent as key=value lines. Any Throwable raised while reading the
     * bundle is swallowed, so diagnostics cannot break the receiver that calls this.
     */
    public static void dumpIntent(Intent i) {
        try {
            Bundle bundle = i.getExtras();
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                Iterator<String> it = keys.iterator();
                logI("Dumping Intent start");
                while (it.hasNext()) {
                    String key = it.next();
                    logI("[" + key + "=" + bundle.get(key) + "]");
                }
                logI("Dumping Intent end");
            }
        } catch (Throwable t) {
            // no logging
        }
    }


    /**
     * Maps the three EuiccManager result codes to their constant names for logs and job messages.
     * Any other value comes back as the number behind a prefix.
     */
    public static String getResultText (int resultCode) {

        if (resultCode ==  EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK) {
            return "EMBEDDED_SUBSCRIPTION_RESULT_OK";
        }

        if (resultCode ==  EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR) {
            return "EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR";
        }

        if (resultCode ==  EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_ERROR) {
            return "EMBEDDED_SUBSCRIPTION_RESULT_ERROR";
        }
        return "Uknown: "+resultCode;
    }

    @Override
    public Call execute() throws Exception {

        logI("Executing in Esim:"+getFunction());

        // The code treats API 28 (P) as the minimum for EuiccManager calls, so older devices fail
        // as NoSuchMethodError before getSystemService is reached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setFailure(ErrorTag.NoSuchMethodError);
            return this;
        }
        EuiccManager euiccManager = getContext().getSystemService(EuiccManager.class);

        if (isFunction("delete")) {

            // Each call gets a fresh action, e.g. the delete prefix plus "_123456789". A receiver
            // registered for one request therefore does not react to another request's result.
            String packageName = ACTION_DELETE_ESIM+"_"+System.currentTimeMillis();

            // Registered before the request is sent, so the result broadcast has a listener. It is
            // not exported, so other apps cannot reach it.
            ContextCompat.registerReceiver(
                getContext(),
                mDeleteESIMReceiver,
            new IntentFilter(packageName),
            ContextCompat.RECEIVER_NOT_EXPORTED
            );

            Intent deleteIntent = new Intent(packageName);
            // The explicit package keeps the broadcast inside this app, matching the non-exported
            // registration.
            deleteIntent.setPackage(getContext().getPackageName());

            int subId = getI("subId");
            // A missing or non-positive subId falls back to the first subscription that EsimHelper
            // finds.
            if (subId <= 0) {
                // use the first one available
                subId = EsimHelper.findFirstSubscriptionId(euiccManager);
            }

            // A delete carries the chosen subId and an empty referenceId. The receiver later reads
            // subscriptionId back from this payload.
            addFileCommand(deleteIntent, subId, "");
            // UPDATE_CURRENT makes a matching existing PendingIntent take these new extras.
            // FLAG_MUTABLE lets the system add its result extras.
            int flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;


            // The request code is the clock modulo 10000, e.g. 123456789 ms gives 6789. Together
            // with the per-call action, this keeps each PendingIntent distinct.
            PendingIntent startPi = PendingIntent.getBroadcast(
                    getContext(), (int) (System.currentTimeMillis()%10000), deleteIntent, flags);

            // Checked after the PendingIntent is built. With no subscription to delete, the
            // receiver is removed again and the call fails as NotFound.
            if (subId<=0) {
                getContext().unregisterReceiver(mDeleteESIMReceiver);
                setFailure(ErrorTag.NotFound, null);
                return this;
            }
            euiccManager.deleteSubscription(subId, startPi);
            // Success here only means the request was handed to the system. The receiver reports
            // the actual result.
            setStatus(Status.success);
            setMessage("Waiting for eSIM deletion");

            getPayload().setAsyncStatus(Payload.Async.ESIM_DELETION);
            return this;

        }

        if (isFunction("download")) {
            // Uses the same per-call action scheme as delete, so a download's result reaches only
            // the receiver registered for it.
            String packageName = ACTION_DOWNLOAD_ESIM+"_"+System.currentTimeMillis();

            ContextCompat.registerReceiver(
                    getContext(),
                    mDownloadESIMReceiver,
                    new IntentFilter(packageName),
                    ContextCompat.RECEIVER_NOT_EXPORTED
            );

            DownloadableSubscription subscription = DownloadableSubscription.forActivationCode(getS("activationCode"));
            Intent downloadIntent = new Intent(packageName);
            downloadIntent.setPackage(getContext().getPackageName());

            // A download has no subscription yet, so -1 is stored. The referenceId stored here is
            // handed to EsimHelper.saveNewId in the receiver.
            addFileCommand(downloadIntent, -1, getS("referenceId"));

            // mutable so the system can fill in the result extras
            int flags = PendingIntent.FLAG_MUTABLE;

            // Uses the same clock-based request code as delete, but without UPDATE_CURRENT.
            PendingIntent startPi = PendingIntent.getBroadcast(
                    getContext(), (int) (System.currentTimeMillis()%10000), downloadIntent, flags);

            // switchAfterDownload from the parameters tells the system whether to switch to the
            // new profile after the download.
            euiccManager.downloadSubscription(subscription, getB("switchAfterDownload"), startPi);
            setStatus(Status.success);
            setMessage("Waiting for eSIM download");

            getPayload().setAsyncStatus(Payload.Async.ESIM_DOWNLOAD);

            return this;

        }

        // When neither isFunction check matches, the call fails as NoSuchMethodError.
        setFailure(ErrorTag.NoSuchMethodError);
        return this;

    }

    /**
     * Handles the result of one deleteSubscription request. It is registered in execute() and
     * unregisters itself after processing a matching action.
     */
    private BroadcastReceiver mDeleteESIMReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            try {

                logI("delete esim");
                final String action = intent.getAction() + "";
                // Broadcasts whose action lacks the delete prefix return early, and the receiver
                // stays registered.
                if (!action.startsWith(ACTION_DELETE_ESIM)) {
                    return;
                }


                // Detailed code from the system, or -1 when absent. It appears only in logs and in
                // the job message.
                int detailedCode =
                        intent.getIntExtra(
                                "android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_DETAILED_CODE", -1);

                logI("delete intent:" +
                        intent.getStringExtra("payload")
                );

                logI("mDeleteESIMReceiver [START] => " + action);
                logI("Delete result: resultCode: " +
                        getResultText(getResultCode()) + " " +
                        "detailedCode: " + getResultCode() + " " +
                        "detailedCode: " + detailedCode
                );


                // Parses the payload written by addFileCommand. If parsing throws, the catch below
                // logs it and the unregister step is skipped.
                final JSONObject req = new JSONObject(intent.getStringExtra("payload"));

                // Local eSIM records are updated only when the system reports OK.
                if (getResultCode() == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK) {
                    EsimHelper.delete(JS.i(req, "subscriptionId"));
                }

                req.put("jobType", Constants.Collections.AsyncAction.DeleteESIM.name());
                // Reports 0 for OK and 410008 for every other result code.
                req.put("return_code", getResultCode()==EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK ? 0 : 410008);
                req.put("message", getResultText(getResultCode()) + " " + detailedCode);

                // Reporting runs on a new thread, so onReceive returns at once. The push to the
                // async jobs collection and the forced connection happen after a 5-second pause,
                // and their errors are dropped.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // slow down!
                            Thread.sleep(5000);
                            MDMWrapper.getInstance().getDB().push(Constants.Collections.AsyncJobs.toString(), req.toString(), 1);
                            MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnEsimCallBackReady, false);
                        } catch (Throwable ae) {
                            // ignore on purpose
                        }
                    }
                });
                t.start();


                // Removed after one matching broadcast, which makes the receiver one-shot per
                // execute().
                getContext().unregisterReceiver(mDeleteESIMReceiver);

            } catch (Throwable t) {
                AppLog.e(TAG,t.getMessage(), t);
            }

            logI("mDeleteESIMReceiver [END]");

        }

    };

    /**
     * Handles the result of one downloadSubscription request. It is registered in execute() and
     * removed after a matching broadcast.
     */
    private BroadcastReceiver mDownloadESIMReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            try {

                final String action = intent.getAction() + "";
                if (!action.startsWith(ACTION_DOWNLOAD_ESIM)) {
                    return;
                }

                // Captured once, but later lines call getResultCode() again for the logs and
                // return_code.
                int resultCode = getResultCode();
                dumpIntent(intent);

                final JSONObject req = new JSONObject(intent.getStringExtra("payload"));
                try {

                    // On success, the system extra holds the downloaded subscription.
                    // EsimHelper.saveNewId gets it together with the ID list, file command ID and
                    // referenceId stored by addFileCommand. Errors here are swallowed so the
                    // result is still reported.
                    if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) && resultCode == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK) {
                        DownloadableSubscription ds = (DownloadableSubscription) intent.getExtras().get("android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_DOWNLOADABLE_SUBSCRIPTION");

                        logI("ds:" + ds.getConfirmationCode());
                        logI("ds:" + ds.getEncodedActivationCode());

                        EsimHelper.saveNewId(ds, JS.s(req, "existingSubscriptionIds"), JS.i(req, "fileCommandId"), JS.s(req,"referenceId")  );
                    }
                } catch(Throwable ooo) {
                    // ignore on purpose
                }

                int detailedCode =
                        intent.getIntExtra(
                                "android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_DETAILED_CODE", -1);
                int errorCode =
                        intent.getIntExtra(
                                "android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_ERROR_CODE", -1);


                logI("Download intent:" +
                        intent.getStringExtra("payload")
                );

                logI("mDownloadESIMReceiver [START] => " + action);
                logI("Download result: resultCode: " +
                        getResultText(getResultCode()) + " " +
                        "detailedCode: " + getResultCode() + " " +
                        "detailedCode: " + detailedCode + " " +
                        "errorCode: " + errorCode
                );

                logI("resolvable error:"+req.toString());

                // A resolvable error is not reported as a finished job. The payload plus
                // resultCode is saved as an ESIM policy instead, and no async job is pushed.
                if (resultCode == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR) {
                    req.put("resultCode", resultCode);
                    PolicyHelper.savePolicy(Constants.PolicyType.ESIM, true, req);

                } else {
                    // Other outcomes are reported the same way as deletions: 0 for OK, 410008
                    // otherwise, with the result name and detailed code as the message.
                    req.put("jobType", Constants.Collections.AsyncAction.DownloadESIM.name());
                    req.put("return_code", getResultCode()==EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK ? 0:410008);
                    req.put("message", getResultText(getResultCode()) + " " + detailedCode);


                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // slow down!
                                Thread.sleep(5000);
                                MDMWrapper.getInstance().getDB().push(Constants.Collections.AsyncJobs.toString(), req.toString(), 1);
                                MDMWrapper.forceConnection(context, PeriodicScheduler.Source.OnEsimCallBackReady, false);
                            } catch (Throwable ae) {
                                // ignore on purpose
                            }
                        }
                    });
                    t.start();
                }

                // Removed in both branches, after one matching broadcast.
                getContext().unregisterReceiver(mDownloadESIMReceiver);

            } catch (Throwable t){
                AppLog.e(TAG, t.getMessage(), t);
            }
            logI("mDownloadESIMReceiver [END]");



        }

    };




    /**
     * Builds the JSON that travels in the PendingIntent's "payload" extra and comes back to the
     * receivers. Parameters are copied through a string round trip, so these additions leave
     * getParameters() untouched. The existing subscription IDs are recorded before the system
     * call, so the receiver gets the list as it was before the operation.
     */
    private void addFileCommand(Intent i, int subId, String referenceId) throws JSONException {
        JSONObject _internalRequest = new JSONObject( getParameters().toString() );
        _internalRequest.put("subscriptionId", subId);
        _internalRequest.put("referenceId", referenceId);
        _internalRequest.put("existingSubscriptionIds", EsimHelper.getExistingIds());
        _internalRequest.put("fileCommandId", getPayload().getFileCommandId());
        _internalRequest.put("currentAction", getPayload().getCurrentAction());
        // Local-time stamp in yyyyMMddHHmmss form; the US locale keeps the digits ASCII.
        _internalRequest.put("createdAt", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));

        i.putExtra("payload", _internalRequest.toString());

        logI("Creating intent: "+_internalRequest.toString());
    }

}
