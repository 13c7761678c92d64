/*
 * Holds process-wide static setup values that other classes read and set; it has no logic.
 */
package com.norvivel.android.mdm.safeclient.ui;

public class SetupWizard {

    public static boolean enabled = false;

    public static String kmeKnoxLicenseStatus;
    public static int kmeKnoxLicenseErrorCode = 0;

    public static boolean kmeNoxReady = false;
}
