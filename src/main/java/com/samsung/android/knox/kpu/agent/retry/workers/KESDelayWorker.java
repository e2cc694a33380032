/*
 * Reads a WORK_REQUEST name from the KES_DELAY input entry and maps it to one KPUEvent for
 * KpuController. The worker returns success whether or not an event was sent.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.KPUConstants;
import com.samsung.android.knox.kpu.agent.flow.KPUEvent;
import kpu.agent.internal.core.base.common.AppLogger;
import kpu.agent.internal.core.base.common.KpuController;

/*
* Sends the follow-up event of the KES install flow once the requested delay has passed.
* */
public class KESDelayWorker extends Worker {

    private static final String TAG = "KESDelayWorker";

    public KESDelayWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@KESDelayWorker >> doWork() ");

        // The entry must hold the exact name of a WORK_REQUEST constant, because valueOf throws on
        // any other string or on null.
        String requestType = getInputData().getString(KPUConstants.WORKER_DATA_TYPE.KES_DELAY.name());
        KPUEvent kpuEvent;
        // KES_INSTALL_DELAY leads to INSTALL_KSP_CROSS_PROFILE and KES_KSP_INSTALL_DELAY leads to
        // SEND_CROSS_PROFILE_POLICY. With no default case, every other request sends nothing.
        switch (KPUConstants.WORK_REQUEST.valueOf(requestType)) {
            case KES_INSTALL_DELAY:
                kpuEvent = KPUEvent.INSTALL_KSP_CROSS_PROFILE;
                KpuController.sendEvent(kpuEvent);
                break;
            case KES_KSP_INSTALL_DELAY:
                kpuEvent = KPUEvent.SEND_CROSS_PROFILE_POLICY;
                KpuController.sendEvent(kpuEvent);
                break;
        }

        return Result.success();
    }
}
