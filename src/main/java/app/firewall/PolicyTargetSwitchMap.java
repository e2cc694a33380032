/*
 * Gives each policy target mode a case number by ordinal: DO_POLICY 1, PO_POLICY 2, WPCOD_POLICY
 * 3, and 0 for unlisted modes. FirewallPolicyUtils tests for 3 to pick its firewall source.
 */
package app.firewall;

import com.samsung.android.knox.kpu.common.KPUConstants;

public abstract class PolicyTargetSwitchMap {
    public static final int[] TARGET_MODE_CASES = new int[KPUConstants.POLICY_TARGET_MODE.values().length];

    static {
        try {
            TARGET_MODE_CASES[KPUConstants.POLICY_TARGET_MODE.DO_POLICY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            TARGET_MODE_CASES[KPUConstants.POLICY_TARGET_MODE.PO_POLICY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            TARGET_MODE_CASES[KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
