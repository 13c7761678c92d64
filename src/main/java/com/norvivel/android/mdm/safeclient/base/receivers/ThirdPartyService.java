package com.norvivel.android.mdm.safeclient.base.receivers;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.main.MDMWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives what another app answers to a sendMessage command (ThirdPartyConnection names this
 * service in "answerTo"): a RemoteJSON under "payload", holding {"status", "description", "source"}.
 * The answer is stored under "ThirdPartyCommand-<source>", where CallThirdPartyApp waits for it;
 * the source defaults to "files2go", as the command's tag does.
 */
public class ThirdPartyService extends Service {
    private static final String TAG = Constants.TAG_PREFFIX + "TPS";

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            data.setClassLoader(getClassLoader());
            try {
                JSONObject answer = new JSONObject(String.valueOf(data.getSerializable("payload")));
                String source = answer.optString("source", "files2go");
                AppLog.i(TAG, "answer for " + source);
                MDMWrapper.getInstance().getDB().setString("ThirdPartyCommand-" + source, answer.toString());
            } catch (JSONException e) {
                AppLog.w(TAG, "invalid answer: " + e.getMessage());
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
