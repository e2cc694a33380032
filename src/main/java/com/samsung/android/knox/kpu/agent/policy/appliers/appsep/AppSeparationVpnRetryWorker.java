/*
 * Reapplies the device owner VPN policy and asks WorkManager to retry once if the attempt throws.
 * It takes the current and the reapply configurations from KPUUtils and uses their device owner
 * policies, or empty ones, as the new and old values. VpnPolicyApplier runs in DO_POLICY mode only
 * when the enabled VPN policy's app control has a type that calls for it. Any Throwable during the
 * attempt is logged and counted as a failed run.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.appsep;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnAppControl;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.event.KPUUtils;

import app.kpu.util.KpuLog;

import app.vpn.VpnPolicyApplier;

import androidx.work.ListenableWorker.Result;

public class AppSeparationVpnRetryWorker extends Worker {
    /**
     * Limit on runs: the check at the end retries only while the next attempt number stays below
     * this, so there are at most two runs.
     */
    private static final int VPN_REAPPLY_RETRIES_COUNT = 2;

    public AppSeparationVpnRetryWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public final Result doWork() {
        KpuLog.logInfo("AppSeparationReportWorker", "@AppSeperationVpnRetryWorker >> doWork() ", false);
        boolean reapplyFailed = false;
        // The lock is this worker object, so it only serialises code that synchronises on this
        // same instance.
        synchronized (this) {
            KpuLog.logInfo("AppSeparationReportWorker", "@reapplyVpn", false);
            try {
                KPUConfigurations configurations = KPUUtils.getConfigurations();
                KPUConfigurations reapplyConfigurations = KPUUtils.getReapplyConfigurations();
                DeviceOwnerPolicy doPolicy = new DeviceOwnerPolicy();
                // Old values for the applier: the reapply configuration's device owner policy, or
                // an empty one when there is none; unlike the current policy, its enabled flag is
                // not checked.
                if (reapplyConfigurations != null && reapplyConfigurations.getDoPolicy() != null) {
                    doPolicy = reapplyConfigurations.getDoPolicy();
                }
                DeviceOwnerPolicy configuredDoPolicy = new DeviceOwnerPolicy();
                // New values: the current device owner policy, taken only when it is enabled;
                // otherwise an empty policy.
                if (configurations != null && configurations.getDoPolicy() != null && configurations.getDoPolicy().getEnabled()) {
                    configuredDoPolicy = configurations.getDoPolicy();
                }
                // Built under the same condition as configuredDoPolicy, so it ends up as the same
                // policy; here it is only read for the VPN settings.
                DeviceOwnerPolicy vpnDoPolicy = new DeviceOwnerPolicy();
                if (configurations != null && configurations.getDoPolicy() != null && configurations.getDoPolicy().getEnabled()) {
                    vpnDoPolicy = configurations.getDoPolicy();
                }
                VpnPolicy vpnPolicy = new VpnPolicy();
                // A disabled or absent VPN policy leaves an empty VpnPolicy, and its app control
                // then decides below whether anything is reapplied.
                if (vpnDoPolicy.getVpnPolicy() != null && vpnDoPolicy.getVpnPolicy().isPolicyEnabled()) {
                    vpnPolicy = vpnDoPolicy.getVpnPolicy();
                }
                VpnAppControl vpnAppControl = vpnPolicy.getVpnAppControl();
                if (vpnAppControl != null) {
                    boolean shouldReapply = false;
                    char typeIndex = '\uffff';
                    switch (vpnAppControl.getVpnType().hashCode()) {
                        case 48:
                            if (vpnAppControl.getVpnType().equals("0")) {
                                typeIndex = 0;
                                break;
                            }
                            break;
                        case 49:
                            if (vpnAppControl.getVpnType().equals("1")) {
                                typeIndex = 1;
                                break;
                            }
                            break;
                        case 50:
                            if (vpnAppControl.getVpnType().equals("2")) {
                                typeIndex = 2;
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Types 0 and 1 always reapply; type 2 reapplies only when its per-app PO app
                    // list is non-empty, so "2" with an empty list does nothing.
                    if (typeIndex == 0 || typeIndex == 1) {
                        shouldReapply = true;
                    } else if (typeIndex == 2 && !TextUtils.isEmpty(vpnAppControl.getPerAppPOApps())) {
                        shouldReapply = true;
                    }
                    if (shouldReapply) {
                        VpnPolicyApplier vpnPolicyApplier = new VpnPolicyApplier();
                        vpnPolicyApplier.setTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                        // The current policy is applied against the previous one, and
                        // addRemovePackages then runs on the same applier after applyValues.
                        vpnPolicyApplier.applyValues(configuredDoPolicy, doPolicy);
                        vpnPolicyApplier.addRemovePackages();
                    }
                }
            } catch (Throwable e) {
                KpuLog.logInfo("AppSeparationReportWorker", "@reapplyVpn - exception : " + e.getMessage(), false);
                reapplyFailed = true;
                e.printStackTrace();
            }
        }
        // Worked through: a failing first run (count 0) gives 0+1 < 2, so retry; a failing second
        // run (count 1) gives 2 < 2, false, so success. Failures therefore stop after one retry,
        // and a run that doesn't throw always returns success.
        return (reapplyFailed && getRunAttemptCount() + 1 < VPN_REAPPLY_RETRIES_COUNT) ? Result.retry() : Result.success();
    }
}
