// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.net.firewall.FirewallRule on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

public class FirewallRule {

    public enum RuleType {
        ALLOW(1), DENY(2), REDIRECT(4), REDIRECT_EXCEPTION(8);

        final int mask;

        RuleType(int mask) {
            this.mask = mask;
        }
    }

    private final RuleType ruleType;
    private final Firewall.AddressType addressType;
    private String status = "pending";
    private AppIdentity application;
    private Firewall.Direction direction;
    private String ipAddress;
    private Firewall.NetworkInterface networkInterface;
    private Firewall.PortLocation portLocation;
    private String portNumber;
    private Firewall.Protocol protocol;
    private String targetIpAddress;
    private String targetPortNumber;

    public FirewallRule(RuleType ruleType, Firewall.AddressType addressType) {
        this.ruleType = ruleType;
        this.addressType = addressType;
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    public String getStatus() {
        return status;
    }

    void setStatus(String status) {
        this.status = status;
    }

    public void setApplication(AppIdentity application) {
        this.application = application;
    }

    public void setDirection(Firewall.Direction direction) {
        this.direction = direction;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setNetworkInterface(Firewall.NetworkInterface networkInterface) {
        this.networkInterface = networkInterface;
    }

    public void setPortLocation(Firewall.PortLocation portLocation) {
        this.portLocation = portLocation;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    public void setProtocol(Firewall.Protocol protocol) {
        this.protocol = protocol;
    }

    public void setTargetIpAddress(String targetIpAddress) {
        this.targetIpAddress = targetIpAddress;
    }

    public void setTargetPortNumber(String targetPortNumber) {
        this.targetPortNumber = targetPortNumber;
    }
}
