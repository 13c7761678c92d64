package com.norvivel.android.mdm.safeclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.R;
import com.norvivel.android.mdm.safeclient.activation.ActivationLogic;
import com.norvivel.android.mdm.safeclient.activation.ActivationPayload;
import com.norvivel.android.mdm.safeclient.enroll.EnrollHelper;
import com.norvivel.android.mdm.safeclient.helpers.SMSHelper;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Enrolment from the first screen with a typed activation code or an e-mail lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentActivityTest {

    private static final String PAYLOAD = "4321,https://127.0.0.1,mdm,8443,secret,,act-1,0,55555";

    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        NewProcess.store();
        app = RuntimeEnvironment.getApplication();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = MDMDeviceAdminReceiver.getComponentName(app);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty(EnrollHelper.LOOKUP_URL_PROPERTY);
    }

    static String wire(String payload) {
        return "(" + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ")";
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The first screen, once its own search (no KME, no inbox, no QR file) has found nothing. */
    private EnrollmentActivity enrolmentScreen() throws InterruptedException {
        EnrollmentActivity screen = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        waitFor(() -> screen.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        return screen;
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.status)).getText().toString();
    }

    private static void type(Activity a, int field, String text, int button) {
        ((EditText) a.findViewById(field)).setText(text);
        a.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void typedCodeGoesThroughPinAndAdminToTheMainScreen() throws Exception {
        // Android 10+ only takes device-admin payloads on a device this app owns; the admin
        // itself is not active yet.
        shadowOf(dpm).setDeviceOwner(admin);
        dpm.removeActiveAdmin(admin);

        EnrollmentActivity enrolment = enrolmentScreen();
        type(enrolment, R.id.edit_code, wire(PAYLOAD), R.id.b_continue);
        Intent pinIntent = shadowOf(enrolment).getNextStartedActivity();
        assertEquals(PinConfirmationActivity.class.getName(), pinIntent.getComponent().getClassName());

        PinConfirmationActivity pin = open(pinIntent);
        type(pin, R.id.edit_password, "1111", R.id.b_continue);
        assertEquals(app.getString(R.string.invalid_code_please), status(pin));
        assertNull(shadowOf(pin).getNextStartedActivity());

        type(pin, R.id.edit_password, "4321", R.id.b_continue);
        assertEquals(app.getString(R.string.pin_valid_activating), status(pin));
        Intent adminIntent = shadowOf(pin).getNextStartedActivity();
        assertEquals(ActivateAdminActivity.class.getName(), adminIntent.getComponent().getClassName());

        ActivateAdminActivity adminScreen = open(adminIntent);
        Intent request = shadowOf(adminScreen).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(adminScreen).receiveResult(request, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(adminScreen.isFinishing());
        Intent main = shadowOf(adminScreen).getNextStartedActivity();
        assertEquals(DefaultActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(SMSHelper.isEnrolled());
        assertEquals("QR:" + PAYLOAD, MDMWrapper.loadString(app, ActivationLogic.CODE_FILENAME));
        assertNotNull(open(main).findViewById(R.id.buttons));
    }

    @Test
    public void malformedAndDeviceAdminCodesAreRefused() throws Exception {
        EnrollmentActivity enrolment = enrolmentScreen();

        type(enrolment, R.id.edit_code, "(not*base64)", R.id.b_continue);
        assertTrue(status(enrolment), status(enrolment).startsWith(app.getString(R.string.invalid_activation_code) + "bad base64"));
        assertNull(shadowOf(enrolment).getNextStartedActivity());

        // A normal Android 10+ device refuses device-admin enrolment.
        type(enrolment, R.id.edit_code, wire(PAYLOAD), R.id.b_continue);
        assertEquals(app.getString(R.string.check_android10_da), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(enrolment).getNextStartedActivity());
        assertFalse(SMSHelper.isEnrolled());
    }

    @Test
    public void wrongPinWaitsLongerEachTime() throws Exception {
        Intent intent = new Intent(app, PinConfirmationActivity.class);
        intent.putExtra("payload", new ActivationPayload(PAYLOAD, ActivationPayload.Origin.QR));
        PinConfirmationActivity pin = open(intent);
        View progress = pin.findViewById(R.id.progressBar1);

        long first = System.currentTimeMillis();
        type(pin, R.id.edit_password, "0000", R.id.b_continue);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        first = System.currentTimeMillis() - first;

        long second = System.currentTimeMillis();
        type(pin, R.id.edit_password, "0000", R.id.b_continue);
        waitFor(() -> progress.getVisibility() == View.GONE);
        second = System.currentTimeMillis() - second;

        assertTrue("first wait " + first, first >= 1000);
        assertTrue("second wait " + second, second >= 2000 && second > first);
    }

    @Test
    public void emailLookupAsksTheConfiguredServer() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        String email = "user@example.com";
        String expectedPath = "/" + EnrollHelper.sha1Hash("dateservice" + email + "System.out.println").toLowerCase() + ".json";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals(expectedPath);
            byte[] body = ("{\"payload\":\"" + wire(PAYLOAD) + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            if (known) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.setProperty(EnrollHelper.LOOKUP_URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/%s.json");

        EnrollmentActivity enrolment = enrolmentScreen();
        type(enrolment, R.id.edit_email, "nobody@example.com", R.id.b_email);
        waitFor(() -> app.getString(R.string.aplhanumeric_enrollment_failed).equals(ShadowToast.getTextOfLatestToast()));

        type(enrolment, R.id.edit_email, email, R.id.b_email);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(enrolment).getNextStartedActivity()) != null);
        assertEquals(PinConfirmationActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
