// Stand-in for the Knox SDK's Firewall: keeps the rules and domain filter rules it is given; every call answers SUCCESS.
package com.samsung.android.knox.net.firewall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Firewall {
    public final List<FirewallRule> rules = Collections.synchronizedList(new ArrayList<>());
    public final List<DomainFilterRule> domainFilterRules = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean firewallEnabled;
    public volatile boolean domainFilterOnIptables;

    public enum AddressType { IPV4, IPV6 }

    public enum NetworkInterface { ALL_NETWORKS, MOBILE_DATA, WIFI_DATA }

    public enum PortLocation { ALL, LOCAL, REMOTE }

    private static FirewallResponse[] success(int count) {
        FirewallResponse[] responses = new FirewallResponse[Math.max(count, 1)];
        Arrays.fill(responses, FirewallResponse.SUCCESS);
        return responses;
    }

    public FirewallResponse enableFirewall(boolean enable) {
        firewallEnabled = enable;
        return FirewallResponse.SUCCESS;
    }

    public FirewallResponse enableDomainFilterOnIptables(boolean enable) {
        domainFilterOnIptables = enable;
        return FirewallResponse.SUCCESS;
    }

    public FirewallResponse[] addRules(FirewallRule[] newRules) {
        rules.addAll(Arrays.asList(newRules));
        return success(newRules.length);
    }

    /**
     * The ruleTypes argument is ignored and every kept rule is dropped, whereas Knox clears only
     * the rule types asked for.
     */
    public FirewallResponse[] clearRules(int ruleTypes) {
        rules.clear();
        return success(1);
    }

    public FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> newRules) {
        if (newRules != null) domainFilterRules.addAll(newRules);
        return success(newRules == null ? 1 : newRules.size());
    }

    public FirewallResponse[] removeDomainFilterRules(List<DomainFilterRule> oldRules) {
        if (oldRules == DomainFilterRule.CLEAR_ALL) {
            domainFilterRules.clear();
        } else {
            domainFilterRules.removeAll(oldRules);
        }
        return success(1);
    }
}
