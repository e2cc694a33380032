/*
 * Turns a managed-configuration Bundle into a FirewallPolicy by walking its top-level keys and
 * sending each one to a case that reads either a scalar setting or an array of nested rule
 * Bundles. Allow, deny, reroute and reroute-exception entries become Rule objects through
 * Rule.Builder and are collected into one shared list. Domain-filter entries go into a separate
 * list, and both lists are handed to the policy only after every key has been visited. Nothing is
 * thrown for bad input: unexpected keys and unparseable enum values are reported to the
 * ManagedConfigParser singleton, whose hasError flag is polled before each top-level key and each
 * array element to stop further parsing. The partly filled policy is still returned after such a
 * stop.
 */
package parser;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallDomainFilterRule;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.Rule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import app.policy.parser.ManagedConfigParser;
import app.kpu.util.KpuLog;

/**
 * Declared abstract and holding only a static method, so it is used without creating an instance.
 */
public abstract class FirewallProfileParser {

    /**
     * Returns null only for a null bundle; otherwise it returns a new FirewallPolicy even when
     * parsing broke off on an error, so the result alone does not show whether every key was read.
     */
    public static FirewallPolicy extractFirewallPolicy(Bundle firewallPolicyBundle) {

        KpuLog.logInfo("FirewallConfigProfileParser","@extractFirewallPolicyBundle", false);

        if (firewallPolicyBundle == null) {
            KpuLog.logInfo("FirewallConfigProfileParser","@extractFirewallPolicyBundle - null bundle!", false);
            return null;
        }

        FirewallPolicy firewallPolicy = new FirewallPolicy();
        // Bundle.keySet does not promise an order, so the order in which rule groups are appended
        // to rules follows the Bundle, not the layout of the profile.
        Set<String> setKeys = firewallPolicyBundle.keySet();
        // Shared by the allow, deny, reroute and reroute-exception cases; each case appends its
        // own batch, so the final list mixes all four rule types.
        List<Rule> rules = new ArrayList<>();
        // Stays an empty list when the domain filter key is absent or its array is empty, and
        // becomes null only when a non-empty domain filter array yields no rule, so
        // setDomainFilterRules can receive either.
        List<FirewallDomainFilterRule> domainFilterRules = new ArrayList<>();

        for (String key : setKeys) {
            // Checked before each key, so once hasError reports true no later key is read, while
            // keys already handled keep their results.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }

            KpuLog.logInfo("FirewallConfigProfileParser","@extractFirewallPolicyBundle - parsing key : " + key, false);

            switch (key) {
                case "profileFirewallDomainFilterPriority": {
                    // getBoolean yields false when the value is missing or is not a boolean.
                    firewallPolicy.setDomainFilterPriority(firewallPolicyBundle.getBoolean(key));
                    break;
                }
                case "profileFirewallConfigurationName": {
                    firewallPolicy.setConfiguration2Name(firewallPolicyBundle.getString(key));
                    break;
                }
                case "profileFirewallAllowRules": {
                    // getParcelableArray yields null when the value is absent or of another type,
                    // which lands in the logging-only else branch rather than failing.
                    Parcelable[] firewallAllowRuleBundleArr = firewallPolicyBundle.getParcelableArray(key);

                    if (firewallAllowRuleBundleArr != null && firewallAllowRuleBundleArr.length > 0) {
                        KpuLog.logInfo("FirewallConfigProfileParser","@extractFirewallAllowRules", false);
                        List<Rule> firewallAllowRules = new ArrayList<>();
                        // Nested keys accepted in one allow-rule Bundle; any key outside this set
                        // triggers the unknown-key report below.
                        final String[] FIREWALL_ALLOW_RULE_KEYS = {"profileFirewallAllowRuleIp", "profileFirewallAllowRulePort", "profileFirewallAllowRulePortLocation", "profileFirewallAllowRuleNetwork", "profileFirewallAllowRuleApp"};

                        // The loop also stops once hasError turns true, so an error on one rule
                        // prevents the rules after it from being read, while rules already built
                        // are still added after the loop.
                        for (int i = 0; i < firewallAllowRuleBundleArr.length && !ManagedConfigParser.getInstance().hasError(); i++) {
                            androidx.activity.b_2.g("@extractFirewallAllowRules - #", i, "FirewallConfigProfileParser", false);
                            // The cast requires every element to be a Bundle; any other Parcelable
                            // would throw ClassCastException here.
                            final Bundle firewallAllowRuleBundle = (Bundle) firewallAllowRuleBundleArr[i];
                            Set<String> firewallAllowRuleKeys = firewallAllowRuleBundle.keySet();

                            // Report unknown keys and stop parsing the remaining rules
                            if (!Arrays.asList(FIREWALL_ALLOW_RULE_KEYS).containsAll(firewallAllowRuleKeys)) {
                                // The switch lists the accepted names again so that only the extra
                                // keys are reported, each one once; accepted keys found alongside
                                // them are ignored.
                                for (final String firewallAllowRuleKey : firewallAllowRuleKeys) {
                                    switch (firewallAllowRuleKey) {
                                        case "profileFirewallAllowRuleIp":
                                        case "profileFirewallAllowRulePort":
                                        case "profileFirewallAllowRulePortLocation":
                                        case "profileFirewallAllowRuleNetwork":
                                        case "profileFirewallAllowRuleApp":
                                            break;
                                        default:
                                            ManagedConfigParser.getInstance().addUnknownKeyError(firewallAllowRuleKey);
                                            break;
                                    }
                                }
                                // This break leaves the rule loop, not the switch, so this rule
                                // and every later one in the array are dropped, while rules built
                                // earlier stay in firewallAllowRules.
                                break;
                            }

                            // Hostname and port are read as plain strings with no format check;
                            // port may be null when its key is absent and is passed on unchanged.
                            final String hostname = firewallAllowRuleBundle.getString("profileFirewallAllowRuleIp");
                            final String port = firewallAllowRuleBundle.getString("profileFirewallAllowRulePort");
                            String connectTo = firewallAllowRuleBundle.getString("profileFirewallAllowRulePortLocation");
                            // TextUtils.isEmpty treats both null and "" as empty, so an absent or
                            // blank port location becomes the ALL constant name, which valueOf
                            // then accepts.
                            if (TextUtils.isEmpty(connectTo)) {
                                connectTo = Firewall.PortLocation.ALL.name();
                            }

                            String onNetwork = firewallAllowRuleBundle.getString("profileFirewallAllowRuleNetwork");
                            // Same defaulting for the network: an absent or blank value becomes
                            // ALL_NETWORKS.
                            if (TextUtils.isEmpty(onNetwork)) {
                                onNetwork = Firewall.NetworkInterface.ALL_NETWORKS.name();
                            }

                            // app may stay null and is passed to the builder without a check.
                            final String app = firewallAllowRuleBundle.getString("profileFirewallAllowRuleApp");


                            // A rule without a hostname is skipped with only a log entry and no
                            // error, so parsing moves on to the next rule.
                            if (TextUtils.isEmpty(hostname)) {
                                KpuLog.logInfo("FirewallConfigProfileParser","extractFirewallAllowRules-Skipping empty fields for hostname", false);
                            } else {
                                Rule.Builder builder = new Rule.Builder();
                                // onNetwork and connectTo must match enum constant names exactly.
                                // Enum.valueOf is case-sensitive; any other string is reported as
                                // an error on the key that held it.
                                String valueKey = "profileFirewallAllowRuleNetwork";
                                // valueKey, set just above, names the key blamed if
                                // IllegalArgumentException escapes; it starts at the network key
                                // because the network valueOf runs first.
                                try {
                                    Firewall.NetworkInterface network = Firewall.NetworkInterface.valueOf(onNetwork);
                                    // Reassigned only after the network name parsed, so a failure
                                    // from here on is reported against the port location key; for
                                    // example Network=ALL_NETWORKS with PortLocation=all fails in
                                    // PortLocation.valueOf and reports
                                    // profileFirewallAllowRulePortLocation.
                                    valueKey = "profileFirewallAllowRulePortLocation";
                                    builder.ruleType(FirewallRule.RuleType.ALLOW)
                                            .hostInfo(hostname, port)
                                            .connectionInfo(network, Firewall.PortLocation.valueOf(connectTo))
                                            .application(app);
                                } catch (IllegalArgumentException e) {
                                    // The continue skips builder.build(), so a rule with a bad
                                    // enum value is never added; whether later rules are read then
                                    // depends on hasError in the loop condition.
                                    ManagedConfigParser.getInstance().addUnknownKeyError(valueKey);
                                    continue;
                                }
                                firewallAllowRules.add(builder.build());
                            }
                        }
                        // Allow rules join the shared list as one batch, once the array is
                        // exhausted or the loop has stopped.
                        rules.addAll(firewallAllowRules);
                    } else {
                        // An absent, mistyped or zero-length array is only logged; it adds nothing
                        // and reports no error.
                        KpuLog.logInfo("FirewallConfigProfileParser","@extractFirewallPolicyBundle - firewallAllowRules is empty", false);
                    }
                    break;
                }
                case "profileFirewallDenyRules": {
                    Parcelable[] firewallDenyRuleBundleArr = firewallPolicyBundle.getParcelableArray(key);

                    if (firewallDenyRuleBundleArr != null && firewallDenyRuleBundleArr.length > 0) {
                        KpuLog.logInfo("FirewallConfigProfileParser","@extractFirewallDenyRules", false);
                        List<Rule> firewallDenyRules = new ArrayList<>();
                        // Same shape as the allow case with Deny key names; the steps below mirror
                        // it except where noted.
                        final String[] FIREWALL_DENY_RULE_KEYS = {"profileFirewallDenyRuleIp", "profileFirewallDenyRulePort", "profileFirewallDenyRulePortLocation", "profileFirewallDenyRuleNetwork", "profileFirewallDenyRuleApp"};

                        for (int i = 0; i < firewallDenyRuleBundleArr.length && (!ManagedConfigParser.getInstance().hasError()); i++) {
                            androidx.activity.b_2.g("@extractFirewallDenyRules - #", i, "FirewallConfigProfileParser", false);
                            final Bundle firewallDenyRuleBundle = (Bundle) firewallDenyRuleBundleArr[i];
                            Set<String> firewallDenyRuleKeys = firewallDenyRuleBundle.keySet();

                            // Report unknown keys and stop parsing the remaining rules
                            if (!Arrays.asList(FIREWALL_DENY_RULE_KEYS).containsAll(firewallDenyRuleKeys)) {
                                for (final String firewallDenyRuleKey : firewallDenyRuleKeys) {
                                    switch (firewallDenyRuleKey) {
                                        case "profileFirewallDenyRuleIp":
                                        case "profileFirewallDenyRulePort":
                                        case "profileFirewallDenyRulePortLocation":
                                        case "profileFirewallDenyRuleNetwork":
                                        case "profileFirewallDenyRuleApp":
                                            break;
                                        default:
                                            ManagedConfigParser.getInstance().addUnknownKeyError(firewallDenyRuleKey);
                                            break;
                                    }
                                }
                                break;
                            }

                            final String hostname = firewallDenyRuleBundle.getString("profileFirewallDenyRuleIp");
                            final String port = firewallDenyRuleBundle.getString("profileFirewallDenyRulePort");
                            // The two-argument getString returns the default only when the key is
                            // absent or mapped to null, so the isEmpty check below is still needed
                            // for an empty string.
                            String connectTo = firewallDenyRuleBundle.getString("profileFirewallDenyRulePortLocation", Firewall.PortLocation.ALL.name());
                            if (TextUtils.isEmpty(connectTo)) {
                                connectTo = Firewall.PortLocation.ALL.name();
                            }

                            String onNetwork = firewallDenyRuleBundle.getString("profileFirewallDenyRuleNetwork");
                            if (TextUtils.isEmpty(onNetwork)) {
                                onNetwork = Firewall.NetworkInterface.ALL_NETWORKS.name();
                            }

                            final String app = firewallDenyRuleBundle.getString("profileFirewallDenyRuleApp");
                            if (TextUtils.isEmpty(hostname)) {
                                KpuLog.logInfo("FirewallConfigProfileParser","extractFirewallDenyRules-Skipping empty fields for hostname", false);
                            } else {
                                Rule.Builder builder = new Rule.Builder();
                                // As in the allow case, the key blamed moves from the network key
                                // to the port location key once the network valueOf succeeds; for
                                // example Network="" becomes ALL_NETWORKS and passes, while
                                // Network=all_networks fails and reports
                                // profileFirewallDenyRuleNetwork.
                                String valueKey = "profileFirewallDenyRuleNetwork";
                                try {
                                    Firewall.NetworkInterface network = Firewall.NetworkInterface.valueOf(onNetwork);
                                    valueKey = "profileFirewallDenyRulePortLocation";
                                    // RuleType.DENY is the only difference from the rule built in
                                    // the allow case.
                                    builder.ruleType(FirewallRule.RuleType.DENY)
                                            .hostInfo(hostname, port)
                                            .connectionInfo(network, Firewall.PortLocation.valueOf(connectTo))
                                            .application(app);
                                } catch (IllegalArgumentException e) {
                                    ManagedConfigParser.getInstance().addUnknownKeyError(valueKey);
                                    // Skips building this rule so a deny entry with a bad enum
                                    // value is left out.
                                    continue;
                                }
                                firewallDenyRules.add(builder.build());
                            }
                        }
                        rules.addAll(firewallDenyRules);
                    } else {
                        KpuLog.logInfo("FirewallConfigProfileParser","@extractFirewallPolicyBundle - firewallDenyRules is empty", false);
                    }
                    break;
                }
                case "profileFirewallRerouteRules": {
                    Parcelable[] firewallRerouteRuleBundleArr = firewallPolicyBundle.getParcelableArray(key);

                    if (firewallRerouteRuleBundleArr != null && firewallRerouteRuleBundleArr.length > 0) {
                        KpuLog.logInfo("FirewallConfigProfileParser","@extractFirewallRerouteRules", false);
                        List<Rule> firewallRerouteRules = new ArrayList<>();
                        // Six nested keys are accepted here: two addresses, two ports, a network
                        // and an app; unlike allow and deny there is no port location key.
                        final String[] FIREWALL_REROUTE_RULE_KEYS = {"profileFirewallRerouteRuleTargetIP", "profileFirewallRerouteRuleDestIp", "profileFirewallRerouteRuleTargetPort", "profileFirewallRerouteRuleDestPort", "profileFirewallRerouteRuleNetwork", "profileFirewallRerouteRuleApp"};

                        for (int i = 0; i < firewallRerouteRuleBundleArr.length && (!ManagedConfigParser.getInstance().hasError()); i++) {
                            androidx.activity.b_2.g("@extractFirewallRerouteRules - #", i, "FirewallConfigProfileParser", false);
                            final Bundle firewallRerouteRuleBundle = (Bundle) firewallRerouteRuleBundleArr[i];
                            Set<String> firewallRerouteRuleKeys = firewallRerouteRuleBundle.keySet();

                            // Report unknown keys and stop parsing the remaining rules
                            if (!Arrays.asList(FIREWALL_REROUTE_RULE_KEYS).containsAll(firewallRerouteRuleKeys)) {
                                for (final String firewallRerouteRuleKey : firewallRerouteRuleKeys) {
                                    switch (firewallRerouteRuleKey) {
                                        case "profileFirewallRerouteRuleTargetIP":
                                        case "profileFirewallRerouteRuleDestIp":
                                        case "profileFirewallRerouteRuleTargetPort":
                                        case "profileFirewallRerouteRuleDestPort":
                                        case "profileFirewallRerouteRuleNetwork":
                                        case "profileFirewallRerouteRuleApp":
                                            break;
                                        default:
                                            ManagedConfigParser.getInstance().addUnknownKeyError(firewallRerouteRuleKey);
                                            break;
                                    }
                                }
                                break;
                            }

                            // targetIP and targetPort fill the host slot and destIP and destPort
                            // the destination slot below; all four may be null, and only targetIP
                            // is required.
                            final String targetIP = firewallRerouteRuleBundle.getString("profileFirewallRerouteRuleTargetIP");
                            final String destIP = firewallRerouteRuleBundle.getString("profileFirewallRerouteRuleDestIp");
                            final String targetPort = firewallRerouteRuleBundle.getString("profileFirewallRerouteRuleTargetPort");
                            final String destPort = firewallRerouteRuleBundle.getString("profileFirewallRerouteRuleDestPort");

                            String onNetwork = firewallRerouteRuleBundle.getString("profileFirewallRerouteRuleNetwork");
                            if (TextUtils.isEmpty(onNetwork)) {
                                onNetwork = Firewall.NetworkInterface.ALL_NETWORKS.name();
                            }

                            final String app = firewallRerouteRuleBundle.getString("profileFirewallRerouteRuleApp");
                            // Only targetIP decides whether the rule is kept, so an entry with
                            // destIP but no targetIP is skipped with just a log line.
                            if (TextUtils.isEmpty(targetIP)) {
                                KpuLog.logInfo("FirewallConfigProfileParser","extractFirewallRerouteRules-Skipping empty fields for hostname", false);
                            } else {
                                Rule.Builder builder = new Rule.Builder();
                                try {
                                    // Port location is fixed to ALL for reroute rules, and the
                                    // network is the only value parsed by enum name here, which is
                                    // why the catch reports the network key directly.
                                    builder.ruleType(FirewallRule.RuleType.REDIRECT)
                                            .hostInfo(targetIP, targetPort)
                                            .connectionInfo(Firewall.NetworkInterface.valueOf(onNetwork), Firewall.PortLocation.ALL)
                                            .destHostInfo(destIP, destPort)
                                            .application(app);
                                } catch (IllegalArgumentException e) {
                                    ManagedConfigParser.getInstance().addUnknownKeyError("profileFirewallRerouteRuleNetwork");
                                    continue;
                                }
                                firewallRerouteRules.add(builder.build());
                            }
                        }
                        // Reroute rules are appended after any batches already added by other
                        // keys.
                        rules.addAll(firewallRerouteRules);
                    } else {
                        KpuLog.logInfo("FirewallConfigProfileParser","@extractFirewallPolicyBundle - firewallRerouteRules is empty", false);
                    }
                    break;
                }
                case "profileFirewallRerouteExceptions": {
                    Parcelable[] firewallRerouteExceptionBundleArr = firewallPolicyBundle.getParcelableArray(key);

                    if (firewallRerouteExceptionBundleArr != null && firewallRerouteExceptionBundleArr.length > 0) {
                        KpuLog.logInfo("FirewallConfigProfileParser","@extractFirewallRerouteExceptions", false);
                        List<Rule> firewallRerouteExceptions = new ArrayList<>();
                        // Only ip and port are accepted and no enum value is parsed, so this case
                        // has no try block and cannot report a value error.
                        final String[] FIREWALL_REROUTE_EXCEPTION_KEYS = {"profileFirewallRerouteExceptionIp", "profileFirewallRerouteExceptionPort"};

                        for (int i = 0; i < firewallRerouteExceptionBundleArr.length && (!ManagedConfigParser.getInstance().hasError()); i++) {
                            androidx.activity.b_2.g("@extractFirewallRerouteExceptions - #", i, "FirewallConfigProfileParser", false);
                            final Bundle firewallRerouteExceptionBundle = (Bundle) firewallRerouteExceptionBundleArr[i];
                            Set<String> firewallRerouteExceptionKeys = firewallRerouteExceptionBundle.keySet();

                            // Report unknown keys and stop parsing the remaining exceptions
                            if (!Arrays.asList(FIREWALL_REROUTE_EXCEPTION_KEYS).containsAll(firewallRerouteExceptionKeys)) {
                                for (final String firewallRerouteExceptionKey : firewallRerouteExceptionKeys) {
                                    switch (firewallRerouteExceptionKey) {
                                        case "profileFirewallRerouteExceptionIp":
                                        case "profileFirewallRerouteExceptionPort":
                                            break;
                                        default:
                                            ManagedConfigParser.getInstance().addUnknownKeyError(firewallRerouteExceptionKey);
                                            break;
                                    }
                                }
                                break;
                            }

                            final String hostname = firewallRerouteExceptionBundle.getString("profileFirewallRerouteExceptionIp");
                            final String port = firewallRerouteExceptionBundle.getString("profileFirewallRerouteExceptionPort");

                            if (TextUtils.isEmpty(hostname)) {
                                KpuLog.logInfo("FirewallConfigProfileParser","extractFirewallRerouteExceptions-Skipping empty fields for hostname", false);
                            } else {
                                Rule.Builder builder = new Rule.Builder();
                                // REDIRECT_EXCEPTION rules carry only host info; no network, port
                                // location or application is set.
                                builder.ruleType(FirewallRule.RuleType.REDIRECT_EXCEPTION).hostInfo(hostname, port);
                                firewallRerouteExceptions.add(builder.build());
                            }
                        }
                        rules.addAll(firewallRerouteExceptions);
                    } else {
                        KpuLog.logInfo("FirewallConfigProfileParser","@extractFirewallPolicyBundle - firewallRerouteExceptions is empty", false);
                    }
                    break;
                }
                case "profileFirewallDomainFilters": {
                    Parcelable[] firewallDomainFiltersBundleArr = firewallPolicyBundle.getParcelableArray(key);

                    if (firewallDomainFiltersBundleArr != null && firewallDomainFiltersBundleArr.length > 0) {
                        KpuLog.logInfo("FirewallConfigProfileParser","@extractFirewallDomainFilters", false);

                        // Unlike the rule cases there is no accepted-key set and no break on an
                        // unknown key: every key in the element is visited, unknown ones are
                        // reported, and the known ones are still used.
                        for (int i = 0; i < firewallDomainFiltersBundleArr.length && (!ManagedConfigParser.getInstance().hasError()); i++) {
                            androidx.activity.b_2.g("@extractFirewallDomainFilters - #", i, "FirewallConfigProfileParser", false);
                            Bundle firewallDomainFilterBundle = (Bundle) firewallDomainFiltersBundleArr[i];

                            // Each element starts from four nulls, so a field missing from its
                            // Bundle stays null and counts as empty below.
                            String stringDomainsBlocked = null;
                            String stringDomainsAllowed = null;
                            String stringScope = null;
                            String stringApplications = null;

                            for (String firewallDomainFilterKey : firewallDomainFilterBundle.keySet()) {
                                switch (firewallDomainFilterKey) {
                                    case "profileFirewallDomainsBlocked":
                                        stringDomainsBlocked = firewallDomainFilterBundle.getString("profileFirewallDomainsBlocked");
                                        break;
                                    case "profileFirewallDomainsAllowed":
                                        stringDomainsAllowed = firewallDomainFilterBundle.getString("profileFirewallDomainsAllowed");
                                        break;
                                    case "profileFirewallDomainScope":
                                        stringScope = firewallDomainFilterBundle.getString("profileFirewallDomainScope");
                                        break;
                                    case "profileFirewallDomainApplications":
                                        stringApplications = firewallDomainFilterBundle.getString("profileFirewallDomainApplications");
                                        break;
                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(firewallDomainFilterKey);
                                }
                            }

                            // An element is built only if at least one of the four strings is
                            // non-empty; for example an element holding only Scope="" yields no
                            // rule and no error.
                            if (!(TextUtils.isEmpty(stringDomainsBlocked) && TextUtils.isEmpty(stringDomainsAllowed) && TextUtils.isEmpty(stringScope) && TextUtils.isEmpty(stringApplications))) {
                                FirewallDomainFilterRule.Builder domainFilterRuleBuilder = new FirewallDomainFilterRule.Builder();
                                FirewallDomainFilterRule.DOMAIN_SCOPE scope;
                                try {
                                    // An empty scope maps to null rather than to a default
                                    // constant; a non-empty one must match a DOMAIN_SCOPE name
                                    // exactly, otherwise the scope key is reported and this
                                    // element is dropped by the continue.
                                    scope = TextUtils.isEmpty(stringScope) ? null : FirewallDomainFilterRule.DOMAIN_SCOPE.valueOf(stringScope);
                                } catch (IllegalArgumentException e) {
                                    ManagedConfigParser.getInstance().addUnknownKeyError("profileFirewallDomainScope");
                                    continue;
                                }
                                // The blocked and allowed domain strings are passed through
                                // unsplit, together with the possibly null scope and applications.
                                domainFilterRuleBuilder.domains(stringDomainsBlocked, stringDomainsAllowed)
                                        .scope(scope)
                                        .applications(stringApplications);
                                domainFilterRules.add(domainFilterRuleBuilder.build());
                            }
                        }

                        // Reached only after a non-empty array produced no rule, for example when
                        // every element was empty or every scope was invalid; the null is then
                        // passed on to setDomainFilterRules.
                        if (domainFilterRules.isEmpty()) {
                            domainFilterRules = null;
                        }
                    } else {
                        KpuLog.logInfo("FirewallConfigProfileParser","@extractFirewallPolicyBundle - firewallDomainFilters is empty", false);
                    }
                    break;
                }
                default:
                    // Any top-level key not handled above is reported; the remaining keys are
                    // still read unless hasError stops the outer loop.
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    break;
            }
        }

        // Both lists are assigned once, after the loop, so the policy receives whatever was
        // collected even when parsing broke off early.
        firewallPolicy.setFirewallRules(rules);
        firewallPolicy.setDomainFilterRules(domainFilterRules);

        return firewallPolicy;
    }
}
