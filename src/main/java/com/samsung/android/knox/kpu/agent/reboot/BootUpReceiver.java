/*
 * Handles the two boot broadcasts. After a full boot it cancels pending work, flags the audit log
 * for reset and registers the package-removal receiver again. It then schedules admin deactivation
 * or app uninstall when DeviceState.isFlagISet holds for user 0; otherwise it starts the policy
 * services and, for a known policy source, schedules the KSP restart. After a locked boot it
 * restarts only the event listener (if it had been started before), the shutdown service and the
 * package-removal receiver.
 */
package com.samsung.android.knox.kpu.agent.reboot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserHandle;

import legacy.LegacyPolicyManager;

import com.samsung.android.knox.kpu.AdminMigrationWorker;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.flow.StartKspWorker;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.kpu.util.DeviceState;
import app.kpu.util.WorkHandler;
import app.kpu.util.KpuLog;

import app.kpu.monitor.PackageEventDelegator;

import app.policy2.KnoxMdmBase;

import kpu.task.MdmPolicyWrapper;

import app.event.KPUUtils;

public class BootUpReceiver extends BroadcastReceiver {

    private static final String TAG = "BootUpReceiver";

    @Override
    public final void onReceive(final Context context, final Intent intent) {

        // A null intent or any other action matches neither branch and does nothing. Pending work
        // is cancelled first, before anything below is scheduled, so jobs queued later in this
        // call are kept.
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            KpuLog.info(TAG, "@onReceive - device rebooted!");
            // Remove delayed works from work manager
            WorkHandler.getInstance().cancelAllWorks();

            MdmPolicyWrapper.setAuditLogBootReset(true);

            PackageEventDelegator.getInstance().registerPackageRemovedReceiver(context);

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                // Unused reads kept as they are
                final Object lock = LegacyPolicyManager.sLock;
                final KPUConstants.POLICY_TARGET_MODE mode = KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
                final LegacyPolicyManager legacyPolicyManager = new LegacyPolicyManager();
                // Runs only on SDK levels up to R: a legacy state of 0 becomes 1 when legacy mode
                // is supported, and any other state is left as it is.
                if (legacyPolicyManager.getLegacyState() == 0 && LegacyPolicyManager.isLegacyModeSupported()) {
                    legacyPolicyManager.setLegacyState(1);
                }
            }

            // If migration is in progress, then trigger admin removal or app uninstall
            if (DeviceState.isFlagISet() &&
                    (UserHandle.myUserId() == 0)) {

                // Picks admin deactivation while the admin is still active, and uninstall
                // otherwise; both go to AdminMigrationWorker with a 1000L delay.
                if (KnoxMdmBase.isAdminActive(context.getApplicationContext())) {
                    WorkHandler.getInstance().scheduleWorkWithoutData(1000L, KPUConstants.WORK_REQUEST.ADMIN_DEACTIVATION, AdminMigrationWorker.class);
                } else {
                    WorkHandler.getInstance().scheduleWorkWithoutData(1000L, KPUConstants.WORK_REQUEST.APP_UNINSTALL_DO, AdminMigrationWorker.class);
                }
            } else {
                KPUUtils.startPolicyApplicationServices();
                final KPUConstants.POLICY_SOURCE source = PolicyPreferences.getInstance().getPolicySource();
                // Cross-profile and UNKNOWN sources skip the KSP restart, though the policy
                // services were already started above.
                if (source == KPUConstants.POLICY_SOURCE.CROSS_PROFILE
                        || source == KPUConstants.POLICY_SOURCE.UNKNOWN) {
                    KpuLog.logInfo(TAG, "@onReceive - Ignore because source is not set or it is cross-profile. Ignoring..", false);
                } else {
                    // A license activation flag left set from before the reboot is cleared before
                    // the KSP restart is scheduled.
                    if (PolicyPreferences.getInstance().isLicenseActivationStarted()) {
                        KpuLog.logInfo(TAG, "Resetting license activation flag", false);
                        PolicyPreferences.getInstance().setLicenseActivationStarted(false);
                    }
                    WorkHandler.getInstance().scheduleWorkWithoutData(120000L, KPUConstants.WORK_REQUEST.START_KSP_REBOOT,
                            StartKspWorker.class);
                }
            }

            // Runs on every BOOT_COMPLETED, whichever branch was taken above.
            KPUUtils.startMobileHotspotIfNeeded();
        } else if (intent != null && Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())) {

            KpuLog.info(TAG, "@onReceive - device locked rebooted!");

            // The event listener is started again only if preferences record that it had been
            // started.
            if (PolicyPreferences.getInstance().isEventListenerServiceStarted()) {
                KPUUtils.startEventListenerService();
            }

            KPUUtils.startShutDownService();

            PackageEventDelegator.getInstance().registerPackageRemovedReceiver(context);
        }
    }
}
