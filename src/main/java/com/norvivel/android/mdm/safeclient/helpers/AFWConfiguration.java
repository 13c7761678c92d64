/*
 * Collects device information into a JSONObject supplied by the caller: the security patch level,
 * the names of device accounts and, when AFWHelper does not classify the device as normal, data
 * read through DevicePolicyManager as this app's admin component. The managed-device fields are
 * the Wi-Fi MAC address, the randomized MAC of the connected saved network, the camera-disabled
 * state and the user restrictions. On a COPE device, the same camera and restriction data for the
 * parent profile is nested under "parentDevice". Almost every read sits in its own try block, so a
 * failure leaves out only its key and the rest is still filled.
 */
package com.norvivel.android.mdm.safeclient.helpers;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityManager;

import androidx.core.app.ActivityCompat;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

class AFWConfiguration {
    private static final String TAG = Constants.TAG_PREFFIX+"AFWC";

    /**
     * Used for system services; the account lookup and the location permission check use
     * ApplicationContext.getContext() instead.
     */
    private final Context context;

    public AFWConfiguration(
            Context context
    ){
        this.context = context;
    }

    /**
     * Keys are only added, never cleared, so fields already in r survive unless they share a name
     * with one written here.
     */
    public void fill(JSONObject r) throws JSONException {
        r.put("securityPatch", Build.VERSION.SECURITY_PATCH);
        // Any failure while listing accounts just leaves the "accounts" key out.
        try {
            JSONArray accounts = new JSONArray();
            AccountManager accountManager = AccountManager.get(ApplicationContext.getContext());
            Account[] list = accountManager.getAccounts();
            for (Account account : list) {
                accounts.put(account.name);
            }
            r.put("accounts", accounts);
        }
        catch (Throwable t)
        {
        }
        // Everything below queries DevicePolicyManager with this app's admin component; on a
        // normal device none of these keys is written.
        if (!AFWHelper.isNormalDevice(context))
        {
            try {
                DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
                try {
                    // A null address is skipped rather than written, so the key appears only with
                    // a value.
                    String wifiMacAddress = manager.getWifiMacAddress(admin);
                    if (wifiMacAddress != null) {
                        r.put("wifiMacAddress", wifiMacAddress);
                    }
                }
                catch (Throwable t){
                }
                try {
                    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // The randomized MAC is looked up only when Wi-Fi is connected, fine location
                    // is granted and the SDK is 31 or higher, the level where
                    // getCallerConfiguredNetworks exists; otherwise no key is written.
                    if (wifiInfo.isConnected()) {
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                        if (ActivityCompat.checkSelfPermission(ApplicationContext.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                Build.VERSION.SDK_INT >= 31) {
                            List<WifiConfiguration> configuredNetworks = wifiManager.getCallerConfiguredNetworks();
                            for (WifiConfiguration configuredNetwork : configuredNetworks) {
                                // Only a network whose SSID matches the connected one qualifies;
                                // if several do, the last one in the list wins.
                                if (connectionInfo != null && !StringUtil.isBlank(connectionInfo.getSSID()) && connectionInfo.getSSID().equals(configuredNetwork.SSID) && configuredNetwork.getRandomizedMacAddress() != null) {
                                    r.put("randomizedMacAddress", configuredNetwork.getRandomizedMacAddress().toString());
                                }
                            }
                        }
                    }
                }
                catch(Throwable t){
                    AppLog.e(TAG, t.getMessage(), t);
                }

                try {
                    r.put("cameraDisabled", manager.getCameraDisabled(admin));
                }
                catch (Throwable t){}
                    // addRestrictions catches its own errors, so this call needs no try block.
                    addRestrictions(admin, manager, r);

                // On a COPE device, the parent profile instance reaches the personal side, which
                // gets the same camera and restriction checks.
                if (AFWHelper.isCOPE()) {
                    DevicePolicyManager parentManager =
                            manager.getParentProfileInstance(admin);

                    JSONObject rp = new JSONObject();
                    try {
                        rp.put("cameraDisabled", parentManager.getCameraDisabled(admin));
                    } catch (Throwable t) {
                    }

                    // rp is attached before addRestrictions fills it; r holds the same object, so
                    // restrictions added afterwards still appear under "parentDevice".
                    r.put("parentDevice", rp);
                    addRestrictions(admin, parentManager, rp);
                }
            }
            catch (Throwable t)
            {

            }
        }
    }

    /**
     * Copies the admin's user restrictions into a "userRestrictions" object, turning each value
     * into text with String.valueOf (a Boolean true becomes "true") and a null value into "NULL".
     * Any failure, such as a null bundle, leaves the key out.
     */
    private void addRestrictions(ComponentName admin, DevicePolicyManager manager, JSONObject r) {
        try {
            JSONObject restrictions = new JSONObject();
            Bundle bundle = manager.getUserRestrictions(admin);
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                String value = (bundle.get(key) != null) ? String.valueOf(bundle.get(key)) : "NULL";
                if (value == null) {
                    restrictions.put(key, "");
                }
                else {
                    restrictions.put(key, value);
                }
                AppLog.i(TAG,"restriction " + key + "=" + value);
            }
            r.put("userRestrictions", restrictions);
        }
        catch (Throwable t){}
    }

    /**
     * Lists installed accessibility services as objects with "description" and "package" keys; an
     * entry that throws is logged and skipped, so the array can be shorter than the service list.
     */
    private JSONArray fillAccessibilityServices() {
        JSONArray r = new JSONArray();
        AccessibilityManager accessibilityManager =
                (AccessibilityManager)
                        context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> list =
                accessibilityManager.getInstalledAccessibilityServiceList();
        if (list != null) {
            for (AccessibilityServiceInfo accessibilityServiceInfo : list) {
                try {
                    JSONObject info = new JSONObject();
                    info.put("description",
                            accessibilityServiceInfo
                    );

                    info.put("package", accessibilityServiceInfo.getResolveInfo().serviceInfo.packageName);
                    r.put(info);
                } catch (Throwable t) {
                    AppLog.w(TAG, t.getMessage());
                }
            }
        }
        return r;
    }


}
