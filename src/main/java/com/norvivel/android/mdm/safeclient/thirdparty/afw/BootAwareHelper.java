package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import android.content.Context;
import android.os.UserManager;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.receivers.BootAwareMainWorker;
import com.norvivel.android.mdm.safeclient.base.receivers.CallHomeHelper;

/**
 * Direct boot: before the user unlocks the device the encrypted store and the credential-protected
 * files cannot be read, so only plain logging is used until then.
 */
public class BootAwareHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "BAH";

    /**
     * Called on the locked boot: hands the call home to a worker, which runs once the user storage
     * can be used.
     */
    public static void test(Context context) {
        Log.w(TAG, "locked boot, user unlocked:" + isUnlocked(context));
        try {
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(BootAwareMainWorker.class).build();
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueueUniqueWork("boot-aware", ExistingWorkPolicy.REPLACE, work);
        } catch (Throwable e) {
            Log.w(TAG, "cannot queue the boot worker:" + e.getMessage());
        }
    }

    /**
     * Tells the server the client is alive after the boot, once the user storage is unlocked.
     */
    public static void callHome(Context context) {
        if (!isUnlocked(context)) {
            Log.w(TAG, "callHome skipped, user still locked");
            return;
        }
        CallHomeHelper.execute(context);
    }

    private static boolean isUnlocked(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager == null || userManager.isUserUnlocked();
    }
}
