/*
 * Copies a policy document from a content URI held in AppState into a local file and, once the
 * copy succeeds, hands it to KpuController as a KES_PCT policy. doWork calls readAndSavePctPolicy
 * first and applies the policy only when it returns true. The file path is recorded in AppState
 * before the copy, so it is set even when the copy later fails. The worker reports success in
 * every case, so WorkManager does not retry a failed copy.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.KPUApplication;
import com.samsung.android.knox.kpu.agent.KPUConstants;

import kpu.agent.internal.app.core.common.AppLogger;
import kpu.agent.internal.app.core.common.AppState;
import kpu.agent.internal.app.core.common.KpuController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Receives PCT policy and stores it locally. Then applies the local policy to KSP
 */
public class PCTPolicyReceiveWorker extends Worker {

    private static final String TAG = "PCTPolicyReceiveWorker";

    public PCTPolicyReceiveWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@PCTPolicyReceiveWorker >> doWork() ");

        if (readAndSavePctPolicy()) {
            KpuController.applyPolicy(KPUConstants.POLICY_SOURCE.KES_PCT, null);
        }
        return Result.success();
    }

    /**
     * Reads the PCT policy from the stored URI and writes it to a local file.
     * @return true if the policy was saved, false otherwise
     */
    public final boolean readAndSavePctPolicy() {

        // Both streams start null so the finally block can tell which ones were opened and close
        // only those.
        OutputStream output = null;
        InputStream inputStream = null;
        try {
            final String pctPolicyUri = AppState.getState().getPctPolicyUri();
            // A missing URI ends the method early: nothing is written, and the path stored in
            // AppState is left unchanged.
            if (pctPolicyUri == null) {
                AppLogger.debug(TAG, "@readAndSavePCTPolicyToLocal: No URI found");
                return false;
            }
            // Device-protected storage is used, so the file can be reached before the user first
            // unlocks the device.
            final File directory = new File(KPUApplication.getAppContext().createDeviceProtectedStorageContext().getFilesDir(), "pct");
            // A failed mkdir is only logged. The later FileOutputStream then throws, and the catch
            // turns that into false.
            if (!directory.exists() && !directory.mkdir()) {
                AppLogger.warning(TAG, "Failed to create directory");
            }

            final String path = directory.getAbsolutePath() + "/PCTPolicy.xml";
            AppLogger.info(TAG, "Received KES_PCT policy saved to the file:  " + path);
            // The path is stored before the source stream is opened, so AppState points at this
            // file even if the copy below fails.
            AppState.getState().setPctPolicyPath(path);
            final File policyFile = new File(path);

            inputStream = KPUApplication.getAppContext().getContentResolver().openInputStream(Uri.parse(pctPolicyUri));
            if (inputStream == null) {
                AppLogger.warning(TAG, "@readAndSavePCTPolicyToLocal: No input stream for URI");
                return false;
            }
            // The old file is removed first. If deletion fails, FileOutputStream still truncates
            // the file when it opens it, so the new policy replaces the old contents either way.
            if (policyFile.exists() && !policyFile.delete()) {
                AppLogger.warning(TAG, "Failed to delete");
            }
            output = new FileOutputStream(policyFile);
            byte[] buffer = new byte[1024];
            int read;
            // A null stream from the resolver has already returned false above.
            if (inputStream != null) {
                // Copies in chunks until read returns -1. For example, a 2500-byte policy could
                // arrive as reads of 1024, 1024 and 452 bytes.
                while ((read = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
            output.flush();
        } catch (Throwable t) {
            AppLogger.warning(TAG, t.getMessage() != null ? t.getMessage() : "");
            t.printStackTrace();
            return false;
        } finally {
            // Close failures are only printed, so they do not change the result already chosen in
            // the try or catch.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
}
