package com.samsung.android.knox.kpu.common;

/**
 * Kinds of data that a verbose export can include.
 */
public enum KPUConstants$VERBOSE_EXPORT_TYPE {
  CONFIGURATION_RESULT,
  RECEIVED_POLICIES,
  HISTORICAL_EVENTS
}
