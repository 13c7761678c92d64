/*
 * Records the outcome of asynchronous license activations in the stored ELM_ActivationReminder
 * policy, and builds the result string the client sends to the server. notifyError and
 * notifySuccess write a return code into that policy. For SafeLicenseActivation, the combined
 * outcome is then turned into commandStatus, return_code and commandErrorCode, and the policy is
 * saved with status 5. addAsyncFinishedPolicies appends finished async jobs and status-5 policies
 * to a StringBuffer and remembers the reported jobs in currentAsyncJobs. onSuccessfullConnection
 * then deletes the status-5 policies and exactly those remembered jobs, so calling it before
 * addAsyncFinishedPolicies has filled the list deletes no jobs.
 */
package com.norvivel.android.mdm.safeclient.thirdparty;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.ui.JS;

import java.util.ArrayList;
import java.util.LinkedList;

public class AsyncOperationsHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "AOHR";
    /**
     * Holds the jobs reported by the last addAsyncFinishedPolicies call; onSuccessfullConnection
     * deletes them from the database. Both methods lock on the list itself whenever they touch it.
     */
    static final ArrayList<JSONCursor> currentAsyncJobs = new  ArrayList<JSONCursor>();

    public enum Field {
        KnoxLicenseActivationReturnCode,
        SafeLicenseActivationReturnCode
    };

    /**
     * A zero errorCode is stored as -1, so notifySuccess leaves -1 in the field.
     * prepareLicenseActivationResults reads -1 as success for the Safe code and as pending for the
     * Knox code. The KnoxLicenseActivation case only saves the field; its value is reported when a
     * later SafeLicenseActivation notification rebuilds the result.
     */
    public static void notifyError(AsyncOperation.Type type, int errorCode) {

        switch (type) {
            case KnoxLicenseActivation:
                JSONCursor activation = addField(Constants.Keys.ELM_ActivationReminder, Field.KnoxLicenseActivationReturnCode, errorCode == 0 ? -1 : errorCode,  true);
                break;
            case SafeLicenseActivation:
                // doStore is false here because notifyServer saves the record right after the
                // result fields are filled in.
                activation = addField(Constants.Keys.ELM_ActivationReminder, Field.SafeLicenseActivationReturnCode, errorCode == 0 ? -1 : errorCode, false);
                prepareLicenseActivationResults(activation);
                notifyServer(Constants.Keys.ELM_ActivationReminder, activation);
                break;
        }
    }

    public static void notifySuccess(AsyncOperation.Type type) {
        notifyError(type, 0);
    }

    // marks the result as ready to be reported to the server
    private static void notifyServer(Constants.Keys what, JSONCursor result) {
        if (result == null) {
            return;
        }
        // Status 5 records are the ones addAsyncFinishedPolicies appends to the report and
        // onSuccessfullConnection deletes.
        result._status = 5;
        try {
            MDMWrapper.getInstance().getDB().upsert(Constants.Collections.Policies.toString(), Constants.Keys.ELM_ActivationReminder.toString(), result);
        } catch (Exception ex) {
            AppLog.w(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Returns null and stores nothing when the policy record does not exist or the database access
     * throws; callers skip their work on null. The old value is removed before the new one is put.
     */
    private static JSONCursor addField(Constants.Keys what, Field field, int errorCode, boolean doStore) {
        try {
            JSONCursor result = MDMWrapper.getInstance().getDB().find(Constants.Collections.Policies.toString(), what.toString());
            if (result != null) {
                if (result.has(field.toString())) {
                    result.remove(field.toString());
                }
                result.put(field.toString(), errorCode);
                if (doStore) {
                    MDMWrapper.getInstance().getDB().upsert(Constants.Collections.Policies.toString(), what.toString(), result);
                }
            }
            return result;
        } catch (Exception ex) {
            AppLog.w(TAG, ex.getMessage(), ex);
        }
        return null;
    }

    // theses are the KNOX license policy commands
    private static void prepareLicenseActivationResults(JSONCursor result) {
        if (result == null) {
            return;
        }
        // A missing field defaults to -1, the same value notifyError writes for success.
        int knoxFlag = result.optInt(Field.KnoxLicenseActivationReturnCode.toString(), -1);
        int safeFlag = result.optInt(Field.SafeLicenseActivationReturnCode.toString(), -1);

             // Without a knoxLicense, a Safe code of 0 or -1 gives return_code 0 and any other
             // code gives 411006. For example, safeFlag 7 reports 411006 with commandErrorCode 7
             // and status failure, while -1 reports return_code 0 with error -1.
             if (StringHelper.isEmpty(result.optString("knoxLicense"))) {
                // no knox key
                 addBasicReturn(result, safeFlag == 0 || safeFlag == -1 ? 0 : 411006, safeFlag);
             } else {
                // With a knoxLicense, a nonzero Knox code replaces the Safe code. For example,
                // knoxFlag 5 with safeFlag 0 reports 411006 with error 5, while knoxFlag -1
                // reports success with zeros.
                if (knoxFlag != 0) {
                    safeFlag = knoxFlag;
                }
                if (knoxFlag == -1) { // still pending
                     addBasicReturn(result, 0, 0);
                 } else {
                    addBasicReturn(result, safeFlag == 0 ? 0 : 411006, safeFlag);
                }
             }
    }

    private static void addBasicReturn(JSONCursor result, int returnCode, int errorCode) {
        try {
            // Existing keys are removed first so each field is replaced; commandStatus is success
            // only when errorCode is 0.
            result.remove("commandStatus");
            result.remove("return_code");
            result.remove("commandErrorCode");
            result.put("commandStatus", (errorCode == 0 ? Call.Status.success : Call.Status.failure).toString());
            result.put("return_code", returnCode);
            result.put("commandErrorCode", errorCode);
        } catch (Exception ex) {
            AppLog.w(TAG, ex.getMessage(), ex);
        }
    }

    public static void onSuccessfullConnection() {
        // remove send policies
        MDMWrapper.getInstance().getDB().deleteWithStatus(Constants.Collections.Policies.toString(), 5);
        // remove finished async jobs
        ArrayList<JSONCursor> temp = new ArrayList<JSONCursor>();
        // The jobs are copied out and the list is cleared under the lock, so the database deletes
        // below run without holding it.
        synchronized (currentAsyncJobs) {
            temp.addAll(currentAsyncJobs);
            currentAsyncJobs.clear();
        }
        for (JSONCursor jcJob: temp) {
            MDMWrapper.getInstance().getDB().delete(Constants.Collections.AsyncJobs.toString(), (int) jcJob._id);
        }
    }

    // this loads the async jobs that were finished
    // but more importantly appends the result of the sent policies ...
    // policyid -> result
    public static void addAsyncFinishedPolicies(StringBuffer stBuff) {
        // Each status-1 job adds fileCommandId=return_code=message; so job 12 with code 0 and
        // message ok appends 12=0=ok;. The list is replaced, not extended, so the next successful
        // connection deletes only jobs from this report.
        LinkedList<JSONCursor> asyncJobs = MDMWrapper.getInstance().getDB().findWithStatus(Constants.Collections.AsyncJobs.toString(), 1);
        synchronized (currentAsyncJobs) {
            currentAsyncJobs.clear();
            if (asyncJobs != null) {
                for (JSONCursor aj : asyncJobs) {
                    currentAsyncJobs.add(aj);
                    stBuff.append(JS.i(aj, "fileCommandId")).append("=").append(JS.i(aj, "return_code"));
                    stBuff.append("=").append(JS.s(aj, "message"));
                    stBuff.append(";");
                }
            }
        }

        // some policies may have expired...
        LinkedList<JSONCursor> sendPolicies = MDMWrapper.getInstance().getDB().findWithStatus(Constants.Collections.Policies.toString(), 1);
        if (sendPolicies != null) {
            for(JSONCursor p: sendPolicies) {
                // expires is in epoch milliseconds, and a missing or non-positive value never
                // expires. An expired status-1 policy is switched to status 5 with return_code
                // 411033 and error -1 and saved, so the status-5 query below can include it in
                // this same report.
                long expires = p.optLong("expires", -1);
                if (expires > 0 && expires < System.currentTimeMillis()) {
                    p._status = 5;
                    addBasicReturn(p, 411033, -1);
                    MDMWrapper.getInstance().getDB().upsert(Constants.Collections.Policies.toString(), p._key, p);
                }
            }
        }

        sendPolicies = MDMWrapper.getInstance().getDB().findWithStatus(Constants.Collections.Policies.toString(), 5);
        if (sendPolicies != null) {
            for(JSONCursor p: sendPolicies) {
                try {
                    // Policies without a positive fileCommandId are skipped. A negative
                    // commandErrorCode leaves the third part empty, so command 12 expired above
                    // appends 12=411033=;. Missing return_code or commandErrorCode read as 0.
                    int cid = p.optInt("fileCommandId", -1);
                    if (cid <= 0) {
                        continue;
                    }
                    stBuff.append(cid).append("=").append(p.optInt("return_code"));
                    int errorCode = p.optInt("commandErrorCode");
                    if (errorCode >= 0) {
                        stBuff.append("=").append(errorCode);
                    } else {
                        stBuff.append("=");
                    }
                    stBuff.append(";");
                } catch (Exception ex) {
                    AppLog.w(TAG, ex.getMessage(), ex);
                }
            }
        }

    }
}
