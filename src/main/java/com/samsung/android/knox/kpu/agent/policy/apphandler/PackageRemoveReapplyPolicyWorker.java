/*
 * Reapplies an app-related policy after a package is removed, as a WorkManager job. doWork reads
 * the removed package name from the input data and hands it to AppUninstallReapplyManager, which
 * returns a list of pending tasks. doWork looks at only the first task. If its status is not
 * NOT_EXIST, it turns the task's second element into a reinstall type and passes that to
 * handlePolicyApply. handlePolicyApply picks the owner-mode policies from the two stored
 * configurations, runs one applier step, saves the category report and sends the reapply report.
 * The static lock makes concurrent runs of doWork in one process take turns.
 */
package com.samsung.android.knox.kpu.agent.policy.apphandler;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.event.KPUUtils;
import app.kpu.monitor.AppUninstallReapplyManager;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.policy.ApplicationPolicyApplier;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.LinkedList;

import androidx.work.ListenableWorker.Result;

public class PackageRemoveReapplyPolicyWorker extends Worker {
    /**
     * Static, so every instance of this worker locks on the same object, not just the current one.
     */
    public static final Object lock = new Object();

    public PackageRemoveReapplyPolicyWorker(Context context,
                                            WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public final Result doWork() {
        KpuLog.logInfo("PackageRemoveReapplyPolicyWorker", "@PackageRemoveReapplyPolicyWorker >> doWork() ", false);
        synchronized (lock) {
            // Data.getString gives null when the key is absent, and that null is passed on
            // unchanged to the manager.
            String packageName = getInputData().getString(KPUConstants.WORKER_DATA_TYPE.REMOVED_PACKAGE.name());
            // Each entry is read as an array: element 0 is compared with a
            // FULLY_REMOVED_PACKAGE_STATUS constant, and element 1 is read as a reinstall type
            // name.
            LinkedList<Object[]> result = AppUninstallReapplyManager.getInstance().removeUninstalledPackage(packageName);
            // Taken from the full list; with more than one entry the retry result is returned
            // instead of success, even if the first task applied.
            boolean isRetry = result.size() > 1;
            // We need to check the top most task and reapply it.
            Object[] task = result.peek();
            // peek gives null on an empty list, so nothing is reapplied and success is returned.
            if (task != null && task[0] != AppUninstallReapplyManager.FULLY_REMOVED_PACKAGE_STATUS.NOT_EXIST) {
                KPUConstants.POLICY_APP_REINSTALL_TYPE reinstallType = null;
                try {
                    // A null or unknown name is caught and logged. reinstallType then stays null,
                    // so nothing is reapplied, but the retry or success result is still returned.
                    reinstallType = KPUConstants.POLICY_APP_REINSTALL_TYPE.valueOf((String) task[1]);
                } catch (NullPointerException | IllegalArgumentException exception) {
                    exception.printStackTrace();
                    KpuLog.logInfo("PackageRemoveReapplyPolicyWorker", exception.getMessage(), false);
                }
                if (reinstallType != null) {
                    // Only these two reinstall types do any work; any other constant falls through
                    // without reapplying.
                    switch (reinstallType) {
                        case APP_SPECIAL_PERMISSION:
                            KpuLog.logInfo("PackageRemoveReapplyPolicyWorker", "APP_SPECIAL_PERMISSION -> handleSpecialPermissionGrantingPolicyReapply", false);
                            handlePolicyApply(KPUConstants.POLICY_APP_REINSTALL_TYPE.APP_SPECIAL_PERMISSION);
                            break;
                        case BATTERY_OPTIMIZATION_ALLOWLIST:
                            KpuLog.logInfo("PackageRemoveReapplyPolicyWorker", "BATTERY_OPTIMIZATION_ALLOWLIST", false);
                            handlePolicyApply(KPUConstants.POLICY_APP_REINSTALL_TYPE.BATTERY_OPTIMIZATION_ALLOWLIST);
                            break;
                    }
                }
            }

            // Retry makes WorkManager run the job again later. For example, with two tasks the
            // first is reapplied now, and the next run calls removeUninstalledPackage again.
            if (isRetry) {
                return Result.retry();
            } else {
                return Result.success();
            }
        }
    }

    /**
     * Synchronized on this worker instance, not on the static lock that doWork holds.
     */
    public final synchronized void handlePolicyApply(KPUConstants.POLICY_APP_REINSTALL_TYPE policyType) {
        KpuLog.logInfo("PackageRemoveReapplyPolicyWorker", "handlePolicyApply: policyType == " + policyType.name(), false);
        try {
            KPUConfigurations config = KPUUtils.getConfigurations();
            KPUConfigurations reapplyConfig = KPUUtils.getReapplyConfigurations();

            BaseOwnerPolicy appliedPolicy;
            BaseOwnerPolicy reapplyPolicy;

            // Any owner mode other than PO, not only DO, takes the device-owner branch below.
            KPUConstants.OWNER_MODE ownerMode = DeviceState.getOwnerMode();
            if (ownerMode == KPUConstants.OWNER_MODE.PO) {
                // The applied side comes from the reapply configuration whether or not that policy
                // is enabled. When it is missing, an empty policy object of the same owner type is
                // used instead.
                if (reapplyConfig != null && reapplyConfig.getPoPolicy() != null) {
                    appliedPolicy = reapplyConfig.getPoPolicy();
                } else {
                    appliedPolicy = new ProfileOwnerPolicy();
                }
                // The side to reapply is used only when the policy is present and enabled.
                // Otherwise an empty policy is passed, so applyValues compares against nothing.
                if (config != null && config.getPoPolicy() != null && config.getPoPolicy().getEnabled()) {
                    reapplyPolicy = config.getPoPolicy();
                } else {
                    reapplyPolicy = new ProfileOwnerPolicy();
                }
            } else {
                if (reapplyConfig != null && reapplyConfig.getDoPolicy() != null) {
                    appliedPolicy = reapplyConfig.getDoPolicy();
                } else {
                    appliedPolicy = new DeviceOwnerPolicy();
                }
                if (config != null && config.getDoPolicy() != null && config.getDoPolicy().getEnabled()) {
                    reapplyPolicy = config.getDoPolicy();
                } else {
                    reapplyPolicy = new DeviceOwnerPolicy();
                }
            }

            ApplicationPolicyApplier policyApplier = null;

            switch (policyType) {
                case APP_SPECIAL_PERMISSION:
                    policyApplier = new ApplicationPolicyApplier();
                    // In PO mode no target mode is set here, so the applier keeps whatever mode it
                    // starts with; the battery case below sets PO explicitly.
                    if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                        policyApplier.setTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                    }
                    policyApplier.applyValues(reapplyPolicy, appliedPolicy);
                    KpuLog.logInfo("ApplicationPolicyApplier", "@applySpecialPermissionForPackageUninstall", false);
                    // Map.put replaces whatever decision applyValues stored for this key, so the
                    // entry is APPLY when setSpecialPermissions runs.
                    policyApplier.decisionMap.put("profilePermissionControl", KPUConstants.OPERATION.APPLY);
                    policyApplier.setSpecialPermissions();
                    // The report is saved using the applier's own category name, report and status
                    // as they stand after the step.
                    ReportManager.getInstance().saveReportWithCategory(policyApplier.categoryName, policyApplier.categoryReport, policyApplier.status);
                    break;
                case BATTERY_OPTIMIZATION_ALLOWLIST:
                    policyApplier = new ApplicationPolicyApplier();
                    if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                        policyApplier.setTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                    } else if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                        policyApplier.setTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
                    }
                    policyApplier.applyValues(reapplyPolicy, appliedPolicy);
                    KpuLog.logInfo("ApplicationPolicyApplier", "@addPackageToBatteryOptimizationWhiteListForPackageUninstall", false);
                    // The key is read from the applier itself, and its decision is forced to APPLY
                    // before the allowlist call, just as in the special-permission case.
                    policyApplier.decisionMap.put(policyApplier.batteryWhitelistKey, KPUConstants.OPERATION.APPLY);
                    policyApplier.addBatteryOptimizationWhitelist();
                    ReportManager.getInstance().saveReportWithCategory(policyApplier.categoryName, policyApplier.categoryReport, policyApplier.status);
                    break;
            }

            // Non-null only when one of the two cases above ran, so an unhandled type sends no
            // report.
            if (policyApplier != null) {
                policyApplier.updateReportStatusForReapply();
                KPUUtils.sendReportAfterPolicyReapply();
            }
        } catch (Throwable e) {
            KpuLog.logInfo("PackageRemoveReapplyPolicyWorker", "@handleSpecialPermissionGrantingPolicyReapply - exception : " + e.getMessage(), false);
            e.printStackTrace();
        }
    }
}
