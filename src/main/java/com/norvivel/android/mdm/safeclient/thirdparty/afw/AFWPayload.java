package com.norvivel.android.mdm.safeclient.thirdparty.afw;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;

import org.json.JSONObject;

/**
 * The "afw" document: the Android Enterprise packages (eSIM) on top of the generic ones.
 */
public class AFWPayload extends Payload {

    public AFWPayload(Context context, JSONObject tasks, MDMWrapper wrapper) {
        super(context, tasks, wrapper);
    }

    @Override
    protected Call process(JSONObject resultAsObject, String packageName, String function, JSONObject parms)
            throws Exception {
        if (packageName.equalsIgnoreCase("Esim")) {
            setCurrentPackage(packageName);
            return new Esim(this, resultAsObject, function, parms).execute();
        }
        return super.process(resultAsObject, packageName, function, parms);
    }
}
