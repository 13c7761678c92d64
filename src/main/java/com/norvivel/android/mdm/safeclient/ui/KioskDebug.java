/*
 * Swaps the kiosk app for the APK in file: starts it, leaves kiosk mode, uninstalls it, installs
 * the file, then re-enables kiosk mode for the same package. One-second sleeps separate the steps,
 * so the calling thread blocks for about three seconds.
 */
package com.norvivel.android.mdm.safeclient.ui;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KNOX;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import java.io.File;

public class KioskDebug {
    public static void install(File file) throws InterruptedException {
        ApplicationPolicy p = KNOX.getEnteprisePolicy(ApplicationContext.getContext()).getApplicationPolicy();
        p.startApp("com.norvivel.android.mdm.kiosk", "com.norvivel.android.mdm.kiosk.MainActivity");
        Thread.sleep(1000);

        KioskMode k = KNOX3.getKiosk();
        k.disableKioskMode();

        // An uninstall failure is ignored so the install and kiosk re-enable still run.
        try {
            p.uninstallApplication("com.norvivel.android.mdm.kiosk", false);
        } catch (Throwable t) {

        }
        Thread.sleep(1000);
        SAFE.installApplication(ApplicationContext.getContext(), file.getAbsolutePath(), false);
        Thread.sleep(1000);


        k.enableKioskMode ("com.norvivel.android.mdm.kiosk");
    }
}
