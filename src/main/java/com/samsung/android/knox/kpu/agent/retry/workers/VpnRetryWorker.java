/*
 * Turns a WorkManager run into an in-process broadcast with the RETRY_VPN action, addressed to the
 * retry receiver nested in VpnPolicyApplier, and reports success once the broadcast has been sent.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.KPUApplication;

import kpu.agent.internal.app.core.common.AppLogger;
import kpu.agent.internal.app.core.common.policy.handler.vpn.VpnPolicyApplier;

public class VpnRetryWorker extends Worker {

    private static final String TAG = "VpnRetryWorker";

    public VpnRetryWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@VpnRetryWorker >> doWork() ");
        // The application context is used here rather than the context passed to the constructor.
        Intent intent = new Intent(KPUApplication.getAppContext(), VpnPolicyApplier.RetryVpnReceiver.class);
        intent.setAction("com.samsung.android.knox.kpu.intent.action.RETRY_VPN");
        LocalBroadcastManager.getInstance(KPUApplication.getAppContext())
                .sendBroadcast(intent);
        // The result of sendBroadcast is not checked, so the work counts as done even when no
        // receiver is registered for the action, and WorkManager will not run it again.
        return Result.success();
    }
}
