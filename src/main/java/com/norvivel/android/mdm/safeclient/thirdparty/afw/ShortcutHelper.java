package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Launcher shortcuts for apps that a CreateShortcut item of PolicyUserCommandsList (key
 * "CreateShortcut-<package>", with an optional "title") waits for: the shortcut is added once the
 * app is installed, and removed with the app.
 */
public class ShortcutHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "SHRT";

    private static String key(String packageName) {
        return Constants.PolicyType.CreateShortcut + "-" + packageName;
    }

    public static void process(ArrayList<String> installedPackages) {
        String list = Constants.Collections.PolicyUserCommandsList.toString();
        Context context = ApplicationContext.getContext();
        for (String packageName : installedPackages) {
            try {
                NoSQLObject item = MDM.DB().get(list, key(packageName));
                if (item == null) {
                    continue;
                }
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launch == null) {
                    continue;
                }
                JSONObject request = new JSONObject(item.getValue());
                ShortcutInfo shortcut = new ShortcutInfo.Builder(context, packageName)
                        .setShortLabel(request.optString("title", packageName))
                        .setIntent(launch)
                        .build();
                ShortcutManager manager = context.getSystemService(ShortcutManager.class);
                manager.addDynamicShortcuts(Collections.singletonList(shortcut));
                MDM.DB().removeById(list, item.getId());
                AppLog.i(TAG, "shortcut added for " + packageName);
            } catch (Throwable t) {
                AppLog.w(TAG, packageName + ": " + t.getMessage());
            }
        }
    }

    public static void onApplicationUninstalled(String packageName) {
        try {
            ShortcutManager manager = ApplicationContext.getContext().getSystemService(ShortcutManager.class);
            manager.removeDynamicShortcuts(Collections.singletonList(packageName));
        } catch (Throwable t) {
            AppLog.w(TAG, packageName + ": " + t.getMessage());
        }
    }
}
