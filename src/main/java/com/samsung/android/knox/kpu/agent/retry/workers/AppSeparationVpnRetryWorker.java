/*
 * Re-applies only the VPN part of the device owner policy and lets WorkManager retry once if that
 * attempt throws. doWork calls reapplyVpn, which takes the current and the stored configurations.
 * When per-app VPN is set up, it runs a VpnPolicyApplier in DO_POLICY mode. Any Throwable is
 * caught and recorded in mReapplyFailed, which doWork reads right afterwards to choose its result.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.KPUConstants;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnAppControl;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnPolicy;
import kpu.agent.internal.core.base.common.AppLogger;
import kpu.agent.internal.core.base.common.KpuController;
import kpu.agent.internal.core.base.common.policy.handler.vpn.VpnPolicyApplier;

public class AppSeparationVpnRetryWorker extends Worker {

    private static final String TAG = "AppSeparationReportWorker";
    /**
     * Total number of runs allowed, counting the first one.
     */
    private static final int VPN_REAPPLY_RETRIES_COUNT = 2;

    /**
     * Set by reapplyVpn and read right after by doWork in the same run. reapplyVpn resets it
     * first, so a failure from an earlier call never carries over.
     */
    private boolean mReapplyFailed;

    public AppSeparationVpnRetryWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        AppLogger.debug(TAG, "@AppSeperationVpnRetryWorker >> doWork() ");

        reapplyVpn();

        // getRunAttemptCount is 0 on the first run, so 0 + 1 < 2 allows a retry after a first
        // failure. On the second run 1 + 1 is not below 2, so a failure ends as success.
        return (mReapplyFailed && getRunAttemptCount() + 1 < VPN_REAPPLY_RETRIES_COUNT) ? Result.retry() : Result.success();
    }


    /*
     * This method will get current & previous configuration and re apply only the VPN part
     * of the device owner policy, not any other policy.
     */
    public final synchronized void reapplyVpn() {
        AppLogger.debug(TAG, "@reapplyVpn");
        mReapplyFailed = false;

        try {
            KPUConfigurations currentConfigurations = KpuController.getCurrentConfigurations();
            KPUConfigurations previousConfiguration = KpuController.getStoredConfigurations();

            // A missing stored configuration or DO policy falls back to an empty
            // DeviceOwnerPolicy, which is passed to the applier as the previous policy.
            DeviceOwnerPolicy previousDoPolicy = (previousConfiguration != null &&
                    previousConfiguration.getDoPolicy() != null) ? previousConfiguration.getDoPolicy() :
                    new DeviceOwnerPolicy();

            // The current policy counts only when its DO policy is enabled, and otherwise an empty
            // policy is used.
            DeviceOwnerPolicy currentDoPolicy = (currentConfigurations != null &&
                    currentConfigurations.getDoPolicy() != null &&
                    currentConfigurations.getDoPolicy().getEnabled()) ? currentConfigurations.getDoPolicy() :
                    new DeviceOwnerPolicy();

            DeviceOwnerPolicy doPolicy = (currentConfigurations != null &&
                    currentConfigurations.getDoPolicy() != null &&
                    currentConfigurations.getDoPolicy().getEnabled()) ? currentConfigurations.getDoPolicy() :
                    new DeviceOwnerPolicy();

            // A disabled or absent VPN policy is replaced by an empty VpnPolicy, and only a
            // non-null VpnAppControl leads on to the type check.
            VpnPolicy vpnPolicy = (doPolicy.getVpnPolicy() != null && doPolicy.getVpnPolicy().isPolicyEnabled()) ?
                    doPolicy.getVpnPolicy() : new VpnPolicy();

            VpnAppControl vpnAppControl = vpnPolicy.getVpnAppControl();

            boolean isAppVpnEnabled = false;
            if (vpnAppControl != null) {
                // Types "0" and "1" always count as app VPN. Type "2" counts only with a non-empty
                // per-app PO app list, and any other type skips the re-apply. For example, type
                // "2" with an empty list leaves isAppVpnEnabled false.
                switch (vpnAppControl.getVpnType()) {
                    case "0":
                    case "1":
                        isAppVpnEnabled = true;
                        break;
                    case "2":
                        if (!TextUtils.isEmpty(vpnAppControl.getPerAppPOApps())) {
                            isAppVpnEnabled = true;
                        }
                        break;
                    default:
                        break;
                }

                if (isAppVpnEnabled) {
                    // A new applier is set to DO_POLICY target mode and given the current policy,
                    // then the previous one, before execute runs it.
                    VpnPolicyApplier vpnPolicyApplier = new VpnPolicyApplier();
                    vpnPolicyApplier.setTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                    vpnPolicyApplier.applyPolicies(currentDoPolicy, previousDoPolicy);
                    vpnPolicyApplier.execute();
                }
            }
        } catch (Throwable throwable) {
            AppLogger.debug(TAG, "@reapplyVpn - exception : " + throwable.getMessage());
            // Catching Throwable turns any exception or error into a failed attempt instead of
            // failing the work outright.
            mReapplyFailed = true;
            throwable.printStackTrace();
        }
    }
}
