package com.norvivel.android.mdm.safeclient.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.norvivel.android.mdm.safeclient.BuildConfig;
import com.norvivel.android.mdm.safeclient.accespoints.AccessPoint;
import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.data.SharedStorageUID;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.messaging.sms.Message;
import com.norvivel.android.mdm.safeclient.base.messaging.sms.SMSMessage;
import com.norvivel.android.mdm.safeclient.base.receivers.LongSMS;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.daemon.FileCommandHelper;
import com.norvivel.android.mdm.safeclient.documents.Document;
import com.norvivel.android.mdm.safeclient.enterprise.PasswordChange;
import com.norvivel.android.mdm.safeclient.filecommands.DocumentResult;
import com.norvivel.android.mdm.safeclient.filecommands.FileCommand;
import com.norvivel.android.mdm.safeclient.filecommands.FileTools;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.PendingIntentHelper;
import com.norvivel.android.mdm.safeclient.ui.SimChanged;
import com.norvivel.android.mdm.safeclient.ui.WipeHelper;
import com.norvivel.android.mdm.safeclient.ui.preferences.NotificationHelper;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;
import com.norvivel.android.mdm.safeclient.util.sms.feedbacks.MOSimChange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The client's state hub: the encrypted store (getDB), the flags (timestamps kept in
 * "<name>.flag" files, above 0 when set, negative when absent), the strings (small files of the
 * same name), the state machine value, the connection settings and times, and the device actions
 * (lock, unlock, wipe) the daemon and the file commands ask for.
 */
public class MDMWrapper {

    private static final String TAG = Constants.TAG_PREFFIX + "MDMW";

    public static boolean VERBOSE = Release.VERBOSE;
    public static boolean VERBOSE_POST = false;

    /**
     * The client state machine, stored by storeState under the flag "state".
     */
    public enum HiddenState {
        FIRST_RUN,
        DEACTIVATED,
        WAIT_FOR_NEXT_CONNECTION,
        CONNECTING,
        OFFLINE,
        WITHOUT_NETWORK,
        WAITING_AFTER_CONNECTION_ERROR,
        UNKNOWN
    }

    public enum PolicyMode {
        NO_POLICY
    }

    // keys of the encrypted store kept by this class
    private static final String LAST_CONNECTION_TIME = "last_connection_time";
    private static final String LAST_FAILED_CONNECTION_TIME = "last_failed_connection_time";
    private static final String NEXT_CONNECTION_TIME = "next_connection_time";
    private static final String CONNECTION_ATTEMPTS = "connection_attempts";
    private static final String CONNECTION_STATE_BITS = "connection_state_bits";
    private static final String SERVER_CONNECTION_INTERVAL = "server_connection_interval";
    private static final String SERVER_ROAMING_CONNECTION_INTERVAL = "server_roaming_connection_interval";
    private static final String SERVER_CONNECTION_DATE = "server_connection_date";
    private static final String CLIENT_POLICY_LOOP_INTERVAL = "client_policy_loop_interval";
    private static final String SERVER_GPS_INTERVAL = "server_gps_interval";
    private static final String LAST_GPS_TIME = "last_gps_time";
    private static final String LAST_POLICY_CHECK_TIME = "last_policy_check_time";
    private static final String QUEUED_TOKEN = "queued_token";
    private static final String QUEUED_TOKEN_EXPIRATION = "queued_token_expiration";
    private static final String QUEUED_ASYNC_RESPONSE = "queued_async_response";
    private static final String SESSION_KEY = "session_key";
    private static final String DISABLED_FLAGS = "disabled_flags";
    private static final String MANUAL_BACKUP_FLAGS = "manual_backup_flags";
    private static final String BACKUP_FLAGS = "backup_flags";
    private static final String LAST_BACKUP_TIME = "last_backup_time";
    private static final String FEEDBACK_SMS = "sms_feedback_phone_number";
    public static final String APP_STORAGE_ACTIVATED = "appStorageActivated";
    private static final String PHONE_NUMBER = "phone_number";
    private static final String PRIVACY_SETTINGS = "privacy_settings";
    private static final String ACTIVATION_ID = "activation_id";
    private static final String KIOSK_STATUS = "KioskStatus";
    private static final String STORED_SIM = "stored_sim";

    /**
     * Failures younger than this keep the current server; older ones bring back the last server
     * that answered (considerRestoreConnectionParameters).
     */
    private static final long RESTORE_CONNECTION_AFTER = Constants.TIME_1_DAY;

    /**
     * Bit of the backup flags set once the backup files were sent to the server (FileCommand).
     */
    private static final int BACKUP_UPLOADED = 2;

    private static MDMWrapper instance = null;

    private final Context context;

    /**
     * Plain settings (IMSI_CHECK, CURRENT_HOUR, ACTIVATION_SETTING_LOCATION ...).
     */
    public final SharedStorageUID sharedStorage;

    private MDMWrapper(Context context) {
        this.context = context;
        this.sharedStorage = new SharedStorageUID(context);
    }

    /**
     * The wrapper of the running application (a new one when the application context changed).
     */
    public static synchronized MDMWrapper getInstance() {
        Context current = ApplicationContext.getContext();
        if (instance == null || instance.context != current) {
            instance = new MDMWrapper(current);
        }
        return instance;
    }

    public Context getAppContext() {
        return context;
    }

    public ThreadSafeEncryptedNoSQLStorage getDB() {
        return ThreadSafeEncryptedNoSQLStorage.getInstance();
    }

    // ---------------------------------------------------------------- flags

    public static String getFlagFilename(String name) {
        return name + ".flag";
    }

    private static File flagFile(Context context, String name) {
        return new File(context.getFilesDir(), getFlagFilename(name));
    }

    /**
     * The time the flag was set, -1 when it is absent, 0 when its file holds no time.
     */
    public static long getFlag(Context context, String name) {
        String value = readFile(flagFile(context, name));
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public long getFlag(String name) {
        return getFlag(context, name);
    }

    /**
     * Sets the flag to the current time.
     */
    public static void setFlag(String name, Context context) {
        writeFile(flagFile(context, name), Long.toString(System.currentTimeMillis()));
    }

    public void setFlag(String name) {
        setFlag(name, context);
    }

    public static void removeFlag(String name, Context context) {
        File file = flagFile(context, name);
        if (file.exists() && !file.delete()) {
            AppLog.w(TAG, "can't remove flag " + name);
        }
    }

    public void removeFlag(String name) {
        removeFlag(name, context);
    }

    public static boolean hasFlag(Context context, String name) {
        return flagFile(context, name).exists();
    }

    /**
     * Takes the flag: true (and the flag removed) only when it was set.
     */
    public boolean pickFlag(Constants.Flags flag) {
        if (getFlag(flag.toString()) > 0) {
            removeFlag(flag.toString());
            return true;
        }
        return false;
    }

    private static String readFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            AppLog.w(TAG, "can't read " + file.getName() + ": " + e.getMessage());
            return null;
        }
    }

    private static void writeFile(File file, String value) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            AppLog.w(TAG, "can't write " + file.getName() + ": " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- strings

    public static void storeString(Context context, String name, String value) {
        try {
            FileTools.saveString(name, value);
        } catch (Exception e) {
            AppLog.w(TAG, "can't store " + name + ": " + e.getMessage());
        }
    }

    /**
     * Null when no string is stored under name.
     */
    public static String loadString(Context context, String name) {
        return FileTools.loadString(name);
    }

    public static void removeString(String name) {
        FileTools.safeDelete(name);
    }

    /**
     * Keeps a value reported by a listener (e.g. BATTERY_VALUE) in the store.
     */
    public static void setValue(String name, String value) {
        getInstance().getDB().setString(name, value);
    }

    // ---------------------------------------------------------------- state

    public void storeState(HiddenState state) {
        writeFile(flagFile(context, Constants.HIDDEN_STATE_FLAG), state.name());
    }

    /**
     * FIRST_RUN while no state is stored (a fresh install, or after the flags were deleted).
     */
    public HiddenState loadState() {
        String value = readFile(flagFile(context, Constants.HIDDEN_STATE_FLAG));
        if (value == null) {
            return HiddenState.FIRST_RUN;
        }
        try {
            return HiddenState.valueOf(value.trim());
        } catch (IllegalArgumentException e) {
            AppLog.w(TAG, "unknown state " + value);
            return HiddenState.UNKNOWN;
        }
    }

    // ---------------------------------------------------------------- connection times

    /**
     * 0 until the first successful connection.
     */
    public long getLastConnectionTime() {
        return getDB().getLong(LAST_CONNECTION_TIME, 0);
    }

    public void setLastConnectionTime(long time) {
        getDB().setLong(LAST_CONNECTION_TIME, time);
    }

    /**
     * A connection succeeded: the failure record and the attempt count start again.
     */
    public void clearLastFailedConnectionTime() {
        getDB().remove(LAST_FAILED_CONNECTION_TIME);
        setNumConnectionAttempts(0);
    }

    public long getNextConnectionTime() {
        return getDB().getLong(NEXT_CONNECTION_TIME, 0);
    }

    public void setNextConnectionTime(long time) {
        getDB().setLong(NEXT_CONNECTION_TIME, time);
    }

    public int getNumConnectionAttempts() {
        return (int) getDB().getLong(CONNECTION_ATTEMPTS, 0);
    }

    public void setNumConnectionAttempts(int attempts) {
        getDB().setLong(CONNECTION_ATTEMPTS, attempts);
    }

    /**
     * Minutes between connections (server value nc, 10 until the server sends one).
     */
    public long getServerConnectionInterval() {
        return getDB().getLong(SERVER_CONNECTION_INTERVAL, 10);
    }

    public void setServerConnectionInterval(long minutes) {
        getDB().setLong(SERVER_CONNECTION_INTERVAL, minutes);
    }

    /**
     * Minutes between connections while roaming (server value ncr, 20 until the server sends
     * one); 0 means no connection while roaming.
     */
    public long getServerRoamingConnectionInterval() {
        return getDB().getLong(SERVER_ROAMING_CONNECTION_INTERVAL, 20);
    }

    public void setServerRoamingConnectionInterval(long minutes) {
        getDB().setLong(SERVER_ROAMING_CONNECTION_INTERVAL, minutes);
    }

    /**
     * The next connection date fixed by the server, in epoch seconds; -1 when none.
     */
    public long getServerConnectionDate() {
        return getDB().getLong(SERVER_CONNECTION_DATE, -1);
    }

    public void setServerConnectionDate(long seconds) {
        getDB().setLong(SERVER_CONNECTION_DATE, seconds);
    }

    public void setClientPolicyLoopInterval(long minutes) {
        getDB().setLong(CLIENT_POLICY_LOOP_INTERVAL, minutes);
    }

    /**
     * Minutes between location fixes; -1 (or 0) sends none.
     */
    public void setServerGPSInterval(int minutes) {
        getDB().setLong(SERVER_GPS_INTERVAL, minutes);
    }

    /**
     * True (and the time noted) once the server's GPS interval has passed since the last fix.
     */
    public boolean isTimeToGatherLocation() {
        long minutes = getDB().getLong(SERVER_GPS_INTERVAL, -1);
        if (minutes <= 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - getDB().getLong(LAST_GPS_TIME, 0) < minutes * Constants.TIME_1_MINUTE) {
            return false;
        }
        getDB().setLong(LAST_GPS_TIME, now);
        return true;
    }

    /**
     * Keeps the roaming/connected bits and tells whether they differ from the last ones.
     */
    public boolean didConnectionStateChange(int bits) {
        long previous = getDB().getLong(CONNECTION_STATE_BITS, -1);
        if (previous == bits) {
            return false;
        }
        getDB().setLong(CONNECTION_STATE_BITS, bits);
        return true;
    }

    public long getLastPolicyCheckTime() {
        return getDB().getLong(LAST_POLICY_CHECK_TIME, 0);
    }

    /**
     * The stored policies are applied again on the next service pass.
     */
    public void clearPolicyTimer() {
        getDB().setLong(LAST_POLICY_CHECK_TIME, 0);
    }

    /**
     * Counts the connections since boot and notes the time of this one.
     */
    public void reactOnSuccessfulConnection() {
        getDB().addLong(Constants.Keys.ServConnectionsSinceBoot.name(), 1);
        getDB().setLong(Constants.Timers.LastSuccessfulConnection.name(), System.currentTimeMillis());
    }

    // ---------------------------------------------------------------- queued (async) responses

    public String getQueuedToken() {
        return getDB().getString(QUEUED_TOKEN, null);
    }

    /**
     * null drops the token.
     */
    public void setQueuedToken(String token) {
        if (token == null) {
            getDB().remove(QUEUED_TOKEN);
        } else {
            getDB().setString(QUEUED_TOKEN, token);
        }
    }

    public long getQueuedTokenExpiration() {
        return getDB().getLong(QUEUED_TOKEN_EXPIRATION, 0);
    }

    public void setQueuedTokenExpiration(long expiration) {
        getDB().setLong(QUEUED_TOKEN_EXPIRATION, expiration);
    }

    /**
     * Not 0 once the server told that the queued response is ready.
     */
    public long getQueuedTokenAsyncResponse() {
        return getDB().getLong(QUEUED_ASYNC_RESPONSE, 0);
    }

    public void setQueuedAsyncResponse(int value) {
        getDB().setLong(QUEUED_ASYNC_RESPONSE, value);
    }

    // ---------------------------------------------------------------- server settings

    /**
     * The client's session key, made once and kept until everything is reset.
     */
    public String getSessionKey() {
        String key = getDB().getString(SESSION_KEY, null);
        if (key == null) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            StringBuilder hex = new StringBuilder();
            for (byte b : random) {
                hex.append(String.format("%02x", b));
            }
            key = hex.toString();
            getDB().setString(SESSION_KEY, key);
        }
        return key;
    }

    /**
     * "" until a server sent its version.
     */
    public String getServerVersion() {
        return getDB().getString(Constants.Keys.ServerVersion.toString(), "");
    }

    /**
     * An empty version keeps the stored one.
     */
    public void setServerVersion(String version) {
        if (!StringHelper.isEmpty(version)) {
            getDB().setString(Constants.Keys.ServerVersion.toString(), version);
        }
    }

    /**
     * Bits of Constants.ACTIVATE_DISABLED, OFFLINE_DISABLED, RESET_DATA_DISABLED.
     */
    public void setDisabledFlags(int flags) {
        getDB().setLong(DISABLED_FLAGS, flags);
    }

    public void setManualBackupFlags(int flags) {
        getDB().setLong(MANUAL_BACKUP_FLAGS, flags);
    }

    /**
     * The number SMS feedback (sendFeedbackBySMS) goes to.
     */
    public void setFeedbackSMS(String phoneNumber) {
        getDB().setString(FEEDBACK_SMS, phoneNumber == null ? "" : phoneNumber);
    }

    /**
     * Whether the enterprise app catalogue is offered ("1") or not ("0").
     */
    public void setAppStorageVisibility(boolean visible) {
        getDB().setString(APP_STORAGE_ACTIVATED, visible ? "1" : "0");
    }

    public void setPhoneNumber(String phoneNumber) {
        if (phoneNumber != null) {
            getDB().setString(PHONE_NUMBER, phoneNumber);
        }
    }

    public void setPrivacySettings(String flags) {
        if (flags != null) {
            getDB().setString(PRIVACY_SETTINGS, flags);
        }
    }

    public void setKioskStatus(String status) {
        getDB().setString(KIOSK_STATUS, status);
    }

    // ---------------------------------------------------------------- security code

    public String getSecurityCode() {
        return getDB().getString(Constants.Keys.SecurityCode.toString(), null);
    }

    public void setSecurityCode(String code) {
        if (code == null) {
            return;
        }
        getDB().setString(Constants.Keys.SecurityCode.toString(), code);
    }

    /**
     * A new 5 digit code (never 12345, as SecurityCodeDialog refuses it) replaces the stored one.
     */
    public String resetSecurityCode() {
        SecureRandom random = new SecureRandom();
        String code;
        do {
            code = String.format("%05d", random.nextInt(100000));
        } while (code.equals("12345"));
        setSecurityCode(code);
        return code;
    }

    // ---------------------------------------------------------------- activation

    /**
     * The server base: web (with its scheme), port and page, e.g. https://host:443/mdm. "" when
     * web is empty.
     */
    public static String generateFullActivationURL(String web, String password, String page, String port) {
        if (StringHelper.isEmpty(web)) {
            return "";
        }
        StringBuilder url = new StringBuilder(web);
        if (!StringHelper.isEmpty(port)) {
            url.append(':').append(port);
        }
        if (!StringHelper.isEmpty(page)) {
            if (!page.startsWith("/")) {
                url.append('/');
            }
            url.append(page);
        }
        return url.toString();
    }

    /**
     * Stores the server the client connects to (record server_url); an empty web is ignored. A
     * given code becomes the security code.
     */
    public void activate(String web, String password, String page, String port, String code, String activationId) {
        if (StringHelper.isEmpty(web)) {
            return;
        }
        activate(generateFullActivationURL(web, password, page, port), password, null);

        if (code != null) {
            setSecurityCode(code);
        }
        if (activationId != null) {
            getDB().setString(ACTIVATION_ID, activationId);
        }
    }

    /**
     * Stores url and password as the server_url record; an empty url is ignored.
     */
    public void activate(String url, String password, Object unused) {
        if (StringHelper.isEmpty(url)) {
            return;
        }
        try {
            JSONCursor settings = new JSONCursor();
            settings.put("url", url);
            settings.put("password", password == null ? "" : password);
            getDB().upsert(Constants.SERVER_URL_KEY, settings);
            AppLog.i(TAG, "Server activated: " + url);
        } catch (JSONException e) {
            AppLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Keeps the settings of the connection that just worked.
     */
    public void storeLastSuccessfulConectionParameters(JSONCursor settings) {
        try {
            JSONCursor copy = new JSONCursor();
            copy.put("url", settings.optString("url", ""));
            copy.put("password", settings.optString("password", ""));
            getDB().upsert(Constants.LAST_SUCCESSFUL_CONNECTION_SETTINGS, copy);
        } catch (JSONException e) {
            AppLog.w(TAG, e.getMessage());
        }
    }

    /**
     * Called after each failed connection: counts the attempt, and once the connections have
     * failed for longer than a day while the server differs from the last one that answered,
     * brings that one back. True when it was restored.
     */
    public boolean considerRestoreConnectionParameters() {
        setNumConnectionAttempts(getNumConnectionAttempts() + 1);

        long now = System.currentTimeMillis();
        long failingSince = getDB().getLong(LAST_FAILED_CONNECTION_TIME, 0);
        if (failingSince == 0) {
            getDB().setLong(LAST_FAILED_CONNECTION_TIME, now);
            return false;
        }
        if (now - failingSince < RESTORE_CONNECTION_AFTER) {
            return false;
        }

        JSONCursor last = getDB().find(Constants.LAST_SUCCESSFUL_CONNECTION_SETTINGS);
        if (last == null || last.optString("url", "").length() == 0) {
            return false;
        }
        JSONCursor current = getDB().find(Constants.SERVER_URL_KEY);
        if (current != null
                && last.optString("url", "").equals(current.optString("url", ""))
                && last.optString("password", "").equals(current.optString("password", ""))) {
            return false;
        }

        AppLog.w(TAG, "Restoring the last successful connection settings " + last.optString("url", ""));
        activate(last.optString("url", ""), last.optString("password", ""), null);
        getDB().setLong(LAST_FAILED_CONNECTION_TIME, now);
        return true;
    }

    /**
     * Forces a connection: flag FORCE_CONNECTION, then the connection loop is scheduled. A manual
     * request also lets a queued answer be fetched at once (Keys.LastManualForceConnect).
     */
    public static void forceConnection(Context context, PeriodicScheduler.Source source, boolean manual) {
        AppLog.i(TAG, "Forcing connection (" + source + ", manual=" + manual + ")");
        setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString(), context);
        if (manual) {
            getInstance().getDB().setLong(Constants.Keys.LastManualForceConnect.name(), System.currentTimeMillis());
        }
        PeriodicScheduler.trigger(source);
    }

    public void forceConnection(PeriodicScheduler.Source source, boolean manual) {
        forceConnection(context, source, manual);
    }

    /**
     * Forgets the server connection state (used when the client starts again from FIRST_RUN).
     * The stored strings (activation) and the security code stay.
     */
    public void resetEverything() {
        ThreadSafeEncryptedNoSQLStorage db = getDB();
        db.remove(Constants.SERVER_URL_KEY);
        db.remove(Constants.LAST_SUCCESSFUL_CONNECTION_SETTINGS);
        db.remove(LAST_CONNECTION_TIME);
        db.remove(LAST_FAILED_CONNECTION_TIME);
        db.remove(NEXT_CONNECTION_TIME);
        db.remove(CONNECTION_ATTEMPTS);
        db.remove(CONNECTION_STATE_BITS);
        db.remove(SERVER_CONNECTION_INTERVAL);
        db.remove(SERVER_ROAMING_CONNECTION_INTERVAL);
        db.remove(SERVER_CONNECTION_DATE);
        db.remove(CLIENT_POLICY_LOOP_INTERVAL);
        db.remove(SERVER_GPS_INTERVAL);
        db.remove(LAST_GPS_TIME);
        db.remove(LAST_POLICY_CHECK_TIME);
        db.remove(QUEUED_TOKEN);
        db.remove(QUEUED_TOKEN_EXPIRATION);
        db.remove(QUEUED_ASYNC_RESPONSE);
        db.remove(SESSION_KEY);
        db.remove(DISABLED_FLAGS);
        db.remove(MANUAL_BACKUP_FLAGS);
        db.remove(BACKUP_FLAGS);
        db.remove(FEEDBACK_SMS);
        db.remove(PHONE_NUMBER);
        db.remove(PRIVACY_SETTINGS);
        db.remove(ACTIVATION_ID);
        db.remove(STORED_SIM);
        db.truncate(Constants.FILE_COMMANDS_TABLE_NAME);
        db.truncate(Constants.MESSAGES_TABLE_NAME);
    }

    /**
     * Housekeeping at the start of every service pass.
     */
    public void maintenance() {
        getDB().removeOlderThanDays(Constants.ACTIVITY_TABLE_NAME, 30);
        AppVersionLogic.react(this);
    }

    // ---------------------------------------------------------------- backup

    public void addBackupFlag(int flag) {
        getDB().setLong(BACKUP_FLAGS, getDB().getLong(BACKUP_FLAGS, 0) | flag);
    }

    public void resetBackupFlags() {
        getDB().setLong(BACKUP_FLAGS, 0);
    }

    public boolean backupWasSuccessful() {
        return (getDB().getLong(BACKUP_FLAGS, 0) & BACKUP_UPLOADED) != 0;
    }

    public void backupPerformed() {
        getDB().setLong(LAST_BACKUP_TIME, System.currentTimeMillis());
        resetBackupFlags();
    }

    // ---------------------------------------------------------------- file commands and documents

    /**
     * Stores the server's file commands (collection "commands", status not processed). A command
     * already stored under its command_id is not stored again.
     */
    public void pushFileCommands(List<JSONCursor> commands) {
        for (JSONCursor command : commands) {
            long id = command.optLong("command_id", 0);
            if (id > 0) {
                String key = "fc_" + id;
                if (getDB().get(Constants.FILE_COMMANDS_TABLE_NAME, key) == null) {
                    getDB().safePushAs(Constants.FILE_COMMANDS_TABLE_NAME, key, command.toString(), FileCommand.COMMAND_STATUS_NOT_PROCESSED);
                }
            } else {
                getDB().safePush(Constants.FILE_COMMANDS_TABLE_NAME, command.toString(), FileCommand.COMMAND_STATUS_NOT_PROCESSED);
            }
        }
    }

    /**
     * Runs the stored file commands not processed yet and reports their results (push_report.php
     * for servers from 6.08 on; older servers get them with the next connection). True when a
     * connection should follow.
     */
    public boolean processFileCommands() {
        LinkedList<JSONCursor> commands = getDB().findWithStatus(Constants.FILE_COMMANDS_TABLE_NAME, FileCommand.COMMAND_STATUS_NOT_PROCESSED);
        ArrayList<JSONCursor> processed = new ArrayList<>();
        boolean newApproach = FileCommandHelper.useNewApproach();
        if (newApproach) {
            // results finished since they were first reported (a delayed installation's final code)
            for (JSONCursor row : getDB().findWithStatus(Constants.FILE_COMMANDS_TABLE_NAME, FileCommand.COMMAND_STATUS_PROCESSED)) {
                if (row.optInt("return_code") != 411101) {
                    processed.add(row);
                }
            }
        }
        if (commands.isEmpty() && processed.isEmpty()) {
            return false;
        }

        boolean connect = false;
        for (JSONCursor row : commands) {
            try {
                if (new FileCommand(this, row).execute(row)) {
                    connect = true;
                }
            } catch (Throwable t) {
                AppLog.e(TAG, "File command failed: " + t.getMessage(), t);
                try {
                    row.put("return_code", 411002);
                } catch (JSONException ignored) {
                }
                row._status = FileCommand.COMMAND_STATUS_PROCESSED;
            }
            try {
                getDB().update(Constants.FILE_COMMANDS_TABLE_NAME, row);
            } catch (Exception e) {
                AppLog.w(TAG, e.getMessage());
            }
            processed.add(row);
        }

        if (newApproach) {
            FileCommandHelper.send(processed);
        } else {
            connect = true;
        }
        return connect;
    }

    /**
     * Runs a pushed document: content is the document's JSON (an object, or the array of an
     * android-enterprise-issue-command), handed to Document as {"document":..., "name":..., "command_id":...}.
     */
    public DocumentResult pushDocument(String name, long fileCommandId, StringBuffer content) throws Exception {
        JSONObject command = new JSONObject();
        command.put("document", new JSONTokener(content.toString()).nextValue());
        command.put("name", name);
        command.put("command_id", fileCommandId);

        Document document = new Document(this, name, command, (int) fileCommandId);
        String body = document.execute();
        return new DocumentResult(body, document.getErrorCode(), document.getMessage(), document.getAsyncStatus());
    }

    // ---------------------------------------------------------------- access points and policies

    /**
     * Adds the access points as override APNs and turns the override on (OnBootReceiver turns it
     * on again after a boot). Only a device owner on Android 9 or later may; other clients get 0.
     * Returns how many access points were added.
     */
    public int setAccessPoints(MDMDeviceInfo deviceInfo, Object unused, LinkedList<AccessPoint> accessPoints, PolicyMode mode) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !dpm.isDeviceOwnerApp(context.getPackageName())) {
            AppLog.w(TAG, "Access points need a device owner on Android 9 or later");
            return 0;
        }
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
        int upserts = 0;
        for (AccessPoint accessPoint : accessPoints) {
            if (accessPoint.getPayload() == null) {
                continue;
            }
            try {
                if (dpm.addOverrideApn(admin, accessPoint.getPayload().toApnSetting()) >= 0) {
                    upserts++;
                }
            } catch (Throwable t) {
                AppLog.w(TAG, "Access point " + accessPoint + " refused: " + t.getMessage());
            }
        }
        if (upserts > 0) {
            dpm.setOverrideApnsEnabled(admin, true);
            setFlag(Constants.Keys.setOverrideApnsEnabled.name());
        }
        return upserts;
    }

    /**
     * Keeps the access points the server defines (at most Constants.MAX_APN_POLICIES, in
     * Constants.ACCESS_POINT_POLICY_TABLES by index) and sets them.
     */
    public void saveAccessPoints(LinkedList<AccessPoint> accessPoints) {
        LinkedList<AccessPoint> kept = new LinkedList<>();
        for (AccessPoint accessPoint : accessPoints) {
            if (kept.size() >= Constants.MAX_APN_POLICIES || accessPoint.getPayload() == null) {
                continue;
            }
            getDB().safePushAs(Constants.ACCESS_POINT_POLICY_TABLES, "apn_" + accessPoint.getIndex(), accessPoint.getPayload().toString(), 0);
            kept.add(accessPoint);
        }
        try {
            setAccessPoints(new MDMDeviceInfo(context), null, kept, PolicyMode.NO_POLICY);
        } catch (Exception e) {
            AppLog.w(TAG, "Access points not set: " + e.getMessage());
        }
    }

    /**
     * Applies the stored device policies: the password policy (POLICY_Password, and
     * POLICY_ParentPassword on the parent profile of a work profile), then the device encryption
     * policy (POLICY_DeviceEncryption). A password policy is applied when its stored text changed
     * since it was last applied. Returns the names applied, for the PolicyChange audit line.
     */
    public String applyPolicies(MDMDeviceInfo deviceInfo) {
        getDB().setLong(LAST_POLICY_CHECK_TIME, System.currentTimeMillis());
        StringBuilder applied = new StringBuilder();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
        if (!dpm.isAdminActive(admin)) {
            AppLog.w(TAG, "No active device admin: policies not applied");
            return "";
        }
        boolean password = applyPasswordPolicy(applied, "POLICY_Password", Constants.Keys.PasswordPolicyState,
                dpm, admin, Constants.PolicyType.DEFINE_NEW_PASSWORD, true);
        if (dpm.isProfileOwnerApp(context.getPackageName()) && !dpm.isDeviceOwnerApp(context.getPackageName())) {
            try {
                applyPasswordPolicy(applied, "POLICY_ParentPassword", Constants.Keys.ParentPasswordPolicyState,
                        dpm.getParentProfileInstance(admin), admin, Constants.PolicyType.DEFINE_NEW_PASSWORD_PARENT, false);
            } catch (Throwable t) {
                AppLog.w(TAG, "Parent profile policy: " + t.getMessage());
            }
        }
        if (!password) {
            AutolockPolicy.checkPolicy();
        }

        JSONCursor encryption = getDB().find(Constants.DEVICE_ENCRYPTION_POLICY);
        if (encryption != null) {
            boolean inactive = dpm.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE;
            PolicyHelper.setPolicy(Constants.PolicyType.START_DEVICE_ENCRYPTION, inactive);
        }
        return applied.toString();
    }

    private boolean applyPasswordPolicy(StringBuilder applied, String name, Constants.Keys state, DevicePolicyManager manager,
                                        ComponentName admin, Constants.PolicyType type, boolean onlyDevice) {
        JSONCursor policy = getDB().find(name);
        if (policy == null) {
            return false;
        }
        String hashKey = Constants.Keys.ChangeDetection + "_" + name;
        String hash = md5(policy.toString());
        if (!hash.equals(getDB().getString(hashKey, ""))) {
            getDB().setInt(state.toString(), 1);
            getDB().setString(hashKey, hash);
            applied.append("[").append(name).append("]");
        }
        ParentProfilePolicy.applyPasswordPolcy(policy, manager, admin, state, type, onlyDevice, false);
        return true;
    }

    // ---------------------------------------------------------------- SMS and requests

    /**
     * Joins the PDUs of one long SMS (same sender, same time) into one message.
     */
    public static LinkedList<LongSMS> processNewSMS(SMSMessage[] messages, LinkedList<LongSMS> into) {
        LinkedList<LongSMS> result = into == null ? new LinkedList<LongSMS>() : into;
        LongSMS current = null;
        String currentSender = null;
        long currentTime = 0;
        for (SMSMessage message : messages) {
            if (message == null) {
                continue;
            }
            if (current != null
                    && StringHelper.equals(currentSender, message.getSenderAddress())
                    && currentTime == message.getTimestamp()) {
                current.append(message.getBody());
                continue;
            }
            current = new LongSMS((int) message.getId(), message.getBody(), message.getSenderAddress(), message.getTimestamp());
            currentSender = message.getSenderAddress();
            currentTime = message.getTimestamp();
            result.add(current);
        }
        return result;
    }

    /**
     * Keeps the messages meant for the client (collection "messages"); when enrolled their
     * requests are queued (collection "requests") for the next service pass. True when a
     * message was kept.
     */
    public static boolean storeMessages(Context context, LinkedList<LongSMS> messages, boolean enrolled) throws Exception {
        MDMWrapper wrapper = getInstance();
        String imei = new MDMDeviceInfo(context).getIMEI();

        // before enrolment a message only serves the enrolment scan (AsyncInboxScan); it never
        // becomes a request later
        int status = enrolled ? Message.MESSAGE_STATUS_NOT_PROCESSED : Message.MESSAGE_STATUS_PROCESSED;
        boolean stored = false;
        for (LongSMS sms : messages) {
            JSONCursor row = sms.toJSONCursor();
            if (Message.successfulParsing(row, imei) || Message.isNormalMultipart(row, imei)) {
                wrapper.getDB().push(Constants.MESSAGES_TABLE_NAME, row.toString(), status);
                stored = true;
            }
        }

        if (stored && enrolled) {
            LinkedList<MDMRequest> requests = new LinkedList<>();
            wrapper.checkIncomingSMS(requests);
            for (MDMRequest request : requests) {
                wrapper.getDB().push(Constants.REQUESTS_TABLE_NAME, request.getContent().toString(), 0);
            }
        }
        return stored;
    }

    /**
     * Turns the stored messages not processed yet into requests (multipart commands once all
     * their parts are there) and marks them processed.
     */
    public void checkIncomingSMS(LinkedList<MDMRequest> requests) {
        String imei = null;
        try {
            imei = new MDMDeviceInfo(context).getIMEI();
        } catch (Throwable e) {
            AppLog.w(TAG, "No device id: " + e.getMessage());
        }

        ArrayList<JSONCursor> messages = new ArrayList<>();
        MDMMessageParser.combineMessages(messages, this);

        for (JSONCursor message : messages) {
            if (message._status != Message.MESSAGE_STATUS_NOT_PROCESSED) {
                continue;
            }
            try {
                if (Message.successfulParsing(message, imei)) {
                    MDMRequest request = MDMRequest.parse(message.toString());
                    if (request != null) {
                        requests.add(request);
                    }
                }
            } catch (Throwable t) {
                AppLog.w(TAG, "Invalid message: " + t.getMessage());
            }
            markProcessed(message);
        }
    }

    private void markProcessed(JSONCursor message) {
        try {
            if (message.has("parts")) {
                for (int i = 0; i < message.getJSONArray("parts").length(); i++) {
                    NoSQLObject part = null;
                    long id = message.getJSONArray("parts").getLong(i);
                    for (NoSQLObject row : getDB().getAll(Constants.MESSAGES_TABLE_NAME)) {
                        if (row.getId() == id) {
                            part = row;
                            break;
                        }
                    }
                    if (part != null) {
                        JSONCursor cursor = part.toJSONCursor();
                        cursor._status = Message.MESSAGE_STATUS_PROCESSED;
                        getDB().update(Constants.MESSAGES_TABLE_NAME, cursor);
                    }
                }
            } else {
                message._status = Message.MESSAGE_STATUS_PROCESSED;
                getDB().update(Constants.MESSAGES_TABLE_NAME, message);
            }
        } catch (Exception e) {
            AppLog.w(TAG, "can't mark message: " + e.getMessage());
        }
    }

    public void clearMessages() {
        getDB().truncate(Constants.MESSAGES_TABLE_NAME);
    }

    /**
     * Compares the SIM (IMSI) with the one kept: a different SIM adds a SIM_CHANGE request with
     * current_sim and stored_sim.
     */
    public void notifySimChange(LinkedList<MDMRequest> requests) {
        try {
            String current = new MDMDeviceInfo(context).getIMSI();
            if (current == null) {
                return;
            }
            String stored = getDB().getString(STORED_SIM, null);
            if (current.equals(stored)) {
                return;
            }
            getDB().setString(STORED_SIM, current);
            if (stored == null) {
                return;
            }
            AppLog.w(TAG, "SIM change detected");
            JSONCursor content = new JSONCursor();
            content.put("type", MDMRequest.Type.SIM_CHANGE.name());
            content.put("current_sim", current);
            content.put("stored_sim", stored);
            requests.add(new MDMRequest(content));
        } catch (Throwable t) {
            AppLog.w(TAG, "SIM check failed: " + t.getMessage());
        }
    }

    /**
     * Sends the SIM change to the server's feedback number.
     */
    public void sendFeedbackBySMS(MOSimChange feedback) {
        String number = getDB().getString(FEEDBACK_SMS, "");
        if (StringHelper.isEmpty(number)) {
            AppLog.w(TAG, "No feedback number for " + feedback);
            return;
        }
        try {
            SmsManager manager = SmsManager.getDefault();
            manager.sendTextMessage(number, null, feedback.getText(), null, null);
        } catch (Throwable t) {
            AppLog.e(TAG, "Feedback SMS failed: " + t.getMessage(), t);
        }
    }

    /**
     * Until the security code is entered (SimChanged), the client stays on the SIM change screen.
     */
    public void prepareSimChangeWipe() {
        setFlag(Constants.SIM_CHANGE_FLAG);
        openGenericNotification(null, context.getString(R.string.sim_change_detected),
                Constants.SIM_CHANGE_WARNING, false, SimChanged.class);
    }

    public void clearSimChangeWipe() {
        removeFlag(Constants.SIM_CHANGE_FLAG);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(Constants.SIM_CHANGE_WARNING);
    }

    // ---------------------------------------------------------------- device actions

    private DevicePolicyManager getPolicyManager() {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Sets code (when given) as the device password and locks the screen. False when the client
     * is no device admin or the device refused.
     */
    public boolean lockDevice(String code, boolean byRequest) {
        try {
            DevicePolicyManager manager = getPolicyManager();
            ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
            if (!manager.isAdminActive(admin)) {
                AppLog.w(TAG, "lock: not a device admin");
                return false;
            }
            if (!StringHelper.isEmpty(code)) {
                if (!PasswordChange.reset(manager, code, 0, false)) {
                    AppLog.w(TAG, "lock: password refused");
                    return false;
                }
            }
            manager.lockNow();
            AppLog.i(TAG, "Device locked" + (byRequest ? " by request" : ""));
            return true;
        } catch (Throwable t) {
            AppLog.e(TAG, "lock failed: " + t.getMessage(), t);
            return false;
        }
    }

    /**
     * Clears the device password.
     */
    public boolean unlockDevice() {
        try {
            DevicePolicyManager manager = getPolicyManager();
            if (!manager.isAdminActive(MDMDeviceAdminReceiver.getComponentName(context))) {
                AppLog.w(TAG, "unlock: not a device admin");
                return false;
            }
            return PasswordChange.reset(manager, "", 0, false);
        } catch (Throwable t) {
            AppLog.e(TAG, "unlock failed: " + t.getMessage(), t);
            return false;
        }
    }

    /**
     * Factory reset of the device.
     */
    public void wipe() {
        try {
            AppLog.w(TAG, "Wiping the device");
            WipeHelper.wipeFiles();
            getPolicyManager().wipeData(0);
        } catch (Throwable t) {
            AppLog.e(TAG, "wipe failed: " + t.getMessage(), t);
        }
    }

    // ---------------------------------------------------------------- notifications and logs

    /**
     * Shows a notification opening the activity; a null title shows the app's name.
     */
    public void openGenericNotification(String title, String text, int id, boolean autoCancel, Class<?> activity) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(context, activity);
            intent.setAction(activity.getName() + System.currentTimeMillis());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pending = PendingIntentHelper.getActivity(context, id, intent, 0);

            Notification.Builder builder = new Notification.Builder(context);
            builder.setAutoCancel(autoCancel);
            builder.setContentTitle(title == null ? context.getString(R.string.app_name) : title);
            builder.setContentText(text);
            builder.setTicker(text);
            builder.setStyle(new Notification.BigTextStyle().bigText(text));
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setLargeIcon(Icon.createWithResource(context, R.mipmap.ic_launcher));
            builder.setContentIntent(pending);
            NotificationHelper.prepare(builder);
            manager.notify(id, builder.build());
        } catch (Throwable t) {
            AppLog.e(TAG, "notification failed: " + t.getMessage(), t);
        }
    }

    /**
     * The user log (collection "activity"), newest first.
     */
    public List<JSONCursor> getActivityLogs() {
        LinkedList<JSONCursor> logs = new LinkedList<>();
        for (NoSQLObject row : getDB().getAll(Constants.ACTIVITY_TABLE_NAME)) {
            try {
                logs.addFirst(row.toJSONCursor());
            } catch (Exception e) {
                AppLog.w(TAG, e.getMessage());
            }
        }
        return logs;
    }

    public void trace(String message) {
        AppLog.i(TAG, message);
    }

    public static void traceException(Exception e) {
        AppLog.e(TAG, e.getMessage(), e);
    }

    // ---------------------------------------------------------------- device identity

    /**
     * versionName.versionCode of the running build, e.g. "6.17.01.61701".
     */
    public static String getCurrentBuildIdentifier(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + "." + info.getLongVersionCode();
        } catch (Exception e) {
            return BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE;
        }
    }

    public static String getDeviceId() {
        String id = Settings.Secure.getString(ApplicationContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * "" when the serial can't be read.
     */
    public static String getSerialNumber() {
        try {
            String serial = Build.getSerial();
            if (serial != null && !serial.equalsIgnoreCase(Build.UNKNOWN)) {
                return serial;
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "no serial: " + t.getMessage());
        }
        return "";
    }

    /**
     * Lower case hex MD5 of text.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            AppLog.e(TAG, e.getMessage(), e);
            return "";
        }
    }
}
