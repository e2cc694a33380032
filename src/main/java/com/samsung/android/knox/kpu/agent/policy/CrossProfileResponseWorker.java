/*
 * Runs when the wait for a reply from the other profile runs out. It first checks the
 * cross-profile app listen state and clears the response-received flag. Next it saves an
 * expired-response entry in the report and creates a new unique flow ID. Only after those steps
 * does it raise SEND_REPORT, so the report goes out after the expiry entry and the new ID are in
 * place.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import app.event.KPUUtils;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

public class CrossProfileResponseWorker extends Worker {
  public CrossProfileResponseWorker(@NonNull final Context context, @NonNull final WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    KpuLog.logInfo(CrossProfileResponseWorker.class.getSimpleName(), "@CrossProfileResponseWorker >> doWork() >> Timer expire ", false);

    // The snack flag is true in every owner mode other than DO.
    boolean isSnackRequired = DeviceState.getOwnerMode() != KPUConstants.OWNER_MODE.DO;

    KPUUtils.checkCrossProfileAppListen();

    PolicyPreferences.getInstance().setCrossProfileResponseReceived(false);

    ReportManager.getInstance().saveCrossProfileResponseExpired(isSnackRequired);

    KPUUtils.generateAndSaveUniqueFlowId(true);

    KPUUtils.handleEvent(KPUEvent.SEND_REPORT);
    return Result.success();
  }
}
