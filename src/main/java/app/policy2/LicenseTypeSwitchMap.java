/*
 * Maps ACTIVATE_LICENSE_POLICY_TYPE ordinals to small case numbers: WIFI_CONFIG to 1,
 * WIFI_CONFIG_DELAY to 2, and every other constant to 0.
 */
package app.policy2;

import com.samsung.android.knox.kpu.common.KPUConstants;

public abstract class LicenseTypeSwitchMap {

    /**
     * Sized from the enum's constant count when the class is first loaded, so each ordinal has a
     * slot.
     */
    public static final int[] $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$ACTIVATE_LICENSE_POLICY_TYPE = new int[KPUConstants.ACTIVATE_LICENSE_POLICY_TYPE.values().length];

    static {
        // A constant missing from the enum at run time throws NoSuchFieldError; catching it leaves
        // that slot at 0 instead of failing class initialization.
        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$ACTIVATE_LICENSE_POLICY_TYPE[KPUConstants.ACTIVATE_LICENSE_POLICY_TYPE.WIFI_CONFIG.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}

        try {
            $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$ACTIVATE_LICENSE_POLICY_TYPE[KPUConstants.ACTIVATE_LICENSE_POLICY_TYPE.WIFI_CONFIG_DELAY.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
    }
}
