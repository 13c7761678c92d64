// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.net.firewall.DomainFilterReport on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.net.firewall;

public class DomainFilterReport {

    private final String packageName;
    private final String domainUrl;
    private final long timeStamp;

    public DomainFilterReport(String packageName, String domainUrl, long timeStamp) {
        this.packageName = packageName;
        this.domainUrl = domainUrl;
        this.timeStamp = timeStamp;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDomainUrl() {
        return domainUrl;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
