package com.norvivel.android.mdm.safeclient.appstorage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.norvivel.android.mdm.safeclient.appstorage.entity.App;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.base.receivers.PeriodicScheduler;
import com.norvivel.android.mdm.safeclient.base.web.HTTPPostConnection;
import com.norvivel.android.mdm.safeclient.base.web.HTTPURLParameter;
import com.norvivel.android.mdm.safeclient.filecommands.AppInstallationHelper;
import com.norvivel.android.mdm.safeclient.filecommands.DelayedInstallationHelper;
import com.norvivel.android.mdm.safeclient.filecommands.InstallationPayload;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.KNOX;

import java.util.function.Consumer;

/**
 * Carries out an install picked in the catalogue. The direct (silent) request, or an app the
 * server cannot install for us, downloads the app's direct URL and installs it; otherwise the
 * server is asked to install the app through its mdm_url (or the legacy appstorage.php href) and
 * a connection is forced so the install command it queues arrives. The delegate gets null on
 * success, else the failure.
 */
public class NotifyAppInstallRequest extends AsyncTask<String, String, Throwable> {

    private static final String TAG = Constants.TAG_PREFFIX + "NAIR";

    public Consumer<Throwable> delegate = null;
    private final Activity mActivity;
    private final String mMessage;
    private final App mApp;
    private final boolean mSilent;
    private ProgressDialog mDialog = null;

    public NotifyAppInstallRequest(Activity activity, String message, App app, boolean silent) {
        mActivity = activity;
        mMessage = message;
        mApp = app;
        mSilent = silent;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDialog = new ProgressDialog(mActivity);
        mDialog.setTitle(mApp.title);
        mDialog.setMessage(mMessage);
        mDialog.show();
    }

    @Override
    protected Throwable doInBackground(String... params) {
        try {
            if (mSilent || !(mApp.isHasMDM() || mApp.isHasLegacy())) {
                downloadAndInstall();
            } else {
                requestFromServer();
            }
            return null;
        } catch (Throwable t) {
            AppLog.e(TAG, "install of " + mApp.appID + " failed: " + t.getMessage(), t);
            return t;
        }
    }

    private void downloadAndInstall() throws Exception {
        AppLog.i(TAG, "downloading " + mApp.getDirectUrl());
        InstallationPayload payload = new InstallationPayload(mApp.getDirectUrl(), 0, DelayedInstallationHelper.Target.Device);
        int errorCode = AppInstallationHelper.downloadAndInstall(MDMWrapper.getInstance(), payload, KNOX.isSamsungDevice());
        if (errorCode != 0) {
            throw new Exception(" (" + errorCode + ")");
        }
    }

    private void requestFromServer() throws Exception {
        String url = mApp.isHasMDM() ? mApp.mdmUrl : mApp.href;
        HTTPPostConnection connection = new HTTPPostConnection(new HTTPURLParameter(url), false);
        String result = connection.connect();
        AppLog.i(TAG, "install request " + url + " => " + result);
        MDMWrapper.forceConnection(mActivity, PeriodicScheduler.Source.OnUserRequest, false);
    }

    @Override
    protected void onPostExecute(Throwable result) {
        super.onPostExecute(result);
        mDialog.dismiss();
        delegate.accept(result);
    }
}
