package com.norvivel.android.mdm.safeclient.thirdparty.samsung.core;

/**
 * Password state of the Knox container.
 */
public class ContainerPasswordPolicy {

    /**
     * Whether the container password meets the container's base password policy.
     */
    public boolean isActivePasswordSufficient() {
        return KNOX3.container().getBasePasswordPolicy().isActivePasswordSufficient();
    }
}
