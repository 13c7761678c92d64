// Stand-in for the Samsung Knox SDK type com.samsung.android.knox.net.firewall.Firewall on these machines (no Samsung device here).
// Written from the project's calls only; it keeps the state the calls set and answers from it.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Firewall {

    public enum AddressType { IPV4, IPV6 }

    public enum Direction { INPUT, OUTPUT, FORWARD, ALL }

    public enum NetworkInterface { ALL_NETWORKS, WIFI_DATA_ONLY, MOBILE_DATA_ONLY }

    public enum PortLocation { LOCAL, REMOTE, ALL }

    public enum Protocol { TCP, UDP, ALL }

    /** Asking for this bit clears or lists every rule. */
    private static final int ALL_RULES = 16;

    private final List<FirewallRule> rules = new ArrayList<>();
    private final List<DomainFilterRule> domainRules = new ArrayList<>();
    private boolean enabled;
    private boolean domainFilterReportEnabled;

    public synchronized FirewallResponse[] addRules(FirewallRule[] newRules) {
        FirewallResponse[] responses = new FirewallResponse[newRules.length];
        for (int i = 0; i < newRules.length; i++) {
            FirewallRule rule = newRules[i];
            if (rule == null || rule.getRuleType() == null) {
                responses[i] = new FirewallResponse(FirewallResponse.ErrorCode.INVALID_PARAMETER);
            } else {
                rule.setStatus("enabled");
                rules.add(rule);
                responses[i] = new FirewallResponse(FirewallResponse.ErrorCode.NO_ERROR);
            }
        }
        return responses;
    }

    public synchronized FirewallRule[] getRules(int ruleTypes, String status) {
        List<FirewallRule> found = new ArrayList<>();
        for (FirewallRule rule : rules) {
            if (matches(rule, ruleTypes) && (status == null || status.equals(rule.getStatus()))) {
                found.add(rule);
            }
        }
        return found.toArray(new FirewallRule[0]);
    }

    public synchronized void clearRules(int ruleTypes) {
        Iterator<FirewallRule> i = rules.iterator();
        while (i.hasNext()) {
            if (matches(i.next(), ruleTypes)) {
                i.remove();
            }
        }
    }

    public synchronized FirewallResponse enableFirewall(boolean enable) {
        enabled = enable;
        return new FirewallResponse(FirewallResponse.ErrorCode.NO_ERROR);
    }

    public synchronized boolean isFirewallEnabled() {
        return enabled;
    }

    public synchronized FirewallResponse enableDomainFilterReport(boolean enable) {
        domainFilterReportEnabled = enable;
        return new FirewallResponse(FirewallResponse.ErrorCode.NO_ERROR);
    }

    public synchronized boolean isDomainFilterReportEnabled() {
        return domainFilterReportEnabled;
    }

    /** Nothing is browsed on the stand-in device, so the report is empty. */
    public List<DomainFilterReport> getDomainFilterReport(List<String> packageNames) {
        return new ArrayList<>();
    }

    public synchronized FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> newRules) {
        FirewallResponse[] responses = new FirewallResponse[newRules.size()];
        for (int i = 0; i < responses.length; i++) {
            domainRules.add(newRules.get(i));
            responses[i] = new FirewallResponse(FirewallResponse.ErrorCode.NO_ERROR);
        }
        return responses;
    }

    public synchronized List<DomainFilterRule> getDomainFilterRules(List<AppIdentity> apps) {
        return new ArrayList<>(domainRules);
    }

    public synchronized void removeDomainFilterRules(List<DomainFilterRule> toRemove) {
        domainRules.removeAll(toRemove);
    }

    private static boolean matches(FirewallRule rule, int ruleTypes) {
        return (ruleTypes & ALL_RULES) != 0 || (ruleTypes & rule.getRuleType().mask) != 0;
    }
}
