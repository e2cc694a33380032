/*
 * Maps each KPUConstants.OPERATION ordinal to a case number (IDLE 1, APPLY 2, REVOKE 3), which
 * switch statements read instead of the enum itself; any ordinal left unmapped holds 0.
 */
package app.kpu.switchmap;

import com.samsung.android.knox.kpu.common.KPUConstants;

public abstract class OperationSwitchMap {
  public static final int[] $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION = new int[KPUConstants.OPERATION.values().length];

  static {
    // Each lookup has its own try, so a constant missing at runtime leaves only its own slot at 0.
    try {
      $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[KPUConstants.OPERATION.IDLE.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[KPUConstants.OPERATION.APPLY.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$samsung$android$knox$kpu$common$KPUConstants$OPERATION[KPUConstants.OPERATION.REVOKE.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
  }
}
