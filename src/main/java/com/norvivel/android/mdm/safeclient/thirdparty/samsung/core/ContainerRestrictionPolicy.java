package com.norvivel.android.mdm.safeclient.thirdparty.samsung.core;

import com.samsung.android.knox.restriction.RestrictionPolicy;

/**
 * Restrictions applied inside the Knox container. Each call fails (unchecked) when the device has
 * no container.
 */
public class ContainerRestrictionPolicy {
    private static final ContainerRestrictionPolicy instance = new ContainerRestrictionPolicy();

    public static ContainerRestrictionPolicy singleton() {
        return instance;
    }

    private RestrictionPolicy policy() {
        return KNOX3.container().getRestrictionPolicy();
    }

    public void allowShareList(boolean allow) {
        policy().allowShareList(allow);
    }

    public void setCameraState(boolean enable) {
        policy().setCameraState(enable);
    }

    public void setUseSecureKeypad(boolean enable) {
        policy().setUseSecureKeypad(enable);
    }
}
