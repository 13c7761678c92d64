/*
 * Collects device identity and status: identifiers (IMEI, IMSI, EID, Android id, MAC), telephony
 * and operator data, network state, memory and storage figures. Identifier getters fall back
 * through a chain of sources: a stored override, the enrollment document, a persistent random id,
 * emulator constants, hardware ids and MAC addresses. Most telephony getters return null when the
 * TelephonyManager is absent or when wp12 reports a non-COPE work profile on Android 12+. Many ids
 * carry a /p postfix inside a work profile. An instance requires a ConnectivityManager, and the
 * WifiManager is cached in a static shared by all instances.
 */
package com.norvivel.android.mdm.safeclient.main;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.UiccCardInfo;
import android.telephony.euicc.EuiccManager;

import androidx.core.app.ActivityCompat;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.base.tools.WaitForPhoneConfirmation;
import com.norvivel.android.mdm.safeclient.exceptions.DeviceException;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.security.Util;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.ui.JS;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Reads device identifiers, telephony, network and storage information.
 */
public final class MDMDeviceInfo {

    private final static String TAG = Constants.TAG_PREFFIX + "MDMDI";
    /**
     * Fixed identifiers returned on emulators; the work-profile postfix is still appended to them.
     */
    private final static String STRING_EMULATOR_IMEI = "123456783648139";
    private final static String STRING_EMULATOR_IMSI = "666666012345678";
    /**
     * Static and filled lazily by getWiFiMacAddress, so the first instance that asks caches it for
     * every later instance; it is only touched inside synchronized instance methods.
     */
    private static WifiManager wifiManager = null;
    private final ConnectivityManager _connectivityManager;
    private final TelephonyManager telManager;
    final Context _context;
    private EuiccManager euiccManager;

    /**
     * Filled on the first getUserAgent call and reused afterwards.
     */
    private String _cache_user_agent = null;

    /**
     * A missing TelephonyManager is only logged, and each getter that uses it checks for null
     * first. A missing ConnectivityManager throws, because the network-state getters use it
     * without a check. The eSIM manager is fetched only on API 28+ and stays null on older
     * versions.
     */
    public MDMDeviceInfo(Context context) throws DeviceException {
        _context = context;
        telManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= 28) {
            euiccManager = (EuiccManager) context.getSystemService(Context.EUICC_SERVICE);
        }

        if (telManager == null)
            MDMLogger.writeWarning("MDMDeviceInfo", "telManager does not exist");

        _connectivityManager = (ConnectivityManager) _context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (_connectivityManager == null)
            throw new DeviceException("Failed to create ConnectivityManager!");
    }

    /**
     * Only the fully mounted state counts; read-only or unmounted storage returns false.
     */
    private static boolean externalMemoryAvailable() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Matches only the legacy emulator whose model and product are both exactly sdk.
     */
    private static boolean getIsEmulator() {
        return "sdk".equals(Build.MODEL) && "sdk".equals(Build.PRODUCT);
    }

    /**
     * Reads the MAC straight from the wlan0 interface, as uppercase hex pairs joined by colons. An
     * interface without a hardware address gives an empty string. No wlan0 interface, or any
     * exception, gives the 02:00:00:00:00:00 placeholder.
     */
    private static String getMacAddrAndroid6() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    // Removes the colon appended after the last byte, so bytes 0A 1B become 0A:1B.
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    /**
     * True only on Android 12 or later inside a work profile that is not COPE. The telephony
     * getters then return null, and the IMEI path switches to the random id.
     */
    public static boolean wp12() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (AFWHelper.isWorkProfile(ApplicationContext.getContext()))
                return !AFWHelper.isCOPE();
        }
        return false;
    }

    /**
     * Per-slot IMEI is read only from Android 10; older versions and a missing TelephonyManager
     * give null.
     */
    public String getImeiBySlot(int index) {
        if (telManager == null) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return telManager.getImei(index);
        }
        return null;
    }

    /**
     * On Android 9+ the EID comes from the eSIM manager fetched in the constructor; older versions
     * give null.
     */
    public String getEid() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return euiccManager.getEid();
        }
        return null;
    }

    /**
     * A stored MDM_IMEI override wins outright and is returned without a postfix. Otherwise
     * getIMEISafe is used, and a null, empty or bare /p result is replaced by the persistent
     * random id.
     */
    public String getIMEI() {
        String police_imei = MDMWrapper.loadString(ApplicationContext.getContext(), "MDM_IMEI");
        if (police_imei != null) return police_imei;

        String IMEI = getIMEISafe();

        if (IMEI == null) IMEI = "";

        // Fall back to a persistent random id when no usable IMEI is available
        if (IMEI.equals("/p") || (IMEI.length() == 0)) {
            return returnRandomImei();
        }

        return IMEI;
    }

    /**
     * Tries sources in order and returns the first hit: on Android 10+ the imei recorded in the
     * enrollment request, a random id for wp12, then the emulator constant. Without a
     * TelephonyManager it uses the Wi-Fi MAC without colons, or else the literal android_id.
     * Otherwise it tries the device id when READ_PHONE_STATE is granted, then the MAC, then
     * android_id. Each result carries the work-profile postfix, e.g. MAC aa:bb:cc:dd:ee:ff in a
     * work profile yields aabbccddeeff/p.
     */
    public String getIMEISafe() {
        String postfix = getPostfix();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                String enrollment = MDMWrapper.loadString(_context, Constants.Flags.Enrollment.toString());
                if (enrollment != null) {
                    JSONObject enrollmentDoc = new JSONObject(enrollment);
                    JSONObject request = JS.doc(enrollmentDoc, "request");
                    String enrollment_imei = JS.s(request, "imei");
                    if (enrollment_imei.length() > 0) {
                        return enrollment_imei + getPostfix();
                    }
                }
            } catch (Throwable e) {
                // Unreadable enrollment data only logs a warning, and the device-derived sources
                // are tried next.
                AppLog.w(TAG, "T1:" + e.getMessage(), e);
            }
        }

        if (wp12()) {
            return returnRandomImei();
        }

        if (getIsEmulator())
            return STRING_EMULATOR_IMEI + postfix;

        if (telManager == null) {
            String mac = getWiFiMacAddress();
            if (mac != null)
                return mac.replace(":", "") + postfix;
            return "android_id" + postfix;
        }

        try {
            if (ActivityCompat.checkSelfPermission(ApplicationContext.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // Any exception here, such as a SecurityException from getDeviceId, goes to the
                // catch below, which retries the MAC.
                String imeiNumber = addRandomImei(telManager.getDeviceId());
                if (imeiNumber != null)
                    return imeiNumber + postfix;
            }

            String mac = getWiFiMacAddress();
            if (mac != null) return addRandomImei(mac.replace(":", "")) + postfix;

            // addRandomImei returns its argument unchanged, so the result is the literal
            // android_id plus the postfix.
            String androidId = addRandomImei("android_id");
            if (StringHelper.isEmpty(androidId)) return null;

            return androidId + postfix;
        } catch (Throwable e) {
            // When anything above throws, the MAC without colons is tried again; failing that, the
            // result comes from androidId, which returns null.
            try {
                String mac = getWiFiMacAddress();
                if (mac != null) return mac.replace(":", "") + postfix;
            } catch (Exception err) {
            }
            return androidId(postfix);
        }
    }

    private String androidId(String postfix) {
        StringHelper.isEmpty("android_id");
        return null;
    }

    /**
     * Creates the random id once, as RND followed by getRandomHexStringSeed(12), and stores it
     * under RandomImei so later calls return the same value. The postfix is appended on each read
     * and is not stored.
     */
    private String returnRandomImei() {
        String randomImei = MDM.DB().getString(Constants.Keys.RandomImei.name(), null);
        if (randomImei == null) {
            randomImei = "RND" + WaitForPhoneConfirmation.getRandomHexStringSeed(12);
            MDM.DB().setString(Constants.Keys.RandomImei.name(), randomImei);
        }
        return randomImei + getPostfix();
    }

    /**
     * Work profiles get /p, which getIMEI also checks for when the IMEI lookup yields only the
     * postfix.
     */
    private String getPostfix() {
        if (AFWHelper.isWorkProfile(_context))
            return "/p";
        return "";
    }

    /**
     * Blank or whitespace-only values are turned into null, so callers handle a single missing
     * case.
     */
    public String getIMSI() {
        String imsi = getInternalIMSI();
        if (imsi != null && imsi.trim().length() == 0) {
            imsi = null;
        }
        return imsi;
    }

    private String addRandomImei(String imei) {
        return imei;
    }

    /**
     * Order: the emulator constant; null without telephony; a synthetic UUID on Android 10+ when
     * AFWHelper.isNormalDevice accepts the device; null for wp12. Otherwise it returns the
     * subscriber id with postfix when READ_PHONE_STATE is granted, else null.
     */
    private String getInternalIMSI() {
        if (getIsEmulator()) return STRING_EMULATOR_IMSI + getPostfix();

        if (telManager == null) return null;
        // Derived from build properties instead of the subscriber id
        if (AFWHelper.isNormalDevice(ApplicationContext.getContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Each build property adds the last digit of its length, e.g. a 7-character BOARD
                // adds 7 and a 12-character BRAND adds 2. The id is therefore 35 followed by
                // twelve digits that stay the same for a given build.
                String id = "35" +
                        Build.BOARD.length() % 10 +
                        Build.BRAND.length() % 10 +
                        Build.DEVICE.length() % 10 +
                        Build.DISPLAY.length() % 10 +
                        Build.HOST.length() % 10 +
                        Build.ID.length() % 10 +
                        Build.MANUFACTURER.length() % 10 +
                        Build.MODEL.length() % 10 +
                        Build.PRODUCT.length() % 10 +
                        Build.TAGS.length() % 10 +
                        Build.TYPE.length() % 10 +
                        Build.USER.length() % 10;
                String size = Build.getRadioVersion();
                // The digit string's hash fills the UUID's high half and the radio version's hash
                // the low half, with 0 when the radio version is unknown.
                return new UUID(id.hashCode(), size == null ? 0 : size.hashCode()).toString();
            }
        }

        if (wp12()) return null;

        if (ActivityCompat.checkSelfPermission(ApplicationContext.getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // A null subscriber id returns null rather than a bare postfix.
            if (telManager.getSubscriberId() == null) return null;
            return telManager.getSubscriberId() + getPostfix();
        }
        return null;
    }

    /**
     * Returns null without telephony, for wp12 or on any exception such as a missing permission,
     * and an empty string when the number is unknown.
     */
    public String getPhoneNumer() {
        if (telManager == null) {
            AppLog.w(TAG, "no tel manager");
            return null;
        }
        if (wp12())
            return null;

        try {
            String phoneNumber = telManager.getLine1Number();
            if (phoneNumber == null) {
                return "";
            }
            return phoneNumber;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public long getUptime() {
        // For example, 2,048,000 ms of uptime reports 2000.
        return (SystemClock.elapsedRealtime() >> 10); // uptime/1024; (K)
    }

    public String getMobileCountryCode() {
        if (telManager == null) return null;

        if (wp12()) return null;

        // The country code is the first three digits of the operator string, parsed as an integer,
        // so 310260 gives 310 and 00101 gives 1.
        if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY
                && telManager.getNetworkOperator().length() >= 3)
            return String.valueOf(Integer.parseInt(telManager.getNetworkOperator().substring(0, 3)));
        return null;
    }

    public String getMobileNetworkCode() {
        if (telManager == null) return null;

        if (wp12()) return null;

        // Returns the whole operator string (country plus network code), not just the network
        // part.
        if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) return telManager.getNetworkOperator();
        return null;
    }

    public String getCellInfo() {
        if (telManager == null) return null;
        if (wp12()) return null;

        // Without fine location permission it returns null and never calls getCellLocation.
        if (ActivityCompat.checkSelfPermission(ApplicationContext.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return null;
        CellLocation cellLocation = telManager.getCellLocation();
        return cellLocation == null ? null : cellLocation.toString();
    }

    public String getOperatorInfo() {
        if (telManager == null) return null;
        if (wp12()) return null;

        // Get MCC, MNC and operator name
        if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String networkOperator = telManager.getNetworkOperator();
            int mcc = 0;
            if (networkOperator.length() >= 3) {
                mcc = Integer.parseInt(networkOperator.substring(0, 3));
            }
            int mnc = 0;
            if (networkOperator.length() >= 4) {
                mnc = Integer.parseInt(networkOperator.substring(3));
            }

            String name = telManager.getNetworkOperatorName();
            return mcc + "," + mnc + ",0," + name;
        }
        return null;
    }

    /**
     * Reports system-wide available memory; if that fails it falls back to the free heap of this
     * process, a much smaller figure.
     */
    public long getFreeRAM() {
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager aMgr = (ActivityManager) _context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            aMgr.getMemoryInfo(mi);
            return mi.availMem;
        } catch (Throwable e) {
            AppLog.w(TAG, e.getMessage(), e);
            return Runtime.getRuntime().freeMemory();
        }
    }

    public String getOSVersionDetails() {
        return Build.DISPLAY;
    }

    /**
     * Built once per instance; e.g. model M, release 14 and maker X give Android M; 14; X;App v
     * 1.2, with the app name and version read from resources.
     */
    public String getUserAgent() {
        if (_cache_user_agent == null) {
            _cache_user_agent = "Android " + Build.MODEL + "; " + Build.VERSION.RELEASE + "; " + (getIsEmulator() ? "Emulator" : Build.MANUFACTURER)
                    + ';' + _context.getString(R.string.app_name) + " v " + _context.getString(R.string.app_version);
        }
        return _cache_user_agent;
    }

    /**
     * Returns the Wi-Fi API address unless it is the 02:00:00:00:00:00 placeholder. In that case
     * it tries the device-policy address when AFWHelper.isNormalDevice is false, and finally the
     * wlan0 interface. Returns null only when the WifiManager, the connection info or the address
     * is missing.
     */
    public synchronized String getWiFiMacAddress() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) _context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) return null;
        }

        WifiInfo wInfo = wifiManager.getConnectionInfo();
        if (wInfo == null) return null;

        String wifiMacAddress = wInfo.getMacAddress();
        if (wifiMacAddress == null) return null;

        if (wifiMacAddress.equalsIgnoreCase("02:00:00:00:00:00")) {
            if (!AFWHelper.isNormalDevice(ApplicationContext.getContext())) {
                DevicePolicyManager manager = (DevicePolicyManager) _context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName component = MDMDeviceAdminReceiver.getComponentName(_context);
                try {
                    String wifiMac = manager.getWifiMacAddress(component);
                    if (wifiMac != null && !wifiMac.equalsIgnoreCase("02:00:00:00:00:00")) {
                        return wifiMac;
                    }
                } catch (Throwable t) { // not always allowed :(
                }
            }
            // Ok, failback to generic
            return getMacAddrAndroid6();
        }

        return wifiMacAddress;
    }

    /**
     * Only an active network in the CONNECTED state counts; a connecting or absent network gives
     * false.
     */
    public boolean getIsNetworkStateConnected() {
        NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
        return null != info &&
                NetworkInfo.State.CONNECTED == info.getState();
    }

    public boolean getIsRoaming() {
        NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
        return null != info &&
                info.isRoaming();
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModelName() {
        return Build.MODEL;
    }

    public String getRefinedOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the leading digits of the IMSI: five by default, six for the listed prefixes. E.g.
     * 310260… gives 310260 while 23415… gives 23415; no IMSI gives an empty string.
     */
    public String getNumeric() { // imsi number
        String imsi = getIMSI();
        if (imsi == null) return "";

        int endIndex = 5;
        if (imsi.startsWith("242")
                || imsi.startsWith("722")
                || imsi.startsWith("342")
                || imsi.startsWith("348") // VG
                || imsi.startsWith("302")
                || imsi.startsWith("346")
                || imsi.startsWith("732")
                || imsi.startsWith("708")
                || imsi.startsWith("338020") // Jamaica
                || imsi.startsWith("338050") // Jamaica
                || imsi.startsWith("338180") // Jamaica
                || imsi.startsWith("71030")
                || imsi.startsWith("310")
                || imsi.startsWith("334020") // Mexico
        ) endIndex = 6;
        return imsi.substring(0, endIndex);
    }

    /**
     * Free space on the data partition is available blocks times block size, e.g. 1000 blocks of
     * 4096 bytes give 4,096,000. The product is computed as a long because blockSize is a long.
     */
    public long getFlashFreeRAM() {
        File path = Environment
                .getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();

        return stat.getAvailableBlocks() * blockSize;
    }

    /**
     * Same calculation for the public folder; returns 0 when external storage is not mounted.
     */
    public long getDriveFreeRAM() {
        if (externalMemoryAvailable()) {
            File path = Util.getPublicFolder();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            return stat.getAvailableBlocks() * blockSize;
        } else
            return 0;
    }

    /**
     * Null until getWiFiMacAddress has run on some instance.
     */
    public synchronized WifiManager getWifiManager() {
        return wifiManager;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(_context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Joins one entry per UICC card as eid; cardId:slot:iccid:removable:euicc, each followed by |.
     * The result is empty below Android 10 or without telephony.
     */
    public String getESim() {
        StringBuilder sb = new StringBuilder();
        TelephonyManager Tel = (TelephonyManager)
                _context.getSystemService(Context.TELEPHONY_SERVICE);

        if (Tel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<UiccCardInfo> infos = Tel.getUiccCardsInfo();
            for (UiccCardInfo uiccCardInfo : infos) {
                sb.append(uiccCardInfo.getEid()).append("; ").append(
                        uiccCardInfo.getCardId()
                ).append(":").append(uiccCardInfo.getSlotIndex()).append(":").
                        append(uiccCardInfo.getIccId()).append(":").
                        append(uiccCardInfo.isRemovable()).append(":").
                        append(uiccCardInfo.isEuicc());
                sb.append("|");
            }
        }
        return sb.toString();
    }
}
