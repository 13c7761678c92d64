package com.norvivel.android.mdm.safeclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.MDM;
import com.norvivel.android.mdm.safeclient.main.ScreenTimeoutHelper;
import com.norvivel.android.mdm.safeclient.ui.preferences.PolicyHelper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * A pending policy action raises notification 1017, which opens the list of actions; an item
 * click starts what the item asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class PoliciesActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        NewProcess.store();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void notificationOpensTheListAndAnItemStartsItsAction() throws Exception {
        // a five-minute screen timeout needs the right to write settings, so it waits for the user
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        int op = AppOpsManager.strOpToOp(AppOpsManager.OPSTR_WRITE_SETTINGS);
        shadowOf(appOps).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ScreenTimeoutHelper.applyInMinutes(5);
        assertTrue(PolicyHelper.notifyUser());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1017);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.policies_applied_title), notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PoliciesActivity.class.getName(), open.getComponent().getClassName());

        PoliciesActivity screen = Robolectric.buildActivity(PoliciesActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("shown notification is removed", shadowOf(manager).getNotification(1017));

        ListView list = screen.findViewById(R.id.policies_actions);
        int writeSettings = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (app.getString(R.string.policy_write_settings).equals(row.getText().toString())) {
                writeSettings = i;
            }
        }
        assertTrue("write settings item listed", writeSettings >= 0);

        list.performItemClick(null, writeSettings, writeSettings);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        assertEquals(PoliciesActivity.REQUEST_CODE_WRITE_SETTINGS, started.requestCode);

        // allowed and back: the waiting timeout is set
        shadowOf(appOps).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(300000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void aDownloadedAppIsInstalledAndTheInstallerAnswersThePoliciesScreen() throws Exception {
        File apk = new File(app.getFilesDir(), "notes.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        JSONObject item = new JSONObject()
                .put("type", Constants.PolicyType.InstallDownloadedApp.toString())
                .put("key", "InstallDownloadedApp-1")
                .put("packageName", "com.example.notes")
                .put("downloadFile", apk.getAbsolutePath());
        MDM.DB().safePushAs(Constants.Collections.PolicyUserCommandsList.toString(), "InstallDownloadedApp-1", item.toString(), 0);

        PoliciesActivity screen = Robolectric.buildActivity(PoliciesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.policies_actions);
        int install = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.getString("key").equals(((JSONObject) list.getAdapter().getItem(i)).optString("key"))) {
                install = i;
            }
        }
        list.performItemClick(null, install, install);

        // the install runs on its own thread and marks the item processed once committed
        for (int i = 0; i < 200 && !processed(item.getString("key")); i++) {
            Thread.sleep(50);
        }
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
        shadowOf(Looper.getMainLooper()).idle();

        Intent answer = shadowOf(app).getNextStartedActivity();
        assertNotNull(answer);
        assertEquals(PoliciesActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("com.norvivel.android.INSTALL_COMPLETE", answer.getAction());
    }

    private static boolean processed(String key) throws Exception {
        return new JSONObject(MDM.DB().get(Constants.Collections.PolicyUserCommandsList.toString(), key).getValue())
                .optBoolean("processed");
    }
}
