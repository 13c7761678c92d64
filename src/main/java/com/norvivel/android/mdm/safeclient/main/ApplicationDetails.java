/*
 * Reports a package's size in kilobytes through PackageManager.getPackageSizeInfo, found by
 * reflection, and turns its asynchronous callback into a blocking call. The ready and totalSize
 * fields are shared between the calling thread and the observer callback, hence volatile. On API
 * 30 and above the method is never looked up and getPackageSize returns -1.
 */
package com.norvivel.android.mdm.safeclient.main;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.RemoteException;

import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ApplicationDetails {
    private static final String TAG = "ApplicationDetails";

    private volatile long totalSize = 0;
    private PackageManager pm = null;
    private Method getPackageSizeInfo = null;
    private volatile boolean ready = true;

    public ApplicationDetails(Context context) {
        pm = context.getPackageManager();
        // From API 30 the lookup is skipped, which leaves getPackageSizeInfo null.
        if (Build.VERSION.SDK_INT >= 30) return;
        try {
            Class<?>[] types = new Class[]{String.class, IPackageStatsObserver.class};
            getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", types);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 while a query is pending. Otherwise it polls every 5 ms for up to about 1000 ms
     * and returns totalSize even if the callback never arrived, in which case it is 0. If the
     * method was never found, the query does nothing and ready stays true, so 0 comes back at
     * once.
     */
    public long getPackageSize(String pkgName) {
        if (Build.VERSION.SDK_INT >= 30) return -1;
        // a previous query is still pending
        if (!ready) return -1;
        queryPackageSizeAsync(pkgName);
        long longWaitStatus = System.currentTimeMillis() + 1000;
        // Wait for onGetStatsCompleted call back to set ready.
        while ((ready != true)) {
            try {
                if (System.currentTimeMillis() < longWaitStatus) {
                    Thread.sleep(5);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop then keeps polling until ready is set or
                // the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
        return totalSize;
    }

    private void queryPackageSizeAsync(String pkgName) {
        if (Build.VERSION.SDK_INT >= 30 || getPackageSizeInfo == null) return;
        ready = false;
        totalSize = 0;
        try {
            getPackageSizeInfo.invoke(pm, pkgName, new IPackageStatsObserver.Stub() {

                @Override
                public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                    // Sums code, cache and data bytes and divides by 1024 with integer division,
                    // e.g. 3,000 bytes gives 2.
                    long bytes = pStats.codeSize + pStats.cacheSize + pStats.dataSize;
                    totalSize = bytes / 1024;

                    if (Release.VERBOSE)
                        AppLog.i(TAG, "CodeSize: " + pStats.codeSize + ", CacheSize: " + pStats.cacheSize + ", DataSize: " + pStats.dataSize);
                    ready = true;
                }
            });
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            AppLog.e(TAG, "getPackageSizeInfo failed: " + ex);
            // Setting ready again on failure keeps later calls from being refused as pending.
            ready = true;
        }
    }
}
