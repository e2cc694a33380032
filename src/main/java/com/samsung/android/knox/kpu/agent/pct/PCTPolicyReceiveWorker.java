/*
 * Copies a PCT policy from the content URI saved in PolicyPreferences into pct/PCTPolicy.xml in
 * device-protected storage, then starts the KPU flow with KES_PCT as the source. First it enables
 * PctPolicyTransferActivity, then it records the save path in preferences and replaces any
 * existing file. A null input stream or any exception returns retry, so WorkManager runs the work
 * again. A missing URI returns success without starting the flow. Both streams are closed in the
 * finally block on every path.
 */
package com.samsung.android.knox.kpu.agent.pct;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.ui.PctPolicyTransferActivity;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.event.KPUUtils;

import app.kpu.util2.KnoxUtils;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

public class PCTPolicyReceiveWorker extends Worker {

    private static final String TAG = "PCTPolicyReceiveWorker";

    public PCTPolicyReceiveWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final Result doWork() {
        KpuLog.info(TAG, "@" + TAG + " >> doWork() ", false);
        boolean success = false;

        // Enable PctPolicyTransferActivity.
        KnoxUtils.setComponentEnabled(PctPolicyTransferActivity.class, true);

        InputStream in = null;
        OutputStream out = null;
        try {
            String contentUri = PolicyPreferences.getInstance().preferences.getString("PCT_POLICY_CONTENT_URI_KEY", null);
            if (contentUri == null) {
                KpuLog.info(TAG, "@readAndSavePCTPolicyToLocal: No URI found", false);
            } else {
                // Device-protected storage can be read before the user unlocks the device, unlike
                // the default credential-protected storage.
                Context dpContext = DeviceState.getContext().createDeviceProtectedStorageContext();
                File saveDirectory = new File(dpContext.getFilesDir(), "pct");
                if (!saveDirectory.exists()) {
                    // A failed mkdir is only logged; the FileOutputStream below then throws, and
                    // the catch returns retry.
                    boolean created = saveDirectory.mkdir();
                    if (!created) {
                        KpuLog.error(TAG, "Failed to create directory");
                    }
                }

                String savePath =  saveDirectory.getAbsolutePath() + "/PCTPolicy.xml";
                KpuLog.sensitive(TAG, "Received KES_PCT policy saved to the file:  " + savePath, false);

                SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
                // The path is stored before the copy starts, so it stays saved even if the copy
                // later fails; apply writes asynchronously.
                editor.putString("PCT_POLICY_SAVE_PATH", savePath);
                editor.apply();

                File file = new File(savePath);

                in = DeviceState.getContext().getContentResolver().openInputStream(Uri.parse(contentUri));
                if (in == null) {
                    KpuLog.error(TAG, "No input stream for URI");
                    // The finally block still runs on this return; out is still null at this
                    // point.
                    return Result.retry();
                }
                if (file.exists()) {
                    // A failed delete is only logged; FileOutputStream opened without append
                    // truncates the existing file anyway.
                    boolean deleted = file.delete();
                    if (!deleted) {
                        KpuLog.error(TAG, "Failed to delete");
                    }
                }
                out =  new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int read;
                if (in != null) {
                    // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the
                    // stream.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                out.flush();
                // success is set only after the whole stream has been written and flushed, so a
                // partial copy never starts the flow.
                success = true;
            }
        } catch (Throwable throwable) {
            KpuLog.error(TAG, throwable.getMessage() != null ? throwable.getMessage() : "");
            throwable.printStackTrace();
            // Returning from the catch still runs finally, which closes any stream that was
            // opened.
            return Result.retry();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (success) {
            // Runs after finally has closed both streams, so the saved file is complete when the
            // flow starts.
            KPUUtils.initiateKPUFlow(KPUConstants.POLICY_SOURCE.KES_PCT, null);
        }

        return Result.success();
    }
}
