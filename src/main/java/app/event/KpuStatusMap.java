/*
 * Maps each KPU_STATUS constant's ordinal to a case number: 1 for SUCCESS, 2 for POLICY_FAILURE
 * and 3 for FAILURE. Every other constant keeps 0.
 */
package app.event;

import com.samsung.android.knox.kpu.common.KPUConstants;

// Switch lookup table for KPU_STATUS values
public abstract class KpuStatusMap {
    public static final int[] $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$KPU_STATUS = new int[KPUConstants.KPU_STATUS.values().length];

    static {
        // Each store sits in its own try, so a constant absent from the enum at runtime skips only
        // its own entry and the class still loads.
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$KPU_STATUS[KPUConstants.KPU_STATUS.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$KPU_STATUS[KPUConstants.KPU_STATUS.POLICY_FAILURE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$KPU_STATUS[KPUConstants.KPU_STATUS.FAILURE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
