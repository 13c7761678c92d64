/*
 * Decides, per call, whether to take the Knox route or the SAFE route. gather parses the stored
 * knox_transparency setting, using Unknown when it is missing or invalid, and sets the useKnox and
 * useSafe defaults from it and from container readiness. isUseKnox and isUseSafe then let a call's
 * target field override those defaults: knox selects the Knox side and device selects the SAFE
 * side.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import android.content.Context;

import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.security.ThreadSafeEncryptedNoSQLStorage;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;

public class KNOXTransparency {
    private final static String KNOX = "knox";
    private final static String DEVICE = "device";
    private final static String TARGET = "target";
    private final static String TAG = Constants.TAG_PREFFIX + "KNOXTransparency";
    /**
     * The parsed setting, kept even when the flags derived from it differ from it.
     */
    private Constants.KnoxTransparencyStatus original;
    private boolean useKnox;
    private boolean useSafe;

    public static KNOXTransparency gather(ThreadSafeEncryptedNoSQLStorage storage, Context context) {
        Constants.KnoxTransparencyStatus status = Constants.KnoxTransparencyStatus.Unknown;
        String s = storage.getString("knox_transparency", null);
        if (s != null) {
            try {
                status = Constants.KnoxTransparencyStatus.valueOf(s);
            } catch (Exception ignore) {
            }
        }
        KNOXTransparency knoxTransparency = new KNOXTransparency();
        knoxTransparency.setOriginal(status);
        // OnlyKNOX sets useKnox to container readiness and leaves useSafe false, so both can end
        // up false. Unknown and OnlySAFE set only useSafe. UseKNOXifAvailable sets exactly one of
        // the two.
        switch (status) {
            case OnlyKNOX:
                knoxTransparency.setUseKnox(KnoxCompatibilityLayer.isContainerReady(context));
                break;
            case Unknown:
            case OnlySAFE:
                knoxTransparency.setUseSafe(true);
                break;
            case UseKNOXifAvailable:
                if (KnoxCompatibilityLayer.isContainerReady(context)) {
                    knoxTransparency.setUseKnox(true);
                } else {
                    knoxTransparency.setUseSafe(true);
                }
                break;
        }
        return knoxTransparency;
    }

    private void setUseKnox(boolean b) {
        this.useKnox = b;
    }

    private boolean isUseSafe() {
        return useSafe;
    }

    private void setUseSafe(boolean b) {
        this.useSafe = b;
    }

    public Constants.KnoxTransparencyStatus getOriginal() {
        return original;
    }

    private void setOriginal(Constants.KnoxTransparencyStatus original) {
        this.original = original;
    }

    /**
     * A null call returns the default. Target matching ignores case: knox gives true, device gives
     * false, and any other value keeps the default.
     */
    public boolean isUseKnox(Call call) {
        boolean b = this.useKnox;
        if (null != call) {
            if (call.has(TARGET)) {
                String value = call.getS(TARGET);
                if (value.equalsIgnoreCase(KNOX)) {
                    b = true;
                } else if (value.equalsIgnoreCase(DEVICE)) {
                    b = false;
                }
            }
        }
        return b;
    }

    /**
     * call must be non-null here. Target knox gives false, device gives true, and any other value
     * keeps the gathered default.
     */
    public boolean isUseSafe(Call call) {
        boolean b = isUseSafe();
        if (call.has(TARGET)) {
            String value = call.getS(TARGET);
            if (value.equalsIgnoreCase(KNOX)) {
                b = false;
            } else if (value.equalsIgnoreCase(DEVICE)) {
                b = true;
            }
        }
        return b;
    }
}
