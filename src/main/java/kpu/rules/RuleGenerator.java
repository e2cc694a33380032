/*
 * Policy callback whose ruleName is fixed at construction from an integer type: 1 through 6 pick
 * specific rule generator names, and any other value, including 0 or a negative, falls back to
 * DomainFilterAllAppsRuleGenerator.
 */
package kpu.rules;

import policy.PolicyCallback;

public final class RuleGenerator extends PolicyCallback {
    public final String ruleName;
    public final int ruleType;

    public RuleGenerator(int type) {
        super();
        this.ruleType = type;
        // Each case returns right after its single assignment, so the final field ruleName is set
        // exactly once on every path.
        switch (this.ruleType) {
            case 1:
                this.ruleName = "DomainFilterSelectedAppsRuleGenerator";
                return;
            case 2:
                this.ruleName = "AllowRuleGenerator";
                return;
            case 3:
                this.ruleName = "DenyRuleGenerator";
                return;
            case 4:
                this.ruleName = "RedirectExceptionRuleGenerator";
                return;
            case 5:
                this.ruleName = "RedirectRuleGenerator";
                return;
            case 6:
                this.ruleName = "InvalidRuleGenerator";
                return;
            default:
                this.ruleName = "DomainFilterAllAppsRuleGenerator";
                return;
        }
    }
}
