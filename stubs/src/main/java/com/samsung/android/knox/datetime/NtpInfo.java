// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.datetime.NtpInfo on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.datetime;

import android.content.Context;

public class NtpInfo {

    private String server;
    private int maxAttempts;
    private int pollingInterval;
    private int pollingIntervalShorter;
    private int timeErrorThreshold;
    private int timeout;

    public NtpInfo(Context context) {
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public void setPollingInterval(int pollingInterval) {
        this.pollingInterval = pollingInterval;
    }

    public void setPollingIntervalShorter(int pollingIntervalShorter) {
        this.pollingIntervalShorter = pollingIntervalShorter;
    }

    public void setTimeErrorThreshold(int timeErrorThreshold) {
        this.timeErrorThreshold = timeErrorThreshold;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
