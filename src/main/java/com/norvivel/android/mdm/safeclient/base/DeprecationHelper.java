/*
 * Wraps Android calls in forms that are deprecated (single-argument SmsMessage.createFromPdu and
 * the GET_DISABLED_COMPONENTS and GET_UNINSTALLED_PACKAGES flags) plus one provisioning extra, so
 * callers such as MDM.enableApp reach them through static methods.
 */
package com.norvivel.android.mdm.safeclient.base;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.SmsMessage;

import com.norvivel.android.mdm.safeclient.base.messaging.sms.SMSMessage;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;

import java.util.List;

public class DeprecationHelper {

    public static SMSMessage buildSMSMEssage(byte[] pdu) {
        SmsMessage sms = SmsMessage.createFromPdu(pdu);
        return new SMSMessage(sms);
    }

    /**
     * Changes the caller's intent in place, adding this client's device admin component as the
     * provisioning admin.
     */
    static public void addAfwProvision(Intent provisioningSpecification, Context context) {
        provisioningSpecification.putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, MDMDeviceAdminReceiver.getComponentName(context));
    }

    /**
     * Returns the installed packages, and their package info includes components that are
     * disabled.
     */
    static public List<PackageInfo> getDisabledComponents(PackageManager pm) {
        return pm.getInstalledPackages(PackageManager.GET_DISABLED_COMPONENTS);
    }

    /**
     * Also finds a package that is uninstalled for the current user but kept on the device; a name
     * that is not known at all throws NameNotFoundException.
     */
    static public ApplicationInfo getUninstalled(String packageName, PackageManager pm) throws PackageManager.NameNotFoundException {
        return pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
    }
}
