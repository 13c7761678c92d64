/*
 * Applies a server-sent password policy, read from a JSON cursor, either through a
 * DevicePolicyManager or through the Knox password policy objects, and can reset the parent
 * profile's password constraints to their defaults. applyPasswordPolcy walks the FIELDS table in
 * order and hands each field that is present to its own setter. While doing so it builds up in
 * recentQuality the lowest password quality the applied constraints need, and sets that quality
 * once at the end unless the payload carried an explicit quality. A stored flag under propsKey
 * controls whether the policy is applied, and conclude then records whether the current password
 * still meets it.
 */
package com.norvivel.android.mdm.safeclient.main;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Configuration;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.enterprise.PasswordChange;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdmin;
import com.norvivel.android.mdm.safeclient.security.ResetPasswordHelper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KnoxCompatibilityLayer;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

public class ParentProfilePolicy
{
    private static final String TAG = Constants.TAG_PREFFIX + "PPP";

    /**
     * The order here is the order in which fields are applied, which matters because several
     * setters raise recentQuality or the live quality. Entries marked setOnlyDevice are skipped
     * unless onlyDevice is true. Entries marked setInteger(false) hold strings, so no integer is
     * read for them and their handlers read the cursor themselves. The timeout default of 6 * 60 =
     * 360 is the fallback passed to optInt.
     */
    private static final PolicyField[] FIELDS = new PolicyField[]{
            new PolicyField("history", Policies.HistoryLength).setOnlyDevice(true),

            new PolicyField("mixednumbers", Policies.MixedNumbers),
            new PolicyField("minlength", Policies.MinimumLength),
            new PolicyField("attempts", Policies.MaximumFailedPasswordsForWipe),
            new PolicyField("maxtimeout", Policies.MaxTimeout),
            new PolicyField("timeout", Policies.Timeout)
                    .setOnlyDevice(true)
                    .setDefaultInteger(6 * 60),
            new PolicyField("expire", Policies.Expiration),
            new PolicyField("mixedcase", Policies.MixedCase),
            new PolicyField("mincomplexchar", Policies.MinimumComplex),
            new PolicyField("unallowed", Policies.Unallowed)
                    .setInteger(false),

            new PolicyField("extended_regex_pattern", Policies.KnoxRegExPattern)
                    .setInteger(false),
            new PolicyField("extended_min_complex", Policies.KnoxMinComplex),
            new PolicyField("extended_quality", Policies.Quality),
            new PolicyField("password", Policies.ResetPassword)
                    .setOnlyDevice(true)
                    .setInteger(false)
    };
    /**
     * Keys the switch in applyPasswordPolcy; each FIELDS entry maps one JSON name to one constant.
     */
    enum Policies
    {
        MinimumComplex,
        MinimumLength,
        MaxTimeout,
        Quality,
        Expiration,
        MixedCase,
        MixedNumbers,
        MaximumFailedPasswordsForWipe,
        Timeout,
        Unallowed,
        HistoryLength,
        KnoxRegExPattern,
        KnoxMinComplex,
        ResetPassword
    }
    /**
     * Resets the parent profile's password constraints through the instance returned by
     * getParentProfileInstance, so the calls reach the parent rather than the admin's own profile.
     * Each setting has its own try, so a rejected call is logged and the rest still run. Quality
     * is set to MANAGED before the constraints are zeroed and to UNSPECIFIED at the end.
     */
    public static void clearParentPasswordPolicy()
    {
        // these at least the ones that does not require Knox
        AppLog.i(TAG, "clearParentPasswordPolicy");
        MDMDeviceAdmin admin = new  MDMDeviceAdmin(ApplicationContext.getContext());
        DevicePolicyManager dmp = admin.getManager().getParentProfileInstance(admin.getComponent());

        ComponentName name = admin.getComponent();
        try
        {
            PasswordQualityHelper.set(dmp, name, DevicePolicyManager.PASSWORD_QUALITY_MANAGED);
        }
        catch (Throwable any)
        {
            AppLog.w(TAG, any.getMessage(), any);
        }
        try
        {
            dmp.setPasswordMinimumLength(name, 0);
        }
        catch (Throwable any)
        {
            AppLog.w(TAG, any.getMessage(), any);
        }
        try
        {
            // For this call and the wipe, history and expiration calls below, 0 removes the limit
            // rather than setting it to zero.
            dmp.setMaximumTimeToLock(name, 0);
        }
        catch (Throwable any)
        {
            AppLog.w(TAG, any.getMessage(), any);
        }
        try
        {
            dmp.setMaximumFailedPasswordsForWipe(name, 0);
        }
        catch (Throwable any)
        {
            AppLog.w(TAG, any.getMessage(), any);
        }
        try
        {
            dmp.setPasswordMinimumLowerCase(name, 0);

        }
        catch (Throwable any)
        {
            AppLog.w(TAG, any.getMessage(), any);
        }
        try
        {
            dmp.setPasswordMinimumUpperCase(name, 0);
        }
        catch (Throwable any)
        {
            AppLog.w(TAG, any.getMessage(), any);
        }
        try
        {
            dmp.setPasswordMinimumLetters(name, 0);
        }
        catch (Throwable any)
        {
            AppLog.w(TAG, any.getMessage(), any);
        }
        try
        {
            dmp.setPasswordMinimumNumeric(name, 0);
        }
        catch (Throwable any)
        {
            AppLog.w(TAG, any.getMessage(), any);
        }
        try
        {
            dmp.setPasswordMinimumNonLetter(name, 0);
        }
        catch (Throwable any)
        {
            AppLog.w(TAG, any.getMessage(), any);
        }
        try
        {
            dmp.setPasswordMinimumSymbols(name, 0);
        }
        catch (Throwable any)
        {
            AppLog.w(TAG, any.getMessage(), any);
        }
        try
        {
            dmp.setPasswordMinimumNumeric(name, 0);
        }
        catch (Throwable any)
        {
            AppLog.w(TAG, any.getMessage(), any);
        }
        try
        {
            dmp.setPasswordHistoryLength(name, 0);
        }
        catch (Throwable any)
        {
            AppLog.w(TAG, any.getMessage(), any);
        }
        try
        {
            dmp.setPasswordExpirationTimeout(name, 0);
        }
        catch (Throwable any)
        {
            AppLog.w(TAG, any.getMessage(), any);
        }
        try
        {
            // Runs last, after every constraint has been zeroed, leaving the parent with no
            // quality requirement.
            PasswordQualityHelper.set(dmp, name, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        }
        catch (Throwable any)
        {
            AppLog.w(TAG, any.getMessage(), any);
        }
    }

    /**
     * Applies every FIELDS entry present in cursor, but only when the value stored for propsKey is
     * 1. It then stores 2, so a repeat call applies nothing until the key is set back to 1, while
     * conclude runs either way. useKnox sends each setter to the Knox policy objects instead of
     * manager, and onlyDevice lets the device-only fields through. A failing field is logged and
     * skipped, and the key still moves to 2.
     */
    public static void applyPasswordPolcy(
            final JSONCursor cursor,
            final DevicePolicyManager manager,
            final ComponentName name,
            final Constants.Keys propsKey,
            final Constants.PolicyType policyType,
            final boolean onlyDevice, final boolean useKnox)
    {
        // Read before the propsKey check, so it happens on every call; a stored string that is not
        // an ExtendedMDMState constant makes valueOf throw IllegalArgumentException out of this
        // method.
        Configuration.ExtendedMDMState license = Configuration.ExtendedMDMState.valueOf(MDMWrapper.getInstance().getDB().getString(
                "SAFE_CONFIGURATION",
                Configuration.ExtendedMDM.toString()
        ));
        ThreadSafeEncryptedNoSQLStorage props = MDMWrapper.getInstance().getDB();
        if ( props.getLong(propsKey.toString(), 0) == 1)
        {
            // Only ever rises as fields are applied: mixednumbers raises it to ALPHANUMERIC, and a
            // later minlength of 6 leaves it there because NUMERIC is lower.
            int recentQuality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
            // Set when the payload has extended_quality, so its explicit value is not overwritten
            // by recentQuality after the loop.
            boolean avoidQuality = false;

            for (PolicyField field : FIELDS)
            {
                // Device-only fields (history, timeout, password) pass only when onlyDevice is
                // true; fields absent from the cursor are left as they are rather than reset.
                if ( cursor.has(field.getFieldName()) == true && ( !field.isOnlyDevice() || onlyDevice))
                {
                    // reset
                    Object value = null;
                    try
                    {
                        // Stays 0 for string fields, whose handlers do not use it.
                        int intValue = 0;
                        if ( field.isInteger() == true )
                        {
                            intValue = cursor.optInt(field.getFieldName(), field.getDefaultInteger());
                            value = intValue;
                        }
                        switch (field.getName())
                        {
                            case HistoryLength:
                                setHistoryLength(manager, name, useKnox, intValue);

                                break;
                            case MinimumComplex:
                                recentQuality = setMinimumComplex(manager, name, useKnox, recentQuality, intValue);
                                break;

                            case MixedCase:
                                recentQuality = setMixedCase(manager, name, useKnox, recentQuality);
                                break;

                            case Quality:
                                setQuality(manager, name, useKnox, intValue);
                                avoidQuality = true;

                                break;

                            case MaxTimeout:

                                setMaxTimeout(manager, name, useKnox, intValue);

                                break;
                            case ResetPassword:
                                value = resetPassword(cursor, manager, useKnox, field, name);
                                break;

                            case MinimumLength:

                                recentQuality = setMinimumLength(manager, name, useKnox, recentQuality, intValue);

                                break;
                            case Unallowed:
                                value = setUnallowed(cursor, useKnox, field, value);
                                break;

                            case Timeout:

                                setTimeout(name, useKnox, intValue, manager);
                                break;

                            case KnoxRegExPattern:
                                setReg(cursor, license, field);
                                break;

                            case MaximumFailedPasswordsForWipe:

                                setFailedAttempts(manager, name, useKnox, intValue);
                                break;

                            case Expiration:

                                setExpiration(manager, name, useKnox, license, intValue);

                                break;

                            case MixedNumbers:
                                recentQuality = setMixedNumbers(manager, name, useKnox, recentQuality);
                                break;

                            case KnoxMinComplex:
                                setKnoxMinComplex(name, useKnox, license, intValue);
                                break;
                            default:
                                // Reached only if a Policies constant has no case; the exception
                                // lands in the catch below as a logged failure.
                                throw new Exception("unknown policy");
                        }
                        AppLog.w(TAG, "Success: " + field.getName() + "=" + value);
                    }
                    catch (Throwable any)
                    {
                        // Any Throwable, including the "only in knox" and "failed to execute"
                        // exceptions thrown by the setters, is logged and the loop moves on to the
                        // next field.
                        AppLog.w(TAG, "Failure: " + field.getName() + "=" + value + " produced " + any.getMessage());

                    }
                }
            }
            // Example: minlength 4 plus mixedcase with no extended_quality gives recentQuality
            // COMPLEX, which is applied here; if no field raised it, UNSPECIFIED is applied.
            if ( avoidQuality == false )
            {
                setQuality(manager, name, useKnox, recentQuality);
                AppLog.w(TAG, "finally applying quality: " + toLabel(recentQuality));
            }
            // Written even when some fields failed, since failures were only logged.
            props.setInt(propsKey.toString(), 2);
        }
        conclude(manager, name, propsKey, policyType, useKnox);
    }

    /**
     * Asks the Knox base policy or manager whether the current password meets the requirements and
     * passes the inverse to PolicyHelper.setPolicy, so the policy type is flagged when the
     * password falls short. Verbose builds also call the trace method for the chosen backend.
     */
    private static void conclude(DevicePolicyManager manager, ComponentName name, Constants.Keys propsKey, Constants.PolicyType policyType, boolean useKnox)
    {
        boolean ok = true;
        if ( useKnox )
        {
            ok = KNOX3.getBasePasswordPolicy().isActivePasswordSufficient();
        }
        else
        {
            ok = manager.isActivePasswordSufficient();
        }
        PolicyHelper.setPolicy(policyType, !ok);
        if ( Release.VERBOSE == true)
        {
            if ( useKnox )
            {
                tracePasswordPolicyKnox(name);
            }
            else
            {
                tracePasswordPolicy(manager, name);
            }
        }
    }

    /**
     * With Knox the count becomes the container policy's device-disable limit; otherwise it
     * becomes the platform wipe threshold, where 0 turns it off.
     */
    private static void setFailedAttempts(DevicePolicyManager manager, ComponentName name, boolean useKnox, int intValue)
    {
        if ( useKnox == true )
        {
            KNOX3.getContainerPasswordPolicy().setMaximumFailedPasswordsForDeviceDisable(intValue);
        }
        else
        {
            manager.setMaximumFailedPasswordsForWipe(name, intValue);
        }
    }

    /**
     * Raises recentQuality to at least ALPHANUMERIC. Without Knox it also requires one non-letter
     * and one digit, and between those two calls raises the live quality to COMPLEX via
     * ensureQuality; with Knox only recentQuality changes.
     */
    private static int setMixedNumbers(DevicePolicyManager manager, ComponentName name, boolean useKnox, int recentQuality)
    {
        if ( recentQuality < DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC)
        {
            recentQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        }
        if ( useKnox == false )
        {
            manager.setPasswordMinimumNonLetter(name, 1);
            ensureQuality(manager, name, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);

            manager.setPasswordMinimumNumeric(name, 1);
        }
        return recentQuality;
    }

    /**
     * Only raises the quality: a current quality at or above the target is left as it is, e.g.
     * MANAGED stays when COMPLEX is asked for.
     */
    private static void ensureQuality(DevicePolicyManager manager, ComponentName name, int quality)
    {
        if (manager.getPasswordQuality(name) < quality)
        {
            PasswordQualityHelper.set(manager, name, quality);
        }
    }

    /**
     * Without Knox it requires one upper-case and one lower-case letter; with either backend
     * recentQuality rises to at least COMPLEX, the highest level these setters ask for.
     */
    private static int setMixedCase(DevicePolicyManager manager, ComponentName name, boolean useKnox, int recentQuality)
    {
        if ( useKnox == false)
        {
            manager.setPasswordMinimumUpperCase(name, 1);
            manager.setPasswordMinimumLowerCase(name, 1);
        }
        if ( recentQuality < DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
        {
            recentQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
        }
        return recentQuality;
    }

    /**
     * intValue is in days. Knox gets it unchanged; without Knox a SAFE4 license sends it through
     * SAFE, and otherwise it is converted to milliseconds, e.g. 30 days gives 2,592,000,000 ms.
     */
    private static void setExpiration(DevicePolicyManager manager, ComponentName name, boolean useKnox, Configuration.ExtendedMDMState license, int intValue)
    {
        if (useKnox)
        {
            KNOX3.getContainerPasswordPolicy().setPasswordExpires(name, intValue);
        }
        else
        {
            if (license == Configuration.ExtendedMDMState.SAFE4_LicenseAccepted)
            {
                SAFE.setPasswordExpiration(ApplicationContext.getContext(), intValue);
            }
            else
            {
                // The long literals keep the product from overflowing, since anything beyond 24
                // days exceeds the int range in milliseconds.
                manager.setPasswordExpirationTimeout(name, 24L * 60L * 60L * 1000L * intValue);
            }
        }
    }

    /**
     * Applies intValue unchanged to the Knox base policy or, without Knox, through
     * PasswordQualityHelper.set.
     */
    private static void setQuality(DevicePolicyManager manager, ComponentName name, boolean useKnox, int intValue)
    {
        if ( useKnox )
        {
            KNOX3.getBasePasswordPolicy().setPasswordQuality(name, intValue);
        }
        else
        {
            PasswordQualityHelper.set(manager, name, intValue);
        }
    }

    /**
     * intValue is in minutes and is converted to milliseconds, so 5 gives 300,000; the Knox call
     * receives the value narrowed to int.
     */
    private static void setMaxTimeout(DevicePolicyManager manager, ComponentName name, boolean useKnox, int intValue)
    {
        if ( useKnox )
        {
            KNOX3.getBasePasswordPolicy().setMaximumTimeToLock(name, (int)(1000L * 60L * intValue));
        }
        else
        {
            manager.setMaximumTimeToLock(name, 1000L * 60L * intValue);
        }
    }

    /**
     * A positive length first lifts a live quality below NUMERIC up to NUMERIC, then the length is
     * set on the chosen backend. The quality check and lift always go through manager, even with
     * Knox. A length of 0 changes neither the live quality nor recentQuality.
     */
    private static int setMinimumLength(DevicePolicyManager manager, ComponentName name, boolean useKnox, int recentQuality, int intValue)
    {
        if ( manager.getPasswordQuality(name) < DevicePolicyManager.PASSWORD_QUALITY_NUMERIC)
        {
            if ( intValue > 0 )
            {
                PasswordQualityHelper.set(manager, name, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
            }
        }
        if ( useKnox )
        {
            KNOX3.getBasePasswordPolicy().setPasswordMinimumLength(name, intValue);
        }
        else
        {
            manager.setPasswordMinimumLength(name, intValue);
        }
        if ( intValue > 0 )
        {
            if (recentQuality < DevicePolicyManager.PASSWORD_QUALITY_NUMERIC)
            {
                recentQuality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
            }
        }
        return recentQuality;
    }

    /**
     * values is a comma-separated list. Knox receives it split by Call.getComaArray, and a false
     * result becomes an exception; otherwise it goes to PasswordPolicyHelper.applyUnallowed, which
     * logs errors instead of throwing. The raw string is returned for the log line.
     */
    private static Object setUnallowed(JSONCursor cursor, boolean useKnox, PolicyField field, Object value) throws Exception
    {
        String values = cursor.optString(field.getFieldName());
        value = values;
        if ( useKnox )
        {
            mustBeTrue(KNOX3.getContainerPasswordPolicy().setForbiddenStrings(
                    Call.getComaArray(values)
            ));
        }
        else
        {
            PasswordPolicyHelper.applyUnallowed(MDMWrapper.getInstance(), values);
        }
        return value;
    }

    /**
     * With Knox, a false result from the compatibility layer throws; otherwise ScreenTimeoutHelper
     * applies the value.
     */
    private static void setTimeout(ComponentName name, boolean useKnox, int intValue, DevicePolicyManager dmp
    ) throws Exception
    {
        if (useKnox)
        {
            mustBeTrue(KnoxCompatibilityLayer.setTimeoutInMinutes(MDMWrapper.getInstance(), name, intValue));
        }
        else
        {
            ScreenTimeoutHelper.applyInMinutes(intValue);
        }
    }
    /**
     * Without Knox this needs a SAFE4 license; any other license throws, which the loop logs as a
     * failure for extended_min_complex.
     */
    private static void setKnoxMinComplex(ComponentName name, boolean useKnox, Configuration.ExtendedMDMState license, int intValue) throws Exception
    {
        if ( useKnox )
        {
            KNOX3.getContainerPasswordPolicy().setMinPasswordComplexChars(name, intValue);
        }
        else
        {
            if (license == Configuration.ExtendedMDMState.SAFE4_LicenseAccepted)
            {
                SAFE.setMinPasswordComplexChars(ApplicationContext.getContext(), intValue);
            }
            else
            {
                throw new Exception("only in knox");
            }
        }
    }
    /**
     * Applies only under a SAFE4 license, whatever useKnox says; a missing value becomes the empty
     * pattern.
     */
    private static void setReg(JSONCursor cursor, Configuration.ExtendedMDMState license, PolicyField field) throws Exception
    {
        String pattern = cursor.optString(field.getFieldName(), "");
        if (license == Configuration.ExtendedMDMState.SAFE4_LicenseAccepted)
        {
            SAFE.setRequiredPasswordPattern(ApplicationContext.getContext(), pattern);
        }
        else
        {
            throw new Exception("only in knox stadard");
        }
    }
    /**
     * With Knox the count goes to the container policy as given. Without Knox any positive count
     * is reduced to one symbol and one non-letter, e.g. 3 gives 1 and 1, while 0 or less passes
     * through. recentQuality rises to COMPLEX even when the count is 0.
     */
    private static int setMinimumComplex(DevicePolicyManager manager, ComponentName name, boolean useKnox, int recentQuality, int intValue)
    {
        if ( useKnox )
        {
            KNOX3.getContainerPasswordPolicy().setMinPasswordComplexChars(name, intValue);
        }
        else
        {
            manager.setPasswordMinimumSymbols(name, intValue > 0 ? 1 : intValue);
            manager.setPasswordMinimumNonLetter(name, intValue > 0 ? 1 : intValue);
        }
        if ( recentQuality < DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
        {
            recentQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
        }
        return recentQuality;
    }

    /**
     * The password is masked for logging before the reset is attempted. Without Knox a false
     * result from ResetPasswordHelper becomes an exception, so the loop's value stays null and the
     * failure line shows no password.
     */
    private static Object resetPassword(final JSONCursor cursor, final DevicePolicyManager manager, final boolean useKnox, final PolicyField field, final ComponentName name)
            throws Exception
    {
        Object value;
        if ( useKnox )
        {
            String password = cursor.optString(field.getFieldName(), "");
            value = maskPassword(password);
            PasswordChange.resetPasswordWithKnox(KNOX3.getBasePasswordPolicy(), password, 0);
        }
        else
        {
            String password = cursor.optString(field.getFieldName(), "");
            value = maskPassword(password);
            if (!ResetPasswordHelper.reset(password, 0, manager))
            {
                throw new Exception("reset password did not work");
            }
        }
        return value;
    }

    /**
     * Gives the same eight asterisks for any non-empty password, so the log reveals neither the
     * text nor its length.
     */
    private static String maskPassword(String password)
    {
        return (password == null || password.isEmpty()) ? "" : "********";
    }

    /**
     * Turns APIs that report failure by returning false into an exception, so the loop logs them
     * as failures.
     */
    private static void mustBeTrue(boolean value) throws Exception
    {
        if ( value == false )
        {
            throw new Exception("failed to execute");
        }
    }

    /**
     * Sets how many previous passwords may not be reused, on the Knox container policy or on
     * manager.
     */
    private static void setHistoryLength(DevicePolicyManager manager, ComponentName name, boolean useKnox, int intValue)
    {
        if (useKnox )
        {
            KNOX3.getContainerPasswordPolicy().setPasswordHistory(name, intValue);
        }
        else
        {
            manager.setPasswordHistoryLength(name, intValue);
        }
    }
    /**
     * Labels a quality constant for the final log line; values outside the listed constants come
     * back as UNKNOWN: followed by the number.
     */
    private static String toLabel( int quality )
    {
        switch (quality )
        {
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC: return "alphabetic";
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:return "numeric complex";
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:return "alphanumeric";
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:return "something";
            case DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK:return "biometric weak";
            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:return "numeric";
            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:return "complex";
            case DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED: return "unspecified";
            case DevicePolicyManager.PASSWORD_QUALITY_MANAGED: return "managed";
        }
        return "UNKNOWN:" + quality;
    }
    
    public static void tracePasswordPolicy(DevicePolicyManager manager, ComponentName name )
    {
    }
    private static void tracePasswordPolicyKnox(ComponentName cn)
    {
    }
}
