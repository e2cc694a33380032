/*
 * Reports that license activation got no response in time. It sends a SEND_ERROR_REPORT event for
 * the kpePremiumLicenseKey entry with error code 13008, then clears the license-activation-pending
 * flag in AppState, and it always returns success.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.KPUApplication;
import com.samsung.android.knox.kpu.agent.KPUConstants;
import com.samsung.android.knox.kpu.agent.flow.KPUEvent;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import kpu.agent.internal.core.base.common.AppLogger;
import kpu.agent.internal.core.base.common.AppState;
import kpu.agent.internal.core.base.common.KpuController;

public class LicenseActivationWorker extends Worker {

    private static final String TAG = "LicenseActivationWorker";
    private static final String LICENSE_KEY = "kpePremiumLicenseKey";
    private static final int ERROR_LICENSE_ACTIVATION_PENDING = 13008;

    public LicenseActivationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@LicenseActivationWorker >> doWork() ");

        // The wait length is read back from the input data to fill the error message, and it
        // defaults to 0 when absent.
        long delay = getInputData().getLong(KPUConstants.WORKER_DATA_TYPE.WORK_DELAY.name(), 0);

        String errorMessage = KPUApplication.getAppContext().getResources().getString(R.string.error_license_activation_no_response, delay);
        KpuController.sendEventWithError(KPUEvent.SEND_ERROR_REPORT,
                new ErrorParams.Builder(LICENSE_KEY, errorMessage)
                        .code(ERROR_LICENSE_ACTIVATION_PENDING)
                        .build());
        // The pending flag is cleared only after the error event has been sent.
        AppState.getInstance().setLicenseActivationPending(false);
        return Result.success();
    }
}
