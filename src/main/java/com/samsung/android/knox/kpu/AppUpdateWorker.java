/*
 * Restores agent state after the app is updated. It logs agent info, starts the policy services
 * and registers the package-removed receiver. Unless policies come from the cross-profile source,
 * it then checks two things. On a device owner with API 28 or later and a stored previous policy,
 * it may set the revoke flag. It restarts the policy flow with KPU_START when a pending
 * managed-config push or an unfinished flow is recorded in preferences.
 */
package com.samsung.android.knox.kpu;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.event.KPUUtils;
import app.kpu.json.KpuAgentUtils;
import app.kpu.monitor.PackageEventDelegator;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;
import app.kpu.util2.KnoxUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

public class AppUpdateWorker extends Worker {

    public AppUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        KpuLog.logInfo("AppUpdateWorker", "@AppUpdateWorker >> doWork() ", false);
        KpuAgentUtils.logAgentInfo(
                DeviceState.getAppVersion(),
                DeviceState.getOwnerMode()
        );

        KPUUtils.startPolicyApplicationServices();

        // The receiver is registered with the application context, not the worker, so it is not
        // tied to this worker's lifetime.
        PackageEventDelegator.getInstance().registerPackageRemovedReceiver(getApplicationContext());

        // With the CROSS_PROFILE source, the revoke check and the restart below are both skipped.
        if (PolicyPreferences.getInstance().getPolicySource() != KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
            // All three conditions must hold: API level at least 28, device-owner mode, and a
            // non-empty previous policy string.
            if (KnoxUtils.isApiLevelAtLeast(28) && DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.DO
                    && !TextUtils.isEmpty(PolicyPreferences.getInstance().getPreviousPolicy())) {
                Context appContext = getApplicationContext();
                EnterpriseDeviceManager edmObj = EnterpriseDeviceManager.getInstance(appContext);
                EnterpriseKnoxManager eknObj = EnterpriseKnoxManager.getInstance(appContext);
                ApplicationPolicy applicationPolicy = edmObj.getApplicationPolicy();

                // It starts as false, so if reading the delegation state throws, the revoke flag
                // below is set.
                boolean isKnoxDelegationEnabled = false;

                try {
                    AdvancedRestrictionPolicy policy = eknObj.getAdvancedRestrictionPolicy();
                    isKnoxDelegationEnabled = policy.isKnoxDelegationEnabled();
                    KpuLog.logInfo("DefaultPolicyMDMUtils", "@isKnoxDelegationEnabled - result : " + isKnoxDelegationEnabled, false);
                } catch (Throwable e) {
                    KpuLog.errorWithTrace("DefaultPolicyMDMUtils", e.getMessage(), e);
                }

                if (!isKnoxDelegationEnabled) {
                    // The flag is only ever set to true here, never cleared.
                    PolicyPreferences.getInstance().setRevokePolicyFlag(true);
                }
            }

            if (PolicyPreferences.getInstance().preferences.getBoolean("KPU_APPLY_MANAGED_CONFIG_APP_UPDATE", false)) {
                // Queued work is cancelled before the flow is restarted.
                WorkHandler.getInstance().cancelAllWorks();
                KpuLog.logInfo("AppUpdateWorker", "Apply previous policy push", false);
                // The key is removed before KPU_START is sent, so a later run takes this branch
                // again only if the key is stored again.
                PolicyPreferences.getInstance().editor.remove("KPU_APPLY_MANAGED_CONFIG_APP_UPDATE").apply();
                KPUUtils.handleEvent(KPUEvent.KPU_START);
            } else if (!PolicyPreferences.getInstance().preferences.getBoolean("KPU_FLOW_COMPLETE_PREF_KEY", true)) {
                WorkHandler.getInstance().cancelAllWorks();
                KpuLog.logInfo("AppUpdateWorker", "Completing previous policy", false);
                KPUUtils.handleEvent(KPUEvent.KPU_START);
            }
        }
        return Result.success();
    }
}
