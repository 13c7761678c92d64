package com.norvivel.android.mdm.safeclient.ui;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the eSIM subscriptions downloaded for the server (stored as a JSON array of
 * {subscriptionId, referenceId, fileCommandId, createdAt}) for thirdparty.afw.Esim.
 */
public class EsimHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "ESMH";
    private static final String MANAGED_ESIMS = "ManagedEsims";

    /**
     * The ids of the embedded subscriptions active now. Needs READ_PHONE_STATE; without it the
     * list is empty.
     */
    private static List<Integer> activeEmbeddedIds() {
        List<Integer> ids = new ArrayList<>();
        try {
            SubscriptionManager sm = (SubscriptionManager) ApplicationContext.getContext()
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> list = sm.getActiveSubscriptionInfoList();
            if (list != null) {
                for (SubscriptionInfo info : list) {
                    if (info.isEmbedded()) {
                        ids.add(info.getSubscriptionId());
                    }
                }
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "subscriptions: " + t.getMessage());
        }
        return ids;
    }

    private static JSONArray load() {
        JSONArray list = JS.safeParseArray(MDM.DB().getString(MANAGED_ESIMS, "[]"));
        return list == null ? new JSONArray() : list;
    }

    /**
     * The embedded subscription ids active now, comma separated.
     */
    public static String getExistingIds() {
        StringBuilder sb = new StringBuilder();
        for (Integer id : activeEmbeddedIds()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(id);
        }
        return sb.toString();
    }

    /**
     * The first subscription downloaded for the server, else the first active embedded one;
     * -1 when there is none.
     */
    public static int findFirstSubscriptionId(EuiccManager euiccManager) {
        JSONArray managed = load();
        if (managed.length() > 0) {
            return managed.optJSONObject(0).optInt("subscriptionId", -1);
        }
        List<Integer> ids = activeEmbeddedIds();
        return ids.isEmpty() ? -1 : ids.get(0);
    }

    /**
     * Records the subscription a download added: the active embedded id that was not among
     * existingIds (the ids taken before the download).
     */
    public static void saveNewId(DownloadableSubscription subscription, String existingIds, int fileCommandId, String referenceId) {
        List<String> before = new ArrayList<>();
        if (existingIds != null) {
            for (String one : existingIds.split(",")) {
                before.add(one.trim());
            }
        }
        for (Integer id : activeEmbeddedIds()) {
            if (!before.contains(String.valueOf(id))) {
                try {
                    JSONObject record = new JSONObject();
                    record.put("subscriptionId", id);
                    record.put("referenceId", referenceId);
                    record.put("fileCommandId", fileCommandId);
                    record.put("createdAt", System.currentTimeMillis());
                    JSONArray list = load();
                    list.put(record);
                    MDM.DB().setString(MANAGED_ESIMS, list.toString());
                    AppLog.i(TAG, "new eSIM " + record);
                } catch (Exception e) {
                    AppLog.w(TAG, e.getMessage());
                }
            }
        }
    }

    public static void delete(int subscriptionId) {
        JSONArray list = load();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject one = list.optJSONObject(i);
            if (one != null && one.optInt("subscriptionId") != subscriptionId) {
                kept.put(one);
            }
        }
        MDM.DB().setString(MANAGED_ESIMS, kept.toString());
    }
}
