/*
 * Tracks whether the app is exempt from battery optimizations (Doze), and keeps a server payload
 * to resend after a network failure. A static State, shared across the process, is advanced by
 * verifyPolicy, processResult, requestFromTheBackground and isDozeActive. askUserIfAvailable does
 * not open the system prompt itself; it sets the RemoveBatteryOptimization policy to true when an
 * exemption is still needed and false otherwise. The saved-connection methods store the last URL,
 * post body, time and result code in encrypted storage, and sendPendingPayload posts them again,
 * clearing them on a non-null response. protect adds the app to the Knox battery-optimization
 * whitelist and force-stop blacklist while no protection timestamp is stored.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.samsung.android.knox.AppIdentity;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.ConnectionReturnCode;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.data.SharedStorageUID;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.web.HTTPPostConnection;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.helpers.ExceptionHelper;
import com.norvivel.android.mdm.safeclient.main.MDMDataGathering;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import java.util.ArrayList;
import java.util.List;

public class AntiDozeHelper
{
    public static final int ANTIDOZE_REQUEST_CODE = 105;

    /**
     * Requested means the policy was raised and a recheck is pending; DozeIgnored means exempt or
     * exemption not needed; Unavailable means the check threw; UserDidNotConfirm means
     * processResult found the app still not exempt.
     */
    public enum State
    {
        Uninitialized,
        Requested,
        Unavailable,
        DozeIgnored,
        UserDidNotConfirm
    }

    /**
     * Keys for the pending payload; clearFailedConnection removes these four together, while the
     * last-connection-attempt key is kept separately.
     */
    private static final String ANTIDOZE_LAST_URL = "antidoze-last-url";
    private static final String ANTIDOZE_LAST_POST = "antidoze-last-post";
    private static final String ANTIDOZE_LAST_TIME = "antidoze-last-time";
    private static final String ANTIDOZE_LAST_RESULT = "antidoze-last-result";
    private static final String ANTIDOZE_LAST_CONNECTION_ATTEMPT_TIME = "antidoze-last-connection-attempt-time";

    private static final String TAG = Constants.TAG_PREFFIX + "AntiDoze";

    /**
     * Held only in memory, so a process restart returns to Uninitialized and the next verifyPolicy
     * checks again.
     */
    private static State state = State.Uninitialized;
    private static long lastRequestAt;
    /**
     * 60000 ms between rechecks. For example, with lastRequestAt = 1,000,000 a Requested state is
     * rechecked only from 1,060,000 onward. askUserIfAvailable updates lastRequestAt only when it
     * requests, so DozeIgnored set there is compared against the last request time.
     */
    private static final long VERIFY_PERIOD =  60 * 1000L;

    public static void verifyPolicy(Context context)
    {
        switch (state)
        {
            // After asking, control falls into default's break. askUserIfAvailable sets a state on
            // every path, so this case runs once per process.
            case Uninitialized:
            {
                askUserIfAvailable(context);
            }
            // Unavailable lands here and is never rechecked by verifyPolicy.
            default: break;

            case Requested:
            case DozeIgnored:
            {
                if (System.currentTimeMillis() >= lastRequestAt + VERIFY_PERIOD)
                {
                    askUserIfAvailable(context);
                }
            }
            break;

            // UserDidNotConfirm re-asks on every call, with no one-minute wait.
            case UserDidNotConfirm:
            {
                askUserIfAvailable(context);
            }
            break;
        }
    }

    private static void askUserIfAvailable(Context context)
    {
        try
        {

            // Work profiles, devices with the KME flag, device owners and a stored whitelist
            // marker of 1 are all treated as not needing the exemption: the policy is cleared and
            // the state becomes DozeIgnored.
            if (AFWHelper.isWorkProfile(context))
            {
                state = State.DozeIgnored;
                setPolicy(false);
                return;
            }

            if (MDMWrapper.hasFlag(context, Constants.Flags.KMEDevice.toString()))
            {
                state = State.DozeIgnored;
                setPolicy(false);
                return;
            }

            MDMDeviceInfo deviceInfo = new MDMDeviceInfo(context);
            deviceInfo.getManufacturer();

            if (AFWHelper.isDeviceOwner(context))
            {
                state = State.DozeIgnored;
                setPolicy(false);
                return;
            }


            // A missing key reads as 0; any value other than 1 falls through to the live check
            // below.
            long isOnWhiteList = ThreadSafeEncryptedNoSQLStorage.getInstance().
                    getLong(Constants.Keys.AppAddedToBatteryOptimizationWhiteList.toString(), 0);

            if (isOnWhiteList == 1)
            {
                state = State.DozeIgnored;
                setPolicy(false);
                return;
            }

            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // isIgnoringBatteryOptimizations exists only from API 23. On older builds the call
            // throws NoSuchMethodError, which the first catch maps to Unavailable.
            if (!pm.isIgnoringBatteryOptimizations(packageName))
            {
                lastRequestAt = System.currentTimeMillis();
                state = State.Requested;
                setPolicy(true);
            }
            else
            {
                setPolicy(false);
                state = State.DozeIgnored;
            }
        }
        catch (NoSuchMethodError e)
        {
            state = State.Unavailable;
            setPolicy(false);
            AppLog.w(TAG, "no anti-doze in this Android build");
        }
        catch (Throwable ex)
        {
            state = State.Unavailable;
            setPolicy(false);
            AppLog.w(TAG, "checkPower failed:" + ex.getMessage());
        }
    }

    /**
     * Every raise or clear of the RemoveBatteryOptimization policy goes through here; true means
     * the exemption is still required.
     */
    private static void setPolicy(boolean request)
    {
        PolicyHelper.setPolicy(Constants.PolicyType.RemoveBatteryOptimization, request);
    }

    /**
     * Reads the live exemption, for example after the user leaves the system prompt, and restarts
     * the one-minute window used by verifyPolicy.
     */
    public static void processResult(Context context)
    {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(packageName))
        {
            state = State.DozeIgnored;
            setPolicy(false);
        }
        else
        {
            setPolicy(true);
            state = State.UserDidNotConfirm;
        }

        lastRequestAt = System.currentTimeMillis();
    }

    private static void ignore()
    {
        setPolicy(false);
    }

    /**
     * Encodes the exemption for a connection parameter: "1" means not exempt, "2" exempt, and "0"
     * means the check threw, for example on a build without the method.
     */
    public static String getConnectionParameter(Context context)
    {
        try
        {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName))
            {
                return "1";
            }
            else
            {
                return "2";
            }
        }
        catch (Throwable e)
        {
            return "0";
        }
    }

    /**
     * Opens the system exemption prompt directly. Returns true whether or not a prompt was shown;
     * any failure sets Unavailable and is rethrown as a generic Exception without the original
     * cause.
     */
    public static boolean requestFromTheBackground(Context context) throws Exception
    {
        try
        {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName))
            {
                lastRequestAt = System.currentTimeMillis();
                state = State.Requested;
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));

                context.startActivity(intent);
                return true;
            }
            else
            {
                state = State.DozeIgnored;
                return true;
            }
        }
        catch (Throwable e)
        {
            state = State.Unavailable;
            throw new Exception("AntiDoze not available");
        }
    }

    /**
     * Each non-null argument overwrites its key and a null leaves the previous value in place. The
     * time is always rewritten, so a call with nulls pairs a fresh time with older URL or body
     * values.
     */
    public static void saveFailedConnection(final ConnectionReturnCode connectionReturnCode,
                                            final String url, final StringBuffer parameters)
    {
        try
        {
            ThreadSafeEncryptedNoSQLStorage repo = ThreadSafeEncryptedNoSQLStorage.getInstance();
            if (null != url)
            {
                repo.setString(ANTIDOZE_LAST_URL, url);
            }

            if (null != parameters)
            {
                repo.setString(ANTIDOZE_LAST_POST, parameters.toString());
            }

            repo.putLong(ANTIDOZE_LAST_TIME, System.currentTimeMillis());

            if (null != connectionReturnCode)
            {
                repo.setString(ANTIDOZE_LAST_RESULT, "" + connectionReturnCode.getCode());
            }
        }
        catch (Throwable e)
        {
            AppLog.e(TAG, e.getMessage());
        }
    }

    public static void clearFailedConnection()
    {
        try
        {
            ThreadSafeEncryptedNoSQLStorage repo = ThreadSafeEncryptedNoSQLStorage.getInstance();
            repo.remove(ANTIDOZE_LAST_URL);
            repo.remove(ANTIDOZE_LAST_POST);
            repo.remove(ANTIDOZE_LAST_TIME);
            repo.remove(ANTIDOZE_LAST_RESULT);
        }
        catch (Throwable e)
        {
            AppLog.e(TAG, e.getMessage());
        }
    }

    public static void saveLastConnectionAttempTime()
    {
        try
        {
            ThreadSafeEncryptedNoSQLStorage.getInstance().putLong(ANTIDOZE_LAST_CONNECTION_ATTEMPT_TIME, System.currentTimeMillis());
        }
        catch (Throwable e)
        {
            AppLog.e(TAG, e.getMessage());
        }
    }

    public static long getLastConnectionAttemptTime()
    {
        try
        {
            return ThreadSafeEncryptedNoSQLStorage.getInstance().getLong(ANTIDOZE_LAST_CONNECTION_ATTEMPT_TIME, 0);
        }
        catch (Throwable e)
        {
            AppLog.e(TAG, e.getMessage());
        }

        return 0;
    }

    public static void sendPendingPayload()
    {
        try
        {
            ThreadSafeEncryptedNoSQLStorage repo = ThreadSafeEncryptedNoSQLStorage.getInstance();

            // All three values must be non-null before a resend is attempted; otherwise the method
            // only logs.
            String url = repo.getString(ANTIDOZE_LAST_URL, null);
            String paramters = repo.getString(ANTIDOZE_LAST_POST, null);
            String time = repo.getString(ANTIDOZE_LAST_TIME, null);

            if (null != url && null != paramters && null != time)
            {
                HTTPURLParameter urlParameter = new HTTPURLParameter(url);
                urlParameter.addContent(paramters);
                HTTPPostConnection httpPostConnection = new HTTPPostConnection(urlParameter, false);
                String response = httpPostConnection.connect();
                // A non-null response counts as delivered and clears the four keys. A null
                // response or a thrown error keeps them for a later attempt.
                if (null != response)
                {
                    AppLog.i(TAG, "pending payload sent OK [" + response.length() + " bytes]");
                    clearFailedConnection();
                }
                else
                {
                    AppLog.w(TAG, "not possible to send pending payload");
                }
            }
            else
            {
                AppLog.i(TAG, "not a pending payload");
            }
        }
        catch (Throwable e)
        {
            ExceptionHelper.appendToLog(e);
        }
    }

    public static void buildPayloadOnNetworkFailure(MDMWrapper mdmWrapper)
    {
        try
        {
            // Rebuilds the post from the stored server record, using its url and password fields.
            JSONCursor c = ThreadSafeEncryptedNoSQLStorage.getInstance().find("server_url");
            String serverUrl = c.getString("url");
            String integration = c.getString("password");

            // A URL already ending in /mobile gets only /engine.php appended; any other URL gets
            // /mobile/engine.php.
            if (!serverUrl.endsWith("/mobile"))
            {
                serverUrl = serverUrl + "/mobile";
            }

            String post_url = serverUrl + "/engine.php";

            MDMDataGathering dataGathering = new MDMDataGathering();
            StringBuffer content = dataGathering.gatherData(post_url, integration, mdmWrapper, c, null).buildPost();
            // Passing null as the return code leaves any previously stored result in place.
            saveFailedConnection(null, post_url, content);
        }
        catch (Throwable e)
        {
            AppLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns true only when the check succeeds and the app is not exempt. Errors return false and
     * set Unavailable, without changing the policy.
     */
    public static boolean isDozeActive(Context context)
    {
        try
        {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName))
            {
                Log.d(TAG, "Doze is active");
                return true;
            }
        }
        catch (NoSuchMethodError e)
        {
            state = State.Unavailable;
        }
        catch (Throwable ex)
        {
            state = State.Unavailable;
            AppLog.w(TAG, "checkPower failed:" + ex.getMessage());
        }

        return false;
    }

    public static void protect()
    {
        try
        {
            Context context = ApplicationContext.getContext();
            MDMDeviceInfo deviceInfo = new MDMDeviceInfo(context);
            // Only devices whose reported manufacturer equals samsung, ignoring case, continue
            // past this point.
            if (!deviceInfo.getManufacturer().equalsIgnoreCase("samsung"))
            {
                return;

            }
            ThreadSafeEncryptedNoSQLStorage repo = ThreadSafeEncryptedNoSQLStorage.getInstance();
            // Absent keys read as -1, so the block runs only when the license state is 1 and no
            // protection timestamp is stored yet.
            long activated = repo.getLong(SharedStorageUID.Names.KnoxLicenseState.toString(), -1);
            long canAdd = repo.getLong(Constants.Flags.KnoxDozeProtection.name(), -1);
            AppLog.i(TAG, "Doze-protect: a:" + activated + " c:" + canAdd);
            if (activated == 1 && canAdd < 0)
            {
                // hasAdded stays -1 if the whitelist call throws. The two calls have separate
                // catches, so a failure of one does not skip the other.
                int hasAdded = -1;
                try
                {
                    AppIdentity appIdentity = new AppIdentity(context.getPackageName(), null);
                    hasAdded = KNOX3.enterprise().getApplicationPolicy().addPackageToBatteryOptimizationWhiteList(appIdentity);
                }
                catch (Throwable e)
                {
                    AppLog.e(TAG, e.getMessage(), e);
                }

                try
                {
                    List<String> apps = new ArrayList<>();
                    apps.add(context.getPackageName());
                    KNOX3.enterprise().getApplicationPolicy().addPackagesToForceStopBlackList(apps);
                }
                catch (Throwable t)
                {
                    AppLog.e(TAG, t.getMessage());
                }

                AppLog.i(TAG, "Doze-protect: applying " + hasAdded + ":" + false);
                // Storing the timestamp makes canAdd non-negative, so later calls skip this block
                // whatever the two calls returned.
                repo.setLong(Constants.Flags.KnoxDozeProtection.name(), System.currentTimeMillis());
            }
        }
        catch (Throwable e)
        {
            AppLog.w(TAG, "Can't protect antidoze:" + e.getMessage());
        }
    }
}
