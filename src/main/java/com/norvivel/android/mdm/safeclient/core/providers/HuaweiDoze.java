/*
 * Opens the Huawei system manager's ProtectActivity, but only when that explicit component
 * resolves on the device. askUser first asks the package manager whether any activity matches. If
 * one does, it launches the screen by running an "am start" shell command for the current user's
 * serial number, which is read through reflection. Every failure, whether in the lookup or the
 * launch, ends quietly, so callers get no result either way.
 */
package com.norvivel.android.mdm.safeclient.core.providers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class HuaweiDoze {
    public static void askUser(Context context) {
        ifHuaweiAlert(context);
    }

    private static void ifHuaweiAlert(final Context context)
    {
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        if(isCallable(intent))
        {
            huaweiProtectedApps();
        }
    }

    private static boolean isCallable(Intent intent) {
        List<ResolveInfo> list = ApplicationContext.getContext().getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // A non-empty list means at least one activity matches the explicit component under
        // MATCH_DEFAULT_ONLY; on other devices the list is empty and nothing is launched.
        return list.size() > 0;
    }

    private static void huaweiProtectedApps() {
        try {
            // When getUserSerial yields an empty string, the command ends with "--user " and no
            // value after it.
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial();
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    private static String getUserSerial() {
        Object userManager = ApplicationContext.getContext().getSystemService(Context.USER_SERVICE);
        if(null == userManager) {
            return "";
        }

        try {
            // Process.myUserHandle is static, so the receiver passed to invoke on the next line is
            // ignored.
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", new Class<?>[0]);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            // UserManager.getSerialNumberForUser returns a primitive long, which invoke boxes into
            // the Long read here.
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if(userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        // Every exception path lands here and yields an empty serial.
        return "";
    }
}
