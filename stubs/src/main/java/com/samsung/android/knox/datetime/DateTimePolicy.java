// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.datetime.DateTimePolicy on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.datetime;

public class DateTimePolicy {

    private NtpInfo ntpInfo;
    private String timeZone;

    public boolean setNtpInfo(NtpInfo info) {
        ntpInfo = info;
        return info != null;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
