/*
 * Decides, when the broadcast arrives, whether to restart the agent's policy run. In WPCOD mode on
 * user 0, it schedules one of two work requests and stops there. On every other path it
 * initializes the engine with the package version and owner mode, resets the controller, and stops
 * if the policy source is cross-profile. It then either applies a pending policy push or, if a
 * policy is still completing, resumes pending work, and in both cases posts KPU_START. If neither
 * holds, nothing more runs.
 */
package com.samsung.android.knox.kpu.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.samsung.android.knox.kpu.agent.flow.KPUEvent;

import lib.agent.base.common.engine.core.AppLogger;
import lib.agent.base.common.engine.core.AppState;
import lib.agent.base.common.engine.core.KpuController;
import lib.agent.base.common.engine.core.device.version.DeviceVersion;
import lib.agent.base.common.engine.core.setup.KpuInitializer;
import lib.agent.base.common.engine.core.work.WorkScheduler;

public class AppUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug("UpdateReceiver", "@onReceive - " + intent.getAction());
        if(KPUApplication.isWpcodMode()) {
            // Handle WPCOD mode scenario on the owner user (user id 0)
            if (UserHandle.semGetMyUserId() == 0) {
                // Only one of the two work requests is scheduled, both with the same 1000L delay.
                if (DeviceVersion.isAdminDeactivation(context.getApplicationContext())) {
                    WorkScheduler.getInstance().schedule(1000L, KPUConstants.WORK_REQUEST.ADMIN_DEACTIVATION);
                } else {
                    WorkScheduler.getInstance().schedule(1000L, KPUConstants.WORK_REQUEST.APP_UNINSTALL_DO);
                }
                return;
            }
        }
        // Initialization must happen before the AppState checks below, because they depend on it.
        KpuInitializer.initialize(KPUApplication.getPackageVersion(), KPUApplication.getOwnerMode());
        KpuController.resetState();
        // Do not run KPU if the policy source is cross profile
        if (AppState.getInstance().getPolicySource() == KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
            return;
        }
        // Apply pending policy push
        if (AppState.getInstance().hasPendingPolicyPush()) {
            // Pending work is resumed before the push is applied, and the same happens in the
            // completing branch.
            WorkScheduler.getInstance().resumePending();
            AppLogger.debug("UpdateReceiver", "Apply previous policy push");
            AppState.getInstance().applyPendingPolicyPush();
        } else {
            if (!AppState.getInstance().isPolicyCompleting()) {
                // With no pending push and no policy completing, KPU_START is never posted.
                return;
            }
            WorkScheduler.getInstance().resumePending();
            AppLogger.debug("UpdateReceiver", "Completing previous policy");
        }
        // start controller
        KpuController.postEvent(KPUEvent.KPU_START);
    }

}
