package com.norvivel.android.mdm.safeclient;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from test to test while each test gets new app folders: these
 * put the app's singletons back the way a new process starts them.
 */
public final class NewProcess {

    private NewProcess() {
    }

    /** No store instance, no key in memory. */
    public static void store() throws Exception {
        reset(ThreadSafeEncryptedNoSQLStorage.class, "instance", null);
        reset(NoSQLObject.class, "globalKey", null);
    }

    /** The store as in {@link #store()}, and the app's start not run yet. */
    public static void app() throws Exception {
        reset(ApplicationContext.class, "started", false);
        store();
    }

    /** WorkManager for tests, running the work it is given at once on the calling thread. */
    public static WorkManager workManager(Context context) {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return WorkManager.getInstance(context);
    }

    private static void reset(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
