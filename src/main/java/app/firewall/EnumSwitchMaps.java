/*
 * Maps constants of three enums to fixed case numbers. Each array is sized to its enum's values()
 * and indexed by ordinal(), so array[e.ordinal()] yields 1, 2, 3 or 4 in listing order, and 0 for
 * any constant not listed. The arrays are filled once in the static initializer. Callers must
 * index with ordinal() of the matching enum type. A switch on the result stays correct even if the
 * enum's ordinal order differs at runtime.
 */
package app.firewall;

import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallDomainFilterRule;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.net.firewall.FirewallRule;

public abstract class EnumSwitchMaps {
    /**
     * Domain scope: ALL_APPLICATIONS gives 1 and SELECTED_APPLICATIONS gives 2.
     */
    public static final int[] $SwitchMap$com$samsung$android$knox$kpu$agent$policy$model$firewall$FirewallDomainFilterRule$DOMAIN_SCOPE = new int[FirewallDomainFilterRule.DOMAIN_SCOPE.values().length];
    /**
     * Rule type: ALLOW 1, DENY 2, REDIRECT 3, REDIRECT_EXCEPTION 4. The array is allocated in the
     * static block before its entries are set.
     */
    public static final int[] $SwitchMap$com$samsung$android$knox$net$firewall$FirewallRule$RuleType;
    /**
     * Operation: IDLE 1, APPLY 2, REVOKE 3.
     */
    public static final int[] $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION;

    static {
        // Each assignment has its own catch for NoSuchFieldError. A constant absent from the enum
        // at runtime leaves its slot at 0, and the remaining entries and class initialization
        // still go ahead.
        try {
            $SwitchMap$com$samsung$android$knox$kpu$agent$policy$model$firewall$FirewallDomainFilterRule$DOMAIN_SCOPE[FirewallDomainFilterRule.DOMAIN_SCOPE.ALL_APPLICATIONS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$agent$policy$model$firewall$FirewallDomainFilterRule$DOMAIN_SCOPE[FirewallDomainFilterRule.DOMAIN_SCOPE.SELECTED_APPLICATIONS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$samsung$android$knox$net$firewall$FirewallRule$RuleType = new int[FirewallRule.RuleType.values().length];
        try {
            $SwitchMap$com$samsung$android$knox$net$firewall$FirewallRule$RuleType[FirewallRule.RuleType.ALLOW.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$net$firewall$FirewallRule$RuleType[FirewallRule.RuleType.DENY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$net$firewall$FirewallRule$RuleType[FirewallRule.RuleType.REDIRECT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$net$firewall$FirewallRule$RuleType[FirewallRule.RuleType.REDIRECT_EXCEPTION.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION = new int[KPUConstants.OPERATION.values().length];
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[KPUConstants.OPERATION.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[KPUConstants.OPERATION.APPLY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[KPUConstants.OPERATION.REVOKE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
