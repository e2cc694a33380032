/*
 * Background job that turns a recorded app-installation event into a local broadcast for
 * PackageInstallReceiver. It reads the package string from its work input and wraps it in a
 * PACKAGE_ADDED intent. LocalBroadcastManager delivers that intent in this process only, to
 * receivers registered with it whose filter matches the action. The job always returns success, so
 * WorkManager never reruns it.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.common.KPUConstants;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.kpu.monitor.PackageInstallReceiver;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

public class AppInstallationWorker extends Worker {

  public AppInstallationWorker(@NonNull final Context context, @NonNull final WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    KpuLog.logInfo(AppInstallationWorker.class.getSimpleName(), "@AppInstallationWorker >> doWork() ", false);

    // May be null if the job was enqueued without a PACKAGE_NAME entry; the null is forwarded
    // unchanged as the extra.
    final String appPackages = getInputData().getString(KPUConstants.WORKER_DATA_TYPE.PACKAGE_NAME.name());

    Intent appInstallDetectedIntent = new Intent(DeviceState.getContext(), PackageInstallReceiver.class);
    appInstallDetectedIntent.setAction("com.samsung.android.knox.kpu.action.PACKAGE_ADDED");

    appInstallDetectedIntent.putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", appPackages);

    LocalBroadcastManager.getInstance(DeviceState.getContext()).sendBroadcast(appInstallDetectedIntent);

    return Result.success();
  }
}
