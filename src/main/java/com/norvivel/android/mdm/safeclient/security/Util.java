package com.norvivel.android.mdm.safeclient.security;

import android.os.Build;
import android.os.Environment;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;

import java.io.File;

public class Util {

    /**
     * The folder the server's "M:" drive and "/sdcard" paths map to. From Android 10 on, shared
     * storage is scoped, so it is the app's own folder on external storage.
     */
    public static File getPublicFolder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File folder = ApplicationContext.getContext().getExternalFilesDir(null);
            if (folder != null) {
                return folder;
            }
            return ApplicationContext.getContext().getFilesDir();
        }
        return Environment.getExternalStorageDirectory();
    }
}
