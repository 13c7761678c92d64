/*
 * Gives activities one route to the shared MDMWrapper instance and its encrypted storage; getW is
 * synchronized on the activity, and getDB goes through it.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.app.Activity;

import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;

public abstract class BaseActivity extends Activity {


    synchronized MDMWrapper getW() {
        return MDMWrapper.getInstance();
    }

    public ThreadSafeEncryptedNoSQLStorage getDB() {
        return getW().getDB();
    }

}
