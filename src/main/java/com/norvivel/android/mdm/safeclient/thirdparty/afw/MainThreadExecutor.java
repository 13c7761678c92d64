/*
 * A LooperExecutor bound to the application's main Looper.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import android.os.Looper;

public class MainThreadExecutor extends LooperExecutor {
    public MainThreadExecutor() {
        super(Looper.getMainLooper());
    }
}
