/*
 * Maps each OPERATION constant's ordinal to a case number (IDLE 1, APPLY 2, REVOKE 3) so that code
 * can switch on an operation; any ordinal not set here stays 0.
 */
package app.policy.applier;

import com.samsung.android.knox.kpu.common.KPUConstants.OPERATION;

// Switch indices for OPERATION constants
public abstract class OperationSwitchMap {
    public static final int[] $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION = new int[OPERATION.values().length];

    static {
        // Each entry has its own try, so a constant missing from the enum at runtime
        // (NoSuchFieldError) skips only that entry.
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[OPERATION.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[OPERATION.APPLY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[OPERATION.REVOKE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
