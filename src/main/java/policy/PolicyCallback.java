package policy;

/**
 * Base of the firewall rule generators: holds what a generator built, the domain filter rules
 * (a Set of DomainFilterRule) or one FirewallRule.
 */
public abstract class PolicyCallback {
    public Object domainRules;
    public Object firewallRule;
}
