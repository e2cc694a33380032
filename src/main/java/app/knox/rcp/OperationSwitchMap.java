/*
 * Maps each KPUConstants.OPERATION constant's ordinal to a fixed case number (IDLE 1, APPLY 2,
 * REVOKE 3), so a switch can branch on stable ints; any slot left at 0 has no case.
 */
package app.knox.rcp;

import com.samsung.android.knox.kpu.common.KPUConstants;

/**
 * Switch lookup table for KPUConstants.OPERATION; constants missing at runtime are skipped.
 */
public abstract class OperationSwitchMap {
    /**
     * Sized from values() at class load, so the array matches the runtime enum even if it has more
     * constants than the three filled here.
     */
    public static final int[] $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION = new int[KPUConstants.OPERATION.values().length];

    static {
        // Each assignment has its own try, so one absent constant leaves only its own slot at 0.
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
