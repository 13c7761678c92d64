/*
 * After the platform accepts a password reset, records whether the server set or cleared the
 * password, and turns the stored flags into status codes. The three reset paths
 * (DevicePolicyManager with or without a token, or a Knox BasePasswordPolicy) all end in onReset.
 * onReset picks a flag name from whether the password is empty and whether the parent profile is
 * meant, then stores it through MDMWrapper. onPasswordChanged stores the change flags that
 * buildPasswordSetByServer later compares against the set flags, and note tags each event in the
 * log with the management mode.
 */
package com.norvivel.android.mdm.safeclient.enterprise;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserHandle;
import android.util.Log;

import com.samsung.android.knox.container.BasePasswordPolicy;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;

public class PasswordChange {
    private static final String TAG = Constants.TAG_PREFFIX + "PC";

    // @returns true if was applied
    public static boolean reset(DevicePolicyManager manager, String password, int flag, boolean parent) {
        // The flag is written only when resetPassword reports success, so a refused reset leaves
        // all flags as they were.
        if ( manager.resetPassword(password, flag ) )
        {
            onReset(password, parent);
            return true;
        }
        return false;
    }

    public static boolean saveResetPasswordToken(DevicePolicyManager manager, ComponentName cn, byte[] token) {
        // This only stores the token and, unlike the reset methods, records no flag.
        return manager.setResetPasswordToken(cn,token);
    }


    public static boolean resetPasswordWithToken(DevicePolicyManager manager, ComponentName cn, String password, byte[] serviceToken, int flag, boolean parent)
    {
        final boolean result = manager.resetPasswordWithToken(cn, password, serviceToken, flag) ;
        if ( result )
        {
            onReset(password, parent);
            return true;
        }
        return false;
    }


    /**
     * Errors while writing flags are caught and logged here, so the caller's true result reflects
     * only the platform call.
     */
    private static void onReset(String password, boolean parent) {
        if ( StringHelper.isEmpty(password) )
        {
            try
            {
                onPasswordCleared(parent);
            }
            catch (Throwable t)
            {
                Log.e(TAG, "Failed to clear password");
            }
        }
        else
        {
            try
            {
                onPasswordSet(parent);
            }
            catch (Throwable t)
            {
                Log.e(TAG, "Failed to set a new non-empty password");
            }
        }
    }

    private static void onPasswordCleared(boolean parent) {
        // parent selects the ParentProfile-prefixed flag; otherwise the profile's own flag is set.
        MDMWrapper.getInstance().setFlag( parent ? Constants.Flags.ParentProfilePasswordClearedByServerAt.name() : Constants.Flags.PasswordClearedByServerAt.name() );
        note("onPasswordCleared");
    }

    private static void onPasswordSet(boolean parent) {
        MDMWrapper.getInstance().setFlag( parent ? Constants.Flags.ParentProfilePasswordSetByServerAt.name() : Constants.Flags.PasswordSetByServerAt.name() );
        note("onPasswordSet");
    }

    public static boolean resetPasswordWithKnox(BasePasswordPolicy passwordPolicies, String password, int passwordQualityConstant) {
        if ( passwordPolicies.resetPassword(password, passwordQualityConstant) )
        {
            // Knox resets always record against the own profile and never against the parent.
            onReset(password, false);
            return true;
        }
        return false;
    }



    public static void onPasswordChanged(Context context, UserHandle userHandle)
    {
        if ( userHandle != null )
        {
            note("onPasswordChanged with user " + userHandle);

            // in a COPE work profile, user 0 is the parent (personal) profile
            if ( AFWHelper.isWorkProfile(ApplicationContext.getContext()) && AFWHelper.isCOPE() )
            {
                // This matches on the handle's text form, so the check depends on toString
                // producing "UserHandle{0}".
                if ( userHandle.toString().contains("UserHandle{0}") )
                {
                    MDMWrapper.setFlag(Constants.Flags.ParentProfilePasswordChangedAt.name(), context);
                }
                else
                {
                    MDMWrapper.setFlag(Constants.Flags.PasswordChangedAt.name(), context);
                }
            }
            else
            {
                MDMWrapper.setFlag(Constants.Flags.PasswordChangedAt.name(), context);
            }
        }
        else
        {
            // Without a handle, the change is always recorded as the own profile's.
            note("onPasswordChanged");
            MDMWrapper.setFlag(Constants.Flags.PasswordChangedAt.name(), context);
        }
    }

    private static void note(String message) {
        // Prefix order: a work profile with COPE gives WPCO, a work profile alone gives WP, a
        // device owner gives DO, and anything else gives DA.
        if ( AFWHelper.isWorkProfile(ApplicationContext.getContext()))
        {
            if ( AFWHelper.isCOPE() )
            {
                Log.w(TAG, "WPCO -> " + message);
            }
            else
            {
                Log.w(TAG, "WP -> " + message);
            }
        }
        else
        {
            if ( AFWHelper.isDeviceOwner( ApplicationContext.getContext() )  )
            {
                Log.w(TAG, "DO -> " + message);
            }
            else
            {
                Log.w(TAG, "DA -> " + message);
            }
        }
    }

    /**
     * Example: complexity UNSPECIFIED returns 2 whatever the second argument is; any other
     * complexity returns 1 if explicitly set, else 0.
     */
    public static int buildPasswordCompliance(int currentComplexity, boolean heExplicitlySetPoliciesOrPassword) {
        AppLog.w(TAG, "buildPasswordCompliance:" + currentComplexity + "," +heExplicitlySetPoliciesOrPassword);

        if ( currentComplexity == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED )
        {
            return 2; // NotSet
        }

        if ( heExplicitlySetPoliciesOrPassword )
        {
            return 1; // good
        }

        return 0;
    }

    public static int buildPasswordSetByServer(String setAt, String changedAt, String changeParentAt) {

        long ticket = MDMWrapper.getFlag( ApplicationContext.getContext(), setAt);
        long change = MDMWrapper.getFlag( ApplicationContext.getContext(), changedAt );
        long change2 = MDMWrapper.getFlag( ApplicationContext.getContext(), changeParentAt);

        if ( ticket == 0 )
        {
            return 0; // never set
        }

        // Returns 1 when the set flag is below the larger of the two change flags plus 1000. For
        // example, set 5000 with changes 4500 and 0 gives 5000 < 5500, so 1; set 6000 with the
        // same changes gives 0.
        if ( ticket < ( Math.max(change, change2) + 1000 ))
        {
            return 1;
        }

        return 0;
    }

    public static boolean useLegacy(long version) {
        long setAt = MDMWrapper.getFlag( ApplicationContext.getContext(), Constants.Flags.PasswordClearedByServerAt.name());
        if ( setAt > 0 )
        {
            // password cleared explicitly
            return false;
        }
        setAt = MDMWrapper.getFlag( ApplicationContext.getContext(), Constants.Flags.PasswordSetByServerAt.name());
        if ( setAt > 0 )
        {
            return false;
        }
        // This is reached only when neither server flag is positive; then version 60800 gives true
        // and 60900 gives false.
        return version < 60900 ? true : false;
    }
}
