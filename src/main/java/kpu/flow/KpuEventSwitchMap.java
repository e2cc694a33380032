/*
 * Holds a lookup table from each KPUEvent constant's ordinal to a fixed label from 1 to 16, so a
 * switch can branch on those labels even if the enum's ordinals change. The table is filled once
 * by the static initializer when the class first loads, and every reader shares it.
 */
package kpu.flow;

import com.samsung.android.knox.kpu.common.KPUEvent;

// Maps KPUEvent ordinals to switch case labels
public abstract class KpuEventSwitchMap {
    
    /**
     * Sized from values() at load time, so every ordinal is a valid index; a constant not listed
     * below keeps the default 0, which matches no label.
     */
    public static final int[] $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent = new int[KPUEvent.values().length];

    static {
        // Each assignment sits in its own try. If a constant is absent from the KPUEvent present
        // at run time, the NoSuchFieldError skips only that entry, and class initialization and
        // the other labels still complete.
        try {
            // Example: KPU_START maps to 1 whatever its ordinal is, so a lookup with
            // KPUEvent.KPU_START.ordinal() yields 1.
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.KPU_START.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.ACTIVATE_KPU_LICENSE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.OBTAIN_APP_RESTRICTION.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.ACTIVATE_ADMIN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.ACTIVATE_CUSTOMER_LICENSE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.ACTIVATE_PARTNER_LICENSE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.CHECK_PREMIUM_CONTAINER.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.APPLY_KPU_DEFAULT_POLICY.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.SEND_CROSS_PROFILE_POLICY.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.INSTALL_KSP_CROSS_PROFILE.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.UPDATE_KES.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.APPLY_UEM_POLICY.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.SEND_REPORT.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.SEND_ERROR_REPORT.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.APPLY_DELAYED_POLICIES.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            // KPU_COMPLETE takes the highest label, 16; labels follow the order of the entries
            // here, which need not match the enum's own order.
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUEvent[KPUEvent.KPU_COMPLETE.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
    }
}
