/*
 * Installs and uninstalls APKs. downloadAndInstall fetches a remote APK into a fixed temp file in
 * a public folder and hands it to SAFE.installWithFallback. The two installAppUsingAFW entry
 * points drive the platform PackageInstaller in a fixed order: createSession opens a session,
 * writeSession streams the APK into it, and a commit method submits it with a PendingIntent
 * through which the system reports the outcome, either as an ACTION_INSTALL_COMPLETE broadcast or
 * by starting PoliciesActivity. Before each of these installs the file's MD5 is logged and an
 * inventory-change timestamp is stored.
 */
package com.norvivel.android.mdm.safeclient.filecommands;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.listeners.LooperHelper;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.tools.InstallWaitTimeoutException;
import com.norvivel.android.mdm.safeclient.base.tools.InvalidPackageException;
import com.norvivel.android.mdm.safeclient.base.tools.NonMarketAppException;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.Util;
import com.norvivel.android.mdm.safeclient.thirdparty.afw.ShortcutHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.PendingIntentHelper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SafeInstallationFailedException;
import com.norvivel.android.mdm.safeclient.ui.PoliciesActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppInstallationHelper {

    private static final String TAG = Constants.TAG_PREFFIX + "AIHR";
    /**
     * Copy chunk size for download; writeSession and calculateMD5 use their own, larger buffers.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * On Android 10 (Q) and later the file always goes under Util.getPublicFolder(). Below that,
     * it goes under the external public storage root, falling back to Util.getPublicFolder() when
     * that lookup throws or yields null. Null is returned only when that fallback itself throws.
     */
    private static File newFile(String destinationDir) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new File(Util.getPublicFolder(), destinationDir);
        } else {
            File destination = null;
            try {
                destination = Environment.getExternalStoragePublicDirectory("");
            } catch (Throwable i) { }
            if (destination == null) {
                try {
                    destination = new File(Util.getPublicFolder().getAbsolutePath());
                } catch (Throwable i) { return null; }
            }
            return new File(destination, destinationDir);
        }
    }

    /**
     * Streams the URL body into destination in BUFFER_SIZE chunks; Files.newOutputStream creates
     * the file or truncates an existing one. Any error propagates to the caller, and close errors
     * in finally are ignored, so a partial file can remain after a failed read.
     */
    private static void download(final String urlPath, File destination) throws Exception {
        URL url = new URL(urlPath);
        // Throws here when the host cannot be reached, before any file is opened; openStream below
        // makes its own connection for the actual read.
        url.openConnection().connect();
        InputStream inputStream = new BufferedInputStream(url.openStream());
        OutputStream os = null;

        try {
            os = Files.newOutputStream(destination.toPath());
            byte[] data = new byte[BUFFER_SIZE];
            int read_count;
            while ((read_count = inputStream.read(data)) != -1) {
                os.write(data, 0, read_count);
            }
            os.flush();
        } finally {
            if(os != null) {
                try{os.close();}catch(Exception i){}
            }
            if(inputStream != null) {
                try{inputStream.close();}catch(Exception i){}
            }
        }
    }

    /**
     * Downloads a remote apk and installs it, through Knox or falling back
     * to the package installer.
     */
    public static int downloadAndInstall(final MDMWrapper wrapper,
                                      final InstallationPayload payload,
                                      boolean useKnoxInstallation)
            throws FileNotFoundException,
            Settings.SettingNotFoundException,
            SecurityException,
            InstallWaitTimeoutException,
            NonMarketAppException,
            SafeInstallationFailedException,
            InvalidPackageException {
        File destination;
        try {
            // Every call uses the same file name, so a leftover copy is deleted first. Return
            // codes: 411038 when no location resolves, 411067 when resolving or deleting throws,
            // 411001 when the download fails, and 0 once the install has been handed off.
            destination = newFile("download.temp.apk");
            if (destination == null) {
                return 411038;
            }
            if (destination.exists()) {
                FileHelper.delete(destination);
            }
        } catch (Exception ex) {
            AppLog.w(TAG, "Error creating temp file:" + ex.getMessage());
            return 411067;
        }

        try {
            download(payload.getSource(), destination);
        } catch (Exception e) {
            AppLog.w(TAG, "Error downloading: " + e.getMessage());
            return 411001;
        }

        // The source is switched from the remote URL to the local path, so installWithFallback
        // reads the downloaded copy. Its exceptions propagate through the throws list instead of
        // becoming a code.
        payload.setSource(destination.getAbsolutePath());
        SAFE.installWithFallback(useKnoxInstallation, wrapper, payload);
        return 0;
    }

    /**
     * Opens a full-install session with automatic install location and returns its id. The
     * single-argument registerSessionCallback delivers events through a Handler bound to the
     * calling thread's Looper; LooperHelper.wake() runs first, and a failure there is only logged.
     * An IOException from createSession becomes an IllegalStateException, which ends the install
     * in the callers.
     */
    private static int createSession(PackageInstaller packageInstaller) {
        try {
            LooperHelper.wake();
        } catch (Throwable t) {
            AppLog.w(TAG, "Fatal error preparing looper:" + t.getMessage());
        }
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setInstallLocation(PackageInfo.INSTALL_LOCATION_AUTO);
        int sessionId;
        try {
            sessionId = packageInstaller.createSession(params);
        } catch (IOException e) {
            AppLog.w(TAG, "Fatal preparing session:" + e.getMessage(), e);
            throw new IllegalStateException("Unable to create install session", e);
        }
        AppLog.i(TAG, "package installer session: "+sessionId);

        final int createdSessionId = sessionId;
        // Logs every session event seen by this installer. When the session created here finishes,
        // whether it succeeded or not, the callback unregisters itself; events for other sessions
        // are only logged.
        packageInstaller.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override
            public void onCreated(int sessionId) {
                Log.v(TAG,  "SessionCallback#onCreate : " + sessionId);
            }

            @Override
            public void onBadgingChanged(int sessionId) {
                Log.v(TAG,  "SessionCallback#onBadgingChanged : " + sessionId);
            }

            @Override
            public void onActiveChanged(int sessionId, boolean active) {
                Log.v(TAG,  "SessionCallback#onActiveChanged : " + sessionId + ", boolean :" + active);
            }

            @Override
            public void onProgressChanged(int sessionId, float progress) {
                Log.v(TAG,  "SessionCallback#onProgressChanged :" + sessionId + ", " + progress);
            }

            @Override
            public void onFinished(int sessionId, boolean success) {

                Log.v(TAG,  "SessionCallback#onFinished : " + sessionId + ", boolean :" + success);
                if (sessionId == createdSessionId) {
                    packageInstaller.unregisterSessionCallback(this);
                }
            }
        });
        return sessionId;
    }

    /**
     * Copies the APK at path url into the session under the split name given by name, declaring
     * its length up front, or -1 (unknown) when url is not a regular file. fsync forces the bytes
     * to storage before the stream is closed and the session is committed. Any IOException,
     * including a missing file, abandons the session and is rethrown as IllegalStateException.
     */
    private static void writeSession(int sessionId,
                                    PackageInstaller packageInstaller,
                                    String name,
                                    String url) {
        OutputStream packageInSession = null;
        InputStream in = null;
        PackageInstaller.Session session = null;
        File file = new File(url);
        long sizeBytes = -1;
        if (file.isFile()) {
            sizeBytes = file.length();
        }
        try {
            session = packageInstaller.openSession(sessionId);
            in = new FileInputStream(url);
            packageInSession = session.openWrite(name, 0, sizeBytes);

            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                packageInSession.write(buffer, 0, c);
            }
            session.fsync(packageInSession);
        } catch (IOException e) {
            e.printStackTrace();
            if (session != null) {
                session.abandon();
            }
            throw new IllegalStateException("Unable to write install session " + sessionId, e);
        } finally {
            if (packageInSession != null) {
                try {
                    packageInSession.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (session != null) {
                session.close();
            }
        }
    }

    public static final String ACTION_INSTALL_COMPLETE = "com.norvivel.android.INSTALL_COMPLETE";

    /**
     * The session id serves as request code, so pending intents for different sessions stay apart;
     * FLAG_UPDATE_CURRENT makes a repeat for the same id reuse and refresh the existing one.
     */
    private static IntentSender createInstallIntentSender(Context context, int sessionId) {
        AppLog.i(TAG, "sessionId:"+sessionId);

        Intent intent = new Intent(ACTION_INSTALL_COMPLETE);
        PendingIntent pendingIntent = PendingIntentHelper.getBroadcast(
                context,
                sessionId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent.getIntentSender();
    }

    /**
     * The install runs asynchronously after commit, and its result arrives through the broadcast
     * sender. If the session cannot be reopened, the error is printed and the method returns
     * without committing, with nothing reported to the caller. Closing the handle afterwards does
     * not cancel the commit.
     */
    private static void commitSession(int sessionId,
                                     PackageInstaller packageInstaller,
                                     Context context) {
        PackageInstaller.Session session = null;
        try {
            try {
                session = packageInstaller.openSession(sessionId);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (session == null) {
                return;
            }
            AppLog.i(TAG, "commit "+sessionId);
            session.commit(createInstallIntentSender(context, sessionId));
        } finally {
            if (session !=  null) {
                session.close();
            }
        }
    }

    /**
     * Blocks only for the session steps plus a fixed one-second pause; it does not wait for the
     * install result. An MD5 failure is logged and ignored. AppInventoryChange is set to the
     * current time before installing, even if a later step throws IllegalStateException to the
     * caller.
     */
    public static void installAppUsingAFW(Context context,
                                          String apkFilePath) {
        try {
            String md5 = calculateMD5(new File(apkFilePath));
            AppLog.i(TAG, "MD5 " + apkFilePath + " " + md5);
        } catch (Throwable t) {
            AppLog.e(TAG, "error calculating MD5 of "+ apkFilePath +" =>" + t.getMessage());
        }
        MDMWrapper.getInstance().getDB().putLong(Constants.Keys.AppInventoryChange.toString(), System.currentTimeMillis());

        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        int sessionId = createSession(packageInstaller);
        AppLog.i(TAG, "AFW install session=" + sessionId + ":" + apkFilePath);
        writeSession(sessionId, packageInstaller, "APP", apkFilePath);
        AppLog.i(TAG, "AFW write session");
        commitSession(sessionId, packageInstaller, context);
        AppLog.i(TAG, "AFW commit session");

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) { }
    }

    /**
     * Passes no status receiver, so the outcome is never reported here; ShortcutHelper is told as
     * soon as the request is made, not once the package is gone.
     */
    public static void uninstallAppUsingAFW(Context context, String packageName) {
        PackageInstaller pi = context.getPackageManager().getPackageInstaller();
        pi.uninstall(packageName, null);
        ShortcutHelper.onApplicationUninstalled(packageName);
    }

    /**
     * Returns 32 lowercase hex digits, or null when MD5 is unavailable or the file is missing or
     * cannot be opened; a read error is rethrown as RuntimeException.
     */
    private static String calculateMD5(File updateFile) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            AppLog.w(TAG, "Exception while getting digest");
            return null;
        }

        InputStream is;
        try {
            if (!updateFile.exists()) {
                return null;
            }
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            AppLog.w(TAG, "Exception while getting FileInputStream");
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the value non-negative. toString(16) drops leading zeros, so a digest
            // starting 0x0a prints as 31 digits beginning 'a', and the %32s padding restores the
            // '0'.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                AppLog.w(TAG, "Exception on closing MD5 input stream");
            }
        }
    }

    /**
     * Same steps as installAppUsingAFW, but the result is delivered by starting PoliciesActivity
     * instead of sending a broadcast; activity supplies both the PackageInstaller and the context.
     */
    public static void installAppUsingAFWFromActivity(Activity activity,
                                          String apkFilePath,
                                          Activity resultActivity) {
        try {
            String md5 = calculateMD5(new File(apkFilePath));
            AppLog.i(TAG, "MD5 " + apkFilePath + " " + md5);
        } catch (Throwable t) {
            AppLog.e(TAG, "error calculating MD5 of "+apkFilePath+" =>" + t.getMessage());
        }
        MDMWrapper.getInstance().getDB().putLong(Constants.Keys.AppInventoryChange.toString(), System.currentTimeMillis());

        PackageInstaller packageInstaller = activity.getPackageManager().getPackageInstaller();
        int sessionId = createSession(packageInstaller);
        AppLog.i(TAG, "AFW install session=" + sessionId + ":"+apkFilePath);
        writeSession(sessionId, packageInstaller, "APP", apkFilePath);
        AppLog.i(TAG, "AFW write session");

        commitSessionFromActivity(sessionId, packageInstaller, activity, resultActivity);
        AppLog.i(TAG, "AFW commit session");

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) { }
    }

    /**
     * Returns silently when the session cannot be reopened. The status target is an activity
     * intent for PoliciesActivity carrying ACTION_INSTALL_COMPLETE and EXTRA_RETURN_RESULT,
     * launched with FLAG_ACTIVITY_NEW_TASK.
     */
    private static void commitSessionFromActivity(int sessionId,
                                      PackageInstaller packageInstaller,
                                      Context context, Activity activity) {
        PackageInstaller.Session session = null;
        try {
            try {
                session = packageInstaller.openSession(sessionId);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (session == null) {
                return;
            }
            AppLog.i(TAG, "commit "+sessionId);

            Intent broadcastIntent = new Intent(context, PoliciesActivity.class);
            broadcastIntent.setAction(ACTION_INSTALL_COMPLETE);
            broadcastIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From Android 12 (S) a PendingIntent must declare its mutability, and mutable lets
            // the installer add its status extras; below S it is mutable by default. Request code
            // 0 with no update flag means every commit here shares one PendingIntent.
            int flag = 0;
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
            {
                flag = PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 0,
                    broadcastIntent,
                            flag);
            session.commit(pendingIntent.getIntentSender());
        } finally {
            if (session !=  null) {
                session.close();
            }
        }
    }

}
