package app.wifi.policy;

import com.samsung.android.knox.kpu.common.KPUConstants;

/** Ordinal lookup table used when switching over {@link KPUConstants.POLICY_TARGET_MODE}. */
public abstract class PolicyTargetModeSwitchMap {
    /**
     * Indexed by ordinal. It holds 1 for DO_POLICY, 2 for WPCOD_POLICY and 0 for anything else.
     */
    public static final int[] TARGET_MODE_CASES =
            new int[KPUConstants.POLICY_TARGET_MODE.values().length];

    static {
        // A constant absent at runtime leaves its slot at 0, so it reaches the default branch.
        try {
            TARGET_MODE_CASES[KPUConstants.POLICY_TARGET_MODE.DO_POLICY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
        try {
            TARGET_MODE_CASES[KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
    }
}
