/*
 * Holds the policy target mode shared by VPN vendor processors.
 */
package app.vpn.vendor;

import com.samsung.android.knox.kpu.common.KPUConstants;

public abstract class VpnProcessorBase {

  public KPUConstants.POLICY_TARGET_MODE targetMode;

  public VpnProcessorBase() {}

}
