/*
 * Shows the pending policy actions gathered from several local stores and keeps the list current
 * from a repeating loop. Each resume rebuilds the adapter and checks admin state, permissions and
 * location policy. Once the list is empty more than two seconds after a resume, the screen shows a
 * toast and finishes itself once. Permission and activity results are routed by request code to
 * helper classes, and installer status intents report the outcome of a package install.
 */
package com.norvivel.android.mdm.safeclient.ui;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.data.JSONCursor;
import com.norvivel.android.mdm.safeclient.base.exceptions.ViewNotFoundException;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.filecommands.LegacyBackupHelper;
import com.norvivel.android.mdm.safeclient.main.AdminGrantedHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.main.ScreenTimeoutHelper;
import com.norvivel.android.mdm.safeclient.security.NoSQLObject;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoliciesActivity extends LoopActivity {
    private final static String TAG = Constants.TAG_PREFFIX + "PLAT";
    /**
     * Request codes shared with the result handlers below, which also match the literals 105 and
     * 13241, so new codes must not reuse any of these.
     */
    public static final int ACCESS_LOCATION = 102;
    public static final int CHECK_BASIC_PERMISSIONS = 103;
    public static final int CHECK_CALENDAR_PERMISSIONS = 106;
    public static final int ACCESS_BACKGROUND_LOCATION = 109;
    private static final int PLAY_STORE_CODE = 101;
    public static final int REQUEST_CODE_WRITE_SETTINGS = 111;

    /**
     * Set through setLastPackageName and read by confirmPlayStore when the Play Store result
     * arrives.
     */
    private String lastPackageName;

    private PoliciesAdapter adapter;
    private JSONObject locationPermissions;
    private int numItems;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.i(TAG, "onCreate[BEGIN]");
        // The adapter stays null until createList runs in onResume; updateItems and onLoop both
        // read it.
        adapter = null;
        try {
            setContentView(R.layout.policies_activity);
            if (getIntent() != null) {
                AppLog.i(TAG, "Get intent " + getIntent().getAction());
                if (getIntent().getExtras() != null) {
                    // Logs the installer status extras when the activity is started with them.
                    AppLog.i(TAG, "With extras " + getIntent().getExtras().getInt(PackageInstaller.EXTRA_STATUS) + " " + getIntent().getExtras().getString(PackageInstaller.EXTRA_STATUS_MESSAGE));
                }
            }
        } catch (Exception e) {
            AppLog.w(TAG, e.toString());
        }

        addTop();

        AppLog.i(TAG, "onCreate[ENd]");
    }

    private boolean finished;
    private long resumedAt;
    @Override
    protected void onResume() {
        super.onResume();

        PolicyHelper.setActivity(this);
        // Each resume resets the finish guard and starts a new two-second grace period for the
        // empty-list check in onLoop.
        finished = false;
        resumedAt = System.currentTimeMillis();

        AppLog.i(TAG, "onResume[BEGIN]");
        try {

            // Steps run in this order; an exception in one skips the rest and is only printed.
            AdminGrantedHelper.check();
            PolicyHelper.checkBasicPermissions();
            PolicyHelper.removeNotification();
            createList();
            LocationPolicyManager.onPoliciesActivityResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.i(TAG, "onResume[END]");
    }

    /**
     * A new adapter is built on every resume, and item clicks forward the position to it with any
     * exception ignored.
     */
    private void createList() throws Exception {
        ListView theList = (ListView) ViewNotFoundException.findViewOrFail(this, R.id.policies_actions);

        adapter = new PoliciesAdapter(PoliciesActivity.this);
        theList.setAdapter(adapter);
        theList.setClickable(true);

        theList.setOnItemClickListener((arg0, view, position, id) -> {
            try {
               adapter.clickOnItem(position);
            } catch (Exception e) {
            }
        });
        // The first fill forces a refresh; loop updates pass false.
        updateItems(true);
    }

    /**
     * Lets callers off the UI thread refresh the list with a forced update.
     */
    public void UI_updateItems() {
        runOnUiThread(() -> updateItems(true));
    }

    @Override
    protected void onLoop() {
        updateItems(false);
        boolean isZero = adapter.list.size() == 0;
        if (isZero) {
            if (PolicyHelper.getCount() == 0) {
                PolicyHelper.removeNotification();
            }
        }
        if (System.currentTimeMillis() - resumedAt > 2000L) {
            if (isZero) {
                if (!finished) {
                    // Set before posting, so later loop runs do not post a second toast and
                    // finish.
                    finished = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppToast.makeText(14, PoliciesActivity.this, getString(R.string.no_pending_notifications));
                            finish();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        AppLog.i(TAG, "On new intent " + intent.getAction());
        // Only this action is handled; other intents are just logged.
        if ("com.norvivel.android.INSTALL_COMPLETE".equals(intent.getAction())) {
            int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
            String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
            AppLog.i(TAG,"status:" + status + " " + message);

            switch (status) {
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The user has to confirm the install.
                    Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                    // The installer needs the user's confirmation, so its own confirmation intent
                    // is started.
                    startActivity(confirmIntent);
                    break;
                case PackageInstaller.STATUS_SUCCESS:
                    AppToast.makeText(5, this, "Install succeeded!");
                    break;
                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    AppToast.makeText(6, this, "Install failed! " + status + ", " + message);
                    break;
                default:
                    AppToast.makeText(7, this,"Unrecognized status received from installer: " + status);
            }
        }
    }


    /**
     * Merges four sources into one array: the "value" array of policy_actions, then Notifications,
     * ApplicationVerifier and PolicyUserCommandsList, each item parsed from its stored JSON
     * string.
     */
    public void updateItems(boolean forceRefresh) {
        JSONCursor response = getW().getDB().find("policy_actions");
        JSONArray items = new JSONArray();
        if (null != response) {
            items = response.optJSONArray("value");
        }

        try {
            LinkedList<NoSQLObject> notifications = getW().getDB().getAll("Notifications");
            if (null != notifications) {
                for (NoSQLObject object : notifications) {
                    JSONObject jsonObject = new JSONObject(object.getValue());
                    // The array is created lazily because policy_actions may be missing or have no
                    // "value" array.
                    if (null == items) {
                        items = new JSONArray();
                    }
                    // The stored record id is added so the item carries it into the adapter.
                    jsonObject.put("_id", object.getId());
                    Constants.PolicyType type = PoliciesAdapter.getPolicy(jsonObject);
                    // BackupAndRestore notifications are deleted from the store while listing, so
                    // they never reach the list.
                    if (type == Constants.PolicyType.BackupAndRestore) {
                        getW().getDB().removeById("Notifications", object.getId());
                    } else {
                        items.put(jsonObject);
                    }
                }
            }

            String verifierCollection = Constants.Collections.ApplicationVerifier.toString();
            notifications = getW().getDB().getAll(verifierCollection);

            if (null != notifications) {
                for (NoSQLObject object : notifications) {
                    JSONObject jsonObject = new JSONObject(object.getValue());
                    if (null == items) {
                        items = new JSONArray();
                    }
                    items.put(jsonObject);
                }
            }

            String policyListCollection = Constants.Collections.PolicyUserCommandsList.toString();
            notifications = getW().getDB().getAll(policyListCollection);
            if (null != notifications) {
                for (NoSQLObject object : notifications) {
                    JSONObject jsonObject = new JSONObject(object.getValue());
                    if (null == items) {
                        items = new JSONArray();
                    }
                    items.put(jsonObject);
                }
            }

        } catch (Exception e) {
            // An error stops the merge, but whatever was gathered so far is still passed on.
            Log.w(TAG, e.getMessage(), e);
        }
        // Items can still be null here when policy_actions has no array and no store added
        // anything.
        adapter.setItems(items, forceRefresh);
    }


    public void onBackPressed() {

        // The notification is removed only when PolicyHelper reports nothing pending.
        if (PolicyHelper.getCount() == 0) {
            PolicyHelper.removeNotification();
        }

        ActivityHelper.goToDefault(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (permissions != null && grantResults != null) {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                final String permission = permissions[i];
                final int status = grantResults[i];

            }
        }
        switch (requestCode) {
            case CHECK_BASIC_PERMISSIONS:
                PolicyHelper.checkBasicPermissions();
                break;
            case CHECK_CALENDAR_PERMISSIONS:
                LegacyBackupHelper.onPermissionResult(this);
                break;
            case ACCESS_LOCATION:
                // Location is accepted only if every result is granted. An empty result array
                // is not accepted.
                int failed = 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        failed++;
                    }
                }
                // The length check matters because the loop above counts no failures on an empty
                // array.
                if (failed == 0 && grantResults.length > 0) {
                    LocationPolicyManager.UI_onAcceptPolicy(this);
                }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.i(TAG, "onActivityResult:" + requestCode + ":" + resultCode);

        // Routes each result to its helper by request code; unknown codes are ignored.
        switch (requestCode) {
            case PLAY_STORE_CODE:
                confirmPlayStore(resultCode);
                break;
            case 105:
                AntiDozeHelper.processResult(this);
                break;
            case ACCESS_BACKGROUND_LOCATION:
                LocationPolicyManager.onResultFromPermissions();
                break;
            case 13241:
                if (resultCode == RESULT_OK) {
                    // Only RESULT_OK sets the CanRequestPackageInstalls policy to false.
                    PolicyHelper.setPolicy(Constants.PolicyType.CanRequestPackageInstalls, false);
                }
                break;
            case REQUEST_CODE_WRITE_SETTINGS:
                // A negative value skips applying, including the -1 default for a missing key.
                long value = MDMWrapper.getInstance().getDB().getLong(Constants.Keys.ScreenTimeoutInSeconds.toString(), -1);
                if (value >= 0) {
                    ScreenTimeoutHelper.applyInSeconds((int) value);
                }
                break;
        }
    }

    /**
     * Logs the code and looks up lastPackageName; a package that is not installed raises
     * NameNotFoundException, which is caught.
     */
    private void confirmPlayStore(int resultCode) {
        try {
            AppLog.i(TAG, "received result code:" + resultCode);
            this.getPackageManager().getPackageInfo(lastPackageName, 1);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Must be called before the Play Store result arrives, since confirmPlayStore reads this
     * value.
     */
    public void setLastPackageName(String packageName) {
        this.lastPackageName = packageName;
    }



}
