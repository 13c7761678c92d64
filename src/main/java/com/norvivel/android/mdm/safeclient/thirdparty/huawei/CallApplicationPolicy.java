package com.norvivel.android.mdm.safeclient.thirdparty.huawei;

import android.content.ComponentName;
import android.content.pm.PackageInfo;

import com.huawei.android.app.admin.DeviceApplicationManager;
import com.huawei.android.app.admin.DevicePackageManager;
import com.norvivel.android.mdm.safeclient.base.ApplicationContext;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDMClient;
import com.norvivel.android.mdm.safeclient.base.UpdateHelper;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.base.tools.AppManager;
import com.norvivel.android.mdm.safeclient.base.tools.InstallWaitTimeoutException;
import com.norvivel.android.mdm.safeclient.base.tools.InvalidPackageException;
import com.norvivel.android.mdm.safeclient.base.tools.MDMLogger;
import com.norvivel.android.mdm.safeclient.filecommands.DelayedInstallationHelper;
import com.norvivel.android.mdm.safeclient.filecommands.InstallationPayload;
import com.norvivel.android.mdm.safeclient.helpers.Android10Helper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.ui.MainActionHelper;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Application install, uninstall and list policies. Install and uninstall try the vendor API first
 * and fall back to AppManager.
 */
public class CallApplicationPolicy extends Call {

    public CallApplicationPolicy(Payload payload, JSONObject resultAsObject, String function, JSONObject parms) {
        super(payload, resultAsObject, function, parms);
    }

    @Override
    public Call execute() throws Exception{

        ComponentName admin = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        DeviceApplicationManager appMan = new DeviceApplicationManager();     // Application Manager
        DevicePackageManager deviceManager = new DevicePackageManager();


        DelayedInstallationHelper.Target target = DelayedInstallationHelper.Target.Device;
        // The file command id is used as the reference when an install payload is built.
        int ref = getPayload().getFileCommandId();
        if (is("installApplication")) {
            // The path is mapped to a local path before the archive is parsed.
            String path = Android10Helper.addLocalPath(getS("apkFilePath"), false);
            return manageInstall(admin, ref, deviceManager, path, target);
        } else if (is("uninstallApplication")) {
            uninstallWithFallback(admin, deviceManager, target);

        } else if (is("wipeApplicationData")) {
            deviceManager.clearPackageData(admin, getS("packageName"));
        } else if (is("applyWhitelist")) {
            // "applications" is read with getComaArray while "packages" is read with getArray;
            // keep the helper that matches each parameter.
            deviceManager.addInstallPackageWhiteList(admin, getComaArray(getS("applications")));
        } else if (is("deleteWhitelist")) {
            // Removes every entry currently on the whitelist. When the manager returns null,
            // nothing is removed and the call still succeeds.
            List<String> list = deviceManager.getInstallPackageWhiteList(admin);
            if (list != null) {
                deviceManager.removeInstallPackageWhiteList(admin, new ArrayList<String>(list));
            }
            setSuccess(null);
        } else if (is("addPersistentApp")) {
            appMan.addPersistentApp(admin, getComaArray(getS("packageNames")));
        } else if (is("removePersistentApp")) {
            appMan.removePersistentApp(admin, getComaArray(getS("packageNames")));
        } else if (is("requestProtectedApps")) {
            boolean show = getB("show");
            // The policy is stored before the forced connection, so that connection sees the new
            // value.
            PolicyHelper.setPolicy(Constants.PolicyType.RequestHuaweiProtectedApp, show);
            MainActionHelper.forceConnection(ApplicationContext.getContext(), PeriodicScheduler.Source.OnRequestProtectedApps);
        } else if (is("disableInstallSource")) {
            deviceManager.disableInstallSource(admin, getArray(getS("packages")));
        } else if (is("applyMandatoryList")) {
            ArrayList<String> list = getComaArray(getS("applications"));
            AppLog.i(TAG, "list of:" + list.size());
            for (String s : list) {
                AppLog.i(TAG, "adding this to package: [" + s + "]");
            }
            deviceManager.addDisallowedUninstallPackages(admin, list);
            setSuccess(null);
        } else if (is("setEnableApplication")) {
            // Enabling removes this single package from the disallowed-running list;
            // setDisableApplication adds it.
            String packageName = getS("packageName");
            ArrayList<String> list = new ArrayList<>();
            list.add(packageName);
            appMan.removeDisallowedRunningApp(admin, list);
            setSuccess(null);
        } else if (is("deleteBlacklist")) {
            // Clears both the disallowed-running list and the install blacklist. Null or empty
            // lists skip the removal call, and success is reported either way.
            List<String> toRemoveList = appMan.getDisallowedRunningApp(admin);
            if ((toRemoveList != null) && (toRemoveList.size() > 0)) {
                appMan.removeDisallowedRunningApp(admin, toRemoveList);
            }
            List<String> blackList = appMan.getInstallPackageBlackList(admin);
            if ((blackList != null) && (blackList.size() > 0)) {
                appMan.removeInstallPackageBlackList(admin, new ArrayList<String>(blackList));
            }
            setSuccess(null);
        } else if (is("setDisableApplication")) {
            String packageName = getS("packageName");

            ArrayList<String> list = new ArrayList<>();
            list.add(packageName);
            appMan.addDisallowedRunningApp(admin, list);
            setSuccess(null);
        } else if (is("applyBlacklist")) {
            mustBeTrue(appMan.addInstallPackageBlackList(admin, getComaArray(getS("applications"))));
        } else if (is("addPersistentApp")) {
            appMan.addPersistentApp(admin, getArray(getS("packages")));
        } else if (is("addDisallowedRunningApp")) {
            appMan.addDisallowedRunningApp(admin, getArray(getS("packages")));
        } else if (is("addIgnoreFrequentRelaunchAppList")) {
            mustBeTrue(appMan.addIgnoreFrequentRelaunchAppList(admin, getArray(getS("apps"))));
        } else {
            setFailure(Call.ErrorTag.UnknownFunction);
            getPayload().setErrorCode(411005);
        }
        return this;
    }


    private Call manageInstall(ComponentName admin, int ref, DevicePackageManager deviceManager, String path, DelayedInstallationHelper.Target target) {

        PackageInfo pi = getPayload().getContext().getPackageManager().getPackageArchiveInfo(path, 0);
        // getPackageArchiveInfo returns null when the file is not a parseable APK. The call then
        // fails with 411006 and no install is attempted.
        if (pi == null) {
            // invalid package.
            getPayload().setErrorCode(411006);
            setFailure(Call.ErrorTag.BadRequest);
            return this;
        }

        AppLog.i(TAG, "pi.packageName:" + pi.packageName + " target:" + target + " current:" + ApplicationContext.getContext().getPackageName());

        InstallationPayload installPayload = InstallationPayload.build(path, pi.packageName, ref, target, false);
        installWithFallback(admin, deviceManager, installPayload);

        return this;
    }

    private void installWithFallback(ComponentName admin, DevicePackageManager deviceManager, InstallationPayload payspace) {

        // check first if the package being installed is this client itself
        if (UpdateHelper.isTheSamePackage(payspace.getSource(), getPayload().getContext())) {
            // No install is attempted here for this client's own package; the call simply reports
            // success.
            setSuccess(null);
            return;
        } else {
            try {
                deviceManager.installPackage(admin, payspace.getSource());
                setSuccess(null);
                return;
            } catch (Exception exc) {
                // Any vendor failure, including an Error from a missing vendor class, falls
                // through to the AppManager path below.
                MDMLogger.writeWarning(getClass().getCanonicalName(), "Cannot install (Ex:" + exc.toString() + ")");
            } catch (Throwable exc) {
                MDMLogger.writeWarning(getClass().getCanonicalName(), "Cannot install (Th:" + exc.toString() + ")");
            }
        }


        try {
            // also, remapping to the proper internal source
            payspace.setSource(Android10Helper.addLocalPath(getS("apkFilePath"), false));
            payspace.remapAsFile(false);
            AppManager.installApplication(getContext(), payspace);
            setSuccess(null);
        } catch (FileNotFoundException exc) {
            getPayload().setErrorCode(411001);
            setFailure(Call.ErrorTag.FileNotFound);
        } catch (InvalidPackageException ipe) {
            getPayload().setErrorCode(411006);
            setFailure(Call.ErrorTag.FileNotFound);
        } catch (SecurityException exc) {
            getPayload().setErrorCode(411008);
            setFailure(Call.ErrorTag.SecurityException, exc.toString());
        } catch (InstallWaitTimeoutException e) {
            DelayedInstallationHelper.processTimeoutException(getPayload().getContext(), Constants.PolicyType.InstallAplication, e);
            getPayload().setAsyncStatus(Payload.Async.WAIT_USER_APP_INSTALL);
        }

    }

    private void uninstallWithFallback(ComponentName admin, DevicePackageManager deviceManager, DelayedInstallationHelper.Target target)   {

        final String pkg = getS("packageName");
        // Either of this client's package names triggers self-uninstall, and the call returns
        // without setting success or failure.
        if (pkg.equals("com.norvivel.android.mdm.safeclient") ||
                pkg.equals("com.norvivel.android.mdm.client")) {
            // if anyone is trying to remove me...
            MDMClient.uninstallMe(false);
            return;
        }

        try {
            // If the vendor call throws anything, the fallback below uses AppManager with the
            // payload's file command id and this call's reference.
            deviceManager.uninstallPackage(admin, getS("packageName"), getB("keepDataAndCache"));
            return;
        } catch (Exception exc) {
            MDMLogger.writeWarning(getClass().getCanonicalName(), "Cannot uninstall using Huawei (Ex:" + exc.toString() + ")");
        } catch (Throwable exc) {
            MDMLogger.writeWarning(getClass().getCanonicalName(), "Cannot uninstall using Huawei (Th:" + exc.toString() + ")");
        }

         normalUninstallCommand(pkg, getReference(), target);

    }

    private void normalUninstallCommand(String pkg, String reference, DelayedInstallationHelper.Target target) {
        try {
            AppManager.uninstallApplication(getContext(), pkg, getPayload().getFileCommandId(), reference, target);
            setSuccess(null);
        } catch (SecurityException exc) {
            setFailure(Call.ErrorTag.SecurityException, exc.toString());
            getPayload().setErrorCode(411008);
        }
    }

}
