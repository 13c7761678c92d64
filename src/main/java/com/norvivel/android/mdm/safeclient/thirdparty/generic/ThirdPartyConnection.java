package com.norvivel.android.mdm.safeclient.thirdparty.generic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.shared.RemoteJSON;

import org.json.JSONObject;

/**
 * Binds to a service in another app and sends it JSON through a Messenger. Sending works only
 * after onServiceConnected has run, which happens asynchronously some time after onStart().
 */
class ThirdPartyConnection {

    private static final String TAG = Constants.TAG_PREFFIX + "ThirdPartyConn";
    private final Context parent;
    private final String className;
    private final String appPackage;
    private Messenger messenger = null;
    private ServiceConnection connection;
    private boolean isBound = false;
    private boolean bindRequested = false;

    public ThirdPartyConnection(Context parent, String appPackage, String className) {
        this.parent = parent;
        this.appPackage = appPackage;
        this.className = className;
        onCreate();
    }

    private void onCreate() {
        connection = new RemoteServiceConnection();
    }

    /**
     * Binding errors are only logged. With a null parent nothing is bound, isBound stays false,
     * and sendMessage drops every message.
     */
    public void onStart() {
        try {
            if (parent != null) {
                Intent in = new Intent();
                in.setClassName(appPackage, this.className);
                parent.bindService(in, connection, Context.BIND_AUTO_CREATE);
                bindRequested = true;
            }
        } catch (Exception e) {
            AppLog.w(TAG, e.getMessage());
        }
    }


    public void onStop() {

        if (bindRequested) {
            // Detach our existing connection.
            parent.unbindService(connection);
            bindRequested = false;
            isBound = false;
        }
    }


    /**
     * The answerTo block names this app's ThirdPartyService so the remote side can reply. Messages
     * are dropped with a warning while unbound, and send errors are ignored.
     */
    public void sendMessage(String content, String source) {

        if (!isBound) {
            AppLog.w(TAG, "Not able to send, unbound");
            return;
        }

        try {
            JSONObject payload = new JSONObject();
            JSONObject answerTo = new JSONObject();

            payload.put("payload", content);
            payload.put("answerTo", answerTo);
            answerTo.put("packageName", this.parent.getPackageName());
            answerTo.put("className", this.parent.getPackageName() + ".base.receivers.ThirdPartyService");
            answerTo.put("source", source);

            sendBasicMessage(payload);
        } catch (Exception exception) {
        }
    }

    private void sendBasicMessage(JSONObject payload) throws RemoteException {
        Message msg = Message.obtain();
        Bundle b = new Bundle();
        // The JSON travels as a string inside RemoteJSON under the "payload" key; the receiving
        // service must read the same key.
        b.putSerializable("payload", new RemoteJSON(payload.toString()));
        msg.setData(b);
        messenger.send(msg);
    }

    private class RemoteServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            messenger = new Messenger(binder);
            isBound = true;
        }

        /**
         * Called when the remote process goes away. Clearing the messenger makes sendMessage
         * refuse until the service connects again.
         */
        public void onServiceDisconnected(ComponentName className) {
            messenger = null;
            isBound = false;
        }

    }

}
