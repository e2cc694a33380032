package com.samsung.android.knox.kpu.common;

/**
 * Conditions under which license activation is scheduled for Wi-Fi configuration.
 */
public enum KPUConstants$ACTIVATE_LICENSE_POLICY_TYPE {
  WIFI_CONFIG,
  WIFI_CONFIG_DELAY
}
