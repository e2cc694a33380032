/*
 * Two int lookup tables filled once in the static initializer. policyIndexes is sized by
 * StringBuilderHelper.valuesOf(7) and gets values 1 to 7 in slots 0 to 6. The second table is
 * indexed by POLICY_TYPE ordinal and gives twelve listed constants the numbers 1 to 12. Any slot
 * not written stays 0, so a switch on a looked-up value sends unlisted constants to its default
 * branch.
 */
package app.kpu.monitor;

import com.samsung.android.knox.kpu.common.KPUConstants;

import textutil.StringBuilderHelper;

public abstract class PolicyTypeSwitchMap {
    /**
     * Resulting contents: slot 0 is 2, slot 1 is 3, slot 2 is 1, and slots 3 to 6 hold 4 to 7.
     */
    public static final int[] policyIndexes = new int[StringBuilderHelper.valuesOf(7).length];
    /**
     * Sized to POLICY_TYPE.values().length, so every constant has a slot; example, UCM_CATEGORY's
     * ordinal reads 1 and FIREWALL_CATEGORY's reads 11.
     */
    public static final int[] $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TYPE;

    static {
        // Each write sits in its own try, so a NoSuchFieldError on one entry skips only that entry
        // and the rest still run.
        try {
            policyIndexes[2] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            policyIndexes[0] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            policyIndexes[1] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            policyIndexes[3] = 4;
        } catch (NoSuchFieldError unused) {
        }
        try {
            policyIndexes[4] = 5;
        } catch (NoSuchFieldError unused) {
        }
        try {
            policyIndexes[5] = 6;
        } catch (NoSuchFieldError unused) {
        }
        try {
            policyIndexes[6] = 7;
        } catch (NoSuchFieldError unused) {
        }
        $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TYPE = new int[KPUConstants.POLICY_TYPE.values().length];
        try {
            // Each assignment looks up the constant by name at run time; if the constant is
            // missing, NoSuchFieldError leaves its slot at 0.
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TYPE[KPUConstants.POLICY_TYPE.UCM_CATEGORY.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TYPE[KPUConstants.POLICY_TYPE.CROSS_PROFILE_CATEGORY.ordinal()] = 2;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TYPE[KPUConstants.POLICY_TYPE.DISABLE_APPLICATION_CATEGORY.ordinal()] = 3;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TYPE[KPUConstants.POLICY_TYPE.INPUT_METHOD.ordinal()] = 4;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TYPE[KPUConstants.POLICY_TYPE.KEY_MAPPING_GENERIC.ordinal()] = 5;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TYPE[KPUConstants.POLICY_TYPE.APP_AUTO_LAUNCH.ordinal()] = 6;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TYPE[KPUConstants.POLICY_TYPE.APP_SPECIAL_PERMISSION.ordinal()] = 7;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TYPE[KPUConstants.POLICY_TYPE.APP_AUTHORIZATION_ACCESS.ordinal()] = 8;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TYPE[KPUConstants.POLICY_TYPE.PERIPHERAL_PLUGIN.ordinal()] = 9;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TYPE[KPUConstants.POLICY_TYPE.BATTERY_OPTIMIZATION_WHITELIST.ordinal()] = 10;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TYPE[KPUConstants.POLICY_TYPE.FIREWALL_CATEGORY.ordinal()] = 11;
        } catch (NoSuchFieldError unused) {
        }
        try {
            // UCM_BSI_CATEGORY gets the highest number, 12; constants not listed in this block
            // read 0.
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TYPE[KPUConstants.POLICY_TYPE.UCM_BSI_CATEGORY.ordinal()] = 12;
        } catch (NoSuchFieldError unused) {
        }
    }
}
