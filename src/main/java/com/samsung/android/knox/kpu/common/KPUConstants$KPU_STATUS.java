package com.samsung.android.knox.kpu.common;

/**
 * Overall run outcome, from full success down to complete failure.
 */
public enum KPUConstants$KPU_STATUS {
  SUCCESS,
  POLICY_FAILURE,
  FAILURE
}
