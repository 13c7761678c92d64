package com.norvivel.android.mdm.safeclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.activation.ActivationPayload;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.ui.preferences.PreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens open from their intents and show their texts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        NewProcess.store();
        app = RuntimeEnvironment.getApplication();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Types the code into the open security-code dialog and presses OK. */
    private static void answer(String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.view.ViewGroup view = (android.view.ViewGroup) shadowOf(dialog).getView();
        ((EditText) view.getChildAt(0)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void screensOpenWithTheirTexts() throws Exception {
        MDMWrapper.getInstance().setSecurityCode("24680");

        // the SIM-change lock screen refuses a wrong security code.
        SimChanged sim = open(SimChanged.class, new Intent(app, SimChanged.class));
        assertEquals(app.getString(R.string.sim_change_detected), text(sim, R.id.status));
        ((EditText) sim.findViewById(R.id.edit_pin)).setText("11111");
        sim.findViewById(R.id.b_message_pin).performClick();
        assertEquals(app.getString(R.string.sim_change_detected_explanation_error), text(sim, R.id.status));

        // the server-untrusted screen forces a connection.
        ServerUntrustedActivity untrusted = open(ServerUntrustedActivity.class, new Intent(app, ServerUntrustedActivity.class));
        assertEquals(app.getString(R.string.server_untrusted), untrusted.getTitle().toString());
        untrusted.findViewById(R.id.b_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.message_forced_connection), ShadowToast.getTextOfLatestToast());

        // the activity log lists the user log.
        UserLog.append(UserLog.Type.INFO, "Connection OK");
        ActivityDetails log = open(ActivityDetails.class, new Intent(app, ActivityDetails.class));
        ListView rows = log.findViewById(R.id.activity_details_connections_log);
        boolean listed = false;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            listed |= "INFO: Connection OK".equals(((TextView) rows.getAdapter().getView(i, null, rows)).getText().toString());
        }
        assertTrue(listed);

        // the phone-number screen refuses a number that is not one.
        PhoneNumberConfirmationActivity phone = open(PhoneNumberConfirmationActivity.class, new Intent(app, PhoneNumberConfirmationActivity.class));
        assertTrue(text(phone, R.id.edit_phone).startsWith("+"));
        ((EditText) phone.findViewById(R.id.edit_phone)).setText("not a number");
        phone.findViewById(R.id.b_continue).performClick();
        assertEquals(app.getString(R.string.invalid_code_please), text(phone, R.id.status));

        // the write-settings step opens the system page of this app, and goes on with the
        // activation once the user allowed it.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        int op = AppOpsManager.strOpToOp(AppOpsManager.OPSTR_WRITE_SETTINGS);
        shadowOf(appOps).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Intent write = new Intent(app, ActivateWriteSettingsActivity.class);
        write.putExtra("payload", new ActivationPayload("1234,https://127.0.0.1,mdm,8443,pw,,1,0,55555", ActivationPayload.Origin.QR));
        ActivateWriteSettingsActivity settings = open(ActivateWriteSettingsActivity.class, write);
        assertEquals(app.getString(R.string.write_settings_explanation), ((Button) settings.findViewById(R.id.b_continue)).getText().toString());
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        assertEquals("package:" + app.getPackageName(), page.getDataString());
        shadowOf(appOps).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        settings.findViewById(R.id.b_continue).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(ActivateAdminActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // changing the security code asks for the current one first.
        PreferencesActivity preferences = open(PreferencesActivity.class, new Intent(app, PreferencesActivity.class));
        preferences.findViewById(R.id.b_change_code).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.please_enter_current_security_code), shadowOf(dialog).getMessage().toString());
        answer("24680");
        assertEquals(app.getString(R.string.please_enter_new_security_code), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer("13579");
        assertEquals(app.getString(R.string.please_confirm_security_code), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer("13579");
        assertEquals("13579", MDMWrapper.loadString(app, "changed_security_code"));
    }

    @Test
    public void theNewSecurityCodeIsAskedForAgainWhenTheMainScreenResumes() {
        MDMWrapper.storeString(app, ActivationLogic.CODE_FILENAME, "enrolled");
        MDMWrapper.getInstance().storeState(MDMWrapper.HiddenState.WAIT_FOR_NEXT_CONNECTION);
        ActivityController<DefaultActivity> main = Robolectric.buildActivity(DefaultActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.please_enter_new_security_code), shadowOf(asked).getMessage().toString());

        // leaving the screen closes the dialog; coming back asks again
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(asked, again);
        assertTrue(again.isShowing());
        answer("13579");
        answer("13579");
        assertEquals("13579", MDMWrapper.getInstance().getSecurityCode());
    }
}
