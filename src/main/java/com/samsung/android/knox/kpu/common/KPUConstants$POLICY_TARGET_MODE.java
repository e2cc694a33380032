package com.samsung.android.knox.kpu.common;

/**
 * Management mode that a policy applies to.
 */
public enum KPUConstants$POLICY_TARGET_MODE {
  DO_POLICY,
  PO_POLICY,
  WPCOD_POLICY,
  APPSEP_POLICY
}
