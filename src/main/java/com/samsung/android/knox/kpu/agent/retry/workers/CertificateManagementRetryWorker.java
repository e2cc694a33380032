/*
 * Triggers a certificate management retry by sending a local broadcast addressed to
 * CertificateRetryReceiver with the RETRY_CERTIFICATE_MANAGEMENT action. It reads no input data
 * and returns success as soon as the broadcast is sent.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.KPUApplication;
import kpu.agent.internal.core.base.common.AppLogger;
import kpu.agent.internal.core.base.common.policy.handler.certificate.retry.CertificateRetryReceiver;

// Broadcasts a local intent so that the certificate management is retried.
public class CertificateManagementRetryWorker extends Worker {

    private static final String TAG = "CertificateManagementRetryWorker";

    public CertificateManagementRetryWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@CertificateManagementRetryWorker >> doWork() ");
        Intent certificateRetryIntent = new Intent(KPUApplication.getAppContext(), CertificateRetryReceiver.class);
        certificateRetryIntent.setAction("com.samsung.android.knox.kpu.intent.action.RETRY_CERTIFICATE_MANAGEMENT");
        // The broadcast stays inside this process and is dispatched later, so the outcome of the
        // retry never affects this worker's result.
        LocalBroadcastManager.getInstance(KPUApplication.getAppContext()).sendBroadcast(certificateRetryIntent);
        return Result.success();
    }
}
