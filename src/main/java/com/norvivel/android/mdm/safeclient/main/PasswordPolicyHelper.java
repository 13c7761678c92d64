/*
 * Helpers around device password policy: they pass a forbidden-strings list to SAFE when the
 * stored license allows it, add password compliance parameters to an outgoing HTTP request, and
 * remove applied password policies. remove runs each cleanup step in its own try, so one failing
 * backend does not stop the others, and it also clears the parent profile through
 * ParentProfilePolicy.
 */
package com.norvivel.android.mdm.safeclient.main;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Configuration;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.enterprise.PasswordChange;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdmin;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KnoxCompatibilityLayer;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import java.io.UnsupportedEncodingException;

public class PasswordPolicyHelper
{
    private final static String TAG = Constants.TAG_PREFFIX + "PPHR";
    /**
     * The license comes from the same SAFE_CONFIGURATION key that ParentProfilePolicy reads. Only
     * the three signed SAFE levels and SAFE4 apply the list; other levels just log. Any Throwable,
     * including an unknown stored license, is logged and not rethrown.
     */
    public static void applyUnallowed(MDMWrapper wrapper, String forbidden)
    {
        try
        {
            Configuration.ExtendedMDMState license = Configuration.ExtendedMDMState.valueOf(wrapper.getDB().getString(
                    "SAFE_CONFIGURATION",
                    Configuration.ExtendedMDM.toString()
            ));
            switch ( license )
            {
                case SAFE1_Signed:
                case SAFE2_Signed:
                case SAFE3_Signed:
                case SAFE4_LicenseAccepted:
                {
                    SAFE.setPasswordForbidden(wrapper.getAppContext(), forbidden);
                    break;
                }
                default:
                    AppLog.w(TAG, "forbidden password only applies for SAFE");
                    break;
            }
        }
        catch ( Throwable any )
        {
            AppLog.e(TAG, any.getMessage(), any);
        }
    }

    /**
     * Always adds activated_with_version, and PasswordChange.useLegacy on that version picks one
     * of two parameter sets. For COPE or work-profile setups a parent-profile compliance value is
     * added as well.
     */
    public static void addParameters(MDMDeviceAdmin admin, MDMWrapper wrapper, HTTPURLParameter parameter) throws UnsupportedEncodingException
    {
        long activatedWithVersion = wrapper.getDB().getLong(
                Constants.Flags.ActivatedWithVersion.toString(), 0
        );
        parameter.addParameter("activated_with_version", String.valueOf(activatedWithVersion));

        boolean cope = AFWHelper.isCOPE();
        // In the legacy set, compliance is the admin's code and the parent value is a plain 1 or
        // 0. Errors from the parent query are logged, and the method returns without adding the
        // newer parameters.
        if ( PasswordChange.useLegacy( activatedWithVersion ) )
        {
            parameter.addParameter("password_compliant", String.valueOf( admin.getPasswordCompliantCode()));
            try
            {
                if ( cope || AFWHelper.isWorkProfile(ApplicationContext.getContext()) )
                {
                    ComponentName name = MDMDeviceAdminReceiver.getComponentName( ApplicationContext.getContext() );
                    DevicePolicyManager dmp = admin.getManager().getParentProfileInstance(name);

                    parameter.addParameter("password_compliant_parent", dmp.isActivePasswordSufficient() ? "1" : "0");
                }
            }
            catch ( Throwable any )
            {
                AppLog.w(TAG, any.getMessage());
            }
            return;
        }
        admin.getPasswordCompliantCode();
        ComponentName name = MDMDeviceAdminReceiver.getComponentName(ApplicationContext.getContext());
        try
        {
            // Compliance combines quality and sufficiency through PasswordChange; if either query
            // throws, -1 is sent instead.
            boolean sufficient = admin.getManager().isActivePasswordSufficient();
            int quality = admin.getManager().getPasswordQuality(name);
            parameter.addParameter("password_compliant", ""
                    + PasswordChange.buildPasswordCompliance(
                            quality, sufficient
            ));
        }
        catch ( Throwable any )
        {
            parameter.addParameter("password_compliant", "-1");
        }
        // Built from three flag names; the parent variant below uses the ParentProfile flags and
        // is sent only for COPE.
        parameter.addParameter("password_set_by_server", ""
                + PasswordChange.buildPasswordSetByServer(
                Constants.Flags.PasswordChangedAt.name(),
                Constants.Flags.PasswordClearedByServerAt.name(),
                Constants.Flags.PasswordSetByServerAt.name()
        )
        );
        try
        {
            if (  cope || AFWHelper.isWorkProfile(ApplicationContext.getContext())) {
                // Parent queries go through the parent instance; a failure here is logged, and any
                // parameters already added stay in place.
                DevicePolicyManager dmp = admin.getManager().getParentProfileInstance(name);
                parameter.addParameter("password_compliant_parent", ""
                        + PasswordChange.buildPasswordCompliance(
                                dmp.getPasswordQuality(name), dmp.isActivePasswordSufficient()
                        )
                );
                if ( cope )
                {
                    parameter.addParameter("password_set_by_server_parent", ""
                            + PasswordChange.buildPasswordSetByServer(
                            Constants.Flags.ParentProfilePasswordChangedAt.name(),
                            Constants.Flags.ParentProfilePasswordClearedByServerAt.name(),
                            Constants.Flags.ParentProfilePasswordSetByServerAt.name()
                    )
                    );
                }
            }
        }
        catch ( Throwable any )
        {
            AppLog.w( TAG, any.getMessage() );
        }
    }

    /**
     * Clears the stored screen timeout and the three policy flags first, so they are reset even if
     * every later step fails.
     */
    public static void remove( DevicePolicyManager manager, ComponentName name)
    {
        ThreadSafeEncryptedNoSQLStorage props = ThreadSafeEncryptedNoSQLStorage.getInstance();

        // destroy
        MDMWrapper.getInstance().getDB().remove(Constants.Keys.ScreenTimeoutInSeconds.toString());
        PolicyHelper.setPolicy(Constants.PolicyType.WriteSettings, false);
        PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD, false);
        PolicyHelper.setPolicy(Constants.PolicyType.DEFINE_NEW_PASSWORD_PARENT, false);
        
        try
        {
            ParentProfilePolicy.clearParentPasswordPolicy();
        }
        catch (Throwable any)
        {
            AppLog.w(TAG, any.getMessage());
        }
        try
        {
            removeSafeAndDeviceAutolockPolicy(manager, name, props);
        }
        catch ( Throwable any )
        {
            AppLog.w(TAG, any.getMessage());
        }
        try
        {
            KnoxCompatibilityLayer.resetAutolockPolicies( ApplicationContext.getContext() );
        }
        catch ( Throwable any )
        {
            AppLog.w(TAG, any.getMessage());
        }
    }

    /**
     * Zeroes each constraint on the given admin, sets quality to UNSPECIFIED, then removes SAFE
     * policies. No call here is guarded, so the first exception skips the remaining resets and
     * SAFE.removePasswordPolicies; remove catches it.
     */
    private static void removeSafeAndDeviceAutolockPolicy(DevicePolicyManager manager, ComponentName name, ThreadSafeEncryptedNoSQLStorage props)
    {
        AppLog.i(TAG, "removeSafeAndDeviceAutolockPolicy [BEGIN]");
        Context ctx = ApplicationContext.getContext();
        manager.setMaximumTimeToLock(name, 0);
        manager.setMaximumFailedPasswordsForWipe(name, 0);
        manager.setPasswordMinimumLength(name, 0);
        manager.setPasswordMinimumLowerCase(name, 0);
        manager.setPasswordMinimumUpperCase(name, 0);
        manager.setPasswordMinimumLetters(name, 0);
        manager.setPasswordMinimumNumeric(name, 0);
        manager.setPasswordMinimumNonLetter(name, 0);
        manager.setPasswordMinimumNumeric(name, 0);
        manager.setPasswordHistoryLength(name, 0);
        manager.setPasswordExpirationTimeout(name, 0);
        manager.setPasswordMinimumSymbols(name, 0);
        PasswordQualityHelper.set(manager, name, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        AppLog.i(TAG, "removeSafeAndDeviceAutolockPolicy [END]");
        SAFE.removePasswordPolicies(ctx);
    }

}
