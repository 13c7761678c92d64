package com.norvivel.android.mdm.safeclient.base.logger;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.tools.WebServicesHelper;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.LogManagerHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forensic {
    private static final String TAG = Constants.TAG_PREFFIX + "FRNS";

    static void save(AppLog.Type type, String tag, String message, Throwable throwable)  {
        JSONCursor item = new JSONCursor();
        try {
            ThreadSafeEncryptedNoSQLStorage database = ThreadSafeEncryptedNoSQLStorage.getInstance();

            if (tag != null) {
                item.put("tag", tag);
            }
            if (message != null) {
                item.put("message", message);
            }
            if (type != null) {
                item.put("type", type);
            }
            try {
                if (throwable != null) {
                    StringWriter writer = new StringWriter();
                    throwable.printStackTrace(new PrintWriter(writer));

                    item.put("exception", writer.toString());
                }
                item.put("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Calendar.getInstance().getTime()));
            }  catch (Throwable t) {}
            database.removeOlderThanDays( Constants.Collections.ForensicLog.toString(), 7);
            database.push( Constants.Collections.ForensicLog.toString(), item.toString(), 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void upload(Call call) {
        ThreadSafeEncryptedNoSQLStorage database = ThreadSafeEncryptedNoSQLStorage.getInstance();
        JSONObject result = new JSONObject();
        org.json.JSONArray logs = new JSONArray();
        org.json.JSONObject samsungInfo = null;
        java.util.List<NoSQLObject> all = database.getAll(Constants.Collections.ForensicLog.toString());
        for (NoSQLObject item : all) {
            try {
                logs.put(new JSONObject(item.getValue()));
            } catch (Throwable t) {
            }
        }
        try {
            samsungInfo = LogManagerHelper.fill();
        } catch (Throwable t) {
        }
        try {
            result.put("action", "forensicLog");
            result.put("log", logs);
            if (samsungInfo != null) {
                result.put("knoxStandard", samsungInfo);
            }
            WebServicesHelper.postInternal(WebServicesHelper.getMobileServiceEndPoint(), result.toString());
            call.setSuccess("");
        } catch (final Throwable t) {
            AppLog.e(TAG, t.getMessage(), t);
            call.setFailure(Call.ErrorTag.Unspecified);
        }
    }
}
