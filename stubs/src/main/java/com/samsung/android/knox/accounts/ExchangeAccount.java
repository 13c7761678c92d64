// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.accounts.ExchangeAccount on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.accounts;

public class ExchangeAccount {

    public String emailAddress;
    public String easUser;
    public String easDomain;
    public String serverAddress;
    public String serverPassword;
    public String displayName;
    public String senderName;
    public String signature;
    public String protocolVersion;
    public String serverPathPrefix;
    public String certificateAlias;
    public byte[] certificateData;
    public String certificatePassword;
    public boolean acceptAllCertificates;
    public boolean useSSL;
    public boolean isDefault;
    public boolean isNotify;
    public boolean emailNotificationVibrateAlways;
    public int syncInterval;
    public int syncLookback;
    public int syncCalendar;
    public int syncContacts;
    public int periodCalendar;
    public int peakDays;
    public int peakStartTime;
    public int peakEndTime;
    public int offPeak;
    public int roamingSchedule;
    public int retrivalSize;

    public ExchangeAccount(String emailAddress, String easUser, String easDomain, String serverAddress,
                           String serverPassword) {
        this.emailAddress = emailAddress;
        this.easUser = easUser;
        this.easDomain = easDomain;
        this.serverAddress = serverAddress;
        this.serverPassword = serverPassword;
    }
}
