package com.samsung.android.knox.kpu.common;

/**
 * Device management mode; UNKNOWN covers anything neither DO nor PO.
 */
public enum KPUConstants$OWNER_MODE {
  DO,
  PO,
  UNKNOWN
}
