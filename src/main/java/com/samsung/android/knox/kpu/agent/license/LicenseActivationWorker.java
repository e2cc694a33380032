/*
 * Runs when a license activation timer expires, using the license type, delay and retry flag
 * passed in its input data. It returns at once if the type is missing or is not an
 * ACTIVATE_LICENSE_TYPE name. On a retry it fires the customer or partner activation event that
 * matches the type, then quits LicenseManager's handler thread and calls onFailure on each
 * registered listener. Otherwise it sends an error report with code 13008 built from the
 * no-response message. Every path returns success, so WorkManager never schedules this work again
 * by itself.
 */
package com.samsung.android.knox.kpu.agent.license;

import android.content.Context;
import android.content.res.Resources;
import android.os.HandlerThread;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import java.util.concurrent.CopyOnWriteArrayList;

import app.event.KPUUtils;

import app.license.LicenseCallback;
import app.license.LicenseManager;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

public class LicenseActivationWorker extends Worker {

    private static final String TAG = "LicenseActivationWorker";

    public LicenseActivationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final Result doWork() {
        KpuLog.info(TAG, "@LicenseActivationWorker >> doWork() ", false);

        // Initialize license key type from input params
        KPUConstants.ACTIVATE_LICENSE_TYPE licenseKeyType = null;
        String activateLicenseType = getInputData().getString(KPUConstants.WORKER_DATA_TYPE.LICENSE_ACTIVATE_TYPE.name());
        try {
            // valueOf throws NullPointerException when the input key is absent and
            // IllegalArgumentException for a name outside the enum; both are caught, leaving
            // licenseKeyType null.
            licenseKeyType = KPUConstants.ACTIVATE_LICENSE_TYPE.valueOf(activateLicenseType);
        } catch (NullPointerException|IllegalArgumentException e) {
            e.printStackTrace();
            KpuLog.error(TAG, e.getMessage());
        }

        // Return if null
        if (licenseKeyType == null) return Result.success();

        Resources resources = DeviceState.getContext().getResources();
        // The started flag is cleared before either branch runs, so it is reset whether this is a
        // retry or a final timeout.
        PolicyPreferences.getInstance().setLicenseActivationStarted(false);

        // Retrieve work timeout set for the worker
        Object delay = getInputData().getKeyValueMap().get(KPUConstants.WORKER_DATA_TYPE.WORK_DELAY.name());
        // The delay is read from the raw map with an instanceof check, so a missing entry or one
        // of another type gives 0 instead of throwing; the value is used only in the message text.
        long timeout = delay instanceof Long ? (Long) delay : 0L;
        KpuLog.info(TAG, resources.getString(R.string.error_license_activation_no_response, timeout), false);

        /**
         * Do not report any error here, if we are retrying UEM license activation.
         */
        boolean isRetry = getInputData().getBoolean(KPUConstants.WORKER_DATA_TYPE.RETRY_LICENSE_ACTIVATION.name(), false);
        if (isRetry) {
            KpuLog.info(TAG, "UEM license activation timer expire, retry UEM license activation ...", false);
            // Any other license type matches no case and fires no event, but it still reaches the
            // thread shutdown and listener notification below.
            switch (licenseKeyType) {
                case UEM_PREMIUM_LICENSE:{
                    KPUUtils.handleEvent(KPUEvent.ACTIVATE_CUSTOMER_LICENSE);
                } break;
                case UEM_PARTNER_LICENSE:{
                    KPUUtils.handleEvent(KPUEvent.ACTIVATE_PARTNER_LICENSE);
                } break;
            }

            // Stop the license handler thread and notify registered callbacks about the timeout
            LicenseManager licenseManager = LicenseManager.getInstance();
            KpuLog.info("LicenseManager", "@notifyLicenseActivationTimeout", false);
            HandlerThread handlerThread = licenseManager.handlerThread;
            if (handlerThread != null) {
                // quitSafely lets messages that are already due finish before the looper stops;
                // clearing the field marks the thread as gone.
                handlerThread.quitSafely();
                licenseManager.handlerThread = null;
            }
            CopyOnWriteArrayList<LicenseCallback> callbacks = licenseManager.listeners;
            if (callbacks != null && !callbacks.isEmpty()) {
                // Iterating a CopyOnWriteArrayList walks a snapshot, so a listener that registers
                // or unregisters during onFailure does not break the loop.
                for (LicenseCallback callback : callbacks) {
                    callback.onFailure();
                }
            }
        } else {
            String error = resources.getString(R.string.error_license_activation_no_response, timeout);
            KpuLog.info(TAG, "KPU license activation timer expire, report error ...", false);
            KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT,
                new ErrorParams.Builder("profileName", error)
                    .code(13008)
                    .build());
        }
        return Result.success();
    }
}
