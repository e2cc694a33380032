package com.samsung.android.knox.kpu.common;

/**
 * Agent processing phases; IDLE is first, so its ordinal is 0.
 */
public enum KPUConstants$KPU_STATE {
  IDLE,
  CHECKING_POLICIES,
  APPLYING_POLICIES,
  RETRYING_POLICIES
}
