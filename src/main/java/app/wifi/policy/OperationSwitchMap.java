package app.wifi.policy;

import com.samsung.android.knox.kpu.common.KPUConstants;

/** Ordinal lookup table used when switching over {@link KPUConstants.OPERATION}. */
public abstract class OperationSwitchMap {
    /**
     * Indexed by ordinal. It holds case label 1 for IDLE, 2 for APPLY and 3 for REVOKE, and 0 for
     * any other constant.
     */
    public static final int[] $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION =
            new int[KPUConstants.OPERATION.values().length];

    static {
        // If a constant is absent at runtime, its slot stays 0 and a switch over it takes the
        // default branch.
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[KPUConstants.OPERATION.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[KPUConstants.OPERATION.APPLY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[KPUConstants.OPERATION.REVOKE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
    }
}
