package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.kpu.agent.policy.appliers.vpn.VpnRetryWorker;
import com.samsung.android.knox.kpu.agent.ui.UIManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;
import app.policy.mode.SecurityPolicyMdm;

/**
 * One receiver serving two roles chosen by mode: 0 for the VPN retry and any other value for a
 * password change. The target's type must match the mode, or the cast fails.
 */
public final class VpnPolicyReceiver extends BroadcastReceiver {
    private static final String TAG = "VpnPolicyApplier";

    public int mode;
    public final Object target;

    public VpnPolicyReceiver(final int mode, final Object target) {
        this.mode = mode;
        this.target = target;
    }

    public VpnPolicyReceiver(final SecurityPolicyMdm securityPolicyMDM) {
        // Mode 2 reaches the default branch, the password-change role.
        this(2, securityPolicyMDM);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Object target = this.target;
        switch (this.mode) {
            case 0:
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("com.samsung.android.knox.kpu.intent.action.RETRY_VPN")) {
                    final VpnPolicyApplier PA = (VpnPolicyApplier) target;

                    // retryCount goes 0 to 1 to 2 and then stays. A later broadcast at 2 reapplies
                    // without resetting errorCode.
                    switch (PA.retryCount) {
                        case 0:
                            KpuLog.logInfo(TAG, "2nd attempt to apply VPN policy", true);
                            PA.errorCode = 0; // Reset to no error
                            PA.retryCount = 1;
                            break;
                        case 1:
                            KpuLog.logInfo(TAG, "final attempt to apply VPN policy", true);
                            PA.errorCode = 0; // Reset to no error
                            PA.retryCount = 2;
                            break;
                        default: break;
                    }
                    // Update the UI
                    UIManager.getInstance().setState(KPUConstants.KPU_STATE.APPLYING_POLICIES);
                    UIManager.getInstance().refreshFlow();

                    // Try to apply the VPN policy
                    PA.checkCertificates();

                    // After the second attempt, schedule another retry in 5 minutes
                    if (PA.retryCount == 1) {
                        // Scheduled only right after moving to 1, so this worker leads to the
                        // final attempt and nothing further is scheduled.
                        WorkHandler.getInstance().scheduleWork(300000L, KPUConstants.WORK_REQUEST.VPN_RETRY, null, VpnRetryWorker.class);
                    }
                }
                break;

            default:
                // Comparing from the constant side also covers a null action.
                if (intent != null && "com.samsung.android.knox.kpu.action.PASSWORD_CHANGED".equals(intent.getAction())) {
                    KpuLog.logInfo("SecurityPolicyMDMUtils", "@PasswordChangedBroadcastReceiver -> onReceive() - intent = " + intent.getAction(), false);
                    ((SecurityPolicyMdm)target).passwordChangedSignal.open();
                }
                break;
        }
    }

}
