/*
 * Same table as OperationSwitchMap: each OPERATION ordinal gives IDLE 1, APPLY 2, REVOKE 3, any
 * other 0, and a constant absent at run time just leaves its slot 0.
 */
package app.policy;

import com.samsung.android.knox.kpu.common.KPUConstants.OPERATION;

public abstract class OperationSwitchMapAlt {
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
