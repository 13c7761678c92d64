/*
 * Checked exception whose message is always the fixed text set by its no-argument constructor.
 */
package com.norvivel.android.mdm.safeclient.base.exceptions.security;

public class MDMDeviceAdminNotActive extends Exception {
    private static final long serialVersionUID = 7582890238959911916L;

    public MDMDeviceAdminNotActive() {
        super("MDM Device Admin not activated");
    }
}
