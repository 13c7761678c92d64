/*
 * Stores a task name and its creation time in milliseconds; tick has an empty body.
 */
package com.norvivel.android.mdm.safeclient.main;

class ProfileHelper {

    private final long tic;
    private final String task;

    public ProfileHelper(String task) {
        this.task = task;
        this.tic = System.currentTimeMillis();
    }

    public void tick(String step) {

    }
}
