package com.samsung.android.knox.kpu.common;

/**
 * Where a policy came from; UNKNOWN is used when the origin is unmatched.
 */
public enum KPUConstants$POLICY_SOURCE {
  FRAMEWORK,
  CROSS_PROFILE,
  KES_PCT,
  UNKNOWN
}
