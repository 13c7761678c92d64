// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.container.ContainerConfigurationPolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.container;

public class ContainerConfigurationPolicy {

    private boolean contactsSharing;

    public boolean setContactsSharingEnabled(boolean enable) {
        contactsSharing = enable;
        return true;
    }
}
