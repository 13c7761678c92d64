package com.norvivel.android.mdm.safeclient.thirdparty.samsung.core;

/**
 * The Knox 3 place of the miscellaneous device policies. The callers only fetch it and pass it
 * along (KnoxCompatibilityLayer.getMiscPolicy); the functions themselves run in CallMiscPolicy.
 */
public class MiscPolicy {
    private static final MiscPolicy instance = new MiscPolicy();

    static MiscPolicy singleton() {
        return instance;
    }
}
