/*
 * Runs one Knox email command per call. execute gets the EmailAccountPolicy and EmailPolicy from
 * KNOX3.enterprise() and swaps in the KnoxCompatibilityLayer versions when the payload's
 * transparency settings call for Knox. It then tests the request's function name against each
 * supported name in turn and runs the first match. Most account setters take the target account
 * from the "accId" field, while addNewAccount and deleteAccount can find accounts themselves
 * through getAccountId or findAccount. buildAccount packs request fields into an EmailAccount, and
 * any Throwable raised inside the try becomes a SevereException failure carrying its text.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccount;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.norvivel.android.mdm.safeclient.base.Constants;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import org.json.JSONObject;

public class CallEmailPolicy extends Call
{
    private static final String TAG = Constants.TAG_PREFFIX + "EmailPolicy";

    public CallEmailPolicy(Payload payload , JSONObject request, String context, JSONObject additional) {

        super(payload,request,context,additional);
    }

    @Override
    public Call execute()
    {
        try
        {

            // Both policy objects come from the same EnterpriseDeviceManager before the
            // transparency check, so the compatibility layer is handed these instances as
            // arguments.
            EnterpriseDeviceManager edm = KNOX3.enterprise();
            EmailAccountPolicy email = edm.getEmailAccountPolicy();
            EmailPolicy emailPolicy = edm.getEmailPolicy();

            // The cast requires the payload to be a SafePayload; any other Payload type throws
            // ClassCastException, which the catch below turns into a SevereException failure.
            if (((SafePayload) getPayload()).getTransparency().isUseKnox(this)) {

                emailPolicy = KnoxCompatibilityLayer.getEmailPolicy(emailPolicy, getContext());
                email = KnoxCompatibilityLayer.getEmailAccountPolicy(email, getContext());
            }

            // Forwarding is read and set per email address through EmailPolicy, not through the
            // account policy used by the branches further down.
            if (is("getAllowEmailForwarding"))
            {
                mustBeTrue(emailPolicy.getAllowEmailForwarding(getS("emailAddress")));
                return this;
            }

            if (is("setAllowEmailForwarding"))
            {
                mustBeTrue(emailPolicy.setAllowEmailForwarding(getS("emailAddress"),
                        getB("allow")));
                return this;
            }

            // setAutoFillSetting is accepted with no Knox call and reported as success.
            if (is("setAutoFillSetting"))
            {
                return setSuccess(null);
            }

            if (is("addNewAccount"))
            {
                // An existing account is matched on incoming login, server address and protocol.
                // Only an id above zero counts as found, so both 0 and negative ids lead to
                // creating a new account.
                long accId = email.getAccountId(getS("inComingServerLogin"),
                        getS("inComingServerAddress"), getS("inComingProtocol"));

                if (accId > 0)
                {
                    AppLog.i(TAG," >>> operation upsertAccount: " + accId);
                    // With a matching account, no new account is added; upsertAccount handles that
                    // id instead.
                    upsertAccount(accId, email);
                } else {

                    AppLog.i(TAG," operation addNewAccount ");

                    // Each field is read from the request in turn. The SSL, TLS and certificate
                    // flags, the signature and isNotify are not constructor arguments and are set
                    // later by buildAccount.
                    String emailAddress = getS("emailAddress");
                    String inComingProtocol = getS("inComingProtocol");
                    String inComingServerAddress = getS("inComingServerAddress");
                    int inComingServerPort = getI("inComingServerPort");
                    String inComingServerLogin = getS("inComingServerLogin");
                    String inComingServerPassword = getS("inComingServerPassword");
                    String outGoingProtocol = getS("outGoingProtocol");
                    String outGoingServerAddress = getS("outGoingServerAddress");
                    int outGoingServerPort = getI("outGoingServerPort");
                    String outGoingServerLogin = getS("outGoingServerLogin");
                    String outGoingServerPassword = getS("outGoingServerPassword");
                    boolean outGoingServerUseSSL = getB("outGoingServerUseSSL");
                    boolean outGoingServerUseTLS = getB("outGoingServerUseTLS");
                    boolean outGoingServerAcceptAllCertificates = getB("outGoingServerAcceptAllCertificates");
                    boolean inComingServerUseSSL = getB("inComingServerUseSSL");
                    boolean inComingServerUseTLS = getB("inComingServerUseTLS");
                    boolean inComingServerAcceptAllCertificates = getB("inComingServerAcceptAllCertificates");
                    String signature = getS("signature");
                    boolean bIsNotify = getB("isNotify");

                    long addedId = email.addNewAccount(
                            buildAccount(emailAddress,
                                    inComingProtocol,
                                    inComingServerAddress,
                                    inComingServerPort,
                                    inComingServerLogin,
                                    inComingServerPassword,
                                    outGoingProtocol,
                                    outGoingServerAddress,
                                    outGoingServerPort,
                                    outGoingServerLogin,
                                    outGoingServerPassword,
                                    outGoingServerUseSSL,
                                    outGoingServerUseTLS,
                                    outGoingServerAcceptAllCertificates,
                                    inComingServerUseSSL,
                                    inComingServerUseTLS,
                                    inComingServerAcceptAllCertificates,
                                    signature,
                                    bIsNotify));
                    // The id returned by addNewAccount is checked with mustBeNonNegative rather
                    // than mustBeTrue, because this call yields an id rather than a boolean.
                    mustBeNonNegative(addedId);
                    AppLog.i(TAG," addNewAccount Id:" + addedId);
                }
                return this;
            }

            if (is("deleteAccount"))
            {
                // An email address takes priority over accId: when both are present, only the
                // address is used, and findAccount turns it into an id.
                if (contains("emailAddress"))
                {
                    String emailAddress = getS("emailAddress");
                    Account account = findAccount(emailAddress, email);
                    // If no account has exactly that address, the command ends with NotFound
                    // before any delete is attempted.
                    if (account == null) {
                        setFailure(ErrorTag.NotFound);
                        return this;
                    }
                    mustBeTrue(email.deleteAccount(account.id));
                    AppLog.i(TAG," deleteAccount [" + emailAddress + "] - Id:" + account.id);
                } else {
                    // Without an address, accId is read twice, once for the delete and once for
                    // the log line.
                    mustBeTrue(email.deleteAccount(getL("accId")));
                    AppLog.i(TAG," deleteAccount Id:" + getL("accId"));
                }
                return this;
            }

            if (is("getAccountDetails"))
            {
                // The details and the account list from these two queries are neither stored nor
                // returned here. The command only fails if the call throws.
                email.getAccountDetails(getL("accId"));
                return this;
            }

            if (is("getAllEmailAccounts"))
            {
                email.getAllEmailAccounts();
                return this;
            }

            if (is("getAccountId"))
            {
                // The lookup keys here are login, serverAddress and protocol, unlike
                // addNewAccount, which reads the inComing-prefixed names.
                mustBeNonNegative(email.getAccountId(getS("login"),
                        getS("serverAddress"),
                        getS("protocol")));
                return this;
            }

            if (is("sendAccountsChangedBroadcast"))
            {
                email.sendAccountsChangedBroadcast();
                return this;
            }

            if (is("setAccountName"))
            {
                mustBeTrue(email.setAccountName(getS("accountName"), getL("accId")));
                return this;
            }

            if (is("setAlwaysVibrateOnEmailNotification"))
            {
                mustBeTrue(email.setAlwaysVibrateOnEmailNotification(getB("enable"), getL("accId")));
                return this;
            }

            if (is("setAsDefaultAccount"))
            {
                mustBeTrue(email.setAsDefaultAccount(getL("accId")));
                return this;
            }

            if (is("setInComingProtocol"))
            {
                mustBeTrue(email.setInComingProtocol(getS("protocol"), getL("accId")));
                return this;
            }

            if (is("setInComingServerAcceptAllCertificates"))
            {
                mustBeTrue(email.setInComingServerAcceptAllCertificates(getB("acceptAllCertificates"),
                        getL("accId")));
                return this;
            }

            if (is("setInComingServerAddress"))
            {
                // The two server-address setters pass their results to mustBeNonNegative, while
                // the other setters are checked with mustBeTrue.
                mustBeNonNegative(email.setInComingServerAddress(getS("serverAddress"), getL("accId")));
                return this;
            }

            if (is("setInComingServerPassword"))
            {
                mustBeTrue(email.setInComingServerPassword(getS("password"), getL("accId")));
                return this;
            }

            if (is("setInComingServerPort"))
            {
                mustBeTrue(email.setInComingServerPort(getI("port"), getL("accId")));
                return this;
            }

            if (is("setInComingServerSSL"))
            {
                mustBeTrue(email.setInComingServerSSL(getB("enableSSL"), getL("accId")));
                return this;
            }

            if (is("setOutGoingServerAcceptAllCertificates"))
            {
                mustBeTrue(email.setOutGoingServerAcceptAllCertificates(getB("acceptAllCertificates"),
                        getL("accId")));
                return this;
            }

            if (is("setOutGoingServerAddress"))
            {
                mustBeNonNegative(email.setOutGoingServerAddress(getS("serverAddress"),
                        getL("accId")));
                return this;
            }

            if (is("setOutGoingServerPassword"))
            {
                mustBeTrue(email.setOutGoingServerPassword(getS("password"),
                        getL("accId")));
                return this;
            }

            if (is("setOutGoingServerPort"))
            {
                mustBeTrue(email.setOutGoingServerPort(getI("port"), getL("accId")));
                return this;
            }

            if (is("setOutGoingServerSSL"))
            {
                mustBeTrue(email.setOutGoingServerSSL(getB("enableSSL"), getL("accId")));
                return this;
            }

            if (is("setSenderName"))
            {
                // The name is read from "senderName" when that key is present and otherwise from
                // "setSenderName". For example, {"setSenderName": "Sales"} with no senderName key
                // sets "Sales".
                mustBeTrue(email.setSenderName(getS(contains("senderName") ? "senderName" : "setSenderName"),
                        getL("accId")));
                return this;
            }

            if (is("setSignature"))
            {
                mustBeTrue(email.setSignature(getS("signature"), getL("accId")));
                return this;
            }
        }
        catch (Throwable t) {
            // t.toString() supplies the exception class and message as the failure detail.
            setFailure(ErrorTag.SevereException, t.toString());
        }
        // Reached after a caught failure or when no function name matched; in the latter case this
        // method sets no status.
        return this;
    }

    /**
     * Walks the array from getAllEmailAccounts and returns the first account whose emailAddress
     * equals the argument exactly, case included. Returns null when Knox gives no array or nothing
     * matches.
     */
    private Account findAccount(String emailAddress, EmailAccountPolicy email) {
        Account[] accounts = email.getAllEmailAccounts();
        if (accounts != null) {
            for (Account a : accounts) {
                if (a.emailAddress.equals(emailAddress)) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * For an account that already exists, this only fetches its details from Knox and changes no
     * setting. A throw is recorded as SevereException here, so execute still returns normally.
     */
    private void upsertAccount(long accId, EmailAccountPolicy email) {
        try {
            email.getAccountDetails(accId);
        }
        catch (Throwable t) {
            setFailure(ErrorTag.SevereException, t.toString());
        }
    }

    /**
     * Creates the EmailAccount from the eleven connection values its constructor takes, then sets
     * the six SSL, TLS and certificate flags, the signature and the notify flag as fields on the
     * new object.
     */
    private EmailAccount buildAccount(String emailAddress,
                                      String inComingProtocol,
                                      String inComingServerAddress,
                                      int inComingServerPort,
                                      String inComingServerLogin,
                                      String inComingServerPassword,
                                      String outGoingProtocol,
                                      String outGoingServerAddress,
                                      int outGoingServerPort,
                                      String outGoingServerLogin,
                                      String outGoingServerPassword,
                                      boolean outGoingServerUseSSL,
                                      boolean outGoingServerUseTLS,
                                      boolean outGoingServerAcceptAllCertificates,
                                      boolean inComingServerUseSSL,
                                      boolean inComingServerUseTLS,
                                      boolean inComingServerAcceptAllCertificates,
                                      String signature,
                                      boolean bIsNotify) {
        EmailAccount account = new EmailAccount(
                emailAddress,
                inComingProtocol,
                inComingServerAddress,
                inComingServerPort,
                inComingServerLogin,
                inComingServerPassword,
                outGoingProtocol,
                outGoingServerAddress,
                outGoingServerPort,
                outGoingServerLogin,
                outGoingServerPassword);
        account.outgoingServerUseSSL = outGoingServerUseSSL;
        account.outgoingServerUseTLS = outGoingServerUseTLS;
        account.outgoingServerAcceptAllCertificates = outGoingServerAcceptAllCertificates;
        account.incomingServerUseSSL = inComingServerUseSSL;
        account.incomingServerUseTLS = inComingServerUseTLS;
        account.incomingServerAcceptAllCertificates = inComingServerAcceptAllCertificates;
        account.signature = signature;
        account.isNotify = bIsNotify;
        return account;
    }


}
