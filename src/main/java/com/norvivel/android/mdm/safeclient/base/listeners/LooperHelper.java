package com.norvivel.android.mdm.safeclient.base.listeners;

import android.os.Looper;

public class LooperHelper {
    public static void wake() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
    }
}
