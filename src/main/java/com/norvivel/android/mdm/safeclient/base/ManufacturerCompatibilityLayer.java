/*
 * Reports the extended MDM state, always SAFE4_EnterpriseLicenseManager, whatever the device.
 */
package com.norvivel.android.mdm.safeclient.base;

class ManufacturerCompatibilityLayer {

    public static Configuration.ExtendedMDMState getExtendedMDM() {
        return Configuration.ExtendedMDMState.SAFE4_EnterpriseLicenseManager;
    }


}
