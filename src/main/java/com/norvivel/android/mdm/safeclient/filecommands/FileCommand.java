/*
 * Executes one queued device command read from a JSON cursor and records its numeric result on
 * that cursor. execute reads operation_id and dispatches to a process_* method, or to doLock.
 * These cover server uploads and downloads, folder and file deletion, app install and uninstall,
 * opening files, delays, locking, access points and document pushes. Each handler returns 0 or a
 * numeric error code, and the failure is kept in _lastException for the handlers that set it.
 * Paths are first rewritten by getPortablePath and/or DriveRemap. Server calls read the url and
 * password of the "server_url" record and append "/mobile" unless it is already there.
 */
package com.norvivel.android.mdm.safeclient.filecommands;

import android.content.Context;
import android.os.Build;

import com.norvivel.android.mdm.safeclient.accespoints.AccessPoint;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.exceptions.io.TargetAlreadyExistException;
import com.norvivel.android.mdm.safeclient.base.exceptions.io.WriteNotAllowedException;
import com.norvivel.android.mdm.safeclient.base.fileio.DriveRemap;
import com.norvivel.android.mdm.safeclient.base.fileio.FileSystem;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.AppManager;
import com.norvivel.android.mdm.safeclient.base.tools.Base64;
import com.norvivel.android.mdm.safeclient.base.tools.InstallWaitTimeoutException;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.base.tools.StringHelper;
import com.norvivel.android.mdm.safeclient.base.web.MDMFileDownload;
import com.norvivel.android.mdm.safeclient.base.web.MDMFileUpload;
import com.norvivel.android.mdm.safeclient.helpers.Android10Helper;
import com.norvivel.android.mdm.safeclient.helpers.ExceptionHelper;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.Util;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.AFWHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.DownloadHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.PreventWrongPackage;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SafeInstallationFailedException;
import com.norvivel.android.mdm.safeclient.ui.JS;
import com.norvivel.android.mdm.safeclient.ui.UserLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.InvalidParameterException;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one command cursor and the wrapper for its lifetime; execute also sets the
 * install/uninstall target and the last exception, so one instance is meant for one command at a
 * time.
 */
public class FileCommand {
    /**
     * Values written to a cursor's _status; execute returns true only when its local status ends
     * as COMMAND_STATUS_PROCESSED.
     */
    final public static int COMMAND_STATUS_NOT_PROCESSED = 0;
    final public static int COMMAND_STATUS_PROCESSED = 1;

    /**
     * Source of every parameter read by the handlers (data, command_id, target and so on), and the
     * place where execute writes return_code and _status.
     */
    final private JSONCursor command;
    final private static String TAG = Constants.TAG_PREFFIX + "FLCM";
    /**
     * Gives access to the app context, the "server_url" database record, tracing, locking and
     * policy setters used by the handlers.
     */
    final private MDMWrapper _wrapper;

    /**
     * Unlike the other operation ids, this one does not pick a handler by itself; execute switches
     * again on the command_type string.
     */
    final public static int OPERATION_TYPE_VERSION_2 = 200;
    final private static int OPERATION_TYPE_CREATE_FOLDER = 1;
    final public static int OPERATION_TYPE_COPY_FILE_TO_DEVICE = 2;
    final public static int OPERATION_TYPE_COPY_FILE_TO_DEVICE_OVERWRITE = 3;
    final private static int OPERATION_TYPE_COPY_FILE_FROM_DEVICE = 4;
    final private static int OPERATION_TYPE_DELETE_FILES = 5;
    final private static int OPERATION_TYPE_DELETE_FOLDER = 6;
    final private static int OPERATION_TYPE_LAUNCH_FILE = 7;
    final private static int OPERATION_TYPE_MOVE_FILES = 8;
    final private static int OPERATION_TYPE_LOCK = 38;

    final public static int OPERATION_TYPE_INSTALL_APPLICATION = 10;
    final private static int OPERATION_TYPE_UNINSTALL_APPLICATION = 14;
    final private static int OPERATION_TYPE_DELAY = 30;

    final private static int OPERATION_TYPE_CREATE_ACCESS_POINT = 21;

    /**
     * Defaults to Device and is replaced in execute by the parsed "target" value; install and
     * uninstall read it, and a Knox container target makes market installs fail with 411005.
     */
    private DelayedInstallationHelper.Target target = DelayedInstallationHelper.Target.Device;

    /** Constructor */
    public FileCommand(final MDMWrapper wrapper, final JSONCursor cursor){
        this._wrapper = wrapper;
        this.command = cursor;
    }

    /**
     * Maps two legacy prefixes, checked in order; the backup prefix is matched case-sensitively
     * and the sdcard prefix case-insensitively, and any other path comes back unchanged.
     */
    public static String getPortablePath(Context context, final String path){
        // The prefix is 15 characters, so "C:\back_up_mdm\a.mdm" becomes the files dir plus
        // "/backup/a.mdm".
        if (path.startsWith("C:\\back_up_mdm\\")){
            return context.getFilesDir() + "/backup/" + path.substring(15);
        }
        // The 12-character prefix is dropped, so "/MNT/SDCARD/x.txt" becomes the public folder
        // path plus "/x.txt".
        if (path.toLowerCase().startsWith("/mnt/sdcard/")){
           return Util.getPublicFolder().getAbsolutePath() + "/" + path.substring(12);
        }
        return path;
    }

    /**
     * The failure of the latest handler, which copy, create-folder and launch handlers pass to
     * ExceptionHelper.appendToLog or leave for inspection; not every handler resets or sets it.
     */
    private Exception _lastException;

    /**
     * This function copies data from application filesystem area to
     * the server.
     * */
    private int process_CopyFilesFromDevice(boolean bDeleteSource){
        int errorCode = 0;
        // Cleared first so that a success does not log an exception left over from an earlier
        // handler.
        _lastException = null;
        
        try{
            String deviceFilePath = getPortablePath(_wrapper.getAppContext(), command.optString("data"));

            // Remapped with the alias flag false, unlike downloads, which pass true.
            String remappedPath = DriveRemap.remapDriveNameWithAlias(ApplicationContext.getContext(), deviceFilePath, false);

            AppLog.i(TAG, "path:" + deviceFilePath);
            AppLog.i(TAG, "data:" + command.optString("data"));
            

            int include_subfolders = command.optInt("recursive");
            long fcid = command.optInt("command_id");

            // The backup mask uploads the legacy backup, written out first.
            if (remappedPath.equals(this._wrapper.getAppContext().getFilesDir() + "/backup/*.mdm")){
                Operation_Backup.backup(this._wrapper);
            }

            MDMFileUpload fu = new MDMFileUpload(MDMLogger.LOG_TAG_MDM_DAEMON, this._wrapper);
            JSONObject serverURL = this._wrapper.getDB().find("server_url");
            if (null == serverURL){
                throw new Exception("Invali server URL json object");
            }
            
            String serverAddress = serverURL.getString("url");
            String serverPwd = serverURL.getString("password");

            
            // Blocks until the upload finishes; the "recursive" flag equal to 1 turns on
            // subfolders, and bDeleteSource is true for move commands.
            fu.uploadFilesBlocking(remappedPath, serverPwd, 
                    (serverAddress.endsWith("/mobile")) ? 
                        serverAddress : 
                        serverAddress + "/mobile", include_subfolders == 1,
                        fcid,
                        bDeleteSource);
            
            // Runs only after a successful upload, since any exception above skips it, so the
            // backup flag 2 is set only when the backup files reached the server.
            if (remappedPath.equals(this._wrapper.getAppContext().getFilesDir() + "/backup/*.mdm")){
                this._wrapper.addBackupFlag(2);
            }
            
        } catch(WriteNotAllowedException e){
            _lastException = e;
            errorCode = 411021;
        } catch(FileNotFoundException e){
            _lastException = e;
            errorCode = 411001;
        } catch(Exception e){
            _lastException =  e;
            errorCode = 411002;
        }

        // Error codes follow the exception type: refused write gives 411021, missing file 411001,
        // anything else 411002.
        return ExceptionHelper.appendToLog(_lastException, errorCode);
    }

    /**
     * Builds one AccessPoint named by the "iap" field from the "data" text and applies it without
     * a policy; a parse failure gives 411038 and any exception 411002.
     */
    private int process_CreateAccessPoint(){
        int errorCode = 0;
        
        try{
            long fcid = this.command.optInt("command_id");
            String data = this.command.optString("data");
            String apn = this.command.optString("iap");
            AccessPoint accessPoint = new AccessPoint(apn, "");
            _wrapper.trace("FileCommand::process_CreateAccessPoint( Parsing FCID=" + fcid + ":" + data + ")");
            LinkedList<AccessPoint> accessPoints = new LinkedList<AccessPoint>();
            // Only a successfully parsed access point is sent to setAccessPoints; the returned
            // upsert count is traced but does not change the result.
            if (accessPoint.parse(data)){
                accessPoints.add(accessPoint);
                MDMDeviceInfo deviceInfo = new MDMDeviceInfo(ApplicationContext.getContext());
                int upserts = _wrapper.setAccessPoints(deviceInfo, null, accessPoints, MDMWrapper.PolicyMode.NO_POLICY);
                _wrapper.trace("FileCommand::process_CreateAccessPoint( setting access points. upserts =" + upserts + ")");
            } else {
                _wrapper.trace("FileCommand::process_CreateAccessPoint( Parsing failed )");
                errorCode = 411038;
            }
        } catch(Exception e){
            _lastException =  e;
            errorCode = 411002;
        }
                
        return errorCode;
    }
    /**
     * This function copies data from server into
     * the application filesystem area.
     * */
    private int process_CopyFileToDevice(boolean overwrite){
        int errorCode = 0;
        _lastException = null;
        
        try{
            String deviceFilePath = this.command.optString("data");
            String originalPath = this.command.optString("original_file_name");
            
            // Remaps the target path with the alias flag true before downloading;
            // original_file_name is passed separately to the downloader.
            deviceFilePath = DriveRemap.remapDriveNameWithAlias(ApplicationContext.getContext(), deviceFilePath, true);
            
            long fcid = this.command.optInt("command_id");
            
            MDMFileDownload fd = new MDMFileDownload(MDMLogger.LOG_TAG_MDM_DAEMON, this._wrapper, originalPath);
            JSONObject serverURL = this._wrapper.getDB().find("server_url");
            if (null == serverURL){
                throw new Exception("Invali server URL json object");
            }
            
            String serverAddress = serverURL.getString("url");
            String serverPwd = serverURL.getString("password");
            
            // Blocks until the file is written; the overwrite flag comes from the operation id, 3
            // for overwrite and 2 without.
            fd.downloadFileBlocking(
                    (serverAddress.endsWith("/mobile")) ? 
                            serverAddress : 
                            serverAddress + "/mobile",
                     serverPwd, deviceFilePath, overwrite, fcid);
            errorCode = 0;
        } catch(WriteNotAllowedException e){
            _lastException = e;
            errorCode = 411021;
        } catch(FileNotFoundException e){
            _lastException = e;
            errorCode = 411001;
        } catch(TargetAlreadyExistException e){
            // Maps an existing target to 411011; the other exceptions map as in uploads.
            _lastException = e;
            errorCode = 411011;
        } catch(Exception e){
            _lastException = e;
            errorCode = 411002;
        }
        return ExceptionHelper.appendToLog(_lastException, errorCode);
    }

    /**
     * This function creates a folder on the application filesystem area.
     * The data is either an absolute path or contains a drive prefix
     * that is remapped.
     * */
    private int process_CreateFolder(){
        // The path first goes through getPortablePath, then drive-prefix remapping, before the
        // folder is created.
        int errorCode = 0;

        try{
            String data = this.command.optString("data");
            data = getPortablePath(_wrapper.getAppContext(), data);
            AppLog.w(TAG, "process_CreateFolder: " + data);
            // An empty path returns 411028 before any file system call.
            if (StringHelper.isEmpty(data))
                return 411028;

            // resolve drive prefixes
            data = DriveRemap.remapDriveName(data);

            FileSystem.createFolder(data, true);
        } catch(TargetAlreadyExistException e){
            _lastException = e;
            errorCode = 411011;
        } catch(WriteNotAllowedException e){
            _lastException = e;
            errorCode = 411021;
        } catch(SecurityException e){
            _lastException = e;
            errorCode = 411021;
        } catch(Exception e){
            _lastException = e;
            errorCode = 411002;
        }
        return errorCode;
    }

    /**
     * Starts at 411002 so that an exception caught by the generic handlers returns that code;
     * success paths set 0 or a specific code.
     */
    private int process_InstallApplication(){
        int errorCode = 411002;

        try{
            AppLog.i(TAG, "process_InstallApplication [BEGIN]");

            int fcid = command.optInt("command_id");

            String url = this.command.optString("data");
            url = DriveRemap.remapDriveNameWithAlias(ApplicationContext.getContext(), url, false);
            AppLog.w(TAG, "process_InstallApplication: " + fcid + ":" + url);

            // Carries the remapped source, the command id and the current target; a payload with
            // an invalid name stops here with 411028.
            InstallationPayload payload = new InstallationPayload(url, fcid, target);
            if (!payload.isValidName()){
                return 411028;
            }
            AppLog.i(TAG, "install payload=" + payload.buildReport());

            // Three sources are told apart: market links go to the delayed flow, other non-http
            // text is treated as a local file, and http/https links are downloaded first.
            if (payload.getSource().startsWith("market://")){
                if (this.target == DelayedInstallationHelper.Target.KnoxContainer){
                    return 411005;
                }
                // 411019 is only the fallback used when no package name can be found in the market
                // link.
                errorCode = processMarketAppInstall(411019, payload);
            } else {
                if (!payload.getSource().startsWith("http://") && !payload.getSource().startsWith("https://")){
                    // The Android10Helper check runs before a local-file install, and it is handed
                    // a SafeInstallationFailedException.
                    Android10Helper.failIf(new SafeInstallationFailedException());
                    payload.remapAsFile(true);
                    AppManager.installApplication(ApplicationContext.getContext(), payload);
                } else {

                    // The download is stored as "temp.apk", and it must pass
                    // PreventWrongPackage.valid or the install returns 411006 without being
                    // attempted.
                    File temporal_file = DownloadHelper.downloadToTempFile(payload.getSource(), "temp.apk");
                    if (!PreventWrongPackage.valid(temporal_file)){
                        return 411006;
                    }
                    payload.remapAsFile(true);
                    // After remapping, the payload source is replaced by the temporary file's
                    // absolute path, so the installer reads the downloaded copy.
                    payload.setSource(temporal_file.getAbsolutePath());

                    AppManager.installApplication(ApplicationContext.getContext(), payload);
                }

                errorCode = 0;
            }

        }
        catch(FileNotFoundException e){
            _lastException = e;
            errorCode = 411001;
        }
        catch(SecurityException e){
            errorCode = 411044;
        }
        catch(InstallWaitTimeoutException e) {
            // An install that does not finish in time is handed to the delayed installation helper
            // and reported as 411101.
            DelayedInstallationHelper.processTimeoutException(this._wrapper.getAppContext(), Constants.PolicyType.InstallAplication, e);
            errorCode = 411101;
        } catch(Exception e){
            AppLog.e(TAG, e.getMessage(), e);
            _lastException = e;
        } catch(Throwable e){
            AppLog.e(TAG, e.getMessage(), e);

            _lastException = new Exception(e.getMessage());
        }
        return errorCode;
    }

    /**
     * Returns 0 when the package is already installed and the payload has a version, 411101 after
     * queuing a delayed install, or the given code when no package name is found.
     */
    private int processMarketAppInstall(int errorCode, InstallationPayload payload) {
        if (payload.findPackageName()){
            if (payload.findIfAlreadyInstalled(_wrapper.getAppContext()) && payload.hasVersion()) {
                return 0;
            }
            // The delayed-install helper takes this exception as its input, so the market case is
            // queued through the same call as a real install timeout, using the package, command
            // id, version, source, name and target.
            InstallWaitTimeoutException wte =
                    new InstallWaitTimeoutException(payload.getPackageName(), payload.getFcid(), payload.getVersion(),
                            payload.getSource(),
                            payload.getAppName()
                            , payload.getTarget());
            DelayedInstallationHelper.processTimeoutException(this._wrapper.getAppContext(), Constants.PolicyType.InstallAplication, wte);
            errorCode = 411101;
        }
        return errorCode;
    }

    /**
     * Passes the package name both as package and as name, together with the command id and
     * target; any exception gives 411002.
     */
    private int process_UninstallApplication(){
        int errorCode = 411002;

        try{
            String packageName = this.command.optString("data");
            UserLog.append(UserLog.Type.NOTICE, "Uninstalling [" + packageName + "]" + command);
            long fcid = this.command.optInt("command_id");
            AppLog.w(TAG, "process_UninstallApplication: " + fcid + ":" + packageName);
            // The command id is read as a long and cast back to int for this call.
            AppManager.uninstallApplication(ApplicationContext.getContext(), packageName, (int)fcid, packageName, this.target);
            errorCode = 0;
        }
        catch(Exception e){
            AppLog.e(TAG, e.getMessage(), e);
            e.printStackTrace();
            _lastException = e;
            errorCode = 411002;
        }
        return errorCode;
    }

    /**
     * Converts the path with getPortablePath, rejects empty input with 411028, remaps drive
     * prefixes and then deletes recursively.
     */
    private int process_DeleteFolder(){
        int errorCode = 0;
        
        try{
            String folder = this.command.optString("data");
            folder = getPortablePath(_wrapper.getAppContext(), folder);
            AppLog.w(TAG, "processDeleteFolder: " + folder);
            if (folder.length() == 0){
                return 411028;
            }
  
            folder = DriveRemap.remapDriveName(folder);
            // Only under the MDM.WP() mode and on API 28 or later, the 17-character
            // "/sdcard/download/" prefix is moved to the current user's storage.
            if (MDM.WP()){
                if (folder.startsWith("/sdcard/download/")) {
                    if (MDM.WP() && Build.VERSION.SDK_INT >= 28) {
                        // With user id 0, "/sdcard/download/a.txt" becomes
                        // "/storage/emulated/0/Download/a.txt".
                        folder = "/storage/emulated/" + DriveRemap.getCurrentUserId() + "/Download/" + folder.substring(17);
                    }
                }
            }
            FileSystem.deleteFolder(ApplicationContext.getContext(), folder, true);
        } catch(WriteNotAllowedException e){
            AppLog.w(TAG, e.toString(), e);
            _lastException = e;
            errorCode = 411021;
        } catch(FileNotFoundException e){
            AppLog.w(TAG, e.toString(), e);
            _lastException = e;
            errorCode = 411001;
        } catch(Exception e){
            AppLog.w(TAG, e.toString(), e);
            _lastException = e;
            errorCode = 411002;
        }
        return errorCode;
    }

    /**
     * The row argument is only used by the install case; all other results are written to the
     * command cursor given to the constructor.
     */
    public final boolean execute(JSONCursor row) throws JSONException {
        int operation = this.command.optInt("operation_id");

        try{
            // A missing "target" falls back to Device; a value that fails to parse is logged and
            // the previous target value is kept.
            String borrar = 
                this.command.optString("target", 
                        DelayedInstallationHelper.Target.Device.toString());
            target = DelayedInstallationHelper.parseTarget(
                borrar);
        } catch(Throwable e){
            AppLog.w(TAG, "invalid target value:" + e.getMessage());
        }

        // Stays NOT_PROCESSED for every operation except a document push, which makes execute
        // return true.
        int processed = COMMAND_STATUS_NOT_PROCESSED;
        
        AppLog.w(TAG, "Executing file command of type " + operation);

        // Operation ids that match no case leave this code, 411005, as the result.
        int errorCode = 411005;
        switch(operation){
            case OPERATION_TYPE_CREATE_FOLDER:
                errorCode = process_CreateFolder();
                break;
            case OPERATION_TYPE_COPY_FILE_TO_DEVICE_OVERWRITE:
                errorCode = process_CopyFileToDevice(true);
                break;
            case OPERATION_TYPE_COPY_FILE_TO_DEVICE:
                errorCode = process_CopyFileToDevice(false);
                break;
            case OPERATION_TYPE_INSTALL_APPLICATION:
                // The install row is marked processed and saved to the "commands" table before
                // installation starts; if that update fails, a RuntimeException leaves execute and
                // no install is tried.
                row._status = COMMAND_STATUS_PROCESSED;
                try {
                    MDM.DB().update("commands", row);
                } catch (Exception e){
                    throw new RuntimeException(e);
                }
                errorCode = process_InstallApplication();
                break;
            case OPERATION_TYPE_LAUNCH_FILE:
                errorCode = process_LaunchFile();
                break;
            case OPERATION_TYPE_COPY_FILE_FROM_DEVICE:
                boolean bDeleteSource = this.command.optBoolean("delete_source");
                errorCode = process_CopyFilesFromDevice(bDeleteSource);
                break;
            case OPERATION_TYPE_DELETE_FILES:
                errorCode = process_DeleteFiles();
                break;
            case OPERATION_TYPE_DELETE_FOLDER:
                errorCode = process_DeleteFolder();
                break;
            case OPERATION_TYPE_UNINSTALL_APPLICATION:
                errorCode = process_UninstallApplication();
                break;
            // A command_type that matches no case is traced and counted as success, with code 0.
            case OPERATION_TYPE_VERSION_2:

                String command_type = this.command.optString("command_type");
                switch (command_type) {
                    case "push-document-to-device":
                        errorCode = process_pushDocumentToDevice();
                        // Only this branch sets processed, so the push command is the only one for
                        // which execute returns true.
                        processed = COMMAND_STATUS_PROCESSED;
                        break;
                    case "TouchDownConfig":
                        this._wrapper.trace("====> executing touchdown configuration");
                        errorCode = executeTouchdownConfiguration();
                        break;
                    default:
                        this._wrapper.trace("====> type not matched:[" + command_type + "]");
                        errorCode = 0;
                        break;
                }
                break;
            case OPERATION_TYPE_MOVE_FILES:
                // a move is a copy to the server that deletes the source
                errorCode = process_CopyFilesFromDevice(true);
                break;
            case OPERATION_TYPE_DELAY:
                errorCode = process_Delay();
                break;
            case OPERATION_TYPE_LOCK:
                errorCode = doLock();
                break;
            case OPERATION_TYPE_CREATE_ACCESS_POINT:
                errorCode = process_CreateAccessPoint();
                break;
        }

        // Every command, whatever its outcome, gets a return_code and is marked processed on the
        // cursor.
        this.command.put("return_code", errorCode);
        this.command._status = COMMAND_STATUS_PROCESSED;
        
        return processed != 0;
    }

    /**
     * The "data" value picks the action: "1" locks with the given password, "0" unlocks, and
     * anything else returns 411005; a failed lock or unlock gives 411017.
     */
    private int doLock(){
        String type = this.command.optString("data"); // 1 or 0
        String password = this.command.optString("password");

        if (type.equals("1")){
            _wrapper.trace("==> lock");
            boolean ok = _wrapper.lockDevice(password, false);
            if (ok) {
                return 0;
            }
            return 411017;
        }
        if (type.equals("0")){
            _wrapper.trace("===> unlock");
            if (_wrapper.unlockDevice()){
                return 0;
            }
            return 411017;
        }
        return 411005;
    }
    /**
     * Blocks the calling thread for the number of seconds in "data"; a non-numeric value or an
     * interrupt gives 411002.
     */
    private int process_Delay(){
        int errorCode = 0;
        try {
            long fcid = this.command.optInt("command_id");
            int delay = Integer.parseInt(this.command.optString("data"));
            _wrapper.trace("Starting to sleep " + delay + " seconds as with FCID=" + fcid);
            // The long multiply keeps large second counts from overflowing int; "30" sleeps 30000
            // ms.
            Thread.sleep(delay*1000L);
            _wrapper.trace("Awaking from sleep");
        } catch(Exception e){
            _lastException =  e;
            errorCode = 411002;
        }
        
        return errorCode;
    }

    /**
     * Strips an optional processor written as w'name' from the path, then either queues a backup
     * restore for the collect.exe path or opens the file.
     */
    private int process_LaunchFile() {
        int errorCode = 411002;

        try{
            String file = this.command.optString("data");
            file = DriveRemap.remapDriveName(file);

            // Find processor name to be launched with the file (like notepad.exe)
            // C:\folder\document.txt w'notepad.exe'
            String processor = "";

            // For "doc.txt w'viewer'", start is 8 and end is 16, so the processor is "viewer".
            int start = file.indexOf("w'");
            int end = file.lastIndexOf("'");

            if (start == -1){
                start = file.length();
            } else {
                processor = file.substring(start + 2, Math.min(end, file.length()));
            }
            // The subtraction reduces to start, so this keeps the text before w' and trims it,
            // giving "doc.txt"; without w' the whole path is kept.
            file = file.substring(0, file.length() - (file.length()-start)).trim();

            // This path stands for a restore request: backup files are staged and a restore policy
            // command is queued rather than launching anything.
            if (file.startsWith("/system/apps/mdm/collect.exe")){
                if (AFWHelper.isDeviceOwner(ApplicationContext.getContext())) {
                    LegacyBackupHelper.grantPermissions();
                }
                JSONObject restoreCommand = new JSONObject();
                String calendarFull = Operation_Backup.getAbsoluteBackupDir(_wrapper.getAppContext()) + "/calendar.mdm";
                File f = new File(calendarFull);
                if (f.exists()){
                    // Each backup file found is copied into the data dir under a name built from
                    // the command id, for example "42.restore.calendar", and the original is
                    // deleted.
                    String recalendarPath = JS.i(command, "command_id") + ".restore.calendar";
                    File restoreCalendar = new File(ApplicationContext.getContext().getDataDir(), recalendarPath);
                    FileTools.copy(f, restoreCalendar);
                    restoreCommand.put("calendarBackupFile", restoreCalendar.getAbsolutePath());
                    f.delete();
                }

                String contactsFull = Operation_Backup.getAbsoluteBackupDir(_wrapper.getAppContext()) + "/vcards.mdm";
                f = new File(contactsFull);
                if (f.exists()){
                    String recontactPath = JS.i(command, "command_id") + ".restore.contacts";
                    File restoreContacts = new File(ApplicationContext.getContext().getDataDir(), recontactPath);
                    FileTools.copy(f, restoreContacts);
                    restoreCommand.put("contactsBackupFile", restoreContacts.getAbsolutePath());
                    f.delete();
                }

                // The restore type depends on LegacyBackupHelper.checkPermissions; without the
                // permissions the queued command asks for them before restoring.
                if (LegacyBackupHelper.checkPermissions(restoreCommand)){
                    restoreCommand.put("type", Constants.PolicyType.Restore.toString());
                } else {
                    restoreCommand.put("type",
                            Constants.PolicyType.AskPermissionsAndThenRestore.toString());
                }

                restoreCommand.put("data", file);
                restoreCommand.put("param", processor);
                restoreCommand.put("fileCommand", command);
                restoreCommand.put("key",
                        Constants.PolicyType.Restore + "-" + JS.i(command, "command_id"));

                // Stored under the key "Restore-<command_id>" in the policy user command list, so
                // the restore runs later from that queue.
                MDMWrapper.getInstance().getDB()
                                .safePushAs(
                Constants.Collections.PolicyUserCommandsList.toString(),
                        restoreCommand.optString("key"),
                                        restoreCommand.toString(),
                                          0);

                // Returns 411101 right after queuing, without opening anything.
                return 411101;
            }

            // A path still holding "[" is not opened and returns 411005.
            if (file.contains("[")){
                errorCode = 411005;
            } else {
                UserLog.append(UserLog.Type.NOTICE, "opening " + file);
                AppManager.openFile(ApplicationContext.getContext(), file);

                errorCode = 0;
            }
        } catch(java.io.FileNotFoundException e){
            _lastException = e;
            errorCode = 411001;
        } catch(Operation_Backup.BackupProcessException e) {
            _lastException = e.innerException;
            if (this._lastException.getClass().equals(InvalidParameterException.class)) {
                errorCode = 411006;
            }
        } catch(Exception e){
            _lastException = e;
        }
        return errorCode;
    }
    
    /**
     * Reads the four Touchdown parameters but performs no configuration and always returns 411005.
     */
    private int executeTouchdownConfiguration() {

        final String user_login = this.command.optString("parameter_UserId");
        final String user_pwd = this.command.optString("parameter_Password");
        final String user_email = this.command.optString("parameter_Email");
        final String user_server = this.command.optString("parameter_Server");
        // not supported
        return 411005;
    }
    
    /**
     * Deletes the files matching the given wildcard mask.
     * */
    private int process_DeleteFiles() {
        int errorCode = 0;
        
        try{
            String files = this.command.optString("data");
            // An empty mask returns 411028; unlike folder deletion, this path does not go through
            // getPortablePath.
            if (files.length() == 0){
                return 411028;
            }

            files = DriveRemap.remapDriveName(files);
            // The remapped mask is passed with the value 1; a refused write gives 411021 and any
            // other exception 411002, without setting _lastException.
            FileSystem.deleteWithWildcard(ApplicationContext.getContext(),
                    files,
                    1);
        } catch(WriteNotAllowedException e ){
            errorCode = 411021;
        } catch(Exception e ){
            errorCode = 411002;
        }
        
        return errorCode;
    }

    /**
     * Decodes the Base64 document, hands it to the wrapper for the user in parameter_data, and
     * then either records an async state or reports and removes the command.
     */
    private int process_pushDocumentToDevice(){
        int errorCode = 0;
        try {
            String userId = this.command.optString("parameter_data");
            String base64Content = this.command.optString("parameter_content");

            long fcid = this.command.optInt("command_id");

            // The decoded bytes are turned into text with the platform default charset.
            StringBuffer content = new StringBuffer(new String(Base64.decode(base64Content)));

            DocumentResult result = this._wrapper.pushDocument(userId, fcid, content);

            // A pending async result stores its status name and message on the command and returns
            // 411101, with no report sent and no row deleted.
            if (result.getAsyncStatus() != null){
                JS.putS(this.command, "async_status", (result.getAsyncStatus().name()));
                JS.putS(this.command, "message", result.getMessage());
                return 411101;
            }

            // The report is sent before the command row is deleted, so a failed upload leaves the
            // row in the commands table and the exception maps to an error code.
            sendReportToServer(userId, fcid, result);

            errorCode = result.getErrorCode();

            // On success the command's row is removed from the "commands" table by its _id, and
            // the result's own error code is returned.
            MDM.DB().delete("commands", (int)command._id);

        } catch(WriteNotAllowedException e ){
            _lastException =  e;
            errorCode = 411021;
        } catch(java.io.FileNotFoundException e){
            _lastException =  e;
            errorCode = 411001;
        } catch(TargetAlreadyExistException e){
            _lastException =  e;
            errorCode = 411011;
        } catch(Exception e ){
            UserLog.append(UserLog.Type.ERROR, "Error pushing document to device: " +
                    e);
            MDMWrapper.traceException(e);
            e.printStackTrace();
            _lastException =  e;
            errorCode = 411002;
        }

        return errorCode;
    }

    /**
     * Uploads the result body to push_report.php under the tag "fcid=errorCode="; for command 42
     * with code 0 the tag is "42=0=".
     */
    private void sendReportToServer(String userId, long fcid, DocumentResult result) throws Exception{
        MDMFileUpload fu = new MDMFileUpload(MDMLogger.LOG_TAG_MDM_DAEMON, this._wrapper);
        JSONObject serverURL = this._wrapper.getDB().find("server_url");
        if (null == serverURL){
            throw new Exception("Invalid server URL json object");
        }

        String remoteServer = serverURL.getString("url");
        String password = serverURL.getString("password");

        remoteServer = (remoteServer.endsWith("/mobile")) ?
                            remoteServer :
                          remoteServer + "/mobile";

        String serviceAddress = remoteServer + "/push_report.php";
        try {
            fu.uploadDocument(userId, new StringBuffer(result.getBody()), password, serviceAddress, fcid, "" + fcid + "=" + result.getErrorCode() + "=", true);
            // ServerErrorCount is passed 0 after a successful upload and 1 after a failure whose
            // message contains "500".
            MDM.DB().addLong(Constants.Keys.ServerErrorCount.name(), 0);
        } catch(Throwable e){
            // The inner catch keeps a failure while counting, such as a null message, from hiding
            // the upload error, which is always rethrown.
            try {

                if (e.getMessage().contains("500")) {
                    MDM.DB().addLong(Constants.Keys.ServerErrorCount.name(), 1);
                }
            } catch(Throwable t){}
            throw e;
        }
    }

    /**
     * Reports a result with a JSON error body for a command with a positive id, through the shared
     * wrapper; ids of 0 or below are skipped.
     */
    public static void report(String userId, long fcid, int errorCode, JSONObject error) throws Exception{
        if (fcid<=0){
            AppLog.w(TAG, "Do not send result for FCID<10 command");
            return;
        }
        MDMFileUpload fu = new MDMFileUpload(MDMLogger.LOG_TAG_MDM_DAEMON, MDMWrapper.getInstance());
        JSONObject serverURL = MDMWrapper.getInstance().getDB().find("server_url");
        if (null == serverURL){
            throw new Exception("Invalid server URL json object");
        }
        String remoteServer = serverURL.getString("url");
        String password = serverURL.getString("password");
        remoteServer = (remoteServer.endsWith("/mobile")) ?
                remoteServer :
                remoteServer + "/mobile";
        String serviceAddress = remoteServer + "/push_report.php";

        StringBuffer buffer = new StringBuffer(error.toString());
        // Upload failures are logged and not thrown here, but a missing server_url record still
        // throws before the upload.
        try {
            fu.uploadDocument(userId, buffer, password, serviceAddress, fcid, "" + fcid + "=" + errorCode + "=", false);
        } catch(Throwable t){
            AppLog.e(TAG, t.getMessage());
        }
    }
}
