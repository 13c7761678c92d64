/*
 * Stand-in for the Huawei device SDK type of the same name, on these machines, where no Huawei device
 * exists: it keeps what the calls set in DeviceAdminApi and answers from it.
 */
package com.huawei.android.app.admin;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceEmailManager {

    public DeviceEmailManager() {
        DeviceAdminApi.check();
    }

    public void configEmailAccount(ComponentName admin, EmailAccount account) {
        DeviceAdminApi.add(admin, "emailAccounts", java.util.Collections.singletonList(account.emailAddress));
    }

    public void configExchangeAccount(ComponentName admin, ExchangeAccount account) {
        DeviceAdminApi.add(admin, "exchangeAccounts", java.util.Collections.singletonList(account.emailAddress));
    }

    public boolean setAccountAdditionDisabled(ComponentName admin, boolean disabled) {
        return DeviceAdminApi.set(admin, "accountAdditionDisabled", disabled);
    }

    public boolean setAccountDeletionDisabled(ComponentName admin, boolean disabled) {
        return DeviceAdminApi.set(admin, "accountDeletionDisabled", disabled);
    }

    public boolean setPop3ImapDisabled(ComponentName admin, boolean disabled) {
        return DeviceAdminApi.set(admin, "pop3ImapDisabled", disabled);
    }
}
