package com.samsung.android.knox.kpu.common;

/**
 * License kinds that can be activated; the premium variant is first.
 */
public enum KPUConstants$ACTIVATE_LICENSE_TYPE {
  UEM_PREMIUM_LICENSE,
  UEM_PARTNER_LICENSE
}
