/*
 * Wraps the Knox firewall and global proxy handles taken from the managers inherited from
 * KnoxMdmBase, choosing the firewall by policy target mode at construction.
 */
package app.firewall;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.ProxyProperties;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;

import app.policy2.KnoxMdmBase;

import java.util.HashMap;

public final class FirewallPolicyUtils extends KnoxMdmBase {
    public final Firewall firewall;
    public final GlobalProxy globalProxy;

    static {
        HashMap firewallResultTypeMap = new HashMap();
        firewallResultTypeMap.put(FirewallResponse.Result.FAILED, "FAILED");
        firewallResultTypeMap.put(FirewallResponse.Result.NO_CHANGES, "NO_CHANGES");
        firewallResultTypeMap.put(FirewallResponse.Result.SUCCESS, "SUCCESS");
    }

    public FirewallPolicyUtils(KPUConstants.POLICY_TARGET_MODE targetMode) {
        // the WPCOD target mode takes its firewall from the second manager
        this.firewall = PolicyTargetSwitchMap.TARGET_MODE_CASES[targetMode.ordinal()] != 3 ? this.deviceManager.getFirewall() : this.parentDeviceManager.getFirewall();
        // The global proxy always comes from the first manager, whatever the target mode.
        this.globalProxy = this.deviceManager.getGlobalProxy();
    }


    /**
     * Returns the value from setGlobalProxy unchanged. If the call throws SecurityException, it is
     * logged and 0 is returned, so callers cannot tell that case from a plain 0 result.
     */
    public final int applyGlobalProxy(ProxyProperties proxyProperties) {
        int result = 0;
        try {
            result = this.globalProxy.setGlobalProxy(proxyProperties);
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "FirewallPolicyMDMUtils");
        }
        return result;
    }
}
