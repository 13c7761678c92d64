// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.accounts.EmailAccount on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.accounts;

public class EmailAccount {

    public String emailAddress;
    public String incomingProtocol;
    public String incomingServerAddress;
    public int incomingServerPort;
    public String incomingServerLogin;
    public String incomingServerPassword;
    public String outgoingProtocol;
    public String outgoingServerAddress;
    public int outgoingServerPort;
    public String outgoingServerLogin;
    public String outgoingServerPassword;
    public boolean incomingServerUseSSL;
    public boolean incomingServerUseTLS;
    public boolean incomingServerAcceptAllCertificates;
    public boolean outgoingServerUseSSL;
    public boolean outgoingServerUseTLS;
    public boolean outgoingServerAcceptAllCertificates;
    public String signature;
    public boolean isNotify;

    public EmailAccount(String emailAddress, String incomingProtocol, String incomingServerAddress,
                        int incomingServerPort, String incomingServerLogin, String incomingServerPassword,
                        String outgoingProtocol, String outgoingServerAddress, int outgoingServerPort,
                        String outgoingServerLogin, String outgoingServerPassword) {
        this.emailAddress = emailAddress;
        this.incomingProtocol = incomingProtocol;
        this.incomingServerAddress = incomingServerAddress;
        this.incomingServerPort = incomingServerPort;
        this.incomingServerLogin = incomingServerLogin;
        this.incomingServerPassword = incomingServerPassword;
        this.outgoingProtocol = outgoingProtocol;
        this.outgoingServerAddress = outgoingServerAddress;
        this.outgoingServerPort = outgoingServerPort;
        this.outgoingServerLogin = outgoingServerLogin;
        this.outgoingServerPassword = outgoingServerPassword;
    }
}
