/*
 * Watches package broadcasts. For each ACTION_PACKAGE_REMOVED it schedules
 * PackageRemoveReapplyPolicyWorker, with the removed package's name as the payload. Other actions
 * and null actions are ignored.
 */
package com.samsung.android.knox.kpu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.kpu.agent.policy.apphandler.PackageRemoveReapplyPolicyWorker;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.Objects;

import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;

public class PackageInstallMonitorReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    KpuLog.logInfo("PackageInstallMonitorReceiver", "@onReceive - " + intent.getAction(), false);

    if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
      // A removal intent carries a package-scheme URI whose scheme-specific part is the package
      // name. requireNonNull throws if the intent has no data.
      String packageName = Objects.requireNonNull(intent.getData()).getEncodedSchemeSpecificPart();
      KpuLog.logInfo("PackageInstallMonitorReceiver", "Removed package name == " + packageName,
          false);

      // Unlike AppUpdateReceiver, this passes a payload (the package name), with a delay argument
      // of 100.
      WorkHandler.getInstance()
          .scheduleWork(
              100,
              KPUConstants.WORK_REQUEST.HANDLE_PACKAGE_REMOVE_REAPPLY_POLICY,
              packageName,
              PackageRemoveReapplyPolicyWorker.class);
    }
  }
}
