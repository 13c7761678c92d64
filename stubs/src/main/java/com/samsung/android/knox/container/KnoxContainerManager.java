// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.container.KnoxContainerManager on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.container;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.EmailPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in device has no Knox container: nothing in the project creates one, so the list of
 * containers is empty and removing one fails.
 */
public class KnoxContainerManager {

    private static final List<Integer> containers = new ArrayList<>();
    private static final List<KnoxConfigurationType> configurationTypes = new ArrayList<>();

    /** Container states as the project reads them: 91 running, 95 locked. */
    private int status = 91;
    private final ApplicationPolicy applicationPolicy;
    private final BasePasswordPolicy basePasswordPolicy = new BasePasswordPolicy();
    private final BrowserPolicy browserPolicy = new BrowserPolicy();
    private final ContainerConfigurationPolicy containerConfigurationPolicy = new ContainerConfigurationPolicy();
    private final DateTimePolicy dateTimePolicy = new DateTimePolicy();
    private final EmailAccountPolicy emailAccountPolicy = new EmailAccountPolicy();
    private final EmailPolicy emailPolicy = new EmailPolicy();
    private final ExchangeAccountPolicy exchangeAccountPolicy;
    private final Firewall firewall = new Firewall();
    private final LocationPolicy locationPolicy = new LocationPolicy();
    private final PasswordPolicy passwordPolicy = new PasswordPolicy();
    private final RCPPolicy rcpPolicy = new RCPPolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final WifiPolicy wifiPolicy = new WifiPolicy();

    private KnoxContainerManager(Context context) {
        applicationPolicy = new ApplicationPolicy(context);
        exchangeAccountPolicy = new ExchangeAccountPolicy(context);
    }

    public static List<Integer> getContainers() {
        EnterpriseDeviceManager.requireSamsung("com/samsung/android/knox/container/KnoxContainerManager");
        synchronized (containers) {
            return new ArrayList<>(containers);
        }
    }

    public static List<KnoxConfigurationType> getConfigurationTypes() {
        EnterpriseDeviceManager.requireSamsung("com/samsung/android/knox/container/KnoxContainerManager");
        return new ArrayList<>(configurationTypes);
    }

    /** 0 when the container was removed, -1 when there is no such container. */
    public static int removeContainer(int containerId) {
        EnterpriseDeviceManager.requireSamsung("com/samsung/android/knox/container/KnoxContainerManager");
        synchronized (containers) {
            return containers.remove(Integer.valueOf(containerId)) ? 0 : -1;
        }
    }

    public int getStatus() {
        return status;
    }

    public boolean lock() {
        status = 95;
        return true;
    }

    public boolean unlock() {
        status = 91;
        return true;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return basePasswordPolicy;
    }

    public BrowserPolicy getBrowserPolicy() {
        return browserPolicy;
    }

    public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return containerConfigurationPolicy;
    }

    public DateTimePolicy getDateTimePolicy() {
        return dateTimePolicy;
    }

    public EmailAccountPolicy getEmailAccountPolicy() {
        return emailAccountPolicy;
    }

    public EmailPolicy getEmailPolicy() {
        return emailPolicy;
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return exchangeAccountPolicy;
    }

    public Firewall getFirewall() {
        return firewall;
    }

    public LocationPolicy getLocationPolicy() {
        return locationPolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public RCPPolicy getRCPPolicy() {
        return rcpPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }
}
