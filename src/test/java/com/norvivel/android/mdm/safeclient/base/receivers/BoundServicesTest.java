package com.norvivel.android.mdm.safeclient.base.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.enterprise.feedback.KeyedAppStatesService;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

/**
 * Another app binds AppRestrictionsProxy to set its own application restrictions, and sends
 * its keyed app states to AppStatesService.
 */
@RunWith(RobolectricTestRunner.class)
public class BoundServicesTest {

    private static final int OTHER_UID = 10123;
    private static final String OTHER_APP = "com.example.reader";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setPackagesForUid(OTHER_UID, OTHER_APP);
        shadowOf(context.getPackageManager()).setNameForUid(OTHER_UID, OTHER_APP);
    }

    /** Sends the message as the app of the given uid would through its bound Messenger. */
    private static void send(IBinder binder, int uid, Message message) throws Exception {
        ShadowBinder.setCallingUid(uid);
        new Messenger(binder).send(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Message restrictions(String packageName, String value) {
        Message message = Message.obtain(null, 1);
        Bundle restrictions = new Bundle();
        restrictions.putString("server", value);
        Bundle data = new Bundle();
        data.putString("packageName", packageName);
        data.putBundle("restrictions", restrictions);
        message.setData(data);
        return message;
    }

    @Test
    public void boundAppSetsOnlyItsOwnRestrictions() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = MDMDeviceAdminReceiver.getComponentName(context);
        shadowOf(dpm).setDeviceOwner(admin);
        IBinder binder = Robolectric.buildService(AppRestrictionsProxy.class).create().get().onBind(new Intent());

        send(binder, OTHER_UID, restrictions(OTHER_APP, "127.0.0.1"));
        assertEquals("127.0.0.1", dpm.getApplicationRestrictions(admin, OTHER_APP).getString("server"));

        // another package's restrictions, or a message of another kind, change nothing
        send(binder, OTHER_UID, restrictions("com.example.victim", "127.0.0.1"));
        assertTrue(dpm.getApplicationRestrictions(admin, "com.example.victim").isEmpty());
        Message other = restrictions(OTHER_APP, "changed");
        other.what = 2;
        send(binder, OTHER_UID, other);
        assertEquals("127.0.0.1", dpm.getApplicationRestrictions(admin, OTHER_APP).getString("server"));
    }

    private static Message states(int what, String key, String message, String data) {
        Bundle state = new Bundle();
        state.putString(KeyedAppStatesService.KEY_KEY, key);
        state.putString(KeyedAppStatesService.KEY_MESSAGE, message);
        state.putString(KeyedAppStatesService.KEY_DATA, data);
        ArrayList<Bundle> list = new ArrayList<>();
        list.add(state);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(KeyedAppStatesService.KEY_STATES, list);
        Message msg = Message.obtain(null, what);
        msg.setData(bundle);
        return msg;
    }

    @Test
    public void appStatesServiceLogsTheKeyedAppStatesItReceives() throws Exception {
        IBinder binder = Robolectric.buildService(AppStatesService.class).create().get().onBind(
                new Intent(KeyedAppStatesService.ACTION_APP_STATES));

        send(binder, OTHER_UID, states(KeyedAppStatesService.WHAT_STATES, "battery", "Battery low", "12"));
        send(binder, OTHER_UID, states(KeyedAppStatesService.WHAT_STATES_SYNC, "login", "Signed in", "ok"));

        List<String> lines = ShadowLog.getLogsForTag(Constants.TAG_PREFFIX + "ASS").stream()
                .map(item -> item.msg).collect(Collectors.toList());
        assertEquals(lines.toString(), 2, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("ReceivedKeyedAppState "));
        assertTrue(lines.get(0), lines.get(0).endsWith(" " + OTHER_APP + ":battery=12 (Battery low)"));
        assertTrue(lines.get(1), lines.get(1).endsWith(" " + OTHER_APP + ":login=ok (Signed in) - SYNC REQUESTED"));
    }
}
