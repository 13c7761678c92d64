/*
 * Stand-in for the Huawei device SDK's Exchange account description, on these machines, where no Huawei
 * device exists. DeviceEmailManager's stand-in files the account under its address.
 */
package com.huawei.android.app.admin;

public class ExchangeAccount {

    final String emailAddress;
    final String serverAddress;

    public ExchangeAccount(String emailAddress, String easUser, String easDomain, String serverAddress,
                           String serverPassword) {
        this.emailAddress = emailAddress;
        this.serverAddress = serverAddress;
    }

    public ExchangeAccount(String displayName, String emailAddress, String easUser, String easDomain,
                           int syncLookback, int syncInterval, boolean isDefault, String senderName,
                           String protocolVersion, String signature, String serverAddress, boolean useSSL,
                           boolean useTLS, boolean acceptAllCertificates, String serverPassword,
                           String serverPathPrefix, int calendarPeriod, boolean displayHtmlDisabled,
                           boolean forwardEmailDisabled, boolean screenShotDisabled) {
        this(emailAddress, easUser, easDomain, serverAddress, serverPassword);
    }
}
