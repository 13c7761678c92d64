/*
 * Replacement for androidx.enterprise:enterprise-feedback's KeyedAppStatesService, which no registry here
 * serves. Another app binds the service and sends a Message whose data holds the list KEY_STATES of app
 * state bundles (KEY_KEY, KEY_MESSAGE, KEY_DATA); WHAT_STATES_SYNC asks for an immediate
 * sync. The sender's package comes from the message's sending uid.
 */
package androidx.enterprise.feedback;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class KeyedAppStatesService extends Service {

    public static final String ACTION_APP_STATES = "androidx.enterprise.feedback.action.APP_STATES";
    public static final int WHAT_STATES = 1;
    public static final int WHAT_STATES_SYNC = 2;
    public static final String KEY_STATES = "states";
    public static final String KEY_KEY = "key";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_DATA = "data";

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private boolean handle(Message message) {
        if (message.what != WHAT_STATES && message.what != WHAT_STATES_SYNC)
            return false;
        String packageName = getPackageManager().getNameForUid(message.sendingUid);
        long timestamp = System.currentTimeMillis();
        ArrayList<Bundle> bundles = message.getData().getParcelableArrayList(KEY_STATES);
        List<ReceivedKeyedAppState> states = new ArrayList<>();
        if (bundles != null) {
            for (Bundle bundle : bundles) {
                String key = bundle.getString(KEY_KEY);
                if (key == null)
                    continue;
                states.add(new ReceivedKeyedAppState(packageName, timestamp, key,
                        bundle.getString(KEY_MESSAGE), bundle.getString(KEY_DATA)));
            }
        }
        onReceive(states, message.what == WHAT_STATES_SYNC);
        return true;
    }

    public abstract void onReceive(Collection<ReceivedKeyedAppState> states, boolean requestSync);
}
