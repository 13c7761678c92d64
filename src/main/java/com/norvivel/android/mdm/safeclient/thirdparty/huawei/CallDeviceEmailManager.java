/*
 * Configures mail accounts and mail policies through DeviceEmailManager, and removes or lists
 * accounts through the platform AccountManager. execute matches the function name: three aliases
 * build a five-field ExchangeAccount, three others a twenty-field one, and testBug reads every
 * parameter one at a time before building the short form. addNewAccount builds an EmailAccount
 * with separate incoming and outgoing server settings. The three disable setters invert the enable
 * flag and pass the manager's answer to mustBeTrue. Names that match nothing record
 * UnknownFunction and error 411005.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.huawei;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.util.Log;

import com.huawei.android.app.admin.DeviceEmailManager;
import com.huawei.android.app.admin.EmailAccount;
import com.huawei.android.app.admin.ExchangeAccount;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.security.MDMDeviceAdminReceiver;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;

import org.json.JSONObject;

public class CallDeviceEmailManager extends Call {

    public CallDeviceEmailManager(Payload payload, JSONObject p, String c, JSONObject a) {
        super(payload, p, c, a);
    }

    @Override
    public Call execute() {

        ComponentName admin = new ComponentName(getContext(), MDMDeviceAdminReceiver.class);
        DeviceEmailManager manager = new DeviceEmailManager();

        // AccountManager is needed only by the deleteAccount and getAllEmailAccounts branches.
        AccountManager accountManager = AccountManager.get(getContext());

        // Three names are aliases for the same short Exchange setup: email address, user, domain,
        // server address and password.
        if (is("addNewAccountV1") ||
                is("addNewAccountSimple") ||
                is("addNewAccountSmall")
        ) {

            ExchangeAccount account = new ExchangeAccount(
                    getS("emailAddress"),
                    getS("easUser"),
                    getS("easDomain"),
                    getS("serverAddress"),
                    getS("serverPassword")
            );


            // The outcome of configExchangeAccount is not examined; setSuccess is reached whenever
            // the call returns normally.
            manager.configExchangeAccount(admin, account);
            setSuccess(null);
        } else if (
                is("addNewAccountV2") ||
                        is("addNewAccountMedium") || is("addNewAccountAdvanced")
        ) {
            AppLog.i(TAG, "trying to configure account");
            // The argument order must match the ExchangeAccount constructor exactly; neighbouring
            // arguments share types, so swapping useSSL and useTLS, or syncLookback and
            // syncInterval, would still compile.
            ExchangeAccount account = new ExchangeAccount(
                    getS("displayName"),
                    getS("emailAddress"),
                    getS("easUser"),
                    getS("easDomain"),
                    getI("syncLookback"),
                    getI("syncInterval"),
                    getB("isDefault"),
                    getS("senderName"),
                    getS("protocolVersion"),
                    getS("signature"),
                    getS("serverAddress"),
                    getB("useSSL"),
                    getB("useTLS"),
                    getB("acceptAllCertificates"),
                    getS("serverPassword"),
                    getS("serverPathPrefix"),
                    getI("calendarPeriod"),
                    getB("displayHtmlDisabled"),
                    getB("forwardEmailDisabled"),
                    getB("screenShotDisabled")
            );

            AppLog.i(TAG, "configuring exchange account");
            manager.configExchangeAccount(admin, account);
            setSuccess(null);
        } else if (is("testBug")) {
            AppLog.i(TAG, "trying to configure account");

            // Each parameter is read separately with a numbered STEP log after it, so when one
            // read throws, the last STEP in the log shows how far the sequence got. Only
            // emailAddress, easUser, easDomain, serverAddress and serverPassword reach the account
            // below.
            String displayName=getS("displayName");
            AppLog.i(TAG, "STEP-12");
            String easUser=getS("easUser");
            AppLog.i(TAG, "STEP-13");
            int syncInterval=getI("syncInterval");
            AppLog.i(TAG, "STEP-14");
            String senderName=getS("senderName");
            AppLog.i(TAG, "STEP-15");
            String signature=getS("signature");
            AppLog.i(TAG, "STEP-16");
            boolean useSSL=getB("useSSL");
            AppLog.i(TAG, "STEP-17");
            boolean useTLS=getB("useTLS");
            AppLog.i(TAG, "STEP-18");
            String serverPassword=getS("serverPassword");
            AppLog.i(TAG, "STEP-19");
            int calendarPeriod=getI("calendarPeriod");
            AppLog.i(TAG, "STEP-20");
            boolean screenShotDisabled=getB("screenShotDisabled");
            AppLog.i(TAG, "STEP-21");
            boolean displayHtmlDisabled=getB("displayHtmlDisabled");
            AppLog.i(TAG, "STEP-22");
            boolean acceptAllCertificates=getB("acceptAllCertificates");
            AppLog.i(TAG, "STEP-23");
            String serverAddress=getS("serverAddress");
            AppLog.i(TAG, "STEP-24");
            String protocolVersion=getS("protocolVersion");
            AppLog.i(TAG, "STEP-25");
            boolean isDefault=getB("isDefault");
            AppLog.i(TAG, "STEP-26");
            int syncLookback=getI("syncLookback");
            AppLog.i(TAG, "STEP-27");
            String emailAddress=getS("emailAddress");
            AppLog.i(TAG, "STEP-28");
            String easDomain=getS("easDomain");
            AppLog.i(TAG, "STEP-29");
            String serverPathPrefix=getS("serverPathPrefix");
            AppLog.i(TAG, "STEP-30");
            boolean forwardEmailDisabled=getB("forwardEmailDisabled");
            AppLog.i(TAG, "STEP-31");

        try {
            // A null serverPassword is replaced with the empty string; the other four values are
            // passed as read.
            ExchangeAccount account = new ExchangeAccount(
                    emailAddress,
                    easUser,
                    easDomain,
                    serverAddress,
                    serverPassword==null ? "" : serverPassword
            );

            AppLog.i(TAG, "STEP-32");
            manager.configExchangeAccount(admin, account);

            AppLog.i(TAG, "configuring exchange account");
        } catch (Throwable t) {
            Log.e(TAG,t.getMessage(), t);
            throw t;
        }
            setSuccess(null);
        } else if (is("addNewAccount")) {

            // Incoming and outgoing servers each take protocol, address, port, login, password,
            // SSL, TLS, accept-all-certificates and path prefix in that order, followed by sender
            // name, signature and default flag.
            EmailAccount account = new EmailAccount(
                getS("emailAddress"),
                getS("inComingProtocol"),
            getS("inComingServerAddress"),
            getI("inComingServerPort"),
            getS("inComingServerLogin"),
            getS("inComingServerPassword"),
            getB("inComingServerUseSSL"),
            getB("inComingServerUseTLS"),
            getB("inComingServerAcceptAllCertificates"),
            getS("inComingPathPrefix"),
            getS("outGoingProtocol"),
            getS("outGoingServerAddress"),
            getI("outGoingServerPort"),
            getS("outGoingServerLogin"),
            getS("outGoingServerPassword"),
            getB("outGoingServerUseSSL"),
            getB("outGoingServerUseTLS"),
            getB("outGoingServerAcceptAllCertificates"),
            getS("outGoingPathPrefix"),
            getS("senderName"),
            getS("signature"),
            getB("isDefault"));

            AppLog.i(TAG, " operation addNewAccount ");
            manager.configEmailAccount(admin, account);
            setSuccess(null);
        } else if (is("setPop3ImapDisabled")) {
            // The parameter says enabled while the manager takes disabled, so enable=true passes
            // false; the next two branches invert the flag the same way.
            mustBeTrue(manager.setPop3ImapDisabled(admin, !getB("enable")));
        } else if (is("setAccountAdditionDisabled")) {
            mustBeTrue(manager.setAccountAdditionDisabled(admin, !getB("enable")));
        } else if (is("setAccountDeletionDisabled")) {
            mustBeTrue(manager.setAccountDeletionDisabled(admin, !getB("enable")));
        } else if (is("deleteAccount")) {
            String name = getS("name");
            String type = getS("type");
            // The Account is built from the given name and type. removeAccount gets no callback or
            // handler, so its result is not awaited and nothing about it is recorded in the
            // payload.
            Account account = new Account(name,type);

            accountManager.removeAccount(
                    account,
                    null,
                    null
            );

            AppLog.i(TAG, " deleteAccount name:" + account.name);

        } else if (is("getAllEmailAccounts")) {
            accountManager.getAccountsByType("com.google");
        } else {
            getPayload().setErrorCode(411005);
            setFailure(Call.ErrorTag.UnknownFunction);
        }
        return this;
    }
}
