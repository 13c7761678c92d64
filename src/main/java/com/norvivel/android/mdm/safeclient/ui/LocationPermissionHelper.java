/*
 * Walks the user toward granting background location from the policies screen. If already granted,
 * the LocationPermissions policy flag is cleared; if Android says a rationale is due, a dialog
 * offers cancel, which also clears the flag, or a jump to location settings; otherwise the
 * permission is requested directly. Both outward paths use request code 109, so results reach the
 * activity's result callbacks under that code.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

public class LocationPermissionHelper {
    public static void request(PoliciesActivity context) {
        // Already granted: clear the flag and show nothing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            PolicyHelper.setPolicy(Constants.PolicyType.LocationPermissions, false);
            return;
        }
        // shouldShowRequestPermissionRationale is true after an earlier denial that did not block
        // further prompts.
        if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.message_error))
                    .setMessage(context.getString(R.string.policy_enable_gps_app))
                    .setNegativeButton(context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            PolicyHelper.setPolicy(Constants.PolicyType.LocationPermissions, false);
                        }
                    })
                    .setPositiveButton(context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Opens the device's location source settings rather than the app's
                            // permission page.
                            context.startActivityForResult(intent, 109);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        } else {
            // Request permissions if not already granted
            context.requestPermissions(getPermissions(), 109);
        }

    }

    /**
     * Only background location is requested here.
     */
    private static String[] getPermissions() {
        return new String[]{
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        };
    }

}
