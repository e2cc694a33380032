/*
 * Maps POLICY_TARGET_MODE ordinals to case numbers: DO_POLICY 1, PO_POLICY 2, others 0. Each store
 * is guarded, so a missing constant skips only its own entry.
 */
package kpu.policy2;

import com.samsung.android.knox.kpu.common.KPUConstants;

// Switch lookup table for POLICY_TARGET_MODE values
public abstract class KpuTargetModeMap {
    public static final int[] TARGET_MODE_CASES = new int[KPUConstants.POLICY_TARGET_MODE.values().length];

    static {
        try {
            TARGET_MODE_CASES[KPUConstants.POLICY_TARGET_MODE.DO_POLICY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            TARGET_MODE_CASES[KPUConstants.POLICY_TARGET_MODE.PO_POLICY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
