/*
 * Activates a kiosk app from a parameter JSON and records each step in a result JSON that
 * getResults exposes afterwards. execute downloads the APK and an optional wallpaper, and stores
 * the encrypted parameters as a file for the kiosk app. It then reinstalls the app through the
 * Knox application policy, enables Knox kiosk mode and waits for the app to confirm. executeV2
 * saves the parameters in the client database and compares the APK's version with the installed
 * one, then either hands off to COSU.apply or reinstalls only when needed before enabling Knox
 * kiosk mode. Both methods reset results at the start and turn any failure into status "error"
 * with a message.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.norvivel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.base.Release;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.KioskHelper;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.filecommands.FileHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.security.Util;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KNOX;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.SAFE;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;
import com.norvivel.android.mdm.safeclient.ui.UserLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.json.JSONObject;

public class Kiosk
{

    private static final String TAG = Constants.TAG_PREFFIX + "KSK";
    private static final String KIOSK_ICON_MASK = "icon_mask.png";
    /**
     * Destination name of the optional wallpaper download in the public folder.
     */
    private static final String KIOSK_WALLPAPER_PNG = "kiosk_wallpaper.jpg";
    private final Context context;
    private final JSONObject params;
    /**
     * Replaced at the start of each run, so results from different runs never mix.
     */
    private JSONObject results;
    private static final int BUFFER_SIZE = 1024;
    private static final long ONE_SECOND = 1000;
    /**
     * Number of one-second polls for the semaphore file, which makes execute wait at most about
     * sixty seconds.
     */
    private static final int TIMEOUT_TO_INSTALL = 60;
    private static final String MDM_KIOSK =  "MDM_KIOSK";

    /**
     * Resolves name inside the public folder and rejects any name whose normalized path leaves the
     * folder or equals it. "../x" resolves above the folder and "." resolves to the folder itself,
     * so both throw IllegalArgumentException. Every file this class writes, reads or deletes by
     * name goes through here.
     */
    private static File newFile(String name)
    {
        File folder = Util.getPublicFolder();
        File file = new File(folder, name);
        Path base = folder.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base))
        {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        return file;
    }

    private static void storeString(String data, String name) throws Exception
    {
        // Overwrites any existing file; the bytes use the platform default charset.
        File finalDestination = Kiosk.newFile(name);
        try (OutputStream writer = Files.newOutputStream(finalDestination.toPath()))
        {
            writer.write(data.getBytes());
        }
    }

    /**
     * Checks the destination before opening the connection, then copies the response in
     * BUFFER_SIZE chunks, writing only the count actually read each time. Returns the written
     * file.
     */
    private File download(String url, String destination) throws Exception
    {
        File finalDestination = Kiosk.newFile(destination);
        URL downloadingUrl = new URL(url);
        URLConnection conection = downloadingUrl.openConnection();
        conection.connect();

        try (InputStream input = new BufferedInputStream(conection.getInputStream());
             OutputStream output = Files.newOutputStream(finalDestination.toPath())) {
            byte data[] = new byte[BUFFER_SIZE];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();

            input.close();
        }
        return finalDestination;
    }

    public Kiosk(Context context, JSONObject parameters)
    {
        params = parameters;
        results = new JSONObject();
        this.context = context;
    }

    /**
     * Downloads the kiosk APK and the optional wallpaper, stores the encrypted
     * configuration and enables the Knox kiosk mode.
     */
    public final void execute()
    {
        results = new JSONObject();
        try
        {
            // apkUrl, localFile, configurationFilename and kioskPackage are required: getString
            // throws when one is missing and the run ends in the catch with status error.
            // backgroundUrl is optional.
            String url = params.getString("apkUrl");
            String background = params.optString("backgroundUrl","");
            String local = params.getString("localFile");

            MDMLogger.writeDebug(MDM_KIOSK, "downloading: " + url + " at " + local);
            download(url, local);
            results.put("downloaded",true);
            if (!background.isEmpty())
            {
                download(background, KIOSK_WALLPAPER_PNG);
            }

            // encrypt the configuration and store it for the kiosk application
            MDMLogger.writeDebug(MDM_KIOSK,"Encrypting parameters");
            // The whole parameter set is encrypted, not just the kiosk settings.
            String originalParameters = params.toString();
            ThreadSafeEncryptedNoSQLStorage securePref = ThreadSafeEncryptedNoSQLStorage.getInstance();
            String encrypted = securePref.encrypt(originalParameters);
            results.put("encrypted",true);

            String configFileName = params.getString("configurationFilename");
            MDMLogger.writeDebug(MDM_KIOSK, "Storing encrypted configuration");

            storeString(encrypted, configFileName  );
            results.put("stored",true);

            // get helpers:
            ApplicationPolicy ap = KNOX.getEnteprisePolicy(context).getApplicationPolicy();
            String kiosk_package_name = params.getString("kioskPackage");
            KioskMode kiosk = KNOX3.getKiosk();

            // newFile(local) rebuilds the same path that download wrote to.
            updateKioskApp(Kiosk.newFile(local), ap, kiosk_package_name, kiosk);

            MDMLogger.writeDebug(MDM_KIOSK, "Enabling kiosk mode with package=" + params.getString("kioskPackage"));

            SAFE.storeCurrentKiosk(context,kiosk_package_name); // keep the details for later

            kiosk.enableKioskMode(kiosk_package_name);

            results.put("kioskOperation", true);
            SAFE.setExtraKioskParameters(results,params,context, kiosk_package_name);

            // this will get an answer putting a semaphore file:
             for (int i= 0; i < TIMEOUT_TO_INSTALL ; i++)
             {
                 File f = context.getFileStreamPath(configFileName + ".done");

                 if ( !f.exists() )
                 {
                     Thread.sleep(ONE_SECOND);
                 }
                 else
                 {
                     break;
                 }
             }
             try
             {
                 // A missing semaphore or configuration file only sets its flag to false and never
                 // fails the run.
                 FileHelper.delete(context.getFileStreamPath(configFileName + ".done"));
                 results.put("semaphoreDeleted",true);
             }
             catch (Exception e) // file may not be present
             {
                 results.put("semaphoreDeleted",false);
             }

             try
             {
                 FileHelper.delete(Kiosk.newFile(configFileName));
                 results.put("configurationDeleted",true);
             }
             catch (Exception e) // file may not be present
             {
                 results.put("configurationDeleted",false);
             }

             UserLog.append(UserLog.Type.INFO, "Kiosk activation was applied");
             results.put("kioskActivated",true);

            results.put("status","success");

        }
        catch (Throwable e)
        {
            // Flags set before the failure, such as downloaded or stored, stay in results and show
            // how far the run got.
            AppLog.w(TAG, e.getMessage(), e);
            UserLog.append(UserLog.Type.INFO, "Kiosk activation was not applied 1: " + e);
            try
            {
                results.put("status", "error");
                results.put("message", e.toString());
            }
            catch (JSONException jsonError)
            {
                jsonError.printStackTrace();
            }
        }
    }
    /**
     * Returns the live object, which the next execute or executeV2 call replaces.
     */
    public final JSONObject getResults()
    {
        return results;
    }

    /**
     * Kiosk activation v2.0: downloads the kiosk APK, installs it only when needed
     * and enables the Knox kiosk mode; otherwise falls back to the native COSU mode.
     */
    public void executeV2()
    {
        results = new JSONObject();
        try
        {
            AppLog.i(TAG, "Kiosk activation v2.0 [BEGIN]");
            String configuration = params.toString();
            // store the configuration; it is removed again on failure
            String key = "kioskv2::" + Constants.Keys.RemotePayload;
            // Saved before any download. The catch removes it again on failure, and COSU.remove
            // deletes it when the kiosk is removed.
            MDMWrapper.getInstance().getDB().setString(key, configuration);

            String url = params.getString("apkUrl");
            String local = params.getString("localFile");

            File inputKioskApkFile = download(url, local);
            results.put("downloaded", true);
            // A true result means an install is needed: the APK's version differs from the
            // installed package's, or one of them could not be read.
            boolean instalationNeeded = checkSameVersion(inputKioskApkFile);
            results.put("stored", true);

            // The native path is taken when the ForceNativeKiosk entry is non-zero,
            // KNOX.isSamsungDevice() is false, or forceNative is set. COSU then writes into this
            // object's results, and the return skips the Knox steps, the APK deletion and the
            // success keys below.
            long oldCosuKioskInstalled = MDM.DB().getLong(Constants.Keys.ForceNativeKiosk.name(), 0);
            long forceUpdate = MDM.DB().getLong(Constants.Keys.ForceUpdateKiosk.name(), 0);
            if ( (oldCosuKioskInstalled != 0)
              || !KNOX.isSamsungDevice()
              || params.optBoolean("forceNative")
              ){
                COSU.apply(this, instalationNeeded, inputKioskApkFile.getAbsolutePath());
                return;
            }

            // get helpers:
            ApplicationPolicy ap = KNOX.getEnteprisePolicy(context).getApplicationPolicy();
            String kiosk_package_name = params.getString("kioskPackage");
            KioskMode kiosk = KNOX3.getKiosk();

            // Reinstalls when the versions differ, forceInstallation is set, the build is verbose,
            // or the ForceUpdateKiosk entry is positive.
            if (instalationNeeded || params.optBoolean("forceInstallation", false) || Release.VERBOSE || forceUpdate > 0)
            {
                updateKioskApp(inputKioskApkFile, ap, kiosk_package_name, kiosk);
            }
            else
            {
                // same version already installed: only ask it to reload its configuration
                JSONObject message = new JSONObject();
                message.put("command", "updateConfiguration");
                KioskHelper.notifyKioskApp(message);
            }
            SAFE.storeCurrentKiosk(context, kiosk_package_name); // keep the details for later
            kiosk.enableKioskMode(kiosk_package_name);

            results.put("kioskOperation", true);
            SAFE.setExtraKioskParameters(results,params,context, kiosk_package_name);

            // Opportunity for the Kiosk Application to call back running:
            Thread.sleep(5000);

            try
            {
                // Deletes the downloaded APK and records the outcome under configurationDeleted.
                FileHelper.delete(inputKioskApkFile);
                results.put("configurationDeleted",true);
            }
            catch (Exception e) // file may not be present
            {
                results.put("configurationDeleted",false);
            }

            UserLog.append(UserLog.Type.INFO, "Kiosk activation was applied");
            results.put("kioskActivated",true);

            results.put("status","success");
            AppLog.i(TAG, "Kiosk activation v2 [DONE]");

        }
        catch (Throwable e)
        {
            // Removing the payload means a failed activation leaves nothing stored under this key.
            MDMWrapper.getInstance().getDB().remove("kioskv2::" + Constants.Keys.RemotePayload);

            AppLog.w(TAG, e.getMessage(), e);
            UserLog.append(UserLog.Type.INFO, "Kiosk activation was not applied 3: "
                    + " " + e);
            try
            {
                results.put("status", "error");
                results.put("message", e.toString());
            }
            catch (JSONException jsonError)
            {
                jsonError.printStackTrace();
            }
            AppLog.i(TAG, "Kiosk activation v2 [ERROR]:" + e.getMessage());
        }
    }

    /**
     * Launches the current kiosk app, leaves kiosk mode and uninstalls the old package, with
     * one-second pauses between steps. Each of these steps tolerates failure, since the app may
     * not be installed. Only the install must succeed: a false result throws and aborts the
     * activation. installOnSDCard is required, and getBoolean throws without it.
     */
    private void updateKioskApp(File f, ApplicationPolicy ap, String kiosk_package_name, KioskMode kiosk) throws Exception {
        try
        {
            // start the kiosk app
            AppLog.w(TAG, "Launching kiosk app");
            ap.startApp(kiosk_package_name, "com.norvivel.android.mdm.kiosk.MainActivity");

        }
        catch (Throwable e)
        {
            AppLog.w(TAG, "Launching kiosk failed:" + e.getMessage());
        }
        Thread.sleep(ONE_SECOND);

        // disable and uninstall and reinstall it in a single go
        try
        {
            kiosk.disableKioskMode();
        }
        catch (Throwable e)
        {
            AppLog.w(TAG, "disabling kiosk mode:" + e.getMessage());
        }

        try
        {
            boolean res = ap.uninstallApplication(kiosk_package_name, false);
            AppLog.i(TAG, "uninstall previous kiosk = " + res);
        }
        catch (Throwable e)
        {
            AppLog.w(TAG, "uninstalling current kiosk just in case:" + e.getMessage());
        }
        Thread.sleep(ONE_SECOND);

        MDMLogger.writeDebug(MDM_KIOSK,"installing: " + f.getAbsolutePath() + " with installOnSdCard=" + params.getBoolean("installOnSDCard"));
        boolean installationResult = SAFE.installApplication(context, f.getAbsolutePath(), params.getBoolean("installOnSDCard"));

        results.put("installed", installationResult);
        AppLog.i(TAG, "kiosk installation returned " + installationResult);
        if (!installationResult)
        {
            throw new Exception("Installation not possible");
        }
        MDMLogger.writeDebug(MDM_KIOSK,"waiting some time to let the app install");
        Thread.sleep(ONE_SECOND);
    }

    /**
     * On API levels above P, a path not already under the public folder has its first 19
     * characters replaced by that folder's path. Otherwise the path is returned unchanged. A path
     * shorter than 19 characters makes substring throw.
     */
    private String Android11_addPublicPath(String path)
    {
        String result = path;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
        {
            // add the external storage at the beginning if it is not there, of
            // course
            String v11path = Util.getPublicFolder().getAbsolutePath();
            if (!path.startsWith(v11path))
            {
                // strip the 19-character "/storage/emulated/0" prefix
                String pathUnderStorageEmulated = path.substring(19);
                result = v11path + pathUnderStorageEmulated;
            }
        }
        return result;
    }
    /**
     * Reads the package name and versionCode from the APK archive, then looks up the installed
     * package with that name. Returns false only when the archive version is positive and equals
     * the installed one: archive 12 against installed 12 gives false, and against installed 11
     * gives true. An unreadable archive, or a package that is not installed (its lookup throws),
     * leaves the result true.
     */
    private boolean checkSameVersion(File f)
    {
        int newKioskVersion = -1;
        String newKioskPackageName = null;
        try {
            PackageInfo nif = context.getPackageManager()
                    .getPackageArchiveInfo(f.getAbsolutePath(), 0);
            if (nif != null) {
                newKioskPackageName = nif.packageName;
                newKioskVersion = nif.versionCode;
            }
        } catch (Throwable e) {
            Log.w(TAG,e.getMessage());
        }
        boolean instalationNeeded = true;
        if (newKioskVersion > 0 && newKioskPackageName != null)
        {
            Log.i(TAG, "Currently installed package:" + newKioskPackageName + " version:" + newKioskVersion);
            try
            {
                PackageInfo installed = context.getPackageManager()
                                          .getPackageInfo(newKioskPackageName, 0);
                if (installed != null && installed.versionCode == newKioskVersion)
                {
                    instalationNeeded = false;
                }
            } catch (Throwable e) {
                Log.w(TAG,e.getMessage());
            }
        }
        return instalationNeeded;
    }

    /**
     * Returns the live parameter object, from which COSU.apply reads its settings.
     */
    public JSONObject getParams()
    {
         return params;
    }
}
