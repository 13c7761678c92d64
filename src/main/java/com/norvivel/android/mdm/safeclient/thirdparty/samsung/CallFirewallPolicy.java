/*
 * Carries out firewall and domain-filter commands on the Knox firewall object, dispatching on the
 * function name. The same firewall object is taken from the enterprise device manager for every
 * call. When the transparency setting selects Knox, that object is wrapped by the compatibility
 * layer before use. Each branch reads its inputs from the call parameters and turns the firewall
 * response into success or failure. Unknown names set the UnknownFunction failure and a numeric
 * error code.
 */
package com.norvivel.android.mdm.safeclient.thirdparty.samsung;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.net.firewall.DomainFilterReport;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.norvivel.android.mdm.safeclient.base.logger.AppLog;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Call;
import com.norvivel.android.mdm.safeclient.thirdparty.generic.Payload;
import com.norvivel.android.mdm.safeclient.thirdparty.samsung.core.KNOX3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallFirewallPolicy extends Call {

    /**
     * Passed as the rule bitmask both when clearing rules in clearAll and when listing rules in
     * traceRules.
     */
    private static final int FIREWALL_ALL_RULES = 16;

    public CallFirewallPolicy(Payload p,
                              JSONObject result,
                              String function,
                              JSONObject parameters) {
        super(p, result, function, parameters);
    }

    @Override
    public Call execute() {
        com.samsung.android.knox.net.firewall.Firewall firewall;

        firewall = KNOX3.enterprise().getFirewall();

        // with Knox the firewall object is wrapped by the compatibility layer
        if (((SafePayload) this.getPayload()).getTransparency().isUseKnox(this)) {
            firewall = KnoxCompatibilityLayer.getFirewallPolicy(firewall, getContext());
        }

        if (is("clearRules")) {
            firewall.clearRules(getI("bitmask"));
            setSuccess(null);
        } else if (is("clearAll")) {

            // clearAll removes rules in two steps: it clears firewall rules with the fixed
            // bitmask, then passes the domain filter rules returned for a null argument back for
            // removal.
            firewall.clearRules(FIREWALL_ALL_RULES);

            List<DomainFilterRule> rules = firewall.getDomainFilterRules(null);
            firewall.removeDomainFilterRules(rules);

            setSuccess(null);
        } else if (is("enableFirewall")) {
            // Success requires the response's error code to equal NO_ERROR exactly. The same check
            // is used for enabling domain filter reports below.
            mustBeTrue(firewall.enableFirewall(getB("enabled"))
                    .getErrorCode()
                    == FirewallResponse.ErrorCode.NO_ERROR);
        }
        else if (is("enableDomainFilterReport")) {
            mustBeTrue(firewall.enableDomainFilterReport(getB("enabled"))
                    .getErrorCode()
                    == FirewallResponse.ErrorCode.NO_ERROR);
        } else if (is("traceRules")) {
            // traceRules only writes state to the log: enablement flags, each domain filter report
            // and each rule's status and type. It always ends in success.
            AppLog.i(TAG, "firewall:" + firewall.isFirewallEnabled());
            AppLog.i(TAG, "domain filter report:" + firewall.isDomainFilterReportEnabled());
            List<DomainFilterReport> domainReports = firewall.getDomainFilterReport(null);
            for (DomainFilterReport dfr : domainReports)
                AppLog.i(TAG, "domain filter report:" + dfr.getDomainUrl() + " " + dfr.getPackageName() + " " + dfr.getTimeStamp());
            FirewallRule[] firewallRules = firewall.getRules(
                    FIREWALL_ALL_RULES,
                    null);
            for (FirewallRule fr : firewallRules) {
                AppLog.i(TAG, "rule " + fr.getStatus() + ":" + fr.getRuleType());
            }
            setSuccess(null);
        } else if (is("addRule")) {
            // valueOf requires the parameter to match a RuleType constant name exactly; any other
            // string throws IllegalArgumentException. The address type is always IPV4.
            FirewallRule rule = new FirewallRule(
                    FirewallRule.RuleType.valueOf(getS("ruleType")),
                    Firewall.AddressType.IPV4);
            // Each optional rule attribute is set only when its parameter key is present, using
            // the key names exactly as written, including "IpAdresss". Enum-valued keys must match
            // constant names.
            if (has("IpAdresss"))
                rule.setIpAddress(getS("IpAdresss"));

            if (has("portNumber"))
                rule.setPortNumber(getS("portNumber"));

            if (has("portLocation"))
                rule.setPortLocation(Firewall.PortLocation.valueOf(getS("portLocation")));

            if (has("networkInterface"))
                rule.setNetworkInterface(Firewall.NetworkInterface.valueOf(getS("networkInterface")));

            if (has("application"))
                rule.setApplication(new AppIdentity(getS("application"), null));

            if (has("direction"))
                rule.setDirection(Firewall.Direction.valueOf(getS("direction")));
            if (has("protocol"))
                rule.setProtocol(Firewall.Protocol.valueOf(getS("protocol")));
            if (has("targetIpAddress"))
                rule.setTargetIpAddress(getS("targetIpAddress"));
            if (has("targetPortNumber"))
                rule.setTargetPortNumber(getS("targetPortNumber"));

            // The rule is submitted as a one-element array, and every returned response is checked
            // for NO_ERROR.
            FirewallResponse[] responses = firewall.addRules(new FirewallRule[]{rule});
            for (FirewallResponse s : responses) {
                mustBeTrue(s.getErrorCode()
                        == FirewallResponse.ErrorCode.NO_ERROR);
            }
        } else if (is("addDomainFilterRules")) {

            List<DomainFilterRule> domainRules = new ArrayList<DomainFilterRule>();
            // One rule is built for one package, using the deny and allow lists from string-array
            // parameters. Only the first response is checked.
            DomainFilterRule dfr = new DomainFilterRule(
                    new AppIdentity(getS("packageName"), null),
                    this.getStringArray("denyList"),
                    this.getStringArray("allowList")
            );
            domainRules.add(dfr);
            FirewallResponse[] response = firewall.addDomainFilterRules(domainRules);
            mustBeTrue(response[0].getErrorCode()
                    == FirewallResponse.ErrorCode.NO_ERROR);
        } else {
            setFailure(ErrorTag.UnknownFunction);
            this.getPayload().setErrorCode(411005);
        }

        return this;
    }

}
