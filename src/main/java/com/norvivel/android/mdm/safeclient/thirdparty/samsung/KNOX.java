/*
 * Tracks the lifecycle of a Knox container as a KnoxStatus persisted in encrypted storage, and
 * reports Knox facts to the server. getKnoxState reads the record and caches its update time in a
 * static field, which the timeout checks then compare with the current epoch seconds, so it must
 * run before them. checkPeriodicOperation uses the stored state to decide between expiring a
 * pending step, polling the container manager to advance creation, or reconciling the stored state
 * with the live container. Container status codes map onto KnoxStatus values through fixed switch
 * tables. gatherParameters adds attestation, SDK version, license and state values to an outgoing
 * parameter set.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.norvivel.android.mdm.safeclient.accespoints.StringUtility;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.SharedStorageUID;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.ContainerPasswordPolicy;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import java.util.List;

/**
 * All members are static; shared state lives in encrypted storage plus the one cached timestamp.
 */
@SuppressWarnings("JavadocReference")
public class KNOX {
    private final static String KNOX_INSTALLATION = "KnoxInstallation";
    /**
     * Seconds, compared with differences of epoch seconds; used by both the CreatingContainer and
     * the TryingToActivate branches.
     */
    private final static int TIMEOUT_CREATING_CONTAINER = 7200; // 2 hours, in seconds
    private final static int TIMEOUT_LICENSE_ACTIVATION = 24 * 60 * 60; // 24 hours, in seconds
    private final static String TAG = Constants.TAG_PREFFIX + "KNOX";
    /**
     * Holds the update time from the latest getKnoxState that found a record; it keeps its older
     * value when no record exists.
     */
    private static long lastKnoxInstallationTime;

    /**
     * The context argument is not used; the manager always comes from KNOX3.
     */
    public static EnterpriseDeviceManager getEnteprisePolicy(Context context) {
        return KNOX3.enterprise();
    }

    static public boolean isAppInstalledInContainer(String packageName) {
        {
            // True when the application policy reports a name for the package; a null name counts
            // as not installed.
            return (null != KnoxCompatibilityLayer.getApplicationPolicy(null, ApplicationContext.getContext()).getApplicationName(packageName));
        }
    }

    /**
     * Stored as "status|moreValues". A null moreValues is concatenated as the text null, e.g.
     * "Erased|null". Only the first field is read back.
     */
    static public void setKnoxState(KnoxStatus status, String moreValues) {
        ThreadSafeEncryptedNoSQLStorage.getInstance().setString(KNOX_INSTALLATION, status.toString() + "|" + moreValues);
    }

    /**
     * Returns NotInitiated both when no record exists and when parsing fails, e.g. when the first
     * field is not a KnoxStatus name and valueOf throws.
     */
    static public KnoxStatus getKnoxState() {
        NoSQLObject object = ThreadSafeEncryptedNoSQLStorage.getInstance().getObject(KNOX_INSTALLATION);
        if (object == null) {
            return KnoxStatus.NotInitiated;
        }

        try {
            lastKnoxInstallationTime = object.getUpdatedAt();
            String[] values = StringUtility.split(object.getValue(), "|");
            return KnoxStatus.valueOf(values[0]);
        } catch (Exception ex) {
            AppLog.e(TAG, ex.getMessage(), ex);
            return KnoxStatus.NotInitiated;
        }

    }

    /**
     * Meant to be driven periodically. Each timeout branch measures elapsed time against the
     * timestamp that the getKnoxState call just above refreshes. Every Throwable is logged as a
     * warning and dropped.
     */
    static public void checkPeriodicOperation(MDMWrapper wrapper) {
        try {
            KnoxStatus ks = KNOX.getKnoxState();
            // Example: a CreatingContainer record updated 7300 s ago exceeds the 7200 s limit, so
            // it moves to a timeout state without the container being polled.
            Long now = System.currentTimeMillis() / 1000;
            switch (ks) {
                case WaitingForLicenseConfirmation:
                    // Within the 24-hour window nothing else happens in this state.
                    if (now - lastKnoxInstallationTime > TIMEOUT_LICENSE_ACTIVATION) {
                        AppLog.w(TAG, "Timeout for activating license");
                        KNOX.setKnoxState(KnoxStatus.TimeoutActivatingLicense, null);
                        return;
                    }
                    break;
                case CreatingContainer:
                    if (now - lastKnoxInstallationTime > TIMEOUT_CREATING_CONTAINER) {
                        AppLog.w(TAG, "Timeout for activating license");
                        KNOX.setKnoxState(KnoxStatus.TimeoutActivatingLicense, null);
                        return;
                    }

                    // Reached only inside the two-hour window; the poll may move the state to
                    // TryingToActivate and on to a final result.
                    checkIfContainerIsReady(wrapper);
                    break;

                // Only a timeout is checked in this state; no polling happens.
                case TryingToActivate:
                    if (now - lastKnoxInstallationTime > TIMEOUT_CREATING_CONTAINER) {
                        AppLog.w(TAG, "Timeout for activating license");
                        KNOX.setKnoxState(KnoxStatus.TimeoutActivatingContainer, null);
                        return;
                    }
                    break;

                // Every other state, including NotInitiated and ContainerReady, is reconciled with
                // the real container.
                default:
                    checkInternalContainerState(wrapper);
                    break;
            }
        } catch (Throwable t) {
            AppLog.w(TAG, t.getMessage());
        }
    }

    /**
     * Skipped when the app runs as a work profile or device owner. Without a container it records
     * LicenseAccepted; with one it maps the manager's status code to a state. Codes 90, 91 and 95
     * are written only on a change, the other handled codes always.
     */
    private static void checkInternalContainerState(MDMWrapper wrapper) {
        if (AFWHelper.isWorkProfile(wrapper.getAppContext())) {
            return;
        }

        if (AFWHelper.isDeviceOwner(wrapper.getAppContext())) {
            return;
        }

        // Read after the role checks; this call also refreshes lastKnoxInstallationTime.
        KnoxStatus prevStatus = KNOX.getKnoxState();

        if (!KNOX3.hasKnoxContainer()) {
            if (prevStatus != KnoxStatus.LicenseAccepted) {
                KNOX.setKnoxState(KnoxStatus.LicenseAccepted, null);
            }
        } else {
            try {
                KnoxContainerManager manager = KNOX3.container();
                if (manager == null) {
                    KNOX.setKnoxState(KnoxStatus.ExceptionAccessingContainer, "no_access");
                    return;
                }

                int internalStatus = manager.getStatus();
                AppLog.i(TAG, "prevStatus=" + prevStatus + ",internalStatus=" + internalStatus);

                // Example: a stored ContainerReady with code 95 becomes ContainerLocked with a
                // warning and returns before the switch.
                if (prevStatus == KnoxStatus.ContainerReady && internalStatus == 95) {
                    KNOX.setKnoxState(KnoxStatus.ContainerLocked, null);
                    AppLog.w(TAG, "Container is locked.");
                    return;
                }

                switch (internalStatus) {
                    case 93:
                    case 96:
                        // The raw code is kept after the bar, e.g. "ErrorInvalidState|93".
                        KNOX.setKnoxState(KnoxStatus.ErrorInvalidState, "" + internalStatus);
                        break;
                    case 90:
                    case 91:
                        if (prevStatus != KnoxStatus.ContainerReady) {
                            KNOX.setKnoxState(KnoxStatus.ContainerReady, null);
                            AppLog.w(TAG, "Container is now ready again");
                        }
                        break;
                    case -1:
                    case 94:
                        KNOX.setKnoxState(KnoxStatus.Erased, null);
                        break;
                    case 95:
                        if (prevStatus != KnoxStatus.ContainerLocked) {
                            KNOX.setKnoxState(KnoxStatus.ContainerLocked, null);
                        }
                        break;

                    // Any other code leaves the stored state untouched.
                    default:
                        break;
                }

            } catch (Throwable ex) {
                AppLog.e(TAG, ex.getMessage());
                // Any failure reaching or querying the container records its message as the extra
                // value.
                KNOX.setKnoxState(KnoxStatus.ExceptionAccessingContainer, "" + ex.getMessage());
            }
        }
    }

    /**
     * Called only from the CreatingContainer branch. Codes -1 and 94 record
     * ErrorCreatingContainer. Codes 90, 91, 95 and 96 record TryingToActivate, wait four seconds
     * and call activateContainer. Other codes leave CreatingContainer in place for the next run.
     */
    private static void checkIfContainerIsReady(MDMWrapper wrapper) {
        if (!KNOX3.hasKnoxContainer()) {
            return;
        }
        int state = 0;
        try {
            // If this throws, the method returns with the state unchanged, so later runs retry
            // until the two-hour timeout.
            state = KNOX.getStatus();
        } catch (Exception exception) {
            AppLog.e(TAG, exception.getMessage(), exception);
            return;
        }
        AppLog.i(TAG, "KNOX container status = " + state);
        switch (state) {
            case -1:
            case 94:
                KNOX.setKnoxState(KnoxStatus.ErrorCreatingContainer, "" + state);
                break;
            case 90:
            case 91:
            case 95:
            case 96:
                KNOX.setKnoxState(KnoxStatus.TryingToActivate, null);
                try {
                    // Blocks the calling thread. An interrupt ends the wait early and restores the
                    // interrupt flag so callers can still see it.
                    Thread.sleep(4000); //4 seconds
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                }
                KNOX.activateContainer(wrapper);
                break;
            default:
                break;
        }
    }

    /**
     * Every caller here wraps this in a try block, so a null manager's NullPointerException is
     * caught there.
     */
    static int getStatus() {
        return KNOX3.container().getStatus();
    }

    /**
     * Re-reads the status after the pause. Code 96 records ErrorActivatingContainer; any other
     * code records ContainerReady and forces a server connection tagged OnContainerReady. A
     * failure records ExceptionActivatingContainer with the message and skips the final log line.
     */
    private static void activateContainer(MDMWrapper wrapper) {
        try {
            int status = KNOX.getStatus();
            if (96 == status) {
                KNOX.setKnoxState(KnoxStatus.ErrorActivatingContainer, null);
            } else {
                KNOX.setKnoxState(KnoxStatus.ContainerReady, null);
                MDMWrapper.forceConnection(wrapper.getAppContext(), PeriodicScheduler.Source.OnContainerReady, false);
            }
        } catch (Exception ex) {
            AppLog.e(TAG, ex.getMessage(), ex);
            KNOX.setKnoxState(KnoxStatus.ExceptionActivatingContainer, ex.getMessage());
            return;
        }
        AppLog.i(TAG, "KNOX activating container");
    }

    /**
     * Adds attestation values (Samsung devices only), then knox_version, then license and state
     * values. A null SDK version sets not_supported and returns, and so does a Throwable while
     * reading it, so license and state values are sent only when a version string exists. Each
     * group catches its own failures.
     */
    @SuppressWarnings("JavadocReference")
    public static void gatherParameters(HTTPURLParameter params, Context context) {
        try {
            if (KNOX.isSamsungDevice()) {
                AttestationHelper.Status ks = AttestationHelper.getStatus();
                // attestation_info is only sent together with a non-null attestation_status.
                if (ks != null) {
                    params.addParameter("attestation_status", ks.name());
                    String lastResult = AttestationHelper.getLastResult();
                    if (lastResult != null) {
                        params.addParameter("attestation_info", lastResult);
                    }
                }
            }
        } catch (Throwable ignore) {
        }

        try {
            String knoxSdkVersion = KNOX3.getSDKVersionString();
            if (knoxSdkVersion == null) {
                params.addParameter("knox_version", "not_supported");
                return;
            }
            // A version string s is sent as KNOX_ENTERPRISE_SDK_VERSION_ followed by s.
            params.addParameter("knox_version", "KNOX_ENTERPRISE_SDK_VERSION_" + knoxSdkVersion);
        } catch (Throwable t) {
            // If adding not_supported throws an Exception, execution falls through to the license
            // and state step; any other Throwable returns.
            try {
                params.addParameter("knox_version", "not_supported");
                return;
            } catch (Exception ignore) {

            } catch (Throwable error) {
                AppLog.w(TAG, "No KNOX");
                return;
            }
        }

        try {
            addKnoxLicense(params);
            // Starts the internal state at 0, so knox_internal_state stays 0 unless the stored
            // state is ContainerReady and a container exists.
            addKnoxStateValues(params, context, 0);
        } catch (Throwable t) {
            AppLog.w(TAG, "No KNOX");
            // Running in no KNOX environment!
        }
    }

    /**
     * In a work profile, knox_state is ContainerReady when the container list is non-empty,
     * otherwise the stored state, and no internal state is sent. Elsewhere a ContainerReady record
     * is checked against the device: with no container, Erased is reported but not written back;
     * otherwise the live status code is sent and the inventory hook runs.
     */
    private static void addKnoxStateValues(HTTPURLParameter params, Context context, int internalState) throws Exception {
        KnoxStatus state = KNOX.getKnoxState();

        if (AFWHelper.isWorkProfile(context)) {
            List<Integer> containers = KnoxContainerManager.getContainers();
            if (containers == null || containers.size() == 0) {
                params.addParameter("knox_state", state.toString());
            } else {
                params.addParameter("knox_state", KnoxStatus.ContainerReady.toString());
            }
            return;
        }

        try {
            if (state != null && state == KnoxStatus.ContainerReady) {
                if (!KNOX3.hasKnoxContainer()) {
                    state = KnoxStatus.Erased;
                } else {
                    internalState = KNOX.getStatus();
                    KNOX.addApplicationInventory(params);
                }
            }
        } catch (Throwable ex) {
            AppLog.w(TAG, "Trying to get internal state:" + ex.getMessage());
            // On failure, code 95 is reported while knox_state still carries the stored state.
            internalState = 95;
        }

        params.addParameter("knox_internal_state", "" + internalState);
        if (state != null) {
            params.addParameter("knox_state", state.toString());
        }
    }

    /**
     * Sends knox_license_state only when the stored value is positive: licenseValidated stores 1,
     * so it reports 1, and the default 0 sends nothing.
     */
    private static void addKnoxLicense(HTTPURLParameter params) throws Exception {
        long activationStatus = ThreadSafeEncryptedNoSQLStorage.getInstance()
                .getLong(SharedStorageUID.Names.KnoxLicenseState.toString(), 0);

        if (activationStatus > 0) {
            params.addParameter("knox_license_state", String.valueOf(activationStatus));
        }
    }

    /**
     * Both lock and unlock ignore the wrapper and return false on any Throwable, including a null
     * container manager.
     */
    public static boolean lockDevice(MDMWrapper wrapper) {
        try {
            return KNOX3.container().lock();
        } catch (Throwable ex) {
            AppLog.w(TAG, ex.getMessage());
            return false;
        }
    }

    public static boolean unlockDevice(MDMWrapper wrapper) {
        try {
            return KNOX3.container().unlock();
        } catch (Throwable ex) {
            AppLog.w(TAG, ex.getMessage());
            return false;
        }
    }

    /**
     * Falls back to NotInitiated when nothing is stored or the stored name is not a constant;
     * NotInitiated is the enum's only constant.
     */
    public static LicenseActivationState getLicenseActivationState() {
        LicenseActivationState state = LicenseActivationState.NotInitiated;
        try {
            state = LicenseActivationState.valueOf(ThreadSafeEncryptedNoSQLStorage.getInstance()
                    .getString(SharedStorageUID.Names.KNOX_LicenseActivationState.toString(), state.toString()));
        } catch (Exception ignore) {
        }
        return state;
    }

    public static void setLicenseActivationState(LicenseActivationState licenseActivationState) {
        ThreadSafeEncryptedNoSQLStorage.getInstance()
                .setString(SharedStorageUID.Names.KNOX_LicenseActivationState.toString(), licenseActivationState.toString());
    }

    public static boolean isCompatibleWithKnox(Context context) {
        return KNOX3.isCompatibleWithKnox();
    }

    /**
     * Passes false as the second installApplication argument; any Throwable yields false without
     * being logged.
     */
    public static boolean installApp(Context context, String key) {
        try {
            boolean result = KNOX3.enterprise().getApplicationPolicy()
                    .installApplication(key, false);
            AppLog.i(TAG, "KNOX.installApp " + key + "=" + result);
            return result;
        } catch (Throwable ignore) {
        }
        return false;
    }

    /**
     * Only logs and returns nothing. The container policy's answer is the default, and a non-null
     * technical policy's answer replaces it. For example, container true with technical false logs
     * false, and both null logs false.
     */
    public static void checkIsPasswordIsEnough(ContainerPasswordPolicy containerPasswordPolicy,
                                               BasePasswordPolicy technicalPasswordPolicy) {
        boolean isActiveBasicPasswordSufficient = false;
        if (containerPasswordPolicy != null) {
            isActiveBasicPasswordSufficient = containerPasswordPolicy.isActivePasswordSufficient();
        }
        boolean isActiveTechnicalPasswordSufficient = isActiveBasicPasswordSufficient;
        if (technicalPasswordPolicy != null) {
            isActiveTechnicalPasswordSufficient = technicalPasswordPolicy.isActivePasswordSufficient();
        }
        AppLog.i(TAG, "KNOX Password Policy is compliant =" + isActiveTechnicalPasswordSufficient);
    }

    /**
     * Returns true only when reaching the container manager throws; a normal return, even of null,
     * gives false.
     */
    public static boolean verifyNoOtherContainers(Context context) {
        try {
            // Reaching the container manager means a container is present
            KNOX3.container();
            return false;
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Stores 1, the positive value that addKnoxLicense reports.
     */
    public static void licenseValidated() {
        ThreadSafeEncryptedNoSQLStorage.getInstance().putLong(SharedStorageUID.Names.KnoxLicenseState.toString(), 1L);
    }

    /**
     * The match ignores case, so "SAMSUNG" also matches; any Throwable, such as from a null
     * manufacturer, gives false.
     */
    static public boolean isSamsungDevice() {
        try {
            Context context = ApplicationContext.getContext();
            MDMDeviceInfo deviceInfo = new MDMDeviceInfo(context);
            return deviceInfo.getManufacturer().equalsIgnoreCase("samsung");
        } catch (Throwable ex) {
            return false;
        }
    }

    private static void addApplicationInventory(HTTPURLParameter params) {
    }

    public static long getLastAppUpdateTimeInContainer() {
        return -1;
    }

    /**
     * Persisted by name and parsed back with valueOf, so renaming a constant makes records stored
     * under the old name read back as NotInitiated.
     */
    public enum KnoxStatus {
        WaitingForLicenseConfirmation,
        NotInitiated,
        ErrorActivatingLicense,
        CreatingContainer,
        ErrorCreatingContainer,
        TimeoutActivatingLicense,
        TryingToActivate,
        ContainerReady,
        ErrorActivatingContainer,
        ExceptionActivatingContainer,
        TimeoutActivatingContainer,
        Erased,
        ExceptionAccessingContainer,
        ErrorInvalidState,
        LicenseAccepted,
        ErrorNotSupported,
        ContainerLocked
    }

    public enum LicenseActivationState {
        NotInitiated,
    }
}
