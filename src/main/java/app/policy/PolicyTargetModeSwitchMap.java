/*
 * Maps each POLICY_TARGET_MODE ordinal to a case number, DO_POLICY 1, PO_POLICY 2, WPCOD_POLICY 3,
 * others 0; the array is sized to values().length, so every ordinal is a valid index.
 */
package app.policy;

import com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE;

public abstract class PolicyTargetModeSwitchMap {
    public static final int[] policyTargetModeSwitchMap = new int[POLICY_TARGET_MODE.values().length];

    static {
        try {
            policyTargetModeSwitchMap[POLICY_TARGET_MODE.DO_POLICY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            policyTargetModeSwitchMap[POLICY_TARGET_MODE.PO_POLICY.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            policyTargetModeSwitchMap[POLICY_TARGET_MODE.WPCOD_POLICY.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
    }
}
