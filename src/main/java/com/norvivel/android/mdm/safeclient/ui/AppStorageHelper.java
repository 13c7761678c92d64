/*
 * Drives the install action for an app-store entry. A popup menu offers only the channels the App
 * record supports. The store and browser options open the app's href in a viewing activity. The
 * other options hand the app to a NotifyAppInstallRequest, which reports back through onFinish.
 * The direct option runs that request silently, so its outcome is never shown to the user.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.PopupMenu;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.appstorage.NotifyAppInstallRequest;
import com.norvivel.android.mdm.safeclient.appstorage.entity.App;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;

public class AppStorageHelper {
    private static final String TAG = Constants.TAG_PREFFIX + "ASH";

    /**
     * Builds the outcome text before checking silent: the success text when exception is null,
     * otherwise the failure text followed by the exception's localized message. A silent call then
     * drops the text without showing anything.
     */
    public static void onFinish(Activity a, Throwable exception, boolean silent) {
        String message =
                exception == null
                        ? a.getString(R.string.app_installed_ok)
                        :
                        a.getString(R.string.app_fail_to_install) + exception.getLocalizedMessage()
                ;
        if (silent) {
            return;
        }
        AppToast.makeText(18, a, message);
    }

    public static void UI_onPressedInstall(final Activity a, final App app, Button v) {
        AppLog.i(TAG, "Install starts ");
        PopupMenu popup = new PopupMenu(a, v);
        popup.getMenuInflater().inflate(R.menu.appstorage_install, popup.getMenu());
        MenuItem optionMDM = popup.getMenu().findItem(R.id.option_mdm);
        MenuItem optionGoogle = popup.getMenu().findItem(R.id.option_google);
        MenuItem optionBrowser = popup.getMenu().findItem(R.id.option_browser);
        MenuItem optionBackground = popup.getMenu().findItem(R.id.option_direct);
        // The managed option shows when the app carries either the MDM or the legacy flag, and
        // each other option depends on one flag, so an app with no flags gets a menu with no
        // visible items.
        optionMDM.setVisible(app.isHasMDM() || app.isHasLegacy());
        optionGoogle.setVisible(app.isHasPlay());
        optionBrowser.setVisible(app.isHasAPK());
        optionBackground.setVisible(app.isHasDirect());
        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        AppLog.i(TAG, "Installing with item " + item.getItemId());
                        // The store and browser options both open the same href. Only the direct
                        // option runs silent, and any other item runs with a result toast.
                        if (item.getItemId() == R.id.option_browser || item.getItemId() == R.id.option_google) {
                            openInUrl(a, app);
                        } else if (item.getItemId() == R.id.option_direct) {
                            downloadOrRequest(a, app, true);
                        } else {
                            downloadOrRequest(a, app, false);
                        }
                        return true;
                    }
                });
        popup.show();
    }

    private static void downloadOrRequest(final Activity a, App app, boolean silent) {
        try {

            NotifyAppInstallRequest request = new NotifyAppInstallRequest(a, a.getString(R.string.downloading), app, silent);
            // The completion callback captures the same silent flag, so onFinish shows a toast
            // only on the non-direct path.
            request.delegate = (Throwable x) -> onFinish(a, x, silent);
            request.execute("");


        } catch (Exception e) {
            // An exception while building or starting the request is only logged, so onFinish is
            // not reached for it and no toast appears.
            AppLog.e(TAG, e.getMessage(), e);
        }

    }

    private static void openInUrl(final Activity a, App app) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        AppLog.i(TAG, "trying to install is Market:" + app.href);
        // href is parsed as is. If it is null or no activity handles it, the failure is only
        // logged.
        try {
            intent.setData(Uri.parse(app.href));
            a.startActivity(intent);
        } catch (Exception e) {
            AppLog.e(TAG, e.getMessage(), e);
        }

    }
}
