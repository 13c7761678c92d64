/*
 * Runs configured documents when the device's network connection changes. onChange classifies the
 * active network as offline, mobile or Wi-Fi with its SSID. reactOnChange drops a repeat of the
 * same status and SSID and loads the policy from encrypted storage when it is not cached.
 * applyPolicy then runs each matching section as a Document and records the outcome per Type. The
 * policy, last status and results are static and shared by all callers; setCurrentPolicy and
 * removePolicy clear lastStatus so the next change is handled even on the same network.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.generic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.documents.Document;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionChangePolicy {

    public enum Status {Offline, Mobile, Wifi}

    /**
     * Type is finer than Status: a single Wi-Fi change can run up to three sections (WifiAny,
     * WifiInList, WifiNotInList), each with its own result.
     */
    public enum Type {Offline, Mobile, WifiAny, WifiInList, WifiNotInList}

    private static final String TAG = Constants.TAG_PREFFIX + "CCP";

    /**
     * Holds the latest result per Type, each run replacing the previous one; removePolicy does not
     * clear it, but buildStatus reports nothing while no policy is loaded.
     */
    private static final HashMap<Type, ConnectionChangeExecution> results =
            new HashMap<>();

    private static JSONObject loadedPolicy = null;
    /**
     * Status and SSID of the last handled change, as "<status>:<ssid>"; the empty string means
     * none yet, so the first change always goes through.
     */
    private static String lastStatus = "";


    public static void setCurrentPolicy(JSONObject data) {
        loadedPolicy = data;
        lastStatus = "";

        ThreadSafeEncryptedNoSQLStorage.getInstance()
                .setString(
                        Constants.Keys.ConnecitonChangePolicy.toString(),
                        data.toString()
                );
    }

    private static void reactOnChange(Status newStatus, String ssid) {

        // A null SSID concatenates as "null", so offline gives "Offline:null", and Wi-Fi with the
        // quoted SSID "\"Office\"" gives "Wifi:\"Office\"".
        String statusId = newStatus + ":" + ssid;

        if (statusId.equals(lastStatus)) {
            // already reached it, skip
            return;
        } else {
            // lastStatus is updated before the policy is loaded, so a change seen while no policy
            // is stored is not retried when it repeats; only a different status or a reset runs it
            // again.
            lastStatus = statusId;
            // else - update local status
        }

        if (loadedPolicy == null) {
            // try to get it from the storage
            String stored = ThreadSafeEncryptedNoSQLStorage.getInstance()
                    .getString(
                            Constants.Keys.ConnecitonChangePolicy.toString(),
                            null
                    );
            if (stored == null) {
                AppLog.i(TAG, "no connection change policy");
                return;
            } else {
                try {
                    // A stored policy that fails to parse is deleted, so later changes find
                    // nothing instead of failing to parse again.
                    loadedPolicy = new JSONObject(stored);
                } catch (JSONException e) {
                    AppLog.i(TAG, "invalid connection change policy");

                    ThreadSafeEncryptedNoSQLStorage.getInstance()
                            .remove(
                                    Constants.Keys.ConnecitonChangePolicy.toString()
                            );
                    return;
                }
            }
        }

        try {
            applyPolicy(newStatus, ssid);
        } catch (JSONException e) {
            AppLog.w(TAG, e.getMessage());
        }
    }

    private static void applyPolicy(Status newStatus, String ssid) throws JSONException {

        // wifi might be quoted

        if (ssid != null) ssid = ssid.replaceAll("\"", "");


        // Top-level keys are the Status names "Offline", "Mobile" and "Wifi"; a status with no key
        // runs nothing.
        if (!loadedPolicy.has(newStatus.toString())) {
            // no apply policy for that
            AppLog.i(TAG, "no policy defined for status: " + newStatus);
            return;
        }

        final JSONObject statusConfiguration =
                loadedPolicy.getJSONObject(newStatus.toString());

        switch (newStatus) {
            case Offline:
                // No specific ssid level policy possible
                executePolicy(statusConfiguration, Type.Offline);
                break;
            case Mobile:
                // No specific ssid level policy possible
                executePolicy(statusConfiguration, Type.Mobile);
                break;
            case Wifi:
                // Execute the SSID specific
                executePolicy(statusConfiguration.optJSONObject("any"), Type.WifiAny);

                // this can be null, but will control individually
                if (statusConfiguration.has("inList")) {
                    final JSONObject policyForInList = statusConfiguration.getJSONObject("inList");

                    AppLog.i(TAG, "has inList  policy:" + policyForInList.optString("ssidList") + " vs " + ssid);

                    // With a null SSID, contains is always false, so the inList section never runs
                    // and the notInList section always does.
                    if (contains(ssid, policyForInList.optString("ssidList"))) {
                        executePolicy(policyForInList, Type.WifiInList);
                    }
                }

                // this can be null, but will control individually
                if (statusConfiguration.has("notInList")) {
                    final JSONObject policyForNotInList = statusConfiguration.getJSONObject("notInList");

                    AppLog.i(TAG, "has notInList  policy:" + policyForNotInList.optString("ssidList") + " vs " + ssid);

                    if (!contains(ssid, policyForNotInList.optString("ssidList"))) {
                        executePolicy(policyForNotInList, Type.WifiNotInList);
                    }
                }

                break;
        }
    }

    /**
     * Splits on commas with no trimming and compares ignoring case, so "Home, Office" does not
     * match Office because of the leading space, while "home,office" does.
     */
    private static boolean contains(String ssid, String list) {
        final String[] split = list.split(",");

        for (String item : split) {
            if (item.equalsIgnoreCase(ssid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each section must hold "name" and a "content" object; if either is missing, a JSONException
     * reaches reactOnChange, where it is logged, and no result is recorded for this Type.
     */
    private static void executePolicy(JSONObject content, Type monitor) throws JSONException {
        if (content == null) return;

        final String name = content.getString("name");

        JSONObject config = new JSONObject();
        config.put("document", content.getJSONObject("content"));
        config.put("name", name);
        config.put("last_execution_at", System.currentTimeMillis());
        config.put("command_id", 0);

        Document doc = new Document(
                MDMWrapper.getInstance(),
                name,
                config,
                0
        );

        try {
            // The document's own error code is recorded on success, and -1 if execute throws; the
            // time is stored in seconds, while the config above holds milliseconds.
            doc.execute();
            results.put(
                    monitor,
                    new ConnectionChangeExecution(
                            System.currentTimeMillis() / 1000,
                            doc.getErrorCode()
                    )
            );
        } catch (Exception e) {
            AppLog.w(TAG, e.getMessage(), e);
            results.put(
                    monitor,
                    new ConnectionChangeExecution(
                            System.currentTimeMillis() / 1000,
                            -1
                    )
            );
        }
    }

    /**
     * Joins one "Type:errorCode:seconds|" entry per recorded result, for example "Mobile:0:1000|",
     * in HashMap order, which is unspecified. It returns null when no policy is loaded or nothing
     * has run yet.
     */
    public static String buildStatus() {

        if (loadedPolicy == null) return null;

        final StringBuilder statusBuilder = new StringBuilder();

        for (Map.Entry<Type, ConnectionChangeExecution> item : results.entrySet()) {
            statusBuilder.append(item.getKey()).append(":").append(item.getValue().getErrorCode()).append(":").append(item.getValue().getCreatedAt()).append("|");
        }

        if (statusBuilder.length() == 0) {
            return null;
        }

        return statusBuilder.toString();
    }

    private static String getCurrentSsid(Context context) {
        String ssid = null;
        // WifiManager is obtained from the application context, which is the context Android
        // expects for this service.
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE
        );
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // An empty SSID is turned into null, the same value as an unknown one.
        if (null != wifiInfo && !TextUtils.isEmpty(wifiInfo.getSSID())) {
            ssid = wifiInfo.getSSID();
        }

        return ssid;
    }

    public static void onChange(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
        // Offline is the default, so a missing or unconnected network, and a connected network
        // that is neither Wi-Fi nor mobile (such as Ethernet), all count as Offline.
        Status newStatus = Status.Offline;

        String ssid = null;

        if (networkInfo != null && networkInfo.isConnected()) {
            if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                newStatus = Status.Wifi;
                ssid = getCurrentSsid(context);
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                newStatus = Status.Mobile;
            }
        }

        reactOnChange(newStatus, ssid);
    }

    public static void removePolicy(Context context) {
        loadedPolicy = null;
        lastStatus = "";

        ThreadSafeEncryptedNoSQLStorage.getInstance()
                .remove(
                        Constants.Keys.ConnecitonChangePolicy.toString()
                );
    }
}
