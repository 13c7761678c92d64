/*
 * Drives the device-management client through a persisted state machine: evolve() reloads the
 * stored state, calls evolveState() to act on it, and feeds one queued request per pass into
 * handleRequest() until the state holds steady and the queue is empty. The CONNECTING state leads
 * to connect(boolean), which runs doWork() rounds against the server and maps each
 * ConnectionReturnCode to the next state. Flags kept by the wrapper (forced connection, forced
 * backup, offline and online requests, the time of the last connection loop) are the shared state
 * that links user requests, scheduling and connections. openEnvironment() must run before
 * evolve(), because many paths read _deviceInfo, which closeEnvironment() clears.
 */
package com.norvivel.android.mdm.safeclient.daemon;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.accespoints.AccessPoint;
import com.norvivel.android.mdm.safeclient.activation.ActivationPayload;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Configuration;
import com.norvivel.android.mdm.safeclient.base.ConnectionReturnCode;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.data.SharedStorageUID;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.messaging.sms.Message;
import com.norvivel.android.mdm.safeclient.base.receivers.PauseConnections;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.base.web.JobUploadManager;
import com.norvivel.android.mdm.safeclient.exceptions.MDMServerResponseException;
import com.norvivel.android.mdm.safeclient.filecommands.DelayedInstallationHelper;
import com.norvivel.android.mdm.safeclient.helpers.ExceptionHelper;
import com.norvivel.android.mdm.safeclient.helpers.PayloadHelper;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMRequest;
import com.norvivel.android.mdm.safeclient.main.MDMServerConnection;
import com.norvivel.android.mdm.safeclient.main.MDMServiceClient;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.main.VisualStatusHelper;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.ConnectionLoop;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.AuditLogPolicy;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.knox.KnoxHelper;
import com.norvivel.android.mdm.safeclient.ui.AntiDozeHelper;
import com.norvivel.android.mdm.safeclient.ui.JS;
import com.norvivel.android.mdm.safeclient.ui.LocationPolicyManager;
import com.norvivel.android.mdm.safeclient.ui.PoliciesActivity;
import com.norvivel.android.mdm.safeclient.ui.UserLog;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;
import com.norvivel.android.mdm.safeclient.util.sms.feedbacks.MOSimChange;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class DaemonServiceWorker {

    /**
     * In-memory copy of the state. changeState keeps it in step with the wrapper's stored copy,
     * and evolve() reloads it from the wrapper before each run.
     */
    private MDMWrapper.HiddenState current_state;
    private MDMDeviceInfo _deviceInfo = null;
    private static final String TAG = Constants.TAG_PREFFIX+"DMSW";
    /**
     * Epoch-millisecond time of the next periodic connection, published by
     * checkIfPeriodicConnectionApplies; it stays -1 until that method first gets past its
     * never-connected shortcut.
     */
    public static long NEXT_CONNECTION_AT = -1;
    /**
     * Upper bound on doWork rounds within one connect(boolean) call. The loop repeats only while a
     * successful round reports new file commands; every other outcome breaks out at once.
     */
    private static final int _max_retry_connections = 50;
    /**
     * Seconds that must pass since the last connection loop before WAIT_FOR_NEXT_CONNECTION may
     * move to CONNECTING on the periodic path.
     */
    private static final long MDM_CLIENT_RESPONSIVENESS_SECONDS = 60;

    /**
     * User request flags store the time they were set. addUserRequests queues a flag only while it
     * is younger than 60,000 ms (one minute) and removes it once it is older.
     */
    private static final long USER_REQUEST_LIFE_TIME = 60 * 1000;
    /**
     * The security-code notification is posted with this id, so cancelEnterSecurityCode removes it
     * at the start of the next connection run.
     */
    private static final int MDM_NOTIFICATION_ID = 1;

    private final MDMWrapper _wrapper;
    /**
     * FIFO queue of pending requests. evolve(), addUserRequests(), addPushRequests() and
     * addForceReconectRequest() append to it, the wrapper's SIM and SMS checks receive it so they
     * can append, and evolve() removes one entry per pass.
     */
    private final LinkedList<MDMRequest> requests = new LinkedList<MDMRequest>();
    /**
     * Set only while connect(boolean) runs its rounds and cleared afterwards; doWork and
     * connect(JSONCursor, boolean) depend on it being set.
     */
    private MDMServerConnection _serverConnection = null;

    /**
     * Static, so the ten-second throttle in checkPeriodicOperations is shared by every instance of
     * this class.
     */
    private static long lastPeriodicCheck = 0;

    /**
     * Restores the last persisted state so a new worker resumes where the previous one stopped.
     */
    public DaemonServiceWorker(MDMWrapper wrapper) {

        _wrapper = wrapper;
        current_state = wrapper.loadState();

    }

    public void closeEnvironment() {

        _deviceInfo = null;

    }

    /**
     * Builds the device info that roaming and network checks read, then lets the wrapper run its
     * maintenance; evolve() depends on this having been called first.
     */
    public void openEnvironment()  throws Exception {

        _deviceInfo = new MDMDeviceInfo(_wrapper.getAppContext());
        _wrapper.maintenance();
    }

    /**
     * Runs one connection session. allowWithoutInterval=true skips the roaming rule and is used
     * right after activation. When roaming with a roaming interval of 0, nothing is sent: the next
     * connection time is recalculated, the loop time is stamped, and the method returns.
     */
    private void connect(boolean allowWithoutInterval) {

        try {

            if (!allowWithoutInterval) {

                // An interval of 0 while roaming means connections are suspended for as long as
                // the device roams.
                long interval_when_roaming = _wrapper.getServerRoamingConnectionInterval();
                if (_deviceInfo.getIsRoaming()) {
                    if (interval_when_roaming == 0) {
                        calculateCurrentInterval(
                                                IntervalCalculation.AFTER_CONNECTION
                        );
                        // Stamping the loop time here restarts the wait counted by
                        // enoughTimeWaited, even though no connection was made.
                        _wrapper.setFlag("last_connection_loop");
                        // A forced connection keeps its state and stays pending until roaming ends.
                        if (_wrapper.getFlag(MDMServiceClient.UserRequests.FORCE_BACKUP.toString()) <= 0
                                && _wrapper.getFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString()) <= 0) {
                            changeState(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION);
                        }
                        return;
                    }
                }
            }
            // Stamped before the network check, so every attempt, with or without a network,
            // restarts the waiting time that enoughTimeWaited measures.
            _wrapper.setFlag("last_connection_loop");

            cancelEnterSecurityCode();

            // Both a connected network and PauseConnections must allow it; otherwise the state
            // goes back to waiting without an error being recorded.
            if (_deviceInfo.getIsNetworkStateConnected() && PauseConnections.allowConnections()) {

                ConnectionLoop.beforeConnectionLoop();

                // Counts sessions, not rounds: it grows by one per connect(boolean) call, however
                // many doWork rounds follow.
                MDM.DB().putLong("data_gathering_count", MDM.DB().getLong("data_gathering_count",0)+1);

                // A fresh connection object per session; doWork reaches it through
                // connect(JSONCursor, boolean), and it is dropped once the loop ends.
                _serverConnection = new MDMServerConnection(_wrapper);

                // Reset before the rounds, so backupWasSuccessful after the loop reflects only
                // this session.
                _wrapper.resetBackupFlags();

                LocalOperations.run();

                // Example: round 1 succeeds and reports new file commands, so round 2 runs; round
                // 2 returns CONNECTION_NOT_NECESSARY and the loop breaks in
                // WAIT_FOR_NEXT_CONNECTION. If all 50 rounds report new file commands, the loop
                // ends with no changeState call here.
                for(int loop=0;loop< _max_retry_connections;loop++) {

                    ConnectionReturnCode returnCode = doWork();
                    // Runs after every round, but checkPeriodicOperations does its work at most
                    // once every ten seconds.
                    checkPeriodicOperations();

                    debug("Do work returned (connection count "+(loop+1)+"): " + ConnectionReturnCode.convert(returnCode));

                    // Stored after each round, so the value left behind is the result of the final
                    // round.
                    ConnectionStatusHelper.storeLastConnectionResult(returnCode);

                    if (returnCode.is(ConnectionReturnCode.Code.SUCCESS)) {

                        _wrapper.setFlag(
                                "CONNECTED_SUCCESFULLY_FLAG"
                                );

                        // this is just to only connect again of there are new file commands
                        if (!_serverConnection.getHasNewFileCommands()) {
                            _wrapper.reactOnSuccessfulConnection();
                            UserLog.append(UserLog.Type.INFO,"Connection OK");
                            changeState(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION);
                            break;
                        } else {
                            debug("There are new file commands");
                        }
                    } else if (returnCode.is(ConnectionReturnCode.Code.CONNECTION_NOT_NECESSARY)) {
                        changeState(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION);
                        break;
                    } else if (returnCode.is(ConnectionReturnCode.Code.CONNECTION_SETTINGS_LOST)) {
                        UserLog.append(UserLog.Type.ERROR,"Connection settings lost");
                        changeState(MDMWrapper.HiddenState.DEACTIVATED);
                        break;
                    } else {
                        UserLog.append(UserLog.Type.ERROR,"Connection failed");
                        // Any other code counts as a failure: the wrapper may roll back to the
                        // last parameters that worked before the client waits out its retry delay.
                        boolean restored = _wrapper.considerRestoreConnectionParameters();
                        if (restored) {
                            UserLog.append(UserLog.Type.WARNING,"Restoring last successful connection parameters");
                        }
                        changeState(MDMWrapper.HiddenState.WAITING_AFTER_CONNECTION_ERROR);
                        break;
                    }
                }

                // These checks and the after-loop hook run once per session, whatever the rounds
                // returned.
                SAFE.verify(_wrapper.getAppContext());
                DeviceAdmin.verify();

                ConnectionLoop.afterConnectionLoop();

                // Cleared so that no connection object is held between sessions.
                _serverConnection = null;

                // Only a session whose backup succeeded is recorded as a performed backup.
                if (_wrapper.backupWasSuccessful()) {
                    _wrapper.backupPerformed();
                }
            }
            else {
                debug("Do not connect because network is not connected");
                changeState(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION);
            }

        }
        catch (Exception ex) {
            MDMLogger.writeException(_wrapper.getAppContext(), "MDMClient", "Failed to add connection", ex);
            _wrapper.considerRestoreConnectionParameters();
            changeState(MDMWrapper.HiddenState.WAITING_AFTER_CONNECTION_ERROR);
        }

    }

    private synchronized void debug(String message) {

    }

    /**
     * Decides whether this round needs the server, in this order: forced backup, delayed
     * installations, file commands, forced connection, then the periodic schedule. When none
     * applies it returns CONNECTION_NOT_NECESSARY, which ends connect's loop.
     */
    private ConnectionReturnCode doWork() throws Exception {

        boolean connect = false;
        boolean explicitBackup = false;

        long forcedBackup = _wrapper.getFlag( MDMServiceClient.UserRequests.FORCE_BACKUP.toString());
        if (forcedBackup>0) {
            // The flag is removed as it is consumed, so later rounds in the same session do not
            // repeat the backup.
            _wrapper.removeFlag( MDMServiceClient.UserRequests.FORCE_BACKUP.toString());
            explicitBackup = true;
            connect = true;
        }

        DelayedInstallationHelper.process(_wrapper);

        // when a commands as been processed, should we connect?
        boolean shouldRun = _wrapper.processFileCommands();
        if (shouldRun)
            connect=true;

        long forcedConnection = _wrapper.getFlag( MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());
        if (forcedConnection>0) {
            // Zeroing the attempt count also zeroes the back-off that
            // WAITING_AFTER_CONNECTION_ERROR computes from it (attempts × 5 minutes).
            _wrapper.setNumConnectionAttempts(0);
            _wrapper.removeFlag( MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());
            connect = true;
        }


        // The schedule is consulted only when nothing else asked for a connection, so
        // NEXT_CONNECTION_AT is refreshed only on that path here.
        if (!connect)
            connect = checkIfPeriodicConnectionApplies();

        if (connect) {

            // A missing "server_url" document throws, and connect(boolean) turns that into
            // WAITING_AFTER_CONNECTION_ERROR. A document with an empty url returns
            // CONNECTION_SETTINGS_LOST, which leads to DEACTIVATED instead.
            JSONCursor connectionSettings = _wrapper.getDB().find("server_url");

            if (null == connectionSettings) {
                AppLog.w(TAG, "no connection settings");
                throw new Exception("Invalid server URL json object");
            }

            String e = connectionSettings.optString("url", "");
            if (e.length() == 0)
                return new ConnectionReturnCode(ConnectionReturnCode.Code.CONNECTION_SETTINGS_LOST);

            return connect(connectionSettings, explicitBackup);

        } else {

            return new ConnectionReturnCode(ConnectionReturnCode.Code.CONNECTION_NOT_NECESSARY);
        }
    }

    /**
     * Returns true once the interval has passed since the last connection. The interval is in
     * minutes: last connection 10:00 with a 30-minute interval gives a scheduled time of 10:30, so
     * a check at 10:31 returns true. A last connection time of 0 returns true at once.
     */
    private boolean checkIfPeriodicConnectionApplies() {

        long last_check = _wrapper.getLastConnectionTime();
        if (last_check==0) {
            return true;
        }

        long scheduledCheckTime = last_check;
        long minutes = 0;
        // The roaming interval replaces the normal one while roaming; with a roaming interval of 0
        // the scheduled time equals the last connection, so any later check is overdue.
        if (_deviceInfo.getIsRoaming()) {
            minutes = _wrapper.getServerRoamingConnectionInterval();
        }
        else {
            minutes = _wrapper.getServerConnectionInterval();
        }
        scheduledCheckTime += minutes * 60 * 1000;

        boolean forcedByInterval = ( System.currentTimeMillis() > scheduledCheckTime);
        // Published even when the connection is already overdue, so readers may see a time in the
        // past.
        NEXT_CONNECTION_AT = scheduledCheckTime;

        AppLog.i(TAG,"Time to alarm = "+
                (scheduledCheckTime - System.currentTimeMillis())/1000
                +" seconds and forced_by_interval="+forcedByInterval
        );
        return forcedByInterval;
    }

    /**
     * WITHOUT_NETWORK only pushes the next connection five minutes ahead when the stored value is
     * stale; other contexts hand off to ConnectionHelper.calculateNext. Example: now 12:00 with
     * next stored at 11:50 gives 12:05, and a call at 12:02 sees 12:05 still ahead and leaves it.
     */
    private void calculateCurrentInterval( IntervalCalculation context) {

        long last_connection = _wrapper.getLastConnectionTime();
        long last_calculation = _wrapper.getNextConnectionTime();
        long current = System.currentTimeMillis();

        if (context== IntervalCalculation.WITHOUT_NETWORK) {

            // Stale means older than the last connection or already in the past; a future value
            // after the last connection is kept, so repeated calls without a network do not keep
            // moving it.
            if (last_calculation< last_connection || last_calculation < current) {

                long interval = 5 * 60 * 1000; // 5 minutes
                _wrapper.setNextConnectionTime(current+interval);
            }
            return;
        }
        ConnectionHelper.calculateNext(_wrapper, last_connection,_deviceInfo );
    }

    /**
     * One server round. It flushes pending job uploads and records the attempt time before
     * connecting. Success recomputes the next connection and clears the stored failure.
     * CONNECTION_NOT_NECESSARY records nothing. Any other result stores a failure record with the
     * last URL and post, and also recomputes the next time unless the code is QUEUED.
     */
    private ConnectionReturnCode connect(JSONCursor connectionSettings, boolean backup) {

        try
        {
            JobUploadManager.flush();
            AntiDozeHelper.saveLastConnectionAttempTime();

            _serverConnection.setManualBackup(backup);
            ConnectionReturnCode returnCode = filterException(_serverConnection, connectionSettings);
            AppLog.w(TAG, "Connection result: " + returnCode.getCode());

            if (returnCode.is(ConnectionReturnCode.Code.SUCCESS)) {
                _wrapper.setFlag("last_connection");
                calculateCurrentInterval(IntervalCalculation.AFTER_CONNECTION);
                AntiDozeHelper.clearFailedConnection();
            }
            else {

                if (returnCode.is(ConnectionReturnCode.Code.CONNECTION_NOT_NECESSARY)) {

                } else {

                    if (returnCode.getCode() != ConnectionReturnCode.Code.QUEUED) {
                        calculateCurrentInterval(IntervalCalculation.AFTER_CONNECTION);
                    }
                    AntiDozeHelper.saveFailedConnection(returnCode, MDMServerConnection.lastUrl, MDMServerConnection.lastPost);
                    // Cleared after each failure record so the next failure cannot carry this
                    // round's request details.
                    MDMServerConnection.lastUrl = null;
                    MDMServerConnection.lastPost = null;
                }
            }
            return returnCode.trace();

        }
        catch (Exception e) {

            AppLog.e(TAG,e.getMessage(), e );
            return new ConnectionReturnCode( ConnectionReturnCode.Code.NON_SPECIFIED_EXCEPTION, e).trace();

        }
    }

    /**
     * Logs the row count of "app_updates" before and after truncating it, so the log shows how
     * many entries were removed; any Throwable is only logged.
     */
    private static void clearAppUpdates() {

        try {
            int before = MDM.DB().getCount("app_updates");
            MDM.DB().truncate("app_updates");
            int after = MDM.DB().getCount("app_updates");
            AppLog.i(TAG,"removing app updates:"+before+"=> "+after);
        } catch (Throwable e) {
            AppLog.w(TAG,e.getMessage());

        }
    }

    /**
     * Turns a connection attempt into a return code without throwing. Queued and TooSoon server
     * responses become CONNECTION_NOT_NECESSARY, with no failure audit entry. ParsingError becomes
     * NON_SPECIFIED_EXCEPTION carrying the original cause. Any other exception, including a server
     * response of another type, falls through to the generic branch below.
     */
    private ConnectionReturnCode filterException(MDMServerConnection serverConnection, JSONCursor connectionSettings) {


        ConnectionReturnCode returnCode = null;

        try
        {
            serverConnection.connect(connectionSettings);

            // Only a connect call that returns normally produces the success audit entry with the
            // server URL.
            AuditLogPolicy.push(AuditLogPolicy.EventType.SuccessfulConnection, AuditLogPolicy.Level.Info,connectionSettings.optString("url",""));

            returnCode = new ConnectionReturnCode(ConnectionReturnCode.Code.SUCCESS, null);

        }
        catch (Exception ex)
        {
            if (ex instanceof MDMServerResponseException) {
                MDMServerResponseException ee = (MDMServerResponseException)ex;
                if (ee.getType()== MDMServerResponseException.Type.Queued) {
                    AppLog.i(TAG,"not necessary, as queued");
                    returnCode =  new ConnectionReturnCode(ConnectionReturnCode.Code.CONNECTION_NOT_NECESSARY,null);
                }
                else if (ee.getType()== MDMServerResponseException.Type.TooSoon) {
                    AppLog.i(TAG,"not necessary, as too soon");
                    returnCode =  new ConnectionReturnCode(ConnectionReturnCode.Code.CONNECTION_NOT_NECESSARY,null);
                }
                else if (ee.getType()== MDMServerResponseException.Type.ParsingError) {
                    AppLog.i(TAG,"not necessary, as too soon");
                    AppLog.e(TAG,ex.getMessage(),ee.getOriginalException());
                    AuditLogPolicy.push(AuditLogPolicy.EventType.ConnectionFailure, AuditLogPolicy.Level.Warning,connectionSettings.optString("url","")+" "+ee.getOriginalException().getMessage());
                    ExceptionHelper.appendToLog(ex);
                    returnCode =  new ConnectionReturnCode(ConnectionReturnCode.Code.NON_SPECIFIED_EXCEPTION, ee.getOriginalException());
                }
            }
            // Still null here means no specific server response type matched, so the exception
            // itself is logged, audited and wrapped.
            if (returnCode == null) {
                AppLog.e(TAG, ex.getMessage(), ex);
                AuditLogPolicy.push(AuditLogPolicy.EventType.ConnectionFailure, AuditLogPolicy.Level.Warning,(connectionSettings!=null?connectionSettings.optString("url",""):"")+" "+ex.getMessage());
                ExceptionHelper.appendToLog(ex);
                returnCode = new ConnectionReturnCode(ConnectionReturnCode.Code.NON_SPECIFIED_EXCEPTION, ex);
            }
        }

        return returnCode;
    }

    /**
     * Packs connectivity into two bits: bit 0 for roaming and bit 1 for network connected. For
     * example, connected and roaming gives 3, connected at home gives 2, and offline at home gives
     * 0.
     */
    private int getCurrentBitConnectionState() {

        int bitCoditions = (_deviceInfo.getIsRoaming()) ? 1 : 0;
        if (_deviceInfo.getIsNetworkStateConnected()) {
            bitCoditions += 2;
        }
        return bitCoditions;
    }

    /**
     * Every transition goes through here so that memory, storage and the visible status change
     * together, in that order.
     */
    private void changeState(MDMWrapper.HiddenState newState) {

        current_state = newState;
        _wrapper.storeState(newState);
        VisualStatusHelper.setStatus(VisualStatusHelper.convert(newState));
    }

    public MDMWrapper.HiddenState getState() {
        return current_state;
    }


    /**
     * Main loop. Each pass advances the state, gathers requests and handles one of them, then
     * sleeps 100 ms. It returns, after running PostActions, only when a pass leaves the state
     * unchanged and the queue empty. Handlers often set flags that the next evolveState pass acts
     * on.
     */
    public void evolve() throws Exception {

        // Reloaded so that a state stored by other components since the last run is honoured.
        current_state = _wrapper.loadState();

        while(true){

            // Snapshot used to tell whether evolveState moved the machine during this pass.
            MDMWrapper.HiddenState evolvind_state = current_state;

            evolveState();

            // SIM change checks run only outside FIRST_RUN and DEACTIVATED, that is, once the
            // client is activated.
            if ((current_state == MDMWrapper.HiddenState.FIRST_RUN) || (current_state == MDMWrapper.HiddenState.DEACTIVATED)) {
            }
            else {
                _wrapper.notifySimChange( requests);
            }


            if (evolvind_state == current_state) {
                // Stored requests are drained only on a pass where the state held steady; entries
                // that MDMRequest.parse rejects are dropped.
                while (true) {

                    NoSQLObject entry = _wrapper.getDB().pull("requests");
                    if (entry == null) break;

                    MDMRequest request = MDMRequest.parse( entry.getValue() );
                    if (request != null) {
                        requests.add( request );
                    }
                }

            }
            // User and push requests are gathered on every pass, even when the state just changed.
            addUserRequests();
            addPushRequests();

            // Example: a pass moves CONNECTING to WAIT_FOR_NEXT_CONNECTION with an empty queue, so
            // the loop runs again; only a following pass that stays in WAIT_FOR_NEXT_CONNECTION
            // with nothing queued ends it.
            if ((requests.size() == 0) && (evolvind_state == current_state)) {

                PostActions.run(_wrapper.getAppContext(), this );
                return;
            }

            if (requests.size()>0) {
                // Only the head request is handled per pass. Throwable is caught so that one bad
                // request cannot stop the loop.
                try {
                    MDMRequest request = requests.removeFirst();
                    handleRequest(request);
                } catch (Throwable ex) {
                    AppLog.w(TAG,"Request handling error:"+ex.getMessage(),ex);
                }
            }
            Thread.sleep(100);
        }
    }

    /**
     * Moves at most six push commands per call into the queue: the counter reaches 6 after the
     * sixth add and breaks. Any remaining ones wait for the next pass.
     */
    private void addPushRequests() {

        int iteration = 0;

        while(true) {

            JSONCursor notification = _wrapper.getDB().safePull("pushCommands");
            if ( notification == null )
                return;
            MDMRequest request = new MDMRequest( notification );
            requests.add( request );

            iteration ++;
            if (iteration>5) break;
        }
    }

    /**
     * Turns time-stamped user flags into requests, at most one of each type in the queue. A fresh
     * flag stays set and is not re-queued while its request is pending. Once the handler removes
     * it, nothing is re-added. A flag found stale is removed without queuing. Example: set at t,
     * checked at t+30 s gives a queued request; checked at t+61 s removes it.
     */
    private void addUserRequests() {

        boolean hasReset = false;
        boolean hasNewCode = false;
        boolean hasChange = false;

        for(MDMRequest request:requests) {

            if (request.getType() == MDMRequest.Type.USER_FORCED_RESET_DATA)
                hasReset = true;

            if (request.getType() == MDMRequest.Type.USER_NEW_SECURITY_CODE)
                hasNewCode = true;

            if (request.getType() == MDMRequest.Type.USER_CHANGED_SECURITY_CODE)
                hasChange = true;
        }

        long now = System.currentTimeMillis();

        if (!hasReset) {
            long requested_reset = _wrapper.getFlag(MDMServiceClient.UserRequests.RESET_DATA.toString());
            if (requested_reset > 0) {
                long diff = now - requested_reset;
                if (diff < USER_REQUEST_LIFE_TIME) {
                    MDMRequest request = new MDMRequest(MDMRequest.Type.USER_FORCED_RESET_DATA);
                    requests.add(request);
                } else {
                    _wrapper.removeFlag(MDMServiceClient.UserRequests.RESET_DATA.toString());
                }
            }
        }

        if (!hasNewCode) {
            long requested_new_code = _wrapper.getFlag(MDMServiceClient.UserRequests.NEW_SECURITY_CODE_ENTERED.toString());
            if (requested_new_code > 0) {
                long diff = now - requested_new_code;
                if (diff < USER_REQUEST_LIFE_TIME) {
                    MDMRequest request = new MDMRequest(MDMRequest.Type.USER_NEW_SECURITY_CODE);
                    requests.add(request);
                } else {
                    _wrapper.removeFlag(MDMServiceClient.UserRequests.NEW_SECURITY_CODE_ENTERED.toString());
                }
            }
        }

        if (!hasChange) {
            long requested_change_code = _wrapper.getFlag(MDMServiceClient.UserRequests.CHANGE_SECURITY_CODE.toString());
            if (requested_change_code > 0) {
                long diff = now - requested_change_code;
                if (diff < USER_REQUEST_LIFE_TIME) {
                    MDMRequest request = new MDMRequest(MDMRequest.Type.USER_CHANGED_SECURITY_CODE);
                    requests.add(request);
                } else {
                    _wrapper.removeFlag(MDMServiceClient.UserRequests.CHANGE_SECURITY_CODE.toString());
                }
            }
        }
    }

    /**
     * Dispatches one request by type. Every exception and Throwable is logged here, so a failing
     * request never reaches evolve().
     */
    private void handleRequest(MDMRequest request) {

        try
        {
            switch (request.getType())
            {
                case SIM_CHANGE:

                    // IMSI_CHECK selects the reaction: 0 ignores the change, 1 sends SMS feedback,
                    // 2 prepares a wipe, 3 does both.
                    int sim_check = _wrapper.sharedStorage.getInt( "IMSI_CHECK", 0);
                    if (sim_check == 0)
                        break;

                    if (sim_check == 1 || (sim_check == 3)) {

                        String new_sim = request.get("current_sim");
                        String old_sim = request.get("stored_sim");

                        String message = old_sim + " => " + new_sim;

                        _wrapper.sendFeedbackBySMS(new MOSimChange(new MDMDeviceInfo(_wrapper.getAppContext()), message));
                    }
                    // Reached for values 1, 2 and 3, so the next connection time is recomputed
                    // whenever a SIM change is acted on.
                    calculateCurrentInterval (IntervalCalculation.IDLE);

                    if (sim_check == 2 || (sim_check == 3)) {
                        _wrapper.prepareSimChangeWipe();
                    }

                    break;

                case MSISDN_CONFIRMATION:
                    _wrapper.getDB().setString(
                            Constants.Keys.LastConfirmedMSISDN.toString(),
                            request.get("code")
                    );
                    break;

                case Lock: {

                    // Lock and Unlock are ignored while the client is in OFFLINE.
                    if (current_state == MDMWrapper.HiddenState.OFFLINE)
                        break;

                    String message = request.get("code");
                    _wrapper.lockDevice( message, true);
                }
                break;

                case Unlock: {

                    if (current_state == MDMWrapper.HiddenState.OFFLINE)
                        break;

                    _wrapper.unlockDevice();
                }
                break;

                case Deactivate:
                    // Deactivation is only marked here; the forced reconnection below makes the
                    // next round carry it to the server.
                    _wrapper.getDB().setString(
                            Constants.Keys.DeactivateState.toString(),
                            "2"
                    );

                    AuditLogPolicy.push(AuditLogPolicy.EventType.Stop, AuditLogPolicy.Level.Info,"deactivate");

                    addForceReconectRequest();

                break;
                // A new code is generated only once the client is activated; FIRST_RUN,
                // DEACTIVATED and UNKNOWN ignore the request.
                case ResetSecurityCode:
                    switch (current_state)
                    {
                        case WAIT_FOR_NEXT_CONNECTION:
                        case CONNECTING:
                        case OFFLINE:
                        case WITHOUT_NETWORK:
                        case WAITING_AFTER_CONNECTION_ERROR:
                            String newCode = _wrapper.resetSecurityCode();
                            notifyToEnterSecurityCode(newCode);
                            break;
                        case FIRST_RUN:
                        case DEACTIVATED:
                        case UNKNOWN:
                            break;
                    }

                    break;
                case Connect:

                    // Ignored in OFFLINE. Without a network, data is enabled first and the thread
                    // blocks for 32 seconds so the link can come up before the connection is
                    // forced; the evolve loop waits during that time.
                    if (current_state != MDMWrapper.HiddenState.OFFLINE) {

                        if (current_state == MDMWrapper.HiddenState.WITHOUT_NETWORK) {
                            ConnectionHelper.enableData(_wrapper);
                            try {
                                Thread.sleep(32000);
                            } catch (Exception e) {
                                AppLog.w(TAG, e.getMessage());
                            }
                        }
                        AppLog.i(TAG, "Forcing connection F");

                        _wrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());
                    }
                    break;
                case Wipe:

                    // The audit entry is written in every state, but the wipe mark and forced
                    // reconnection apply only to the listed states; OFFLINE, FIRST_RUN and
                    // DEACTIVATED fall to default.
                    AuditLogPolicy.push( AuditLogPolicy.EventType.Stop, AuditLogPolicy.Level.Info,"wipe");

                    switch (current_state )
                    {
                        case WAIT_FOR_NEXT_CONNECTION :
                        case WITHOUT_NETWORK:
                        case UNKNOWN:
                        case WAITING_AFTER_CONNECTION_ERROR :
                        case CONNECTING :
                            _wrapper.getDB().setString(
                                    Constants.Keys.WipeState.toString(),
                                    "2"
                            );
                            addForceReconectRequest();
                            break;
                        default:
                            break;
                    }
                    break;
                case EnableData:
                    ConnectionHelper.enableCellularData(_wrapper);
                    break;
                case DisableMobileData:

                    ConnectionHelper.disableCellularData(_wrapper);

                    break;

                case Reboot:

                    AuditLogPolicy.push( AuditLogPolicy.EventType.Stop, AuditLogPolicy.Level.Info,"reboot");

                    RebootHelper.reboot(_wrapper.getAppContext());
                    break;

                case CREATE_ACCESS_POINT: {

                    AccessPoint accessPoint = new AccessPoint(request.get("mdm_id"), "");

                    // Parsing expects the command id and the access point definition joined by
                    // "|". Only a definition that parses is applied, with no policy mode.
                    if (accessPoint.parse(request.get("command_id") + "|" + request.get("access_point"))) {

                        LinkedList<AccessPoint> toAdd = new LinkedList<>();
                        toAdd.add(accessPoint);
                        int iResult = _wrapper.setAccessPoints(_deviceInfo,null,toAdd, MDMWrapper.PolicyMode.NO_POLICY );

                        _wrapper.trace("Result of setting access points = " + iResult);

                    } else _wrapper.trace("Invalid access point");

                    break;
                }

                case LINK_AND_ACTIVATION:
                    // The whole request content is kept as the activation data.
                    _wrapper.getDB().setString("activation_data", request.getContent().toString());
                    break;

                case READ_SMS_INBOX:
                    // The queue is passed in so that messages found in the inbox can add requests
                    // of their own.
                    MDMWrapper.getInstance().checkIncomingSMS(requests);
                    break;

                case USER_CHANGED_SECURITY_CODE: {
                    // The new code is read from stored strings, and its flag is removed before it
                    // is applied.
                    String newCode = MDMWrapper.loadString(_wrapper.getAppContext(), "changed_security_code");
                    _wrapper.removeFlag(MDMServiceClient.UserRequests.CHANGE_SECURITY_CODE.toString());
                    _wrapper.setSecurityCode(newCode);
                    break;
                }
                // The main screen has already stored the new code, so only its flag is cleared.
                case USER_NEW_SECURITY_CODE:
                    _wrapper.removeFlag(MDMServiceClient.UserRequests.NEW_SECURITY_CODE_ENTERED.toString());
                    break;
                case USER_FORCED_RESET_DATA:
                    deleteActionFlags();
                    _wrapper.clearMessages();
                    break;
                case SERVER_RESET_ENCRYPTION:
                    // This case only forces a connection, through the same flag as a user Connect
                    // request.
                    AppLog.i(TAG, "Forcing connection F");

                    _wrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());
                    break;

                case SERVER_RESET_DB:
                    deleteActionFlags();
                    _wrapper.clearMessages();
                    break;
                case PushDisplayNotification:

                    processDisplayNotification(request);

                    break;

                case PushSMS:

                    // A push SMS is applied only when handleSMS accepts and stores it; the inbox
                    // is then checked so the stored message gets processed.
                    if (handleSMS(request.getContent().getString("body") )) {
                        _wrapper.checkIncomingSMS(requests);
                    }
                    break;
                case ACTIVATE:
                    handleActivateMessage(request);
                    break;
            }

        }
        catch (Exception e) {

            MDMLogger.writeException(ApplicationContext.getContext(), "MDMClient", "Failed to handle request", e);
        }
        catch (Throwable ee) {
            AppLog.e(TAG,ee.getMessage());
        }
    }

    /**
     * Besides setting the forced-connection flag, it queues an Evolve request. handleRequest has
     * no case for that type, so its only effect is to keep the queue non-empty and force evolve()
     * into another pass that sees the flag.
     */
    private void addForceReconectRequest() {

        _wrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());
        AppLog.i(TAG, "Forcing connection E");
        requests.add(new MDMRequest(
                MDMRequest.Type.Evolve
        ));
    }

    /**
     * A body starting with "{" is handed to the JSON payload processor. Any other body is stored
     * in "Notifications", deduplicated, and shown by its first line under id 1, the same id as
     * MDM_NOTIFICATION_ID, so cancelEnterSecurityCode also removes it.
     */
    private void processDisplayNotification(MDMRequest request) throws JSONException {

        String body = request.getContent().getString("body");

        if ( body.startsWith( "{" ) ) {

            PayloadHelper.processJsonPayload( _wrapper, body );

        } else {
            _wrapper.getDB().safePush( "Notifications", request.getContent().toString(),0 );


            PushNotificationHelper.dedupe();

            _wrapper.openGenericNotification( null, justTheFirstLine( body ), 1, true, PoliciesActivity.class );
        }
    }

    /**
     * Wraps a push body as an incoming message (sender "gcm", index 0, received now) and stores it
     * in "messages" only if Message.successfulParsing accepts it against the device IMEI. Returns
     * false on rejection or on any exception.
     */
    private boolean handleSMS(String body) {

        try {
            MDMDeviceInfo temp = new MDMDeviceInfo(_wrapper.getAppContext());
            JSONCursor info = new JSONCursor();
            info.put("body",body);
            info.put("sender","gcm");
            info.put("received_at",new Date());
            info.put("index",0);

            boolean verbose = MDMWrapper.VERBOSE;
            if (Message.successfulParsing(info, temp.getIMEI())) {

                _wrapper.getDB().push("messages", info.toString(),1);
                return true;
            }
            else {
                AppLog.w(TAG,"Message not added to the messages collection");
            }
        }catch (Exception e) {
            AppLog.w(TAG,e.getMessage());
        }
        return false;
    }

    /**
     * Splits on "\n": "Title\nBody" gives "Title", and text without a newline comes back whole; an
     * empty string gives an empty string.
     */
    private String justTheFirstLine(String data) {

        String[] lines = data.split("\n");

        return lines[0];
    }

    /**
     * Unlike activate(MDMRequest), this passes null for the security code and the activation id.
     */
    private void handleActivateMessage(MDMRequest request) throws JSONException {

        _wrapper.activate(
                request.get("web"), // web_address
                request.get("password"), // password
                request.get("page"),  // page
                request.get("port"),  // port
                null,
                null
        );
    }


    /**
     * Clears the stored activation strings and marks DeactivateState as "-1". FIRST_RUN and
     * DEACTIVATED return at once, leaving files alone. The two waiting states move to FIRST_RUN,
     * so the next evolveState runs resetAll; CONNECTING, WITHOUT_NETWORK and OFFLINE keep their
     * state. It then deletes the ".log" and ".flag" files in the app files directory.
     */
    public void deactivate() {

        AppLog.i(TAG,"Deactivate [START]");

        MDMWrapper.removeString("activation_code");
        MDMWrapper.removeString("new_activation");

        _wrapper.getDB().setString(
                Constants.Keys.DeactivateState.toString(),
                "-1"
        );

        switch (current_state) {

            case FIRST_RUN:
                return;
            case WAIT_FOR_NEXT_CONNECTION:
            case WAITING_AFTER_CONNECTION_ERROR:
                changeState(MDMWrapper.HiddenState.FIRST_RUN);
                break;
            case DEACTIVATED:
                return;
            case CONNECTING:
                break;
            case WITHOUT_NETWORK:
                break;

            case OFFLINE:
        }

        try {
            File cacheDir = ApplicationContext.getContext().getFilesDir();
            File [] filesToDelete = cacheDir.listFiles();
            for(File file :  filesToDelete) {
                boolean deletable = ((file.getAbsolutePath().endsWith(".log")) || (file.getAbsolutePath().endsWith(".flag")));

                // The files for the last activation and last deactivation flags are kept, so those
                // timestamps survive deactivation.
                if (deletable && !file.getName().equalsIgnoreCase(MDMWrapper.getFlagFilename(Constants.Flags.LastActivationAt.toString()))
                        && !file.getName().equalsIgnoreCase(MDMWrapper.getFlagFilename(Constants.Flags.LastDeactivation.toString()))
                )
                    file.delete();
            }
        } catch (Throwable e) {
        }

        AppLog.i(TAG,"Deactivate [END]");
    }


    /**
     * Runs when FIRST_RUN is handled. It clears stored requests and flags, resets the wrapper,
     * moves to FIRST_RUN, resets location state, marks the security code as set for the first
     * time, and removes the code notification. When the wrapper's pickFlag reports KME_Setup, the
     * stored SAFE license state is rewritten as accepted, with an empty error.
     */
    private void resetAll() {

        deleteFlags();
        _wrapper.resetEverything();

        changeState(MDMWrapper.HiddenState.FIRST_RUN);

        LocationPolicyManager.onReset();
        _wrapper.getDB().setString("securityCodeFirstTime","1");

        cancelEnterSecurityCode();

        // after reset (deactivate) we need to do this
        MDMWrapper instance = MDMWrapper.getInstance();

        if (instance.pickFlag(Constants.Flags.KME_Setup)) {
            ThreadSafeEncryptedNoSQLStorage storage = ThreadSafeEncryptedNoSQLStorage.getInstance();
            storage.setString(
                    SharedStorageUID.Names.SAFE_LicenseActivationState.toString(),
                    SAFE.LicenseActivationState.SAFE_LicenseAccepted.toString()
            );

            storage.setString(
                    SharedStorageUID.Names.SAFE_ActivationError.toString(),
                    ""
            );

            storage.setString(
                    "SAFE_CONFIGURATION",
                    Configuration.ExtendedMDMState.SAFE4_LicenseAccepted.toString()
            );

            storage.setString(
                    Constants.Keys.SafeActivationSuccess.toString(),
                    MDMWrapper.getCurrentBuildIdentifier(ApplicationContext.getContext())
            );
        }
    }

    /**
     * Removes the eight request and status flags, including CONNECTED_SUCCESFULLY_FLAG, which
     * checkPeriodicGPS requires before it tracks location.
     */
    private void deleteActionFlags() {

        debug("Deleting action flags");

        _wrapper.removeFlag(       "CONNECTED_SUCCESFULLY_FLAG");
        _wrapper.removeFlag( MDMServiceClient.UserRequests.FORCE_BACKUP.toString());
        _wrapper.removeFlag( MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());
        _wrapper.removeFlag( MDMServiceClient.UserRequests.RESET_DATA.toString());
        _wrapper.removeFlag( MDMServiceClient.UserRequests.SET_OFFLINE_MODE.toString());
        _wrapper.removeFlag( MDMServiceClient.UserRequests.SET_ONLINE_MODE.toString());
        _wrapper.removeFlag( MDMServiceClient.UserRequests.CHANGE_SECURITY_CODE.toString());
        _wrapper.removeFlag( MDMServiceClient.UserRequests.NEW_SECURITY_CODE_ENTERED.toString());
    }

    private void deleteFlags() {

        // Only the persisted "requests" collection is truncated; entries already in the in-memory
        // queue remain.
        _wrapper.getDB().truncate("requests");
        debug("Deleting flags");
        _wrapper.removeFlag("state");
        deleteActionFlags();
    }


    private void cancelEnterSecurityCode() {

        NotificationManager nLManager = (NotificationManager) ApplicationContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nLManager.cancel(MDM_NOTIFICATION_ID);

    }

    /**
     * Builds a text that includes the new code, stores it in "Notifications" as a
     * PushDisplayNotification record, and posts it under MDM_NOTIFICATION_ID so it disappears at
     * the next connection run.
     */
    private void notifyToEnterSecurityCode(String newCode) {

        String text = ApplicationContext.getContext().getString(R.string.security_code_has_been_reset) + "("+newCode+").";

        JSONObject notification = new JSONObject();
        // A JSON failure is only logged; the record is pushed with whatever fields were set.
        try {
            notification.put("body", text);
            notification.put("type", "PushDisplayNotification");
        } catch (JSONException e) {
            AppLog.e(TAG,e.getMessage(),e);
        }

        _wrapper.getDB().safePush("Notifications",notification.toString(),0);

        PushNotificationHelper.dedupe();

        _wrapper.openGenericNotification(null, text, MDM_NOTIFICATION_ID, true, PoliciesActivity.class);


    }

    /**
     * Applies an activation request. An existing stored security code takes precedence over the
     * code in the request, so reactivating keeps the user's code. The phone number, privacy flags
     * and activation origin follow.
     */
    private void activate(MDMRequest request) throws JSONException {


        // get previous
        String old_code = _wrapper.getDB().getString(Constants.Keys.SecurityCode.toString(),null);
        String code = old_code == null ? request.get("code") : old_code;

        _wrapper.activate(
                request.get("web"), // web_address
                request.get("password"), // password
                request.get("page"),  // page
                request.get("port"),  // port
                code,
                request.get("activation_id")
        );

        _wrapper.setPhoneNumber(
                request.get("phone_number")
        );

        _wrapper.setPrivacySettings( request.get("flags"));

        _wrapper.getDB().setString(
                Constants.Keys.ActivationOrigin.name(),
                JS.s(request.getContent(),"origin")
        );
    }

    /**
     * Advances the state machine one step. A pending "new_activation" marker forces FIRST_RUN
     * once, because the marker is removed. Provisioning and uniqueness checks run on every pass
     * before the state is dispatched.
     */
    private void evolveState() throws Exception {

        if (MDMWrapper.loadString(_wrapper.getAppContext(),"new_activation") != null) {

            MDMWrapper.removeString("new_activation");
            AppLog.i(TAG, "================================ FIRST RUN detected ================================");
            current_state = MDMWrapper.HiddenState.FIRST_RUN;
        }

        AppLog.i(TAG, "[LOOP] Current state: " + current_state);

        Provisioning.execute(ApplicationContext.getContext());

        UniquenessHelper.check();

        switch (current_state) {

            case WAIT_FOR_NEXT_CONNECTION:

                PushNotificationHelper.execute(_wrapper);
                PolicyHelper.checkBasicPermissions();

                checkPeriodicOperations();
                timeToCheckPolicies();

                checkIfNewVersion();

                // Both checks are evaluated, so NEXT_CONNECTION_AT is refreshed even when a forced
                // flag already decided. hasWaitingPhaseFinished may itself switch to OFFLINE or to
                // CONNECTING, which is why OFFLINE is tested below. A forced flag therefore
                // reaches CONNECTING without the 60-second wait, while the periodic path must pass
                // it.
                boolean waitingPhaseFinished =
                        hasWaitingPhaseFinished();
                boolean reactsOnPeriodicConnection =
                        checkIfPeriodicConnectionApplies();

                AppLog.i(TAG,"hasWaitingPhaseFinished:"+waitingPhaseFinished+" checkIfPeriodicConnectionApplies:"+reactsOnPeriodicConnection);

                if ((waitingPhaseFinished || reactsOnPeriodicConnection)
                        && current_state != MDMWrapper.HiddenState.OFFLINE) {
                    // Example: the last loop was 45 seconds ago, so the periodic connection is
                    // held back and retried on a later pass.
                    if (enoughTimeWaited(MDM_CLIENT_RESPONSIVENESS_SECONDS)) {
                        if (PauseConnections.allowConnections()) {
                            changeState(MDMWrapper.HiddenState.CONNECTING);
                        } else {
                            AppLog.w(TAG,"Connections not allowed");
                        }
                    } else {
                        AppLog.w(TAG,"enoughTimeWaited = FALSE");
                    }
                }
                break;

            case WITHOUT_NETWORK:
                if (_deviceInfo.getIsNetworkStateConnected()) {
                    _wrapper.trace("Waiting for the next connection");
                    changeState(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION);
                } else {
                    // While offline, this only keeps the next connection time a few minutes ahead,
                    // through the WITHOUT_NETWORK branch of calculateCurrentInterval.
                    calculateCurrentInterval(IntervalCalculation.WITHOUT_NETWORK);
                }
                break;
            case WAITING_AFTER_CONNECTION_ERROR:
                checkPeriodicOperations();

                if ((hasWaitingPhaseFinished() || checkIfPeriodicConnectionApplies())
                        && current_state != MDMWrapper.HiddenState.OFFLINE) {

                    long num_attempts = getConnectionAttempts(); // how many we tried

                    // Back-off in seconds: 3 attempts give 900 s; more than 1 server error doubles
                    // it to 1800 s, and more than 10 triples it to 2700 s. The 12-hour cap applies
                    // before the multiplier, so the wait can reach 129,600 s. With 0 attempts the
                    // wait is 0.
                    long timeBetweenConnectionAttempts = Math.min(
                            (long)(num_attempts* 5*60), // 5 minutes per attempt
                            12*60*60 // 12 hours
                    );

                    long error_count = MDM.DB().getLong(Constants.Keys.ServerErrorCount.name(), 0);
                    if (error_count>10) {
                        timeBetweenConnectionAttempts*=3;
                    }
                    else if (error_count>1) {

                        timeBetweenConnectionAttempts*=2;
                    }

                    debug("Invalid attempts:  " + num_attempts + ", time to wait = " + timeBetweenConnectionAttempts+","+error_count);
                    if (enoughTimeWaited(timeBetweenConnectionAttempts)) {
                        changeState(MDMWrapper.HiddenState.CONNECTING);
                    }
                }

                break;
            // OFFLINE reacts only to explicit flags. An online request returns to
            // WAIT_FOR_NEXT_CONNECTION. A forced backup or forced connection runs a session
            // straight from OFFLINE, still subject to the roaming rule in connect(false), and that
            // session's outcome sets the next state.
            case OFFLINE:
                checkPeriodicOperations();

                long ON = _wrapper.getFlag(MDMServiceClient.UserRequests.SET_ONLINE_MODE.toString());

                if (ON>0) {
                    _wrapper.removeFlag(MDMServiceClient.UserRequests.SET_ONLINE_MODE.toString());
                    changeState( MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION);

                }
                else {
                    long connect = _wrapper.getFlag(MDMServiceClient.UserRequests.FORCE_BACKUP.toString());
                    if ((connect>0)) {
                        connect( false );
                    } else {


                        connect = _wrapper.getFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());

                        if ((connect > 0)) {
                            connect( false );
                        }
                    }
                }
                break;
            case CONNECTING:
                checkPeriodicOperations();
                // withoutNetwok switches the state to WITHOUT_NETWORK when there is no network, so
                // the next pass waits there instead of retrying here.
                if (!withoutNetwok()) {
                    connect( false );
                } else {
                    AntiDozeHelper.buildPayloadOnNetworkFailure(_wrapper);
                }
                break;
            case FIRST_RUN:
                // Falls through into DEACTIVATED in the same pass, so a fresh reset can activate
                // at once if an activation payload is stored.
                resetAll();
                changeState(MDMWrapper.HiddenState.DEACTIVATED);
            case DEACTIVATED:

                ActivationPayload activationPayload = ActivationPayload.parse(
                        MDMWrapper.loadString(_wrapper.getAppContext(), "activation_code")
                );
                // Without a stored activation code the client stays DEACTIVATED and the pass ends.
                if (activationPayload == null) {
                    AppLog.i(TAG,"There is no activation payload");
                    return;
                }

                if (activationPayload.getOrigin()== ActivationPayload.Origin.ZeroTouch) {
                    MDMWrapper.setFlag(Constants.Flags.ZTEDevice.toString(),ApplicationContext.getContext());
                }

                // The installed versionCode at activation time is recorded next to the activation.
                PackageInfo packageInfo = _wrapper.getAppContext().getPackageManager().getPackageInfo(_wrapper.getAppContext().getPackageName(),0);
                int version = packageInfo.versionCode;
                _wrapper.getDB().setInt(Constants.Flags.ActivatedWithVersion.toString(),version);

                MDMRequest activate = AFWHelper.searchActivation(_wrapper,activationPayload);

                activate(activate);
                cancelEnterSecurityCode();

                // The forced flag makes doWork connect on the first round, and connect(true) below
                // bypasses the roaming rule.
                _wrapper.setFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());
                AppLog.i(TAG, "Forcing connection C => reason");

                PolicyHelper.checkBasicPermissions();

                changeState(MDMWrapper.HiddenState.CONNECTING);

                if (MDMWrapper.getInstance().pickFlag(Constants.Flags.EnrollmentKnoxActivation)) {
                    Log.w(TAG,"Valid Knox license");
                    KnoxHelper.validLicense();
                }

                Log.w(TAG, "Connect...");
                connect( true );


                break;
        }
    }

    private int getConnectionAttempts() {

        int attempts = _wrapper.getNumConnectionAttempts();

        return attempts;
    }

    /**
     * Stores the version from the app resources whenever the stored one differs; the "UNKNOWN"
     * default means the first check always stores it.
     */
    private void checkIfNewVersion() {

        String currentVersion = _wrapper.getDB().getString("current_app_version","UNKNOWN");
        String newVersion = ApplicationContext.getContext().getString(R.string.app_version);

        boolean newOne = ((currentVersion.length()>0) && !currentVersion.equals(newVersion));
        if (newOne) {
            _wrapper.getDB().setString("current_app_version",newVersion);
        }
    }

    /**
     * Applies policies once more than 15 minutes (900,000 ms) have passed since the wrapper's last
     * policy check time.
     */
    private void timeToCheckPolicies() {

        long lastPolicies = _wrapper.getLastPolicyCheckTime();
        long now = System.currentTimeMillis();
        long elapsed = now - lastPolicies;
        if (elapsed>15 * 60 * 1000) {
            _wrapper.applyPolicies( _deviceInfo );
        }
    }

    /**
     * Throttled to once per ten seconds through the shared static timestamp, which is set before
     * the work runs, so an operation that throws is not retried inside that window.
     */
    private void checkPeriodicOperations() {

        long diff = System.currentTimeMillis() - lastPeriodicCheck;
        if (diff<10000) {
            return;
        }
        lastPeriodicCheck = System.currentTimeMillis();

        checkPeriodicGPS();
        checkPeriodicBandwidthMeasurement();

        KnoxHelper.checkPeriodicOperations( _wrapper);
    }

    private void checkPeriodicBandwidthMeasurement() {

        long anHour = 3600;

        // Hours since the epoch: 7,200,000 ms gives 2. The value is written only when the hour
        // index changes.
        long time_in_hours = (System.currentTimeMillis() / 1000 / anHour);
        long current_hour = _wrapper.sharedStorage.getLong("CURRENT_HOUR", 0);
        if (time_in_hours != current_hour)
            _wrapper.sharedStorage.putLong("CURRENT_HOUR", time_in_hours);

    }

    private void checkPeriodicGPS() {

        // Location is gathered only after a successful connection has set this flag, the policy
        // asks for tracking, and the wrapper says it is time.
        long working = _wrapper.getFlag( "CONNECTED_SUCCESFULLY_FLAG");
        if ((working<=0)) return;

        if (!LocationPolicyManager.shouldTrackDevice())
            return;

        if (!_wrapper.isTimeToGatherLocation())
            return;

        PeriodicScheduler.kickGps();

    }

    /**
     * Compares the seconds since the last connection loop with the requested delay: a loop 90 s
     * ago with a 60 s delay returns true. As a side effect, a change in the roaming or
     * connectivity bits recomputes the next connection time as IDLE.
     */
    private boolean enoughTimeWaited(long delay_in_seconds) {

        long last_loop = _wrapper.getFlag("last_connection_loop");

        long difference_seconds = (System.currentTimeMillis() - last_loop) / 1000;

        int bits = getCurrentBitConnectionState();
        if (_wrapper.didConnectionStateChange(bits)) {
            calculateCurrentInterval(IntervalCalculation.IDLE);
        }

        boolean returnValue = difference_seconds >= delay_in_seconds;
        return returnValue;
    }

    /**
     * An offline request takes priority: its flag is consumed, the state becomes OFFLINE, and
     * false is returned. Forced backup and forced connection flags move to CONNECTING but are left
     * set, because doWork consumes them during the session.
     */
    private boolean hasWaitingPhaseFinished() {

        long OFF = _wrapper.getFlag(MDMServiceClient.UserRequests.SET_OFFLINE_MODE.toString());
        if (OFF>0) {
            _wrapper.removeFlag(MDMServiceClient.UserRequests.SET_OFFLINE_MODE.toString());
            changeState( MDMWrapper.HiddenState.OFFLINE);
            return false;
        }

        long forced = _wrapper.getFlag(MDMServiceClient.UserRequests.FORCE_BACKUP.toString());
        if ((forced>0)) {
            changeState( MDMWrapper.HiddenState.CONNECTING);
            return true;
        }
        else {
            forced = _wrapper.getFlag(MDMServiceClient.UserRequests.FORCE_CONNECTION.toString());
            if ((forced>0)) {
                changeState( MDMWrapper.HiddenState.CONNECTING);
                return true;
            }
        }
        return false;
    }


    /**
     * Has a side effect: without a network it switches to WITHOUT_NETWORK before returning true.
     */
    private boolean withoutNetwok() {

        if (!_deviceInfo.getIsNetworkStateConnected()) {
            debug("No connection");
            changeState(MDMWrapper.HiddenState.WITHOUT_NETWORK);

            return true;
        }
        return false;
    }

    /**
     * Tells calculateCurrentInterval why it is called; only WITHOUT_NETWORK is handled locally,
     * and the other values go to ConnectionHelper.calculateNext.
     */
    enum IntervalCalculation {
        AFTER_CONNECTION,
        IDLE,
        WITHOUT_NETWORK
    }
}
