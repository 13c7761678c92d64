package com.norvivel.android.mdm.safeclient.base.web;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.exceptions.io.TargetAlreadyExistException;
import com.norvivel.android.mdm.safeclient.base.exceptions.io.WriteNotAllowedException;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies a file the server offers for a file command (operations 2 and 3) from the server's
 * download.php to a path on the device. The counterpart of MDMFileUpload.
 */
public class MDMFileDownload {
    private static final String TAG = Constants.TAG_PREFFIX + "FileDownload";

    private final Context _context;
    private final String _logTag;
    private final String _originalFileName;
    private final String _imei;

    public MDMFileDownload(String logTag, MDMWrapper wrapper, String originalFileName) throws Exception {
        this._context = wrapper.getAppContext();
        this._logTag = logTag;
        this._originalFileName = originalFileName;
        this._imei = new MDMDeviceInfo(this._context).getIMEI();
    }

    /**
     * Asks the server for the file of command fcid (and its original name) and writes it to
     * destPath. An existing target is replaced only when overwrite is set; a 404 from the server
     * ends in FileNotFoundException.
     */
    public void downloadFileBlocking(String serverURL, String mystic, String destPath, boolean overwrite, long fcid) throws Exception {
        File target = new File(destPath);
        if (target.isDirectory()) {
            throw new TargetAlreadyExistException(destPath + " is a folder");
        }
        if (target.exists() && !overwrite) {
            throw new TargetAlreadyExistException(destPath);
        }
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new WriteNotAllowedException(parent.getAbsolutePath());
        }
        if (parent != null && !parent.canWrite()) {
            throw new WriteNotAllowedException(parent.getAbsolutePath());
        }

        HTTPURLParameter p = new HTTPURLParameter(serverURL + '/' + "download.php");
        p.addParameter("imei", _imei);
        p.addParameter("pwd", mystic);
        if (fcid > 0) {
            p.addParameter("id", String.valueOf(fcid));
        }
        if (_originalFileName != null) {
            p.addParameter("fn", _originalFileName);
        }

        byte[] data = new HTTPGetConnection(p).connect();

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(target, false);
        } catch (IOException e) {
            throw new WriteNotAllowedException(destPath + ": " + e.getMessage());
        }
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
        AppLog.i(TAG, "Downloaded " + data.length + " bytes to " + destPath);
        MDMLogger.writeInfo(_logTag, "<- " + destPath + " [OK]");
    }
}
