/*
 * Sends the current policy bundle to the other profile, retrying once if the send is not accepted.
 * WorkManager's run attempt count sets the limit. Attempt 1 either succeeds or returns retry;
 * attempt 2 either succeeds or records a retry-expired entry in the report. After an accepted
 * send, it schedules CrossProfileResponseWorker to handle the case where no reply comes back.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.Context;

import androidx.activity.b_2;
import androidx.annotation.NonNull;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.event.KPUUtils;
import app.policy.parser.ManagedConfigManager;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;

public class CrossProfileRetryWorker extends Worker {

  public CrossProfileRetryWorker(@NonNull Context context, @NonNull WorkerParameters params) {
    super(context, params);
  }

  @NonNull @Override public Result doWork() {
    KpuLog.logInfo(CrossProfileRetryWorker.class.getSimpleName(), "@POCrossProfileRetryWorker >> doWork() ", false);

    boolean accepted;
    // getRunAttemptCount() starts at 0, so the first run is attempt 1.
    final int attemptNumber = getRunAttemptCount() + 1;

    b_2.g("Run attempts count = ", attemptNumber, "CrossProfileRetryWorker", false);

    // Later attempts, such as 3, skip the send and just report success.
    if (attemptNumber <= 2) {
      ManagedConfigManager configManager = ManagedConfigManager.getInstance();
      KpuLog.logInfo("ManagedConfigManager", "@getKpuPolicyBundle", false);
      accepted = KPUUtils.sendCrossProfilePolicy(configManager.policyBundle);
      if (accepted) {
        // 13 * 60 * 1000 = 780000 is the delay before CrossProfileResponseWorker runs and treats
        // the reply as expired.
        WorkHandler.getInstance().scheduleWork(13 * 60 * 1000, KPUConstants.WORK_REQUEST.COMP_WAIT_RESPONSE, null, CrossProfileResponseWorker.class);
      } else if (attemptNumber == 2) {
        KpuLog.logError(CrossProfileRetryWorker.class.getSimpleName(), "@scheduleWorkWithLimit- PO_POLICY_TRANSFER_RETRY retry period expired, DO no response, send error report");
        // This flag is true only in PO mode, while CrossProfileResponseWorker sets its flag for
        // any mode other than DO.
        boolean isSnackRequired = DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO;

        ReportManager.getInstance().saveCrossProfileRetryExpired(isSnackRequired);
      } else {
        // Only attempt 1 reaches this branch, so at most one retry is requested; the backoff is
        // whatever the work request was built with.
        return Result.retry();
      }
    }

    return Result.success();
  }
}
