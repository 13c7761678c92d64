/*
 * Bound service that hands clients a Messenger. Its handler is built with this service and the
 * device-admin component name, and incoming client messages are delivered to that handler.
 */
package com.norvivel.android.mdm.safeclient.base.receivers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;

public class AppRestrictionsProxy extends Service {

    /**
     * Handler of incoming messages from clients.
     */
    private Messenger mMessenger;

    @Override
    public void onCreate() {
        // Created once in onCreate, so every onBind returns the binder of the same Messenger.
        mMessenger =  new Messenger(
                new AppRestrictionsProxyHandler(this, MDMDeviceAdminReceiver.getComponentName(this))
        );
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

}
