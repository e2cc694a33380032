/*
 * Retries the cross-profile policy transfer through WorkManager's retry mechanism. Each run checks
 * whether the profile from ProfileState is transferable. If it is, the worker schedules a
 * COMP_WAIT_RESPONSE work to wait for the answer. If it is not, the worker asks for a retry until
 * the runs are used up and then saves a retry-expired report.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.KPUApplication;
import com.samsung.android.knox.kpu.agent.KPUConstants;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import kpu.agent.internal.core.base.common.AppLogger;
import kpu.agent.internal.core.base.common.KpuController;
import kpu.agent.internal.core.base.common.profile.ProfileState;
import kpu.agent.internal.core.base.common.scheduler.WorkScheduler;

public class CrossProfileRetryWorker extends Worker {

    private static final String TAG = "CrossProfileRetryWorker";
    /**
     * Maximum number of runs, counting the first one.
     */
    private static final int PO_POLICY_TRANSFER_RETRIES_COUNT = 2;
    /**
     * Delay in milliseconds before the response wait; 780000 ms is 13 minutes.
     */
    private static final long COMP_WAIT_RESPONSE_DELAY = 780000L;

    public CrossProfileRetryWorker(@NonNull Context context,
                                   @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@POCrossProfileRetryWorker >> doWork() ");
        int runAttemptCount = getRunAttemptCount();
        // WorkManager counts from 0, so adding 1 gives the number of the current run: 1 on the
        // first run and 2 on the second.
        runAttemptCount = runAttemptCount + 1;
        AppLogger.debug(TAG, "Run attempts count = " + runAttemptCount);
        if (runAttemptCount <= PO_POLICY_TRANSFER_RETRIES_COUNT){
            if (!KpuController.isProfileTransferable(ProfileState.getInstance().getProfileId())) { // profile not transferable
                // On run 1 an untransferable profile returns retry. On run 2 the retries are used
                // up, so the expired report is saved instead and the work still ends with success.
                if (runAttemptCount == PO_POLICY_TRANSFER_RETRIES_COUNT) { // Retries exhausted, send error report
                    AppLogger.error(TAG, "@scheduleWorkWithLimit- PO_POLICY_TRANSFER_RETRY retry period expired, DO no response, " +
                            "send error report");
                    // Here only the PO owner mode counts as PO mode.
                    boolean isPoMode = KPUApplication.getOwnerMode() == KPUConstants.OWNER_MODE.PO;
                    ReportManager.getInstance().saveCrossProfileRetryExpired(isPoMode);
                } else { // Retry policy transfer
                    return Result.retry();
                }
            } else {
                // schedule a worker to wait for the response
                WorkScheduler.getInstance().scheduleWork(COMP_WAIT_RESPONSE_DELAY, KPUConstants.WORK_REQUEST.COMP_WAIT_RESPONSE);
            }
        }

        return Result.success();
    }
}
