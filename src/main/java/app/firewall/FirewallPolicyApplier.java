/*
 * Turns the firewall part of an owner policy into Knox firewall calls and per-key report entries.
 * setTargetMode picks the device or profile key set, applyValues extracts the current and previous
 * firewall sub-policies and builds the decision map, and applyPolicy then walks that map in a
 * fixed order: IP rules, domain-filter priority, domain filters and, for device targets, the
 * global proxy. Each step handles an apply, revoke or not-supported decision and appends failures
 * to the shared report string and errorCode. The final summary under policyKey is built from
 * these. Static helpers convert policy rules into Knox rule objects and flatten FirewallResponse
 * arrays into error text.
 */
package app.firewall;

import android.os.Build;
import android.text.TextUtils;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallDomainFilterRule;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.Rule;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.net.ProxyProperties;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;

import common.ReflectionUtils;
import app.kpu.util.KpuLog;
import app.policy2.BasePolicyApplier;
import kpu.rules.RuleGenerator;
import app.kpu.util2.KnoxUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Applier for the firewall category; it needs setTargetMode and applyValues before applyPolicy,
 * because policyKey and the decision map are filled by those two calls.
 */
public final class FirewallPolicyApplier extends BasePolicyApplier {
    /**
     * Created lazily on the first applyPolicy that passes the permission check, using the target
     * mode already set, and reused on later calls.
     */
    public FirewallPolicyUtils mdmUtils;
    /**
     * Firewall sub-policy of the previous owner policy, or null when there was none; used to
     * decide whether old rules must be cleared first.
     */
    public FirewallPolicy previousPolicy;
    public FirewallPolicy currentPolicy;
    /**
     * Accumulates formatted failure and not-supported lines from every step of applyPolicy; it
     * becomes the value of the final summary entry.
     */
    public String report = "";
    /**
     * Last failure code recorded, set by formatReportLine and by revoke failures; stays 0 when
     * nothing failed and is passed to the failure summary.
     */
    public int errorCode = 0;
    /**
     * Report key for the overall policy, chosen in setTargetMode; it stays null until that method
     * runs.
     */
    public String policyKey;

    /**
     * Registers the category name and the Knox firewall permission, which checkOwnerPermissions
     * tests in applyPolicy.
     */
    public FirewallPolicyApplier() {
        this.categoryName = "FIREWALL_CATEGORY";
        this.initializeReport();
        this.ownerPermissions.add("com.samsung.android.knox.permission.KNOX_FIREWALL");
    }

    /**
     * Chooses the device or profile key list by target; both lists share the sub-keys and differ
     * only in the leading policy key, and the chosen list is appended to apiList.
     */
    @Override
    public final void setTargetMode(KPUConstants.POLICY_TARGET_MODE target) {
        super.setTargetMode(target);
        if (isDeviceTarget) {
            policyKey = "doFirewallPolicy";
            deviceKeys = new String[]{"doFirewallPolicy", "profileFirewallRule", "profileFirewallDomainFilters", "profileFirewallDomainFilterPriority", "configStaticProxy", "configPacProxy"};
        } else {
            policyKey = "poFirewallPolicy";
            profileKeys = new String[]{"poFirewallPolicy", "profileFirewallRule", "profileFirewallDomainFilters", "profileFirewallDomainFilterPriority", "configStaticProxy", "configPacProxy"};
        }
        Collections.addAll(apiList, isDeviceTarget ? deviceKeys : profileKeys);
    }

    /**
     * Stores the firewall sub-policies of the new and previous owner policies, each null when its
     * owner policy is null, then builds the per-key decisions that applyPolicy reads.
     */
    @Override
    public final void applyValues(Object newPolicy, Object previousPolicy) {
        KpuLog.logInfo("FirewallPolicyApplier", "@setPolicyData", false);
        this.currentPolicy = Objects.nonNull(newPolicy) ? ((BaseOwnerPolicy) newPolicy).getFirewallPolicy() : null;
        this.previousPolicy = Objects.nonNull(previousPolicy) ? ((BaseOwnerPolicy) previousPolicy).getFirewallPolicy() : null;
        generateDecisionMapping(currentPolicy, this.previousPolicy, categoryReport);
        // Drops any entry under profileFirewall, the key applyPolicy uses for a permission-denied
        // report, and saves the category report again without it.
        if (Objects.nonNull(categoryReport.getKeyReport("profileFirewall"))) {
            categoryReport.removeKeyFromReport("profileFirewall");
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
        KpuLog.logInfo("FirewallPolicyApplier", "@setPolicyData - set", false);
    }

    /**
     * Runs every firewall step in order against mdmUtils and writes one report per key plus the
     * overall summary; it stops early with only a permission-denied entry if the owner lacks the
     * firewall permission.
     */
    @Override
    public final void applyPolicy() {
        KpuLog.logInfo("FirewallPolicyApplier", "@apply", false);
        if (!checkOwnerPermissions()) {
            reportPermissionDenied("profileFirewall", "com.samsung.android.knox.permission.KNOX_FIREWALL");
            return;
        }
        if (Objects.isNull(mdmUtils)) {
            mdmUtils = new FirewallPolicyUtils(this.targetMode);
        }
        // The firewall is switched on only for a present and enabled current policy; a removed or
        // disabled policy turns it off before any rules are handled.
        mdmUtils.firewall.enableFirewall(Objects.nonNull(this.currentPolicy) && this.currentPolicy.isPolicyEnabled());
        KPUConstants.OPERATION rulesDecision = (KPUConstants.OPERATION) decisionMap.get("profileFirewallRule");
        KnoxUtils.logOperation("FirewallPolicyApplier", "addRules", rulesDecision);
        switch (rulesDecision) {
            case APPLY:
                // With a previous policy, existing rules are cleared first, so the new list
                // replaces the old one instead of adding to it.
                if (Objects.nonNull(previousPolicy)) {
                    mdmUtils.firewall.clearRules(15);
                }
                StringBuilder builder = new StringBuilder();
                // The APPLY branch reads the current policy directly, so it relies on a current
                // policy being present whenever this decision is APPLY.
                List<Rule> rulesList = currentPolicy.getFirewallRules();
                List<FirewallRule> firewallRulesList = new ArrayList<>();
                for (Rule rule : rulesList) {
                    if (Objects.isNull(rule)) {
                        break;
                    }
                    // The address type is IPv6 for a single IPv6 address or a valid IPv6 range,
                    // and IPv4 for anything else, including the wildcard "*".
                    String deviceIp = rule.mHostName;
                    Firewall.AddressType addrType = ReflectionUtils.isIpv6Address(deviceIp) ? Firewall.AddressType.IPV6 : isIpv6Range(deviceIp) ? Firewall.AddressType.IPV6 : Firewall.AddressType.IPV4;
                    firewallRulesList.add(buildFirewallRule(rule, addrType, builder));
                    // A wildcard host gets a second IPv6 copy of the same rule, so "*" covers both
                    // address families; the first copy was built as IPv4.
                    if ("*".equals(deviceIp)) {
                        firewallRulesList.add(buildFirewallRule(rule, Firewall.AddressType.IPV6, builder));
                    }
                }
                // No rules at all counts as success without calling addRules.
                FirewallRule[] firewallRules = firewallRulesList.isEmpty() ? null : firewallRulesList.toArray(new FirewallRule[0]);
                if (Objects.nonNull(firewallRules)) {
                    // Any conversion error collected in builder rejects the whole batch with 31001
                    // and sends no rule to the firewall, even the ones that converted.
                    if (!builder.toString().isEmpty()) {
                        reportFailureWarning("profileFirewallRule", 31001, builder.toString(), "****");
                        this.report += formatReportLine("profileFirewallRule", 31001, builder.toString());
                    } else {
                        String rulesErrorString = joinErrors(mdmUtils.firewall.addRules(firewallRules));
                        if (!TextUtils.isEmpty(rulesErrorString)) {
                            reportFailureWarning("profileFirewallRule", 23000, rulesErrorString, "****");
                            this.report += formatReportLine("profileFirewallRule", 23000, rulesErrorString);
                        } else {
                            reportSuccessWarning("profileFirewallRule", 0, null, "****");
                        }
                    }
                } else {
                    reportSuccessWarning("profileFirewallRule", 0, null, "****");
                }
                break;
            case REVOKE:
                // Revoke clears rules with the same argument used before APPLY adds; any failed
                // response fills the error string and sets errorCode to 23000.
                String rulesErrorString = joinErrors(mdmUtils.firewall.clearRules(15));
                if (TextUtils.isEmpty(rulesErrorString)) {
                    reportRevokeSuccessDefault("profileFirewallRule");
                } else {
                    reportRevokeWarning("profileFirewallRule", 23000, rulesErrorString);
                    this.report += KnoxUtils.formatMessage(buildRevokeFailureMessage("profileFirewallRule"), 23000, rulesErrorString);
                    this.errorCode = 23000;
                }
                break;
            case IDLE:
                this.report += getNotSupportedMessage("profileFirewallRule");
                break;
        }
        KPUConstants.OPERATION domainFilterPriorityDecision = (KPUConstants.OPERATION) decisionMap.get("profileFirewallDomainFilterPriority");
        KnoxUtils.logOperation("FirewallPolicyApplier", "enableDomainFilterOnIptables", domainFilterPriorityDecision);
        switch (domainFilterPriorityDecision) {
            case APPLY:
                String domainFilterPriorityErrorString = "";
                // Below Android P the priority setting is reported as unsupported with code 90000
                // and the firewall is not called.
                if (KnoxUtils.isApiLevelBelow(Build.VERSION_CODES.P)) {
                    reportUnsupportedWarning("profileFirewallDomainFilterPriority", 90000, null, "****");
                    this.report += KnoxUtils.formatMessage(buildSuccessMessage("****", "profileFirewallDomainFilterPriority"), 90000, getUnsupportedReason(90000));
                } else {
                    boolean isDomainFilterPriority = currentPolicy.getDomainFilterPriority();
                    // The firewall is only called when priority is wanted now or was on before;
                    // when both are false nothing is changed and nothing is reported for this key.
                    if ((Objects.nonNull(previousPolicy) && previousPolicy.getDomainFilterPriority()) || isDomainFilterPriority) {
                        FirewallResponse response = mdmUtils.firewall.enableDomainFilterOnIptables(isDomainFilterPriority);
                        domainFilterPriorityErrorString += formatError(response);
                        if (!TextUtils.isEmpty(domainFilterPriorityErrorString)) {
                            reportFailureWarning("profileFirewallDomainFilterPriority", 23000, domainFilterPriorityErrorString, "****");
                            this.report += formatReportLine("profileFirewallDomainFilterPriority", 23000, domainFilterPriorityErrorString);
                        } else
                            reportSuccessWarning("profileFirewallDomainFilterPriority", 0, null, "****");
                    }
                }
                break;
            case REVOKE:
                String revokeDomainFilterPriorityErrorString = "";
                // On Android P and above revoke turns priority off; on older levels it is reported
                // as revoked without a call, since it could never have been set there.
                if (!KnoxUtils.isApiLevelBelow(Build.VERSION_CODES.P)) {
                    FirewallResponse response = mdmUtils.firewall.enableDomainFilterOnIptables(false);
                    revokeDomainFilterPriorityErrorString += formatError(response);
                    if (!TextUtils.isEmpty(revokeDomainFilterPriorityErrorString)) {
                        reportRevokeWarning("profileFirewallDomainFilterPriority", 23000, revokeDomainFilterPriorityErrorString);
                        this.report += KnoxUtils.formatMessage(buildRevokeFailureMessage("profileFirewallDomainFilterPriority"), 23000, revokeDomainFilterPriorityErrorString);
                        this.errorCode = 23000;
                    } else
                        reportRevokeSuccessDefault("profileFirewallDomainFilterPriority");
                } else {
                    reportRevokeSuccessDefault("profileFirewallDomainFilterPriority");
                }
                break;
            case IDLE:
                this.report += getNotSupportedMessage("profileFirewallDomainFilterPriority");
                break;
        }
        KPUConstants.OPERATION domainFilterDecision = (KPUConstants.OPERATION) decisionMap.get("profileFirewallDomainFilters");
        KnoxUtils.logOperation("FirewallPolicyApplier", "addDomainFilter", domainFilterDecision);
        switch (domainFilterDecision) {
            case APPLY:
                // Existing domain filter rules are removed first when a previous policy exists, so
                // the new set replaces the old one.
                if (Objects.nonNull(previousPolicy)) {
                    KpuLog.infoAndWrite("FirewallPolicyApplier", "addDomainFilter", "removeDomainFilterRules");
                    KpuLog.logInfo("FirewallPolicyMDMUtils", "@clearDomainFilterRules", false);
                    mdmUtils.firewall.removeDomainFilterRules(DomainFilterRule.CLEAR_ALL);
                }
                final List<FirewallDomainFilterRule> domainRules = currentPolicy.getDomainFilterRules();
                int ruleNr = 0;
                StringBuilder domainFilterErrorsString = new StringBuilder();
                // Validation runs over all rules before any is built; ruleNr counts from 1, so
                // with three rules where only the second is invalid the message names the filter
                // title followed by 2.
                for (FirewallDomainFilterRule rule : domainRules) {
                    ++ruleNr;
                    String errorString = getDomainFilterError(rule);
                    if ((null != errorString) && (!errorString.isEmpty())) {
                        KpuLog.infoAndWrite("FirewallPolicyApplier", "validateDomainFilterRules", errorString);
                        String ruleTitle = resources.getString(R.string.firewall_domain_filter_title);
                        String ruleName = ruleTitle + " " + ruleNr;
                        String message = resources.getString(R.string.policy_sub_input_value_invalid_message, ruleName);
                        message = KnoxUtils.formatMessage(message, 31001, null);
                        domainFilterErrorsString.append(message).append(" ");
                    }
                }
                // Any invalid rule fails the whole key with 31001 and no domain filter is added.
                if (!TextUtils.isEmpty(domainFilterErrorsString.toString())) {
                    reportFailureWarning("profileFirewallDomainFilters", 31001, domainFilterErrorsString.toString(), "****");
                    this.report += formatReportLine("profileFirewallDomainFilters", 31001, domainFilterErrorsString.toString());
                } else {
                    final List<FirewallDomainFilterRule> domainFilterRules = currentPolicy.getDomainFilterRules();
                    List<DomainFilterRule> domainFilterRulesList = new ArrayList<>();
                    // Each policy rule may expand into several Knox rules, one per selected
                    // package, and all are gathered into one list for a single
                    // addDomainFilterRules call.
                    for (final FirewallDomainFilterRule rule : domainFilterRules) {
                        Set<DomainFilterRule> rules = buildDomainFilterRules(rule);
                        if (Objects.nonNull(rules) && !rules.isEmpty()) {
                            for (DomainFilterRule domainRule : rules)
                                domainFilterRulesList.add(domainRule);
                        }
                    }
                    // An empty list is passed on as null.
                    domainFilterRulesList = domainFilterRulesList.isEmpty() ? null : domainFilterRulesList;
                    KpuLog.infoAndWrite("FirewallPolicyApplier", "addDomainFilter", "applying domain filter rules");
                    KpuLog.logInfo("FirewallPolicyMDMUtils", "@addDomainFilterRules", false);
                    String domainFilterRulesErrorsString = joinErrors(mdmUtils.firewall.addDomainFilterRules(domainFilterRulesList));
                    if (!TextUtils.isEmpty(domainFilterRulesErrorsString)) {
                        reportFailureWarning("profileFirewallDomainFilters", 23000, domainFilterRulesErrorsString, "****");
                        this.report += formatReportLine("profileFirewallDomainFilters", 23000, domainFilterRulesErrorsString);
                    } else {
                        reportSuccessWarning("profileFirewallDomainFilters", 0, null, "****");
                    }
                }
                break;
            case REVOKE:
                KpuLog.logInfo("FirewallPolicyMDMUtils", "@clearDomainFilterRules", false);
                // The revoke result is not checked, so this key is always reported as revoked.
                mdmUtils.firewall.removeDomainFilterRules(DomainFilterRule.CLEAR_ALL);
                reportRevokeSuccessDefault("profileFirewallDomainFilters");
                break;
            case IDLE:
                this.report += getNotSupportedMessage("profileFirewallDomainFilters");
                break;
        }
        // Proxy handling runs only for device targets and only when the current or previous policy
        // has a proxy type other than NONE.
        if (isDeviceTarget) {
            FirewallPolicy.PROXY_TYPE currentProxy = Objects.nonNull(currentPolicy) ? currentPolicy.getProxy() : FirewallPolicy.PROXY_TYPE.NONE;
            FirewallPolicy.PROXY_TYPE previousProxy = Objects.nonNull(previousPolicy) ? previousPolicy.getProxy() : FirewallPolicy.PROXY_TYPE.NONE;
            if (currentProxy != FirewallPolicy.PROXY_TYPE.NONE || previousProxy != FirewallPolicy.PROXY_TYPE.NONE) {
                String key = null;
                // The key follows the current proxy type, or the previous one when the current is
                // NONE; for example current NONE with previous STATIC selects configStaticProxy,
                // whose decision is then expected to be a revoke.
                if (currentProxy == FirewallPolicy.PROXY_TYPE.STATIC || (currentProxy == FirewallPolicy.PROXY_TYPE.NONE && previousProxy == FirewallPolicy.PROXY_TYPE.STATIC)) {
                    key = "configStaticProxy";
                } else if (currentProxy == FirewallPolicy.PROXY_TYPE.DYNAMIC || (currentProxy == FirewallPolicy.PROXY_TYPE.NONE && previousProxy == FirewallPolicy.PROXY_TYPE.DYNAMIC)) {
                    key = "configPacProxy";
                }
                KPUConstants.OPERATION staticProxyAPIDecision = (KPUConstants.OPERATION) decisionMap.get(key);
                KnoxUtils.logOperation("FirewallPolicyApplier", "setGlobalProxy", staticProxyAPIDecision);
                switch (staticProxyAPIDecision) {
                    case APPLY:
                        // Entries for both proxy keys are removed first, so switching between
                        // static and PAC proxy leaves only the new key's result.
                        removeReports(new String[]{"configStaticProxy", "configPacProxy"});
                        // On a policy that isWpcodPolicy reports as true, the proxy is reported
                        // unsupported with 90022 and not changed.
                        if (isWpcodPolicy()) {
                            KpuLog.infoFormatted("FirewallPolicyApplier", "setGlobalProxy", resources.getString(R.string.error_sub_policy_not_supported_wpc));
                            reportUnsupportedWarning(key, 90022, null, "****");
                            this.report += KnoxUtils.formatMessage(buildSuccessMessage("****", key), 90022, getUnsupportedReason(90022));
                        } else {
                            // Clears any current proxy with the same null call revoke uses, then
                            // sets the proxy of the selected type; a nonzero result from the
                            // second call counts as success.
                            mdmUtils.applyGlobalProxy(null);
                            ProxyProperties prop = "configStaticProxy".equals(key) ? currentPolicy.getStaticProxyConfiguration().getStaticProxy() : currentPolicy.getDynamicProxyConfiguration().getDynamicProxy();
                            boolean isFirewallProxySet = mdmUtils.applyGlobalProxy(prop) != 0;
                            if (!isFirewallProxySet) {
                                reportFailureWarning(key, 23000, "[FAILED]", "****");
                                this.report += formatReportLine(key, 23000, "****");
                            } else {
                                reportSuccessWarning(key, 0, null, "****");
                            }
                        }
                        break;
                    case REVOKE:
                        removeReports(new String[]{"configStaticProxy", "configPacProxy"});
                        if (!isWpcodPolicy()) {
                            // A result of 0 from clearing the proxy is treated as failure and sets
                            // errorCode to 23000.
                            if (mdmUtils.applyGlobalProxy(null) == 0) {
                                reportRevokeWarning(key, 23000, "[FAILED]");
                                this.report += KnoxUtils.formatMessage(buildRevokeFailureMessage(key), 23000, "[FAILED]");
                                this.errorCode = 23000;
                            } else {
                                reportRevokeSuccessDefault(key);
                            }
                        } else {
                            reportRevokeSuccessDefault(key);
                        }
                        break;
                    case IDLE:
                        this.report += getNotSupportedMessage(key);
                        break;
                }
            }
        }
        // The summary goes under policyKey: success or revoke-success when status is SUCCESS,
        // otherwise a failure carrying errorCode; enabled versus revoked wording follows whether
        // the current policy is present and enabled.
        if (status == KPUConstants.KPU_STATUS.SUCCESS) {
            boolean isEnabled = currentPolicy != null && currentPolicy.isPolicyEnabled();
            if (isEnabled) {
                reportSuccess(policyKey, report, "****");
            } else {
                reportRevokeSuccess(policyKey, report);
            }
        } else {
            boolean isEnabled = currentPolicy != null && currentPolicy.isPolicyEnabled();
            if (isEnabled) {
                reportFailureWithValue(policyKey, errorCode, report, "****");
            } else {
                reportRevokeFailure(policyKey, errorCode, report);
            }
        }
        // Saves the category report once all steps have added their entries.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    // True for a "start-end" range of two IPv6 addresses where start does not exceed end.
    private static boolean isIpv6Range(String hostName) {
        // Only a string with a dash can be a range; split on the dash must give exactly two valid
        // IPv6 addresses.
        if (hostName == null || !hostName.contains("-")) {
            return false;
        }
        String[] bounds = hostName.split("-");
        if (bounds.length != 2 || !ReflectionUtils.isIpv6Address(bounds[0]) || !ReflectionUtils.isIpv6Address(bounds[1])) {
            return false;
        }
        // Bounds using "::" are expanded so both split into eight groups; anything else fails the
        // length check below.
        if (bounds[0].contains("::")) {
            bounds[0] = ReflectionUtils.expandIpv6Address(bounds[0]);
        }
        if (bounds[1].contains("::")) {
            bounds[1] = ReflectionUtils.expandIpv6Address(bounds[1]);
        }
        String[] startGroups = bounds[0].split(":");
        String[] endGroups = bounds[1].split(":");
        if (startGroups.length != 8 || endGroups.length != 8) {
            return false;
        }
        // Groups are compared as hex numbers from the left, and the first unequal group decides;
        // for 2001:db8:0:0:0:0:0:1 to 2001:db8:0:0:0:0:0:5 the first seven groups match, then 1 <
        // 5 returns true, and equal bounds also return true.
        for (int index = 0; index < 8; index++) {
            long start = Long.parseLong(startGroups[index], 16);
            long end = Long.parseLong(endGroups[index], 16);
            if (start > end) {
                return false;
            }
            if (start < end) {
                return true;
            }
        }
        return true;
    }

    // Returns the reason a domain filter rule is invalid, or null when it is valid.
    private static String getDomainFilterError(FirewallDomainFilterRule rule) {
        // A rule needs at least one allowed or blocked domain list; the scope must be all or
        // selected applications, and selected scope further needs a nonempty package list where
        // each entry passes the package-name check.
        if (TextUtils.isEmpty(rule.mAllowedDomains) && TextUtils.isEmpty(rule.mBlockedDomains)) {
            return "Empty domains";
        }
        FirewallDomainFilterRule.DOMAIN_SCOPE scope = rule.mDomainScope;
        if (scope != FirewallDomainFilterRule.DOMAIN_SCOPE.ALL_APPLICATIONS && scope != FirewallDomainFilterRule.DOMAIN_SCOPE.SELECTED_APPLICATIONS) {
            return "Wrong domain scope";
        }
        if (scope != FirewallDomainFilterRule.DOMAIN_SCOPE.SELECTED_APPLICATIONS) {
            return null;
        }
        if (TextUtils.isEmpty(rule.mPackageNames)) {
            return "Empty domain package names";
        }
        for (String packageName : KnoxUtils.splitToArrayList(rule.mPackageNames)) {
            if (!KnoxUtils.isValidPackageName(packageName)) {
                return "domain package name format is wrong" + packageName;
            }
        }
        return null;
    }

    /**
     * Expands one domain filter rule into Knox rules: all-applications scope gives a single rule
     * for the "*" app identity, and selected scope gives one rule per package name. Every rule
     * carries the same allowed and denied lists, each set only when nonempty. For any other scope
     * only a log line is written and the generator's set is returned as it stands, which the
     * caller checks for null or empty.
     */
    private static Set<DomainFilterRule> buildDomainFilterRules(FirewallDomainFilterRule rule) {
        RuleGenerator generator;
        switch (rule.mDomainScope) {
            case ALL_APPLICATIONS:
                generator = new RuleGenerator(0);
                break;
            case SELECTED_APPLICATIONS:
                generator = new RuleGenerator(1);
                break;
            default:
                generator = new RuleGenerator(6);
                break;
        }
        switch (generator.ruleType) {
            case 0: {
                generator.domainRules = new HashSet<DomainFilterRule>();
                DomainFilterRule domainRule = new DomainFilterRule(new AppIdentity("*", null));
                List<String> allowedDomains = KnoxUtils.splitToArrayList(rule.mAllowedDomains);
                List<String> blockedDomains = KnoxUtils.splitToArrayList(rule.mBlockedDomains);
                if (!allowedDomains.isEmpty()) {
                    domainRule.setAllowDomains(allowedDomains);
                }
                if (!blockedDomains.isEmpty()) {
                    domainRule.setDenyDomains(blockedDomains);
                }
                ((Set<DomainFilterRule>) generator.domainRules).add(domainRule);
                break;
            }
            case 1: {
                generator.domainRules = new HashSet<DomainFilterRule>();
                List<String> allowedDomains = KnoxUtils.splitToArrayList(rule.mAllowedDomains);
                List<String> blockedDomains = KnoxUtils.splitToArrayList(rule.mBlockedDomains);
                for (String packageName : KnoxUtils.splitToArrayList(rule.mPackageNames)) {
                    DomainFilterRule domainRule = new DomainFilterRule(new AppIdentity(packageName, null));
                    if (!allowedDomains.isEmpty()) {
                        domainRule.setAllowDomains(allowedDomains);
                    }
                    if (!blockedDomains.isEmpty()) {
                        domainRule.setDenyDomains(blockedDomains);
                    }
                    ((Set<DomainFilterRule>) generator.domainRules).add(domainRule);
                }
                break;
            }
            case 6:
                KpuLog.logInfo(generator.ruleName, "Invalid rule type", false);
                break;
            default:
                break;
        }
        return (Set<DomainFilterRule>) generator.domainRules;
    }

    /**
     * Maps the policy rule type to a generator type (allow 2, deny 3, redirect exception 4,
     * redirect 5, else 6) and fills a Knox FirewallRule of the given address family.
     * Redirect-exception rules take only address and port, while redirect rules also take
     * interface, target address, target port and optional package. Any exception is logged and
     * appended to builder, which the caller checks before sending rules; the returned rule is
     * whatever the generator holds at that point.
     */
    public static FirewallRule buildFirewallRule(Rule rule, Firewall.AddressType addrType, StringBuilder builder) {
        RuleGenerator generator;
        switch (rule.mRuleType) {
            case ALLOW:
                generator = new RuleGenerator(2);
                break;
            case DENY:
                generator = new RuleGenerator(3);
                break;
            case REDIRECT:
                generator = new RuleGenerator(5);
                break;
            case REDIRECT_EXCEPTION:
                generator = new RuleGenerator(4);
                break;
            default:
                generator = new RuleGenerator(6);
                break;
        }
        String tag = generator.ruleName;
        switch (generator.ruleType) {
            case 2:
                try {
                    FirewallRule firewallRule = new FirewallRule(FirewallRule.RuleType.ALLOW, addrType);
                    generator.firewallRule = firewallRule;
                    firewallRule.setIpAddress(rule.mHostName);
                    firewallRule.setPortNumber(rule.mPortNumber);
                    firewallRule.setNetworkInterface(rule.mNetworkInterface);
                    firewallRule.setPortLocation(rule.mPortLocation);
                    if (!TextUtils.isEmpty(rule.mPackageName)) {
                        firewallRule.setApplication(new AppIdentity(rule.mPackageName, null));
                    }
                } catch (Exception e) {
                    KpuLog.logError(tag, "Exception setting allow rule" + e.getMessage());
                    builder.append("Allow rule" + e.getMessage());
                }
                break;
            case 3:
                try {
                    FirewallRule firewallRule = new FirewallRule(FirewallRule.RuleType.DENY, addrType);
                    generator.firewallRule = firewallRule;
                    firewallRule.setIpAddress(rule.mHostName);
                    firewallRule.setPortNumber(rule.mPortNumber);
                    firewallRule.setNetworkInterface(rule.mNetworkInterface);
                    firewallRule.setPortLocation(rule.mPortLocation);
                    if (!TextUtils.isEmpty(rule.mPackageName)) {
                        firewallRule.setApplication(new AppIdentity(rule.mPackageName, null));
                    }
                } catch (Exception e) {
                    KpuLog.logError(tag, "Exception setting deny rule" + e.getMessage());
                    builder.append("Deny rule:" + e.getMessage());
                }
                break;
            case 4:
                try {
                    FirewallRule firewallRule = new FirewallRule(FirewallRule.RuleType.REDIRECT_EXCEPTION, addrType);
                    generator.firewallRule = firewallRule;
                    firewallRule.setIpAddress(rule.mHostName);
                    firewallRule.setPortNumber(rule.mPortNumber);
                } catch (Exception e) {
                    KpuLog.logError(tag, "Exception setting redirect exception" + e.getMessage());
                    builder.append("Redirect exception rule" + e.getMessage());
                }
                break;
            case 5:
                try {
                    FirewallRule firewallRule = new FirewallRule(FirewallRule.RuleType.REDIRECT, addrType);
                    generator.firewallRule = firewallRule;
                    firewallRule.setIpAddress(rule.mHostName);
                    firewallRule.setPortNumber(rule.mPortNumber);
                    firewallRule.setNetworkInterface(rule.mNetworkInterface);
                    firewallRule.setTargetIpAddress(rule.mDestHostName);
                    firewallRule.setTargetPortNumber(rule.mDestPortNumber);
                    if (!TextUtils.isEmpty(rule.mPackageName)) {
                        firewallRule.setApplication(new AppIdentity(rule.mPackageName, null));
                    }
                } catch (Exception e) {
                    KpuLog.logError(tag, "Exception setting redirect rule" + e.getMessage());
                    builder.append("Redirect rule" + e.getMessage());
                }
                break;
            case 6:
                KpuLog.logInfo(tag, "Invalid rule type", false);
                break;
            default:
                break;
        }
        return (FirewallRule) generator.firewallRule;
    }

    /**
     * A null response array gives an empty string; otherwise each failed response is formatted and
     * appended once, so two identical failures appear as one, and successful responses add
     * nothing.
     */
    public static String joinErrors(FirewallResponse[] rulesResponse) {
        if (Objects.isNull(rulesResponse)) {
            return "";
        }
        StringBuilder rulesErrorsString = new StringBuilder();
        for (FirewallResponse firewallResponse : rulesResponse) {
            String errorString = formatError(firewallResponse);
            if (rulesErrorsString.indexOf(errorString) == -1)
                rulesErrorsString.append(errorString);
        }
        return rulesErrorsString.toString();
    }

    /**
     * Gives "[result][code][message]" only for a non-null response whose result is FAILED, and an
     * empty string otherwise, which callers read as success.
     */
    public static String formatError(FirewallResponse response) {
        return (response != null && response.getResult().equals(FirewallResponse.Result.FAILED)) ? "[" + response.getResult().toString() + "]" + "[" + response.getErrorCode().toString() + "]" + "[" + response.getMessage() + "]" : "";
    }

    /**
     * Builds a failure line for the key and also records errorCode in the field, so every failure
     * reported through this method sets the code used by the final summary.
     */
    public final String formatReportLine(String key, int errorCode, String errorMessage) {
        String line = buildFailureMessage("****", key);
        line = KnoxUtils.formatMessage(line, errorCode, errorMessage);
        this.errorCode = errorCode;
        return line;
    }
}
