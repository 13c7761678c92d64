package com.norvivel.android.mdm.safeclient.thirdparty.zebra;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.main.MDMWrapper;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;

import org.json.JSONObject;

/**
 * The "zebra-mdm" document. The tree has no Zebra specific package, so its actions run through
 * the generic packages of Payload.
 */
public class ZebraPayload extends Payload {

    public ZebraPayload(Context context, JSONObject tasks, MDMWrapper wrapper) {
        super(context, tasks, wrapper);
    }
}
