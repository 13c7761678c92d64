package com.norvivel.android.mdm.safeclient.base.web;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

import java.util.List;

import org.json.JSONObject;

/**
 * Keeps document reports in the UploadJobs collection until the server has taken them. Each job
 * is posted to its push_report.php as a multipart form with imei, pwd, fconf and the report body.
 * A job that fails stays queued and is tried again at the next flush (before every connection).
 */
public class JobUploadManager {
    private static final String TAG = Constants.TAG_PREFFIX + "JUM";

    public static void push(String imei, String pwd, long fcid, String name, StringBuffer body, String url, String fconf) {
        try {
            JSONObject job = new JSONObject();
            job.put("imei", imei);
            job.put("pwd", pwd);
            job.put("fcid", fcid);
            job.put("name", name);
            job.put("body", body.toString());
            job.put("url", url);
            job.put("fconf", fconf);
            ThreadSafeEncryptedNoSQLStorage.getInstance().push(Constants.Collections.UploadJobs.name(), job.toString(), 0);
            AppLog.i(TAG, "Queued report of FCID=" + fcid + " (" + name + ")");
        } catch (Throwable e) {
            AppLog.e(TAG, e.getMessage(), e);
        }
    }

    public static synchronized void flush() {
        ThreadSafeEncryptedNoSQLStorage db = ThreadSafeEncryptedNoSQLStorage.getInstance();
        List<NoSQLObject> jobs = db.getAll(Constants.Collections.UploadJobs.name());
        if (jobs == null) {
            return;
        }
        for (NoSQLObject item : jobs) {
            try {
                JSONObject job = new JSONObject(item.getValue());
                HTTPMultiFormDataParameter p = new HTTPMultiFormDataParameter(job.getString("url"));
                p.addParameter("imei", job.getString("imei"));
                p.addParameter("pwd", job.getString("pwd"));
                p.addParameter("fconf", job.getString("fconf") + ";");
                p.addParameter("name", job.optString("name"));
                p.addParameter("report", job.getString("body"));
                String result = new HTTPPostConnection(p, false).connect();
                db.removeById(Constants.Collections.UploadJobs.name(), item.getId());
                AppLog.i(TAG, "Report of FCID=" + job.optLong("fcid") + " sent => " + result);
            } catch (Throwable e) {
                AppLog.w(TAG, "Report not sent, kept for the next flush: " + e.getMessage());
            }
        }
    }
}
