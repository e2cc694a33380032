/*
 * Maps each OPERATION ordinal to a case number, IDLE 1, APPLY 2, REVOKE 3, others 0; a constant
 * missing at run time throws NoSuchFieldError, caught so its slot stays 0.
 */
package app.policy;

import com.samsung.android.knox.kpu.common.KPUConstants.OPERATION;

public abstract class OperationSwitchMap {
    public static final int[] operationSwitchMap = new int[OPERATION.values().length];

    static {
        try {
            operationSwitchMap[OPERATION.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            operationSwitchMap[OPERATION.APPLY.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            operationSwitchMap[OPERATION.REVOKE.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
    }
}
