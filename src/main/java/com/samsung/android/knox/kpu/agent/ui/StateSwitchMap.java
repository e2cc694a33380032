/*
 * Holds two lookup tables that turn enum ordinals into small, dense case numbers for switches over
 * KPU_STATE and KPU_STATUS.
 */
package com.samsung.android.knox.kpu.agent.ui;

import com.samsung.android.knox.kpu.common.KPUConstants;

public abstract class StateSwitchMap {
    /**
     * Indexed by KPU_STATE ordinal: APPLYING_POLICIES gives 1, CHECKING_POLICIES 2,
     * RETRYING_POLICIES 3; every other state, such as IDLE, stays 0.
     */
    public static final int[] $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$KPU_STATE;
    /**
     * Indexed by KPU_STATUS ordinal: SUCCESS gives 1, FAILURE 2, POLICY_FAILURE 3, and every other
     * status stays 0.
     */
    public static final int[] $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$KPU_STATUS;

    static {
        int[] iArr = new int[KPUConstants.KPU_STATE.values().length];
        $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$KPU_STATE = iArr;
        // Each entry sits in its own try, so if a constant is missing from the enum at run time
        // the NoSuchFieldError skips only that entry and the rest of the table is still filled.
        try {
            iArr[KPUConstants.KPU_STATE.APPLYING_POLICIES.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$KPU_STATE[KPUConstants.KPU_STATE.CHECKING_POLICIES.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$KPU_STATE[KPUConstants.KPU_STATE.RETRYING_POLICIES.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        int[] statusArr = new int[KPUConstants.KPU_STATUS.values().length];
        $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$KPU_STATUS = statusArr;
        try {
            statusArr[KPUConstants.KPU_STATUS.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e4) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$KPU_STATUS[KPUConstants.KPU_STATUS.FAILURE.ordinal()] = 2;
        } catch (NoSuchFieldError e5) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$KPU_STATUS[KPUConstants.KPU_STATUS.POLICY_FAILURE.ordinal()] = 3;
        } catch (NoSuchFieldError e6) {
        }
    }
}
