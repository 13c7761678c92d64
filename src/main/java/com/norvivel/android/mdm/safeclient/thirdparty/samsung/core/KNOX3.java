package com.norvivel.android.mdm.safeclient.thirdparty.samsung.core;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.NoKnoxContainerException;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SecurityPolicy;

import java.util.List;

/**
 * Static entry point to the Knox 3 SDK: the device manager, the Knox manager, the container of
 * this device (when there is one) and the SDK version. Without a Samsung device the Knox classes
 * are missing and every call ends in a NoClassDefFoundError, which the callers catch.
 */
public class KNOX3 {
    private final static String TAG = Constants.TAG_PREFFIX + "KNOX3";
    private final static String VERSION_PREFIX = "KNOX_ENTERPRISE_SDK_VERSION_";

    private static Context context() {
        return ApplicationContext.getContext();
    }

    public static EnterpriseDeviceManager enterprise() {
        return EnterpriseDeviceManager.getInstance(context());
    }

    public static EnterpriseKnoxManager manager() {
        return EnterpriseKnoxManager.getInstance(context());
    }

    /**
     * The first Knox container of the device, 0 (the device itself) when there is none.
     */
    public static int getContainerId() {
        List<Integer> containers = KnoxContainerManager.getContainers();
        if (containers == null || containers.isEmpty()) {
            return 0;
        }
        return containers.get(0);
    }

    public static boolean hasContainer() {
        List<Integer> containers = KnoxContainerManager.getContainers();
        return containers != null && !containers.isEmpty();
    }

    public static boolean hasKnoxContainer() {
        return hasContainer();
    }

    /**
     * Throws (unchecked) when the device has no container, so reaching the manager means a
     * container is there.
     */
    public static KnoxContainerManager container() {
        if (!hasContainer()) {
            throw new IllegalStateException(new NoKnoxContainerException().getMessage());
        }
        KnoxContainerManager manager = manager().getKnoxContainerManager(getContainerId());
        if (manager == null) {
            throw new IllegalStateException(new NoKnoxContainerException().getMessage());
        }
        return manager;
    }

    /**
     * The container is the Knox workspace.
     */
    public static KnoxContainerManager workspace() {
        return container();
    }

    /**
     * The container's base password policy when there is a container, else the device's.
     */
    public static BasePasswordPolicy getBasePasswordPolicy() {
        if (hasContainer()) {
            return container().getBasePasswordPolicy();
        }
        return enterprise().getBasePasswordPolicy();
    }

    public static PasswordPolicy getContainerPasswordPolicy() {
        return container().getPasswordPolicy();
    }

    public static KioskMode getKiosk() {
        return KioskMode.getInstance(context());
    }

    public static EnterpriseVpnPolicy getEnterpriseVPNPolicy() {
        return EnterpriseVpnPolicy.singleton();
    }

    public static SecurityPolicy getSecurityPolicy() {
        return SecurityPolicy.singleton();
    }

    public static MiscPolicy getMiscPolicy() {
        return MiscPolicy.singleton();
    }

    /**
     * The SDK version as "major_minor[_patch]", e.g. "3_7"; null when the device reports none.
     */
    public static String getSDKVersionString() {
        return EnterpriseDeviceManager.getEnterpriseSdkVersion();
    }

    /**
     * The full version name, e.g. "KNOX_ENTERPRISE_SDK_VERSION_3_7" (the form KnoxHelper.niceVersion
     * takes).
     */
    public static String getSDKVersion() {
        String version = getSDKVersionString();
        return version == null ? null : VERSION_PREFIX + version;
    }

    /**
     * The version as a number: major * 100 + minor * 10 + patch, so "2_8" gives 280 and "3_7"
     * gives 370. 0 when there is no Knox.
     */
    public static int getKNOXVersionNumber() {
        try {
            String version = getSDKVersionString();
            if (version == null) {
                return 0;
            }
            String[] parts = version.split("_");
            int number = 0;
            int[] weights = {100, 10, 1};
            for (int i = 0; i < parts.length && i < weights.length; i++) {
                number += Integer.parseInt(parts[i]) * weights[i];
            }
            return number;
        } catch (Throwable t) {
            AppLog.w(TAG, "No KNOX version: " + t.getMessage());
            return 0;
        }
    }

    public static boolean isCompatibleWithKnox() {
        return getKNOXVersionNumber() > 0;
    }
}
