/*
 * Maps each KPUConstants.POLICY_TARGET_MODE ordinal to a case number (DO_POLICY 1, WPCOD_POLICY 2)
 * for switch lookups; other ordinals stay 0.
 */
package app.kpu.switchmap;

import com.samsung.android.knox.kpu.common.KPUConstants;

public abstract class PolicyTargetSwitchMap {
  public static final int[] $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TARGET_MODE = new int[KPUConstants.POLICY_TARGET_MODE.values().length];

  static {
    // A NoSuchFieldError for an absent constant is swallowed, which leaves that slot at 0.
    try {
      $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TARGET_MODE[KPUConstants.POLICY_TARGET_MODE.DO_POLICY.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$POLICY_TARGET_MODE[KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
  }
}
