/*
 * Uploads a single file, a wildcard-filtered directory or a whole directory tree to a server
 * endpoint over HTTP POST, using a resumable, chunked protocol. uploadFilesBlocking stores the
 * request settings in fields, and startUpload splits the path into a folder and a pattern before
 * walking it through uploadWithWildcardRecursive, which sends each file through uploadSingleFile.
 * For every file, isUploadNeeded first asks the server whether to send it and reads back an upload
 * ID and a resume offset, then uploadFileChunk posts chunks whose size grows on success and
 * shrinks on failure. Sizes, upload ID, chunk buffer and counters are instance fields, so
 * concurrent calls on one instance would overwrite each other's state.
 */
package com.norvivel.android.mdm.safeclient.base.web;

import android.content.Context;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.types.DateTime;
import com.norvivel.android.mdm.safeclient.base.fileio.DriveRemap;
import com.norvivel.android.mdm.safeclient.base.fileio.FileSystem;
import com.norvivel.android.mdm.safeclient.base.fileio.WildcardFileFilter;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.KioskHelper;
import com.norvivel.android.mdm.safeclient.base.tools.Algorithms;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.filecommands.FileHelper;
import com.norvivel.android.mdm.safeclient.main.MDMDeviceInfo;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.ui.UserLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Hashtable;

public class MDMFileUpload {
    private static final String TAG = Constants.TAG_PREFFIX + "FileUpload";

    /**
     * Response headers read back after the first request of each file: the upload ID used by every
     * chunk, and the byte offset from which the server wants the upload to resume.
     */
    private static final String MDM_HEADER_UPLOAD_ID = "MDM-UploadID";
    private static final String MDM_HEADER_START_RANGE = "MDM-Start-Range";


    /**
     * Only STATUS_DONE_FAILED is acted on: together with a stored exception it makes
     * uploadFilesBlocking rethrow.
     */
    private static final byte STATUS_NOT_STARTED = 0;
    private static final byte STATUS_STARTED = 1;
    private static final byte STATUS_UPLOADING = 2;
    private static final byte STATUS_DONE_OK = 3;
    private static final byte STATUS_DONE_FAILED = 4;

    private final Context _context;
    private final String _imei;
    private String _destServerURL = "";

    private long _fullFileSize = 0;
    private long _uploadedSize = 0;
    private String _uploadID = "";
    private final String _logTag;
    /**
     * Sent as the "pwd" parameter in every request made here.
     */
    private String _mystic = "";
    /**
     * Null when the caller passes fcid <= 0, in which case the "id" parameter is left out of every
     * request.
     */
    private String _fcid = null;
    private long _lastModified = 0;


    /**
     * Allocated at the 8 MiB maximum for each file sent in chunks; reads always fill it from index
     * 0, because the file offset is tracked in _uploadedSize.
     */
    private byte[] _chunkData = null;
    private Exception _lastKnownException = null;

    /**
     * Reset at the start of each startUpload. _filesQueued counts every file attempted, while
     * _filesTransfered counts only files actually sent in chunks, not files the server answered
     * "1" for.
     */
    private int _filesTransfered = 0;
    private int _filesFailed = 0;
    private int _filesQueued = 0;
    private boolean _deleteSource = false;
    private byte _status = STATUS_NOT_STARTED;

    public MDMFileUpload(String logTag, MDMWrapper wrapper) throws Exception {
        this._context = wrapper.getAppContext();
        this._logTag = logTag;
        this._imei = new MDMDeviceInfo(this._context).getIMEI();
    }

    /**
     * Returns true for an empty string because the loop never runs, so the caller checks the
     * length first.
     */
    private static boolean isNumeric(String str) {
        char[] chars = str.toCharArray();
        for (char aChar : chars) {
            if(!Character.isDigit(aChar)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blocks until the whole walk ends. For example, serverURL "x" gives the endpoint
     * "x/upload2.php". Because uploadSingleFile rethrows, the first failing file stops the walk,
     * and its exception is thrown from here.
     */
    public void uploadFilesBlocking(String sourceDir, String mystic, String serverURL,
									boolean allSubs, long fcid, boolean deleteSource) throws Exception {
        _destServerURL = serverURL + '/' + "upload2.php";
        _mystic = mystic;
        _deleteSource = deleteSource;
		if (fcid > 0) {
			_fcid  = String.valueOf(fcid);
		} else {
			_fcid = null;
		}
        _status = STATUS_STARTED;
        startUpload(sourceDir, allSubs);
        if (_status == STATUS_DONE_FAILED && _lastKnownException != null) {
            throw _lastKnownException;
        }
    }

    private void startUpload(String sourcePath, boolean allSubs) {

        _filesTransfered = 0;
        _filesQueued = 0;
        _filesFailed = 0;

        try {
            _status = STATUS_UPLOADING;

            String wildcardFilter = "*";
            sourcePath = deprecatedAllWildcard(sourcePath);

            if (sourcePath.indexOf('*') >= 0) {
                int last = sourcePath.lastIndexOf('/');
                if (last >= 0) {
                    wildcardFilter = sourcePath.substring(last + 1);
                    sourcePath = sourcePath.substring(0, last);
                }
            }

            uploadWithWildcardRecursive(sourcePath, wildcardFilter, allSubs);

            _status = STATUS_DONE_OK;
        } catch (Exception e) {
            _lastKnownException = e;
            _status = STATUS_DONE_FAILED;
        }
    }

    private String deprecatedAllWildcard(String sourcePath) {
        if (sourcePath.endsWith("*.*")) {
            int last = sourcePath.lastIndexOf('/');
            if (last >= 0)
                sourcePath = sourcePath.substring(0, last);
        }
        return sourcePath;
    }

    private void uploadWithWildcardRecursive(String srcFileName, String wildcardFilter, boolean allSubs) throws Exception {

        java.io.File file = new java.io.File(srcFileName);

        // This fixed name is replaced by a freshly generated audit log, which then goes through
        // the normal file path below.
        if (srcFileName.equals("/mdm_client_log.zip")) {
            AppLog.w(TAG, "Generating logs... [BEGIN]");
            file = AppLog.generateAuditLog();
            AppLog.w(TAG, "Generating logs... [END]");
            srcFileName = file.getAbsolutePath();

        }

        // The kiosk log is handed to KioskHelper along with the same endpoint and credentials, and
        // nothing is uploaded from here.
        if (srcFileName.equals("/mdm_kiosk_log.zip")) {
            AppLog.w(TAG, "### Generating kiosk logs... [BEGIN]");
            Log.d(TAG, "### Generating kiosk logs... [BEGIN]");

            KioskHelper kioskHelper = new KioskHelper(ApplicationContext.getContext());
            kioskHelper.sendCommand(srcFileName, _destServerURL, _imei, _mystic, _fcid);
            AppLog.w(TAG, "### Generating kiosk logs... [END]");
            Log.d(TAG, "### Generating kiosk logs... [END]");
            return;
        }

        if (!file.exists()) {
            AppLog.w(TAG, "[FILE DOES NOT EXIST]");
            throw new java.io.FileNotFoundException(srcFileName);
        }

        if (file.isDirectory()) {

            // Entries matched by the pattern are uploaded one by one, each with the server
            // existence check.
            java.io.File[] l = FileSystem.getFiles(srcFileName, new WildcardFileFilter(wildcardFilter, 1));
            if (l != null) {
                for (java.io.File aL : l) {
                    uploadSingleFile(aL.getAbsolutePath(), true);
                }
            }

            if (allSubs) {
                l = FileSystem.getFiles(srcFileName, new WildcardFileFilter("*", 2));
                if (l != null) {
                    for (java.io.File aL : l) {
                        // Recursion keeps the same pattern and forces allSubs, so the whole tree
                        // below is covered.
                        uploadWithWildcardRecursive(aL.getAbsolutePath(), wildcardFilter, true);
                    }
                }
            }

            // When allSubs is set, l holds the second listing, so a folder whose second listing is
            // empty is posted as a folder entry even if it had matching files. The path gets a
            // trailing slash, e.g. "/a/b" becomes "/a/b/".
            if (l == null || l.length == 0) {
                uploadSingleFolder(srcFileName.endsWith("/") ? srcFileName : (srcFileName + '/'));
            }
        } else {
            AppLog.w(TAG, "Upload single file:" + srcFileName);

            uploadSingleFile(srcFileName, true);
        }
    }

    private void uploadSingleFolder(String srcFileName) throws Exception {
        String response = uploadSingleFolderRequest(srcFileName);
        // The server answers "0" or "1" on success; any other reply, including an empty one, fails
        // the walk.
        if ("0".equals(response) || "1".equals(response)) {
            MDMLogger.writeInfo(_logTag, "-> " + srcFileName + " [OK]");
        } else {
            throw new Exception("Invalid server response on folder upload = " + response);
        }
    }

    private String uploadSingleFolderRequest(String srcFileName) throws Exception {
        // The trailing slash is what marks the request as a folder; the local path is remapped
        // through DriveRemap before it is sent.
        if (!srcFileName.endsWith("/")) {
            throw new Exception("Path doesn't end with /");
        }

        HTTPURLParameter p = new HTTPURLParameter(_destServerURL);
        p.addParameter("imei", _imei);
        p.addParameter("pwd", _mystic);
        p.addParameter("fn", DriveRemap.remapDriveNameBackWithAlias(_context, srcFileName));
		if (_fcid != null) {
			p.addParameter("id", _fcid);
		}

        HTTPPostConnection pc = new HTTPPostConnection(p, false);
        return pc.connect();
    }


    private void uploadSingleFile(String srcFileName, boolean checkIfExists) throws Exception {

        // _uploadedSize is zeroed before isUploadNeeded, which may then set it to the server's
        // resume offset.
        _filesQueued++;
        _uploadedSize = 0;
        FileInputStream fis = null;
        int symbolsRead = 0;
        try {
            java.io.File file = new java.io.File(srcFileName);
            if (!file.exists())
                throw new FileNotFoundException(srcFileName);

            _fullFileSize = file.length();
            _lastModified = file.lastModified();
            _uploadedSize = 0;
            String uploadNeeded = checkIfExists ? isUploadNeeded(srcFileName) : "0";

            int chunkSize = 0;
            int chunkStart = 1024 * 1024;
            int maxChunkSize = 8192 * 1024;

            // "1" means nothing needs sending, yet the file is still logged as OK and deleted if
            // requested. "0" starts the chunked transfer, and any other reply fails the file.
            switch (uploadNeeded) {
                case "1":
                    break;

                case "0":
                    if (_uploadID == null || _uploadID.length() == 0) {
                        throw new Exception("Upload ID is empty!");
                    }

                    _chunkData = new byte[maxChunkSize];


                    // Example: 20 MiB remaining starts at 1 MiB, while 5 MiB remaining is sent as
                    // a single 5 MiB chunk.
                    chunkSize = _fullFileSize - _uploadedSize > maxChunkSize ? chunkStart : (int) (_fullFileSize - _uploadedSize);
                    int tries = 0;
                    fis = new FileInputStream(file);

                    // Skips ahead to the resume offset the server returned.
                    FileHelper.skip(fis, _uploadedSize);

                    // only a non-zero numeric server response finishes the upload
                    while (true) {
                        // Reaching the file size without a numeric completion reply is an error. A
                        // zero-length file hits this at once, since 0 >= 0.
                        if (_uploadedSize >= _fullFileSize) {
                            fis.close();
                            throw new Exception("Unexpected size uploaded bigger than actual file size!");
                        }

                        // read may return fewer bytes than chunkSize; uploadFileChunk sends
                        // exactly the count returned.
                        symbolsRead = fis.read(_chunkData, 0 /* since we use the updated filesize as address */, chunkSize);
                        try
                        {
                            String upload_issue_solution = uploadFileChunk(symbolsRead);
                            // On "0" the offset advances. A success right after a retry only
                            // resets tries; otherwise the size doubles, e.g. 1, 2, 4, then a cap
                            // of 8 MiB.
                            if (upload_issue_solution.equals("0")) {
                                _uploadedSize += symbolsRead;
                                if (tries > 0) {
                                    tries = 0;
                                } else {
                                    chunkSize = Math.min(maxChunkSize, chunkSize << 1); // (x2) until maxChunkSize
                                }
                            } else if (upload_issue_solution.length() > 0 && isNumeric(upload_issue_solution)) {
                                _uploadedSize = _fullFileSize;
                                break;
                            } else {
                                throw new Exception("Unknown server response = " + upload_issue_solution);
                            }
                        } catch (Exception e) {
                            // Only failures at the 1 MiB floor raise tries. Trace: the counter
                            // goes 1, 2, 3, and a fourth consecutive floor failure rethrows.
                            if (tries >= 3) {
                                fis.close();
                                throw e;
                            }
                            // retry with a smaller chunk from the last confirmed position
                            chunkSize = Math.max(chunkStart, (chunkSize >> 2));
                            fis.close();
                            // The failed read already moved the stream, so it is reopened and
                            // skipped back to the last confirmed offset.
                            fis = new FileInputStream(file);
                            FileHelper.skip(fis, _uploadedSize);
                            if (chunkSize == chunkStart) {
                                tries++;
                            }
                        }

                        // Waits one second before every next request, after successes and failures
                        // alike.
                        Thread.sleep(1000);
                    }
                    _filesTransfered++;
                    break;
                default:
                    throw new Exception("Unknown server response = " + uploadNeeded);
            }

            // Deletion runs for both the "1" and the "0" outcome.
            if (_deleteSource) {
                FileSystem.deleteFile(this._context, srcFileName, false);
                MDMLogger.writeInfo(_logTag, "-> " + srcFileName + " [OK-DELETED]");
            } else {
                MDMLogger.writeInfo(_logTag, "-> " + srcFileName + " [OK]");
            }
            UserLog.append(UserLog.Type.INFO, "-> " + srcFileName);

        } catch (Exception e) {
            AppLog.w("Upload error", e.getMessage());
            _filesFailed++;
            MDMLogger.writeException(this._context, _logTag, "-> " + srcFileName + " [FAILED]", e);
            _lastKnownException = e;
            UserLog.append(UserLog.Type.ERROR, "-> " + srcFileName + " Failed");
            throw e;
        } finally {
            // A failure to close is only recorded and is not thrown.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    _lastKnownException = e;
                    _status = STATUS_DONE_FAILED;
                }
            }
        }
    }

    /**
     * Sends the file's metadata and returns the server's decision string. The two header names are
     * registered with empty values and read back after connect(); _uploadID takes whatever value
     * the map then holds.
     */
    private String isUploadNeeded(String srcFileName) throws Exception {
        HTTPMultiFormDataParameter p = new HTTPMultiFormDataParameter(_destServerURL);
        p._headersToReceive = new Hashtable<>();
        p._headersToReceive.put(MDM_HEADER_UPLOAD_ID, "");
        p._headersToReceive.put(MDM_HEADER_START_RANGE, "");

        p.addParameter("imei", _imei);
        p.addParameter("pwd", _mystic);
        p.addParameter("fn", DriveRemap.remapDriveNameBackWithAlias(_context, srcFileName));
		if (_fcid != null) {
			p.addParameter("id", _fcid);
		}
        p.addParameter("filesize", String.valueOf(_fullFileSize));
        if (_uploadedSize > 0) {
            p.addParameter("delta_start", String.valueOf(_uploadedSize));
        }

		// The file's last-modified time is sent in the format used by DateTime.formatMDMTime.
		p.addParameter("modified", DateTime.formatMDMTime(_lastModified));

        HTTPPostConnection pc = new HTTPPostConnection(p, false);
        String result = pc.connect();

        _uploadID = p._headersToReceive.get(MDM_HEADER_UPLOAD_ID);
        String sRange = p._headersToReceive.get(MDM_HEADER_START_RANGE);
        if ((sRange != null) && sRange.length() > 0) {
            // A non-numeric header value throws NumberFormatException, which fails the file.
            _uploadedSize = Long.parseLong(sRange);
        }
        return result;
    }

    /**
     * The range is inclusive: offset 1048576 with 1048576 bytes read gives
     * "bytes=1048576-2097151". The MD5 covers exactly the bytes sent.
     */
    private String uploadFileChunk(long symbolsRead) throws Exception {

        HTTPMultiFormDataParameter p = new HTTPMultiFormDataParameter(_destServerURL);

        p.addParameter("imei", _imei);
        p.addParameter("pwd", _mystic);
        p.addParameter("uploadid", _uploadID);
        p.addParameter("md5checksum", Algorithms.generateHashMD5(_chunkData, (int) symbolsRead));
        String content_range = "bytes=" + _uploadedSize + "-" + (_uploadedSize + symbolsRead - (long) 1);
        p.addParameter("range", content_range);
        p.addDataParameter("str", "file", _chunkData, (int) symbolsRead);
        p.addParameter("ts", DateTime.formatMDMTime(System.currentTimeMillis()));
        HTTPPostConnection pc = new HTTPPostConnection(p, false);

        AppLog.w(TAG, "uploadFileChunk " + _destServerURL + " " + content_range);
        return pc.connect();
    }

    /**
     * Queues the document with JobUploadManager, passing the arguments in a different order from
     * this signature, and drains the queue right away only when flush is true.
     */
    public void uploadDocument(String srcFileNme, StringBuffer inputStream, String destFolder, String destFileName, long fcid, String mystic, boolean flush) throws Exception {
		JobUploadManager.push(_imei, destFolder, fcid, srcFileNme, inputStream, destFileName, mystic);
        if (flush) {
            JobUploadManager.flush();
        }
	}
}
