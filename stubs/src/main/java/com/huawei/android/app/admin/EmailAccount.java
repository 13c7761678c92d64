/*
 * Stand-in for the Huawei device SDK's e-mail account description, on these machines, where no Huawei
 * device exists. DeviceEmailManager's stand-in files the account under its address.
 */
package com.huawei.android.app.admin;

public class EmailAccount {

    final String emailAddress;
    final String inComingServerAddress;
    final String outGoingServerAddress;

    public EmailAccount(String emailAddress, String inComingProtocol, String inComingServerAddress,
                        int inComingServerPort, String inComingServerLogin, String inComingServerPassword,
                        boolean inComingServerUseSSL, boolean inComingServerUseTLS,
                        boolean inComingServerAcceptAllCertificates, String inComingPathPrefix,
                        String outGoingProtocol, String outGoingServerAddress, int outGoingServerPort,
                        String outGoingServerLogin, String outGoingServerPassword, boolean outGoingServerUseSSL,
                        boolean outGoingServerUseTLS, boolean outGoingServerAcceptAllCertificates,
                        String outGoingPathPrefix, String senderName, String signature, boolean isDefault) {
        this.emailAddress = emailAddress;
        this.inComingServerAddress = inComingServerAddress;
        this.outGoingServerAddress = outGoingServerAddress;
    }
}
