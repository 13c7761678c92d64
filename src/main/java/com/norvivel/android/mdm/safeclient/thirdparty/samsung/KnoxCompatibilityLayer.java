/*
 * Routes server policy commands for Samsung Knox to handler classes and wraps Knox SDK policy
 * lookups, certificate installation, password resets, license handling and VPN profile creation
 * behind static methods. process picks a Call subclass by a case-insensitive class alias and runs
 * it. Most getters take a fallback policy object, try the Knox container, workspace or manager,
 * and return that fallback if the lookup throws. Failures in the getters and account collectors
 * are logged through the two handle overloads rather than rethrown. VPN and certificate routines
 * report their outcome either through the boolean they return or through mustBeTrue on the Call
 * passed in.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.util.Base64;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.net.billing.EnterpriseBillingPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.data.SharedStorageUID;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.exceptions.DeviceException;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.PlayIntegrityAttestation;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.MiscPolicy;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnoxCompatibilityLayer {
    /**
     * Log tag shared by every message in this class; the prefix comes from Constants so all client
     * logs can be filtered together.
     */
    private final static String TAG = Constants.TAG_PREFFIX + "KnoxCompatibilityLayer";

    /**
     * Matches className against fixed aliases with equalsIgnoreCase, so "FOTA" and "fota" both
     * reach CallEnterpriseFOTA; several handlers accept two spellings, such as
     * "EnterpriseKnoxManager" or "7p-knox". The first matching branch wins, each builds its
     * handler from the same four arguments and returns the result of execute(). A name that
     * matches no alias yields null and no handler is run.
     */
    public static Call process(final SafePayload safePayload, JSONObject content,
                               String className, String resourceList, JSONObject e) throws Exception {
        if ((className.equalsIgnoreCase("EnterpriseKnoxManager")) || (className.equalsIgnoreCase("7p-knox"))) {
            return new CallKnoxEnterpriseManager(safePayload, content, resourceList, e).execute();
        } else if ((className.equalsIgnoreCase("KnoxEnterpriseSSOPolicy")) || (className.equalsIgnoreCase("knox:sso"))) {
            return new CallKnoxEnterpriseSSOPolicy(safePayload, content, resourceList, e).execute();
        } else if (className.equalsIgnoreCase("KnoxEnterpriseContainerManager")) {
            return new CallKnoxEnterpriseContainerManager(safePayload, content, resourceList, e).execute();
        } else if (className.equalsIgnoreCase("android.app.enterprise.knox.restrictionPolicy") || (className.equalsIgnoreCase("sso:restriction"))) {
            return new CallKnoxContainerRestrictionPolicy(safePayload, content, resourceList, e).execute();
        } else if (className.equalsIgnoreCase("KnoxContainerApplicationPolicy") || (className.equalsIgnoreCase("knox:applicationPolicy"))) {
            return new CallKnoxContainerApplicationPolicy(safePayload, content, resourceList, e).execute();
        } else if (className.equalsIgnoreCase("EnterpriseLicenseModel")) {
            return new CallEnterpriseLicenseModel(safePayload, content, resourceList, e).execute();
        }  else if (className.equalsIgnoreCase("FOTA")) {
            return new CallEnterpriseFOTA(safePayload, content, resourceList, e).execute();
        } else if (className.equalsIgnoreCase("knox:password") || className.equalsIgnoreCase("KnoxContainerPasswordPolicy")) {
            return new CallKnoxContainerPasswordPolicy(safePayload, content, resourceList, e).execute();
        } else if (className.equalsIgnoreCase("KnoxContainerConfigurationPolicy")) {
            return new CallKnoxContainerConfigurationPolicy(safePayload, content, resourceList, e).execute();
        } else {
            return null;
        }
    }

    /**
     * Delegates to CallEnterpriseLicenseModel, which owns the activation screen; the Activity is
     * passed straight through.
     */
    public static void showSafeActivation(Activity activity) {
        CallEnterpriseLicenseModel.showActivationForSAFE(activity);
    }

    /**
     * Thin wrapper so callers outside this package can toggle admin removability with a password
     * without touching EnterpriseDeviceManager directly.
     */
    public static boolean setAdminRemovable(EnterpriseDeviceManager enterpiseDeviceManager, boolean activate, String newPassword) {
        return enterpiseDeviceManager.setAdminRemovable(activate, newPassword);
    }

    /**
     * Always reads the container's Exchange policy; unlike getTransparentExchangeAccountPolicy it
     * has no device-level fallback and does not catch failures.
     */
    public static ExchangeAccountPolicy getExchangePolicy() {
        return KNOX3.container().getExchangeAccountPolicy();
    }

    /**
     * Applies the camera restriction inside the container via its RestrictionPolicy and returns
     * the SDK's boolean; the Context argument plays no part.
     */
    public static boolean setCameraState(Context context, boolean allowIt) {
        RestrictionPolicy policy = KNOX3.container().getRestrictionPolicy();
        return policy.setCameraState(allowIt);
    }

    /**
     * Periodic checks, lock and unlock below are plain delegations to KNOX; this class adds no
     * state or error handling around them.
     */
    public static void checkPeriodicOperation(MDMWrapper managedLaunch) {
        KNOX.checkPeriodicOperation(managedLaunch);
    }

    /**
     * Flag processing is owned by the container password handler; its boolean result is returned
     * unchanged.
     */
    public static boolean processFlags(MDMWrapper managedLaunch) {
        return CallKnoxContainerPasswordPolicy.processFlag(managedLaunch);
    }

    public static boolean isContainerReady(android.content.Context context) {
        return CallKnoxEnterpriseManager.isContainerReady(context);
    }

    /**
     * Adds device parameters to an outgoing request. Knox-specific values are only added when the
     * manufacturer string equals "samsung" exactly, case-sensitive, while hardware attestation and
     * Play Integrity values are gathered for every manufacturer.
     */
    public static void gatherParameters(HTTPURLParameter parameters, Context appContext) {
        try {
            // A DeviceException here or in KNOX.gatherParameters jumps to the catch, so the two
            // attestation gatherers after it are skipped for that call.
            MDMDeviceInfo device = new MDMDeviceInfo(appContext);
            if (device.getManufacturer().equals("samsung")) {
                KNOX.gatherParameters(parameters, appContext);
            }
            AttestationHelper.gatherParameters(parameters,appContext);
            PlayIntegrityAttestation.gatherParameters(parameters,appContext);
        } catch (DeviceException e) {
            e.printStackTrace();
        }
    }

    public static boolean lockDevice(MDMWrapper pl) {
        return KNOX.lockDevice(pl);
    }

    public static boolean unlockDevice(MDMWrapper pl) {
        return KNOX.unlockDevice(pl);
    }

    /**
     * Appends each Exchange ActiveSync account found in the container to allAccounts as JSON. A
     * null account array adds nothing; a failure mid-loop keeps the accounts already appended.
     */
    public static void addExchangeAccounts(JSONArray allAccounts) {
        try {
            Account[] accounts = KnoxCompatibilityLayer.getExchangePolicy().getAllEASAccounts();
            if (accounts != null) {
                for (Account account : accounts) {
                    JSONObject jo = SAFE.toJSON(account);
                    // Marks the entry so the server can tell container accounts apart from
                    // accounts gathered elsewhere in the same array.
                    jo.put("atKnoxContainer", Boolean.TRUE);
                    allAccounts.put(jo);
                }
            }
        } catch (Exception exception) {
            // Exceptions go to the Exception overload, which logs only the message; any other
            // Throwable falls to the next catch, which logs the stack trace when verbose.
            handle(exception);

        } catch (Throwable th) {
            handle(th);
        }

    }

    /**
     * Converts minutes to milliseconds for the container lock timeout and always reports success;
     * the adminComponentName argument is not used, the admin is rebuilt from the app context.
     */
    public static boolean setTimeoutInMinutes(MDMWrapper logic, ComponentName adminComponentName, int minutes) {

        // The long literal 60000L makes the product a long, so 5 minutes becomes 300000 ms and
        // large minute values do not overflow int arithmetic.
        KNOX3.getBasePasswordPolicy().setMaximumTimeToLock(KnoxCompatibilityLayer.getDeviceAdmin(logic.getAppContext()), minutes * 60000L);
        return true;
    }

    /**
     * Builds the component for this app's device admin receiver; password policy calls need it to
     * identify which admin owns the setting.
     */
    private static ComponentName getDeviceAdmin(Context appContext) {
        return new ComponentName(appContext, MDMDeviceAdminReceiver.class);
    }

    /**
     * Lookup pattern shared by the getters below: the caller's object is overwritten only if the
     * Knox lookup succeeds, otherwise the Exception is logged and the argument passed in is
     * returned, possibly null. Errors that are not Exceptions are not caught here.
     */
    public static ApplicationPolicy getApplicationPolicy(ApplicationPolicy applicationPolicy, Context appContext) {
        try {
            applicationPolicy = KNOX3.container().getApplicationPolicy();
        } catch(Exception exception) {
            KnoxCompatibilityLayer.handle(exception);
        }
        return applicationPolicy;
    }

    /**
     * Email policies come from the workspace object, not the container used by most other getters.
     */
    public static EmailPolicy getEmailPolicy(EmailPolicy emailPolicy, Context appContext) {
        try {
            emailPolicy = KNOX3.workspace().getEmailPolicy();
        } catch(Exception exception) {
            KnoxCompatibilityLayer.handle(exception);
        }
        return emailPolicy;
    }

    public static EmailAccountPolicy getEmailAccountPolicy(EmailAccountPolicy emailAccountPolicy, Context appContext) {
        try {
            emailAccountPolicy = KNOX3.workspace().getEmailAccountPolicy();
        } catch(Exception exception) {
            KnoxCompatibilityLayer.handle(exception);
        }
        return emailAccountPolicy;
    }

    public static MiscPolicy getMiscPolicy(MiscPolicy miscPolicy, Context appContext) {
        try {
            miscPolicy = KNOX3.getMiscPolicy();
        } catch(Exception exception) {
            KnoxCompatibilityLayer.handle(exception);
        }
        return miscPolicy;
    }

    public static RestrictionPolicy getRestrictionPolicy(RestrictionPolicy restrictionPolicy, Context appContext) {
        try {
            restrictionPolicy = KNOX3.container().getRestrictionPolicy();
        } catch(Exception exception) {
            KnoxCompatibilityLayer.handle(exception);
        }
        return restrictionPolicy;
    }

    public static BrowserPolicy getBrowserPolicy(BrowserPolicy browserPolicy, Context appContext) {
        try {
            browserPolicy = KNOX3.container().getBrowserPolicy();
        } catch(Exception exception) {
            KnoxCompatibilityLayer.handle(exception);
        }
        return browserPolicy;
    }

    /**
     * Uses KNOX3's dedicated container password accessor rather than
     * container().getPasswordPolicy(), which defineNewPassword uses.
     */
    public static PasswordPolicy getPasswordPolicy(PasswordPolicy passwordPolicy, Context appContext) {
        try {
            passwordPolicy = KNOX3.getContainerPasswordPolicy();
        } catch(Exception exception) {
            KnoxCompatibilityLayer.handle(exception);
        }
        return passwordPolicy;
    }

    public static DateTimePolicy getDateTimePolicy(DateTimePolicy dateTimePolicy, Context appContext) {
        try {
            dateTimePolicy = KNOX3.container().getDateTimePolicy();
        } catch(Exception exception) {
            KnoxCompatibilityLayer.handle(exception);
        }
        return dateTimePolicy;
    }

    /**
     * Returns the process-wide SecurityPolicy singleton, keeping the fallback argument if creating
     * it throws.
     */
    public static SecurityPolicy getSecurityPolicy(SecurityPolicy securityPolicy, Context appContext) {
        try {
            securityPolicy = SecurityPolicy.singleton();
        } catch(Exception exception) {
            KnoxCompatibilityLayer.handle(exception);
        }
        return securityPolicy;
    }

    public static DeviceInventory getDeviceInventory(DeviceInventory deviceInventory, Context appContext) {
        return null;
    }

    public static WifiPolicy getWifiPolicy(WifiPolicy wifiPolicy, Context appContext) {
        try {
            wifiPolicy = KNOX3.container().getWifiPolicy();
        } catch(Exception exception) {
            KnoxCompatibilityLayer.handle(exception);
        }
        return wifiPolicy;
    }

    /**
     * Throwable handler: always logs the message, and adds the full stack trace only when
     * MDMWrapper.VERBOSE is set.
     */
    private static void handle(Throwable th) {
        AppLog.w(TAG, "TH:" + th.getMessage());
        if (MDMWrapper.VERBOSE) {
            AppLog.w(TAG, th.getMessage(), th);
        }
    }

    /**
     * Exception handler: chosen by overload resolution whenever the static type is Exception; even
     * in verbose mode it logs only the message a second time, never the stack trace.
     */
    private static void handle(Exception exception) {
        AppLog.w(TAG, "EX:" + exception.getMessage());
        if (MDMWrapper.VERBOSE) {
            AppLog.w(TAG, "HAND:" + exception.getMessage());
        }
    }

    public static boolean allowContactsExport(Context app, boolean allow) {
        return false;
    }

    /**
     * These two constants fix the Knox generation: since useKnox1 is false and useKnox2orHigher
     * true, the guards in resetAutolockPolicies and defineNewPassword always pass.
     */
    public static boolean useKnox1() { return false; }

    public static boolean useKnox2orHigher() {return true;}

    /**
     * Asks the license manager singleton for this context to activate the given key; the call's
     * outcome is not checked here.
     */
    public static void reactivateLicense(Context appContext, String licenseKey) {
        KnoxEnterpriseLicenseManager kelm = KnoxEnterpriseLicenseManager.getInstance(appContext);
        kelm.activateLicense(licenseKey);
    }

    /**
     * Installs a certificate through SecurityPolicy and returns the SDK's result. The key store is
     * a bitmask chosen from the policy's "keystorage" value, forced toward VPN/apps when useVPN is
     * set, and root CAs bypass the keystore-specific call entirely.
     */
    public static boolean installCertificateUsingSAFE(Call policy, SecurityPolicy securityPolicy, String certType,
                                                      byte[] binaryCert, String alias, String password,
                                                      boolean expectedToBeRootCA, String fileName, boolean useVPN) {
        boolean saw = false;

        // Store bits as mapped below: default is 1, wifi 2, vpn_and_apps 4, and both is 6, which
        // is wifi plus vpn_and_apps. An unrecognised or null keystorage value keeps 1 but still
        // counts as seen.
        int storage = 1;
        if (policy.contains("keystorage")) {
            saw = true;
            storage = 1;
            String s = policy.getS("keystorage");
            if (s != null) {
                if (s.equalsIgnoreCase("wifi")) {
                    storage = 2;
                } else if (s.equalsIgnoreCase("vpn_and_apps")) {
                    storage = 4;
                } else if (s.equalsIgnoreCase("default")) {
                    storage = 1;
                } else if (s.equalsIgnoreCase("both")) {
                    storage = 6;
                }
            }
        }
        // With useVPN, any explicit choice is replaced by 4; for example keystorage "both" (6)
        // becomes 4, dropping the wifi bit.
        if (useVPN && (storage != 4)) {
            AppLog.i(TAG, "Swapping to VPN and apps");
            storage = 4;
        }
        String aCertType = certType;
        try {
            // Type resolution: ".p12" becomes PKCS12, "cert" or ".crt" becomes CERT, and any other
            // non-empty certType is passed through unchanged.
            if (certType.equalsIgnoreCase(".p12")) {
                aCertType = "PKCS12";
            }
            if ((certType.equalsIgnoreCase("cert")) || (certType.equalsIgnoreCase(".crt"))) {
                aCertType = "CERT";
            }
            // Only an empty certType reaches here; the file name then decides, so "a.p12" gives
            // PKCS12 while "a.crt" or "a.pem" gives CERT.
            if (aCertType.length() == 0) {
                if (!fileName.toLowerCase().endsWith(".crt") && fileName.toLowerCase().endsWith(".p12")) {
                    aCertType = "PKCS12";
                } else {
                    aCertType = "CERT";
                }
            }
        } catch (NoSuchMethodError nsme) {
            AppLog.w(TAG, "No such a metod");
            // If a NoSuchMethodError surfaces while resolving the type, the certificate goes in
            // with plain installCertificate and the store bitmask is never used.
            boolean result = securityPolicy.installCertificate(aCertType, binaryCert, alias, password);
            if (Release.VERBOSE) {
                displayCurrentCertificates(securityPolicy, useVPN);
            }
            return result;
        }
        // Without a keystorage entry this overrides the earlier value, so useVPN with no
        // keystorage ends at 5, not the 4 set by the swap above.
        if (!saw) {
            // keystore bitmask: all stores, or VPN/apps plus default when VPN is requested
            if (!useVPN) {
                storage = 7;
            } else {
                storage = 5;
            }
        }
        boolean result;
        try {
            // Root CAs always use installCertificate with no store bits; other certificates go to
            // the chosen keystore mask.
            if (expectedToBeRootCA) {
                result = securityPolicy.installCertificate(aCertType, binaryCert, alias, password);
            } else {
                result = securityPolicy.installCertificateToKeystore(aCertType, binaryCert, alias, password, storage);
            }
        } catch (NoSuchMethodError nsme) {
            AppLog.w(TAG, "No such a metod");
            // On a platform whose SecurityPolicy lacks installCertificateToKeystore, the
            // NoSuchMethodError is absorbed and the certificate is installed without a store mask.
            result = securityPolicy.installCertificate(aCertType, binaryCert, alias, password);
        }
        if (Release.VERBOSE) {
            displayCurrentCertificates(securityPolicy, useVPN);
        }
        return result;
    }


    /**
     * Verbose-only listing of installed certificates. The store mask is 4 for VPN/apps, or 4|1|2 =
     * 7 for all stores otherwise; any Throwable is logged and swallowed so diagnostics never
     * affect the install result.
     */
    private static void displayCurrentCertificates(SecurityPolicy securityPolicy, boolean vpnandapps) {
        int storage = 4;
        if (!vpnandapps) {
            storage = storage | 1 | 2;
        }
        try {
            List<CertificateInfo> list = securityPolicy.getCertificatesFromKeystore(storage);
            if (list == null) {
                AppLog.i(TAG, "Nothing to show");
                return;
            }
            if (!list.isEmpty()) {
                for (CertificateInfo certificateInfo : list) {
                    // Preloaded system certificates are skipped; only user-installed entries have
                    // their certificate fetched.
                    if (!certificateInfo.getSystemPreloaded()) {
                        certificateInfo.getCertificate();
                    }
                }
            } else {
                AppLog.w(TAG, "no certificates");
            }
        } catch (Throwable th) {
            AppLog.w(TAG, "display current:" + th, th);
        }

    }

    /**
     * Clears every lock and password constraint on the base password policy for this app's admin,
     * setting each limit and length to 0 and the quality to 0.
     */
    public static void resetAutolockPolicies(Context appContext) {
        ComponentName adminComponentName = KnoxCompatibilityLayer.getDeviceAdmin(appContext);
        if ((!KnoxCompatibilityLayer.useKnox1()) && (KnoxCompatibilityLayer.useKnox2orHigher())) {
            BasePasswordPolicy policy = KNOX3.getBasePasswordPolicy();

            // Zero lock and expiry timeouts remove those limits; the quality value 0 matches the
            // platform's unspecified password quality.
            policy.setMaximumTimeToLock(adminComponentName, 0L);
            policy.setPasswordExpirationTimeout(adminComponentName, 0L);
            policy.setPasswordHistoryLength(adminComponentName, 0);
            policy.setPasswordMinimumLength(adminComponentName, 0);
            policy.setPasswordMinimumLetters(adminComponentName, 0);
            policy.setPasswordMinimumLowerCase(adminComponentName, 0);
            policy.setPasswordMinimumNumeric(adminComponentName, 0);
            policy.setPasswordMinimumSymbols(adminComponentName, 0);
            policy.setPasswordMinimumUpperCase(adminComponentName, 0);
            policy.setPasswordQuality(adminComponentName, 0);
        }
    }

    /**
     * Forces the user to pick a new container password only when the current one no longer
     * satisfies the active policy; a sufficient password is left alone.
     */
    public static void defineNewPassword(Context appContext) {
        if ((!KnoxCompatibilityLayer.useKnox1()) && (KnoxCompatibilityLayer.useKnox2orHigher())) {
            PasswordPolicy passwordPolicy = KNOX3.container().getPasswordPolicy();

            BasePasswordPolicy basePasswordPolicy = KNOX3.container().getBasePasswordPolicy();
            boolean aBoolean = basePasswordPolicy.isActivePasswordSufficient();
            if (!aBoolean) {
                passwordPolicy.enforcePwdChange();
            }
        }
    }

    /**
     * Deactivates the key, then records state 2 under KnoxLicenseState in encrypted storage; the
     * state is written regardless of the deactivation's outcome.
     */
    public static void removeLicense(Context ctx, String key) {
        KnoxEnterpriseLicenseManager kelm = KnoxEnterpriseLicenseManager.getInstance(ctx);
            kelm.deActivateLicense(key);
        ThreadSafeEncryptedNoSQLStorage s = ThreadSafeEncryptedNoSQLStorage.getInstance();
        s.putLong(SharedStorageUID.Names.KnoxLicenseState.toString(),2);
    }

    /**
     * Concatenating with "" turns a missing vpnType into the string "null", so the
     * equalsIgnoreCase checks in createVPN never see a null protocol.
     */
    public static void createVPNProfile(final CallVpnPolicy p) {
        final String vpnProtocol = "" + p.getS("vpnType");
        createVPN(p, vpnProtocol);
    }

    /**
     * Builds the Knox VPN JSON profile from the policy's fields, creates it with the generic VPN
     * policy, then sets the user certificate, routes all packages through it and activates it.
     * Every exit records its outcome on p through mustBeTrue; a failed step stops the chain.
     */
    private static void createVPN(CallVpnPolicy p, String vpnProtocol) {
        JSONObject knoxVpnParameter = new JSONObject();
        try {
            JSONObject KNOX_VPN_PARAMETERS = new JSONObject();

            JSONObject mainParams = new JSONObject();
            mainParams.put("profileName", p.getS("profileName"));
            mainParams.put("host", p.getS("serverName"));
            mainParams.put("isUserAuthEnabled", true);

            // Only these six protocol names set vpn_type; L2TP_IPSEC_CRT maps to "L2TP_IPSEC" and
            // SSL to lowercase "ssl". Any other name, including AnyConnect, leaves vpn_type out of
            // the profile attributes.
            if (vpnProtocol.equalsIgnoreCase("IPSEC_HYBRID_RSA")) {
                mainParams.put("vpn_type", "IPSEC_HYBRID_RSA");
            }
            if (vpnProtocol.equalsIgnoreCase("IPSEC_XAUTH_PSK")) {
                mainParams.put("vpn_type", "IPSEC_XAUTH_PSK");
            }
            if (vpnProtocol.equalsIgnoreCase("IPSEC_XAUTH_RSA")) {
                mainParams.put("vpn_type", "IPSEC_XAUTH_RSA");
            }
            if (vpnProtocol.equalsIgnoreCase("L2TP_IPSEC_CRT")) {
                mainParams.put("vpn_type", "L2TP_IPSEC");
            }
            if (vpnProtocol.equalsIgnoreCase("L2TP_IPSEC_PSK")) {
                mainParams.put("vpn_type", "L2TP_IPSEC_PSK");
            }
            if (vpnProtocol.equalsIgnoreCase("SSL")) {
                mainParams.put("vpn_type", "ssl");
            }
            mainParams.put("vpn_route_type", 0);
            KNOX_VPN_PARAMETERS.put("profile_attribute", mainParams);

            JSONObject IPSEC = new JSONObject();
            JSONObject ipsecBasic = new JSONObject();
            ipsecBasic.put("username", p.getS("userName"));
            ipsecBasic.put("password", p.getS("userPassword"));
            ipsecBasic.put("splitTunnelType", 1);

            // The forwardRoutes string is split into a list by the Call, and each entry becomes
            // {"route": value}; two routes give a two-element array, and an empty list gives an
            // empty array.
            List<String> forwardRoutes = p.getStringList(p.getS("forwardRoutes"));
            Iterator<String> i = forwardRoutes.iterator();
            JSONArray forwardRoutesArray = new JSONArray();
            while (i.hasNext()) {
                JSONObject route = new JSONObject();
                route.put("route", i.next());
                forwardRoutesArray.put(route);
            }

            ipsecBasic.put("forwardRoutes", forwardRoutesArray);

            ipsecBasic.put("authentication_type", 2);
            ipsecBasic.put("psk", p.getS("IPSecPreSharedKey"));
            ipsecBasic.put("ikeVersion", 1);
            ipsecBasic.put("dhGroup", 0);
            ipsecBasic.put("p1Mode", 2);
            ipsecBasic.put("identity_type", 0);
            ipsecBasic.put("identity", p.getS("IPSecIdentifier"));

            IPSEC.put("basic", ipsecBasic);
            KNOX_VPN_PARAMETERS.put("ipsec", IPSEC);

            JSONObject vendor = new JSONObject();
            // Only AnyConnect adds a vendor entry, an empty object; the vendor key is always
            // present, empty for other protocols.
            if (vpnProtocol.equalsIgnoreCase("AnyConnect")) {
                JSONObject anyConnect = new JSONObject();
                vendor.put("AnyConnectVPNConnection", anyConnect);
            }
            KNOX_VPN_PARAMETERS.put("vendor", vendor);

            JSONObject knoxVPNParams = new JSONObject();
            knoxVPNParams.put("uidpid_search_enabled", 1);
            knoxVPNParams.put("chaining_enabled", -1);
            KNOX_VPN_PARAMETERS.put("KNOX", knoxVPNParams);

            knoxVpnParameter.put("KNOX_VPN_PARAMETERS", KNOX_VPN_PARAMETERS);

            String knoxVpnParameterString = knoxVpnParameter.toString();

            String vpnPackage = "com.cisco.anyconnect.vpn.android.avf";
            // The VPN policy is bound to a fixed client package and the current container id; a
            // null result counts as failure.
            GenericVpnPolicy vpnPolicy = KNOX3.manager().getGenericVpnPolicy(vpnPackage, KNOX3.getContainerId());
            if (vpnPolicy != null) {
                // createVpnProfile signals success with 0, so any other value skips the
                // certificate and activation steps.
                int result = vpnPolicy.createVpnProfile(knoxVpnParameterString);
                if (result == 0) {
                    // Success of creation is recorded first; later steps record their own result
                    // and return early on failure.
                    p.mustBeTrue(true);
                    String profileName = p.getS("profileName");

                    // Base64 input that cannot be decoded throws and is caught by the generic
                    // Exception handler below, which records failure.
                    byte[] certificate = Base64.decode(p.getS("certificateData"), Base64.DEFAULT);
                    String certificatePassword = p.getS("certificatePassword");
                    if (!p.mustBeTrue(vpnPolicy.setUserCertificate(profileName, certificate, certificatePassword))) {
                        AppLog.w(TAG, "Error in function setUserCertificate");
                        return;
                    }

                    // addAllPackagesToVpn is treated as successful for any non-negative return,
                    // while activation below requires exactly 0.
                    if (!p.mustBeTrue(vpnPolicy.addAllPackagesToVpn(profileName) >= 0)) {
                        AppLog.w(TAG, "Error in function addAllPackagesToVpn");
                        return;
                    }
                    if (!p.mustBeTrue(vpnPolicy.activateVpnProfile(profileName, true) == 0)) {
                        AppLog.w(TAG, "Error in function activateVpnProfile");
                    }
                } else {
                    AppLog.w(TAG, "Error in function createVpnProfile");
                    p.mustBeTrue(false);

                }
            } else {
                AppLog.e(TAG, "Error creating object GenericVpnPolicy");
                p.mustBeTrue(false);
            }
        } catch (JSONException je) {
            // The three handlers differ only in log text; each marks the policy as failed.
            AppLog.e(TAG, "Exception creating JSON object: " + je, je);
            p.mustBeTrue(false);
        } catch (SecurityException se) {
            AppLog.e(TAG, "KNOX VPN SecurityException: " + se, se);
            p.mustBeTrue(false);
        } catch (Exception e) {
            AppLog.e(TAG, "KNOX VPN Exception: " + e, e);
            p.mustBeTrue(false);
        }
    }

    /**
     * Starts from the device-wide Exchange policy and swaps in the container's when a container
     * exists. If the container lookup throws, the device-wide policy is kept and a warning is
     * logged.
     */
    public static ExchangeAccountPolicy getTransparentExchangeAccountPolicy(Context context) {
        ExchangeAccountPolicy policy = KNOX.getEnteprisePolicy(context).getExchangeAccountPolicy();
        if ((KNOX3.hasContainer())) {
            try {
                policy = KNOX3.container().getExchangeAccountPolicy();
            } catch(Throwable t) {
                AppLog.w(TAG,"Cannot access KNOX ExchangeAccountPolicy:" + t.getMessage());
            }
        }
        return policy;
    }

    /**
     * Any Throwable from the container check, including linkage errors, is reported as no
     * container.
     */
    public static boolean hasContainer() {
        try {
            return KNOX3.hasContainer();
        } catch (Throwable th) {
            return false;
        }
    }

    public static LocationPolicy getLocationPolicy(LocationPolicy locationPolicy, Context appContext) {
        try {
            locationPolicy = KNOX3.container().getLocationPolicy();
        } catch(Exception e) {
            KnoxCompatibilityLayer.handle(e);
        }
        return locationPolicy;
    }

    /**
     * Same collection pattern as addExchangeAccounts but for container email accounts; every
     * Throwable goes to the Throwable handler, so stack traces appear in verbose mode.
     */
    public static void addEmailAccounts(JSONArray allAccounts) {

        try {
            Account[] allEmailAccounts = KNOX3.container().getEmailAccountPolicy().getAllEmailAccounts();
            if (allEmailAccounts != null) {
                for (Account a : allEmailAccounts) {
                    JSONObject eas = SAFE.toJSON(a);
                    eas.put("atKnoxContainer", Boolean.TRUE);
                    allAccounts.put(eas);
                }
            }
        } catch (Throwable th) {
            handle(th);
        }
    }

    /**
     * Unlike most getters this catches Throwable, so errors as well as exceptions fall back to the
     * passed-in firewall object.
     */
    public static Firewall getFirewallPolicy(Firewall firewallPolicy, Context appContext) {
        try {
            firewallPolicy = KNOX3.container().getFirewall();
        } catch(Throwable t) {
            KnoxCompatibilityLayer.handle(t);
        }
        return firewallPolicy;
    }

    /**
     * Billing policy comes from the Knox manager rather than the container; on an Exception the
     * passed-in object is returned.
     */
    public static EnterpriseBillingPolicy getBillingPolicy(EnterpriseBillingPolicy enterpriseBillingPolicy, Context appContext) {
        try {
            enterpriseBillingPolicy = KNOX3.manager().getEnterpriseBillingPolicy();
        } catch(Exception e) {
            KnoxCompatibilityLayer.handle(e);
        }
        return enterpriseBillingPolicy;
    }
}
