/*
 * Handles expiry of the wait for a cross-profile response. It resets the cross-profile state,
 * clears the response-pending flag in AppState, saves the expired result in the report and marks
 * the response as timed out. Finally it sends a SEND_REPORT event.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.KPUApplication;
import com.samsung.android.knox.kpu.agent.KPUConstants;
import com.samsung.android.knox.kpu.agent.flow.KPUEvent;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import kpu.agent.internal.core.base.common.AppLogger;
import kpu.agent.internal.core.base.common.AppState;
import kpu.agent.internal.core.base.common.KpuController;

public class CrossProfileResponseWorker extends Worker {

    private static final String TAG = "CrossProfileResponseWorker";

    public CrossProfileResponseWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@CrossProfileResponseWorker >> doWork() >> Timer expire ");
        // Any owner mode other than DO counts as PO mode for the expired report.
        boolean isPoMode = KPUApplication.getOwnerMode() != KPUConstants.OWNER_MODE.DO;
        KpuController.resetCrossProfileState();
        AppState.getInstance().setCrossProfileResponsePending(false);
        ReportManager.getInstance().saveCrossProfileResponseExpired(isPoMode);
        KpuController.setResponseTimedOut(true);
        // This runs last, after the expiry has been saved and the timeout flag set.
        KpuController.sendEvent(KPUEvent.SEND_REPORT);

        return Result.success();
    }
}
