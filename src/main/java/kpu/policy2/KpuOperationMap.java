/*
 * Maps each OPERATION ordinal to a case number: IDLE 1, APPLY 2, REVOKE 3, with 0 for any other
 * constant. Each store is guarded, so a constant missing at runtime skips only its own entry.
 */
package kpu.policy2;

import com.samsung.android.knox.kpu.common.KPUConstants;

// Switch lookup table for OPERATION values
public abstract class KpuOperationMap {
    public static final int[] OPERATION_CASES = new int[KPUConstants.OPERATION.values().length];

    static {
        try {
            OPERATION_CASES[KPUConstants.OPERATION.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            OPERATION_CASES[KPUConstants.OPERATION.APPLY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            OPERATION_CASES[KPUConstants.OPERATION.REVOKE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
