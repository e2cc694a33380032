/*
 * Handles a broadcast by scheduling exactly one background job with a delay argument of 1000.
 * Normally that job is AppUpdateWorker with APP_UPDATE. For user 0 with DeviceState.isFlagISet()
 * true, it is AdminMigrationWorker, with the request kind chosen by whether the admin is active.
 */
package com.samsung.android.knox.kpu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import androidx.work.Worker;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;
import app.policy2.KnoxMdmBase;

import com.samsung.android.knox.kpu.common.KPUConstants;

public class AppUpdateReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    String action = intent.getAction();
    KpuLog.info("UpdateReceiver", "@onReceive - " + action);

    final boolean isWPCODEnabled = DeviceState.isFlagISet();
    final int myUserId = UserHandle.myUserId();
    Class<? extends Worker> updateWorkerClazz = AppUpdateWorker.class;
    KPUConstants.WORK_REQUEST workerType = KPUConstants.WORK_REQUEST.APP_UPDATE;

    // For example, user 0 with the flag set and an active admin gets ADMIN_DEACTIVATION. An
    // inactive admin gets APP_UNINSTALL_DO. Any other user, or the flag unset, keeps the
    // APP_UPDATE defaults.
    if (isWPCODEnabled && myUserId == 0) {
      boolean isAdminActive = KnoxMdmBase.isAdminActive(context.getApplicationContext());
      if (isAdminActive) {
        updateWorkerClazz = AdminMigrationWorker.class;
        workerType = KPUConstants.WORK_REQUEST.ADMIN_DEACTIVATION;
      } else {
        updateWorkerClazz = AdminMigrationWorker.class;
        workerType = KPUConstants.WORK_REQUEST.APP_UNINSTALL_DO;
      }
    }

    // No payload is passed: WorkHandler itself puts the request kind into the input data that
    // AdminMigrationWorker reads.
    WorkHandler.getInstance()
        .scheduleWorkWithoutData(
            1000,
            workerType,
            updateWorkerClazz);
  }
}
