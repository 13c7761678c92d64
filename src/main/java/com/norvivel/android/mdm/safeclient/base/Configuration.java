/*
 * Lists the extended device-management modes the client knows and holds the mode detected once,
 * when the class is first loaded.
 */
package com.norvivel.android.mdm.safeclient.base;

public class Configuration  {
    public enum ExtendedMDMState {
        Unsupported, HTCpro, HTCpro2, SAFE1_Signed, SAFE2_Signed, SAFE3_Signed,
        SAFE4_EnterpriseLicenseManager, SAFE4_LicenseKeyRequested, SAFE4_WaitingUserAcceptance, SAFE4_LicenseAccepted, SAFE4_LicenseError, SAFE4_LicenseActivationUnsupported,
        Huawei
    }
    public static final ExtendedMDMState ExtendedMDM = ManufacturerCompatibilityLayer.getExtendedMDM();
}
