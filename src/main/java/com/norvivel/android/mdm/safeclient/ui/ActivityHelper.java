/*
 * Routes the user from an entry point to the right screen, based on enrollment and stored state.
 * jumpToActivity checks in order: an unenrolled normal device goes to enrollment; a pending
 * uninstall starts nothing; a set SIM-change flag opens SimChanged; otherwise the loaded state
 * picks enrollment for FIRST_RUN or DEACTIVATED and the default screen for any other state. The
 * remaining methods each start one fixed screen.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.daemon.PostActions;
import com.norvivel.android.mdm.safeclient.helpers.SMSHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.ui.preferences.PreferencesActivity;

public class ActivityHelper
{
    private static final String TAG = Constants.TAG_PREFFIX + "ACTHPR";

    public static void jumpToActivity(Activity activity)
    {
        // Unenrolled devices that AFWHelper does not report as normal skip this redirect and
        // continue through the state checks below.
        if (!SMSHelper.isEnrolled())
        {
            if (AFWHelper.isNormalDevice(activity))
            {
                // if it is not enrolled we cannot enter.
                Log.w(TAG, "not enrolled, going to activate activity");
                activity.startActivity(new Intent(activity, EnrollmentActivity.class));
                return;
            }
        }

        MDMWrapper mdmWrapper = MDMWrapper.getInstance();

        // When checkUninstall returns true, no screen is started here.
        if (PostActions.checkUninstall(activity))
        {
            return;
        }

        Intent intent;

        // The SIM-change flag takes priority over the saved state: a value of 1 opens SimChanged
        // whatever loadState would return, while 0 or a negative value falls through to the state
        // switch.
        if (mdmWrapper.getFlag("SIM_CHANGE_FLAG") > 0)
        {
            intent = new Intent(activity, SimChanged.class);
        }
        else
        {
            MDMWrapper.HiddenState current = mdmWrapper.loadState();

            mdmWrapper.trace("Current state = " + current);

            switch (current)
            {
                case FIRST_RUN:
                case DEACTIVATED:
                    intent = new Intent(activity, EnrollmentActivity.class);
                    break;
                default:
                    intent = new Intent(activity, DefaultActivity.class);
                    break;
            }
        }

        activity.startActivity(intent);
    }

    public static void goToDefault(Activity activity)
    {
        activity.startActivity(new Intent(activity, DefaultActivity.class));
    }

    public static void exitHome(Activity activity)
    {
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK makes the home launcher open in its own task rather than on top of this app's
        // stack.
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(launcherIntent);
    }

    public static void goToPreferences(Activity activity)
    {
        activity.startActivity(new Intent(activity, PreferencesActivity.class));
    }
}
