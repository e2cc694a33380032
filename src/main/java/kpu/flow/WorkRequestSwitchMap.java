/*
 * Builds a shared table once, at class load, that gives START_KSP label 1 and START_KSP_REBOOT
 * label 2 by ordinal. Every other WORK_REQUEST constant keeps 0, and a constant missing at run
 * time is skipped.
 */
package kpu.flow;

import com.samsung.android.knox.kpu.common.KPUConstants;

// Maps WORK_REQUEST ordinals to switch case labels
public abstract class WorkRequestSwitchMap {
    
    public static final int[] $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$WORK_REQUEST = new int[KPUConstants.WORK_REQUEST.values().length];

    static {
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$WORK_REQUEST[KPUConstants.WORK_REQUEST.START_KSP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$WORK_REQUEST[KPUConstants.WORK_REQUEST.START_KSP_REBOOT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
