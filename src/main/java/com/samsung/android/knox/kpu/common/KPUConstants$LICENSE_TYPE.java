package com.samsung.android.knox.kpu.common;

/**
 * License tiers; STANDARD comes first, so its ordinal is 0.
 */
public enum KPUConstants$LICENSE_TYPE {
  STANDARD,
  PREMIUM
}
