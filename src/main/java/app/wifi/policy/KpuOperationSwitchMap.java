/*
 * Gives switch statements over KPUConstants.OPERATION fixed case numbers, looked up by ordinal in
 * an array built once when the class loads.
 */
package app.wifi.policy;

import com.samsung.android.knox.kpu.common.KPUConstants;

/**
 * Maps each KPUConstants.OPERATION ordinal to a case number: IDLE 1, APPLY 2, REVOKE 3. Any other
 * constant keeps 0.
 */
public abstract class KpuOperationSwitchMap {
    public static final int[] $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION;

    static {
        int[] switchMap = new int[KPUConstants.OPERATION.values().length];
        $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION = switchMap;
        // Each assignment is guarded on its own. If a constant is absent from the enum at run
        // time, the NoSuchFieldError leaves only that slot at 0, and the other slots are still
        // set.
        try {
            switchMap[KPUConstants.OPERATION.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[KPUConstants.OPERATION.APPLY.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[KPUConstants.OPERATION.REVOKE.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
    }
}
