package com.samsung.android.knox.kpu.common;

/**
 * Policy kinds that are applied again after an app reinstall.
 */
public enum KPUConstants$POLICY_APP_REINSTALL_TYPE {
  APP_SPECIAL_PERMISSION,
  BATTERY_OPTIMIZATION_ALLOWLIST
}
