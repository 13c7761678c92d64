package com.norvivel.android.mdm.safeclient.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

/**
 * Base of the screens that refresh themselves: while the screen is in front, onLoop is called
 * once a second on the UI thread. The loop stops when the screen is paused.
 */
public class LoopActivity extends Activity {

    private static final String TAG = Constants.TAG_PREFFIX + "LOOP";
    static final long LOOP_INTERVAL = 1000L;

    private final Handler loopHandler = new Handler(Looper.getMainLooper());
    private boolean looping = false;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (!looping) {
                return;
            }
            // A failing tick is logged; the next one still comes.
            try {
                onLoop();
            } catch (Throwable t) {
                AppLog.w(TAG, "onLoop:" + t.getMessage(), t);
            }
            if (looping) {
                loopHandler.postDelayed(this, LOOP_INTERVAL);
            }
        }
    };

    synchronized MDMWrapper getW() {
        return MDMWrapper.getInstance();
    }

    /**
     * Called once a second while the screen is in front; subclasses refresh their views here.
     */
    protected void onLoop() {
    }

    /**
     * Shows the app's name and icon in the action bar above the screen's content.
     */
    protected void addTop() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayShowHomeEnabled(true);
            bar.setIcon(R.mipmap.ic_launcher);
            bar.setTitle(R.string.app_name);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!looping) {
            looping = true;
            loopHandler.postDelayed(loop, LOOP_INTERVAL);
        }
    }

    @Override
    protected void onPause() {
        looping = false;
        loopHandler.removeCallbacks(loop);
        super.onPause();
    }
}
