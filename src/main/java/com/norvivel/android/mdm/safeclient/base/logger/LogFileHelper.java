package com.norvivel.android.mdm.safeclient.base.logger;

import java.io.File;

public class LogFileHelper {

    public static File getOutput(File logFile) {
        return logFile;
    }
}
