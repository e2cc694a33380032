package com.samsung.android.knox.kpu.common;

/**
 * Policies whose application is held back until a later step.
 */
public enum KPUConstants$DELAY_APPLIED_POLICY {
  ENFORCE_PASSWORD_CHANGE,
  PASSWORD_MULTIFACTOR,
  EFOTA_LAUNCH_CLIENT,
  APP_AUTO_LAUNCH
}
