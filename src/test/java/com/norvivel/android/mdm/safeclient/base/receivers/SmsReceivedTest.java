package com.norvivel.android.mdm.safeclient.base.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norvivel.android.mdm.safeclient.NewProcess;
import com.norvivel.android.mdm.safeclient.StandInFixture;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.ui.EnrollmentActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's SMS_RECEIVED broadcast, with a real PDU, to the manifest's OnSMSReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReceivedTest {

    private static final String IMEI = "350000000000001";

    private Application context;
    private MDMWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        NewProcess.workManager(context);
        NewProcess.app();
        wrapper = MDMWrapper.getInstance();
        shadowOf(context).grantPermissions(Manifest.permission.BROADCAST_SMS, Manifest.permission.RECEIVE_SMS);
        MDMWrapper.storeString(context, "MDM_IMEI", IMEI);
    }

    @Test
    public void aCommandSmsOnAnEnrolledDeviceIsStoredAndRunOnTheNextServicePass() throws Exception {
        StandInFixture.enrolledAndWaiting(context);
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(MDMDeviceAdminReceiver.getComponentName(context));

        String payload = Base64.getEncoder().encodeToString("|5|Lock|24680".getBytes(StandardCharsets.UTF_8));
        receive("//MDM///" + IMEI + "/12/" + payload + "/11/");

        assertEquals(1, wrapper.getDB().getCount(Constants.MESSAGES_TABLE_NAME));
        assertEquals(1, wrapper.getDB().getCount(Constants.REQUESTS_TABLE_NAME));

        // the next pass of the connection loop handles it
        StandInFixture.servicePass(context);
        assertEquals(0, wrapper.getDB().getCount(Constants.REQUESTS_TABLE_NAME));
        assertEquals("24680", shadowOf(context.getSystemService(DevicePolicyManager.class)).getLastSetPassword());
        assertTrue(context.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    @Test
    public void anActivationSmsOnAFreshInstallOpensTheEnrolmentScreen() {
        String payload = Base64.getEncoder().encodeToString(
                "4321,https://127.0.0.1,mdm,8443,secret,,act-1,0,55555".getBytes(StandardCharsets.UTF_8));
        receive("MDM Client. (" + payload + ")");

        assertEquals(1, wrapper.getDB().getCount(Constants.MESSAGES_TABLE_NAME));
        Intent started = shadowOf(context).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(EnrollmentActivity.class.getName(), started.getComponent().getClassName());
    }

    private void receive(String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu("+4912345678", text)});
        intent.putExtra("format", "3gpp");
        context.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040), GSM 7-bit; the text is ASCII the default alphabet shares. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                       // no SMSC
        out.write(0x04);                       // SMS-DELIVER, no more messages
        String digits = from.substring(1);
        out.write(digits.length());
        out.write(0x91);                       // international number
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write((Character.digit(padded.charAt(i + 1), 16) << 4) | Character.digit(padded.charAt(i), 16));
        }
        out.write(0x00);                       // PID
        out.write(0x00);                       // DCS: GSM 7-bit
        out.write(new byte[]{0x62, 0x21, 0x71, 0x32, 0x00, 0x00, 0x00}, 0, 7); // time stamp
        out.write(text.length());
        int bits = 0;
        int acc = 0;
        for (int i = 0; i < text.length(); i++) {
            acc |= (text.charAt(i) & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(acc & 0xFF);
        }
        return out.toByteArray();
    }
}
