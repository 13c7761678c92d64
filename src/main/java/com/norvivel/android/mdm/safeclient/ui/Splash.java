/*
 * Launch screen: it applies the app theme, lets `ActivityHelper` start the screen that fits the
 * current state, then finishes itself so it does not stay behind.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.os.Bundle;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;

public class Splash extends LoopActivity {

    private static final String TAG= Constants.TAG_PREFFIX +"SPLSH";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Set before `super.onCreate` so that the theme applies when the window is created.
        setTheme(R.style.AppTheme);

        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        ActivityHelper.jumpToActivity(this);
        finish();

    }
}
