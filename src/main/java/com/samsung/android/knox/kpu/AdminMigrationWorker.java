/*
 * Performs the admin migration step picked by AppUpdateReceiver. It turns the request kind stored
 * in the input data into a WORK_REQUEST value. It then either asks the Knox container manager to
 * uninstall this package, or lifts the admin protections and deactivates this app's admin. Each
 * platform call has its own try/catch, so a failing step is logged and the steps after it still
 * run, and the worker still reports success to WorkManager.
 */
package com.samsung.android.knox.kpu;

import app.knox.policy.KnoxPolicyHelper;
import app.kpu.support.ReflectionUtils;
import app.kpu.reflection.ReflectionHelper;
import app.kpu.util.KpuLog;

import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.ArrayList;

/**
 * Runs the step scheduled by AppUpdateReceiver for user 0 when DeviceState.isFlagISet() is true.
 * The request kind is read from the worker's input data.
 */
public class AdminMigrationWorker extends Worker {

  private static final String TAG = "AdminMigrationWorker";

  public AdminMigrationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @Override
  public Result doWork() {
    KpuLog.logInfo(TAG, "@AdminMigrationWorker >> doWork() ", false);
    KnoxPolicyHelper policyHelper = new KnoxPolicyHelper(getApplicationContext());

    // UNKNOWN is the fallback, so a string that matches no constant reaches the default branch and
    // nothing is done.
    KPUConstants.WORK_REQUEST workRequest = KPUConstants.WORK_REQUEST.UNKNOWN;
    String workType = getInputData().getString(KPUConstants.WORKER_DATA_TYPE.ADMIN_MIGRATION.name());
    try {
      // valueOf needs the exact, case-sensitive name of a WORK_REQUEST constant.
      workRequest = KPUConstants.WORK_REQUEST.valueOf(workType);
    } catch (IllegalArgumentException e) {
      KpuLog.logError(TAG, "Unknown value = " + workType);
    }

    switch (workRequest) {
      case APP_UNINSTALL_DO:
        KpuLog.logInfo(TAG, "@AdminMigrationWorker >> app uninstallation ", false);
        KpuLog.logInfo("DefaultPolicyMDMUtils", "@uninstallKSPinDO", false);
        try {
          // AppUpdateReceiver requests this case only when the admin is not active.
          KnoxContainerManager.doSelfUninstall();
        } catch (Throwable e) {
          androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@uninstallKSPinDO exception - "),
              "DefaultPolicyMDMUtils");
        }
        break;
      case ADMIN_DEACTIVATION: {
        KpuLog.logInfo(TAG, "@AdminMigrationWorker >> admin deactivation ", false);
        KpuLog.logInfo("DefaultPolicyMDMUtils", "Clearing KSP default policies", false);
        // The admin is made removable, if it is not already, and uninstallation is allowed again.
        if (!policyHelper.isAdminRemovable()) {
          policyHelper.setAdminRemovable(true);
        }
        // Uninstallation is re-enabled whether or not the admin was already removable.
        policyHelper.setUninstallationDisabled(false);

        KpuLog.logInfo("DefaultPolicyMDMUtils", "@removeKpuFromForceStopBlackList", false);
        ArrayList<String> packages = new ArrayList<>();
        // The helper's target is cast to Context; its package name is the single entry removed
        // from the force-stop blacklist.
        Context context = (Context) policyHelper.target;
        packages.add(context.getPackageName());
        try {
          ((ApplicationPolicy) policyHelper.config).removePackagesFromForceStopBlackList(packages);
        } catch (Throwable e) {
          KpuLog.errorWithTrace("DefaultPolicyMDMUtils", e.getMessage(), e);
        }

        KpuLog.logInfo("DefaultPolicyMDMUtils", "@deActivateAdmin", false);
        // The admin to remove is identified by this package together with KPUAdminReceiver.
        ComponentName adminComponent = new ComponentName(context, KPUAdminReceiver.class);
        try {
          // removeActiveAdmin is called through reflection
          ReflectionHelper reflectionHelper = ReflectionUtils.getReflectionHelper();
          // The helper's cache field is cast to EnterpriseDeviceManager, the object on which
          // removeActiveAdmin is invoked.
          EnterpriseDeviceManager deviceManager = (EnterpriseDeviceManager) policyHelper.cache;
          reflectionHelper.invokeMethod(deviceManager, "removeActiveAdmin",
              new Class[] {ComponentName.class}, adminComponent);
        } catch (Throwable e) {
          androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@deActivateAdmin exception - "),
              "DefaultPolicyMDMUtils");
        }
      }
      // The ADMIN_DEACTIVATION block has no break of its own and continues into this branch, which
      // only breaks.
      default:
        break;
    }
    // Success is reported whatever happened above, so WorkManager does not retry this work.
    return Result.success();
  }
}
