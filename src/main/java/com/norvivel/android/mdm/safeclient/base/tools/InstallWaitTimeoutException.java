package com.norvivel.android.mdm.safeclient.base.tools;

import com.norvivel.android.mdm.safeclient.filecommands.DelayedInstallationHelper;

/**
 * An install that was not seen finished in time (or that waits for the user, as market
 * installs do). It carries what DelayedInstallationHelper needs to verify the install later.
 */
public class InstallWaitTimeoutException extends Exception {

    private final String packageName;
    private final Integer fileCommandId;
    private final String version;
    private final String source;
    private final String appName;
    private final DelayedInstallationHelper.Target target;

    public InstallWaitTimeoutException(String packageName, Integer fileCommandId, String version, String source,
                                       String appName, DelayedInstallationHelper.Target target) {
        super("install of " + packageName + " not finished yet");
        this.packageName = packageName;
        this.fileCommandId = fileCommandId;
        this.version = version;
        this.source = source;
        this.appName = appName;
        this.target = target;
    }

    public String getPackageName() {
        return packageName;
    }

    public Integer getFileCommandId() {
        return fileCommandId;
    }

    public String getVersion() {
        return version;
    }

    public String getSource() {
        return source;
    }

    public String getAppName() {
        return appName;
    }

    public DelayedInstallationHelper.Target getTarget() {
        return target;
    }
}
