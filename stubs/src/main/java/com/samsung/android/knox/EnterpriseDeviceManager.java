// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.EnterpriseDeviceManager on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox;

import android.content.Context;
import android.os.Build;

import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.dex.DexManager;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.lockscreen.LockscreenOverlay;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

public class EnterpriseDeviceManager {

    /** The Knox SDK version of the emulated firmware ("major_minor"); tests may set another. */
    private static String sdkVersion = "3_7";
    private static EnterpriseDeviceManager device;
    private static EnterpriseDeviceManager parent;

    private final Context context;
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final ApplicationPolicy applicationPolicy;
    private final BasePasswordPolicy basePasswordPolicy = new BasePasswordPolicy();
    private final BrowserPolicy browserPolicy = new BrowserPolicy();
    private final DateTimePolicy dateTimePolicy = new DateTimePolicy();
    private final DeviceSecurityPolicy deviceSecurityPolicy = new DeviceSecurityPolicy();
    private final DexManager dexManager = new DexManager();
    private final EmailAccountPolicy emailAccountPolicy = new EmailAccountPolicy();
    private final EmailPolicy emailPolicy = new EmailPolicy();
    private final ExchangeAccountPolicy exchangeAccountPolicy;
    private final Firewall firewall = new Firewall();
    private final LocationPolicy locationPolicy = new LocationPolicy();
    private final LockscreenOverlay lockscreenOverlay = new LockscreenOverlay();
    private final MultiUserManager multiUserManager = new MultiUserManager();
    private final NfcPolicy nfcPolicy = new NfcPolicy();
    private final PasswordPolicy passwordPolicy = new PasswordPolicy();
    private final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy();
    private final RoamingPolicy roamingPolicy = new RoamingPolicy();
    private final VpnPolicy vpnPolicy = new VpnPolicy();
    private final WifiPolicy wifiPolicy = new WifiPolicy();
    private boolean adminRemovable = true;

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
        this.exchangeAccountPolicy = new ExchangeAccountPolicy(context);
        this.applicationPolicy = new ApplicationPolicy(context);
    }

    /**
     * Knox lives in Samsung firmware: on any other device its classes are missing, which the
     * stand-in reports the same way. (Stand-in helper, shared by the stand-in's entry points.)
     */
    public static void requireSamsung(String type) {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new NoClassDefFoundError(type);
        }
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        requireSamsung("com/samsung/android/knox/EnterpriseDeviceManager");
        // A new application (process) starts from a fresh device state.
        if (device == null || device.context != context.getApplicationContext()) {
            device = new EnterpriseDeviceManager(context.getApplicationContext());
        }
        return device;
    }

    public static synchronized EnterpriseDeviceManager getParentInstance(Context context) {
        requireSamsung("com/samsung/android/knox/EnterpriseDeviceManager");
        if (parent == null || parent.context != context.getApplicationContext()) {
            parent = new EnterpriseDeviceManager(context.getApplicationContext());
        }
        return parent;
    }

    public static String getEnterpriseSdkVersion() {
        requireSamsung("com/samsung/android/knox/EnterpriseDeviceManager");
        return sdkVersion;
    }

    /** Setting of the emulated firmware, like the Build shadow's values. */
    public static void setEnterpriseSdkVersion(String version) {
        sdkVersion = version;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return basePasswordPolicy;
    }

    public BrowserPolicy getBrowserPolicy() {
        return browserPolicy;
    }

    public DateTimePolicy getDateTimePolicy() {
        return dateTimePolicy;
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return deviceSecurityPolicy;
    }

    public DexManager getDexManager() {
        return dexManager;
    }

    public EmailAccountPolicy getEmailAccountPolicy() {
        return emailAccountPolicy;
    }

    public EmailPolicy getEmailPolicy() {
        return emailPolicy;
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return exchangeAccountPolicy;
    }

    public Firewall getFirewall() {
        return firewall;
    }

    public LocationPolicy getLocationPolicy() {
        return locationPolicy;
    }

    public LockscreenOverlay getLockscreenOverlay() {
        return lockscreenOverlay;
    }

    public MultiUserManager getMultiUserManager() {
        return multiUserManager;
    }

    public NfcPolicy getNfcPolicy() {
        return nfcPolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return phoneRestrictionPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public RoamingPolicy getRoamingPolicy() {
        return roamingPolicy;
    }

    public VpnPolicy getVpnPolicy() {
        return vpnPolicy;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }

    public boolean setAdminRemovable(boolean removable, String password) {
        adminRemovable = removable;
        return true;
    }
}
