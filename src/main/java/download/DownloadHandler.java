/*
 * Runs on the looper it is given and handles one download per thread. It ignores any message other
 * than 0, streams the URL into device-protected storage, records the file path in the policy
 * preferences, then quits its own looper. The KPU flow starts only when the copy completed without
 * an exception.
 */
package download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import app.event.KPUUtils;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

/**
 * Message 0 carries the URL of a PCT policy. The policy is saved where PCTPolicyReceiveWorker
 * saves one, and the flow is started for the KES_PCT source.
 */
public final class DownloadHandler extends Handler {
    private static final String TAG = "PolicyDownloadManager";

    public DownloadHandler(Looper looper) {
        super(looper);
    }

    @Override
    public final void handleMessage(Message message) {
        if (message.what != 0) {
            return;
        }
        String url = (String) message.obj;
        KpuLog.logInfo(TAG, "@downloadPolicy", false);
        boolean success = false;
        try {
            Context dpContext = DeviceState.getContext().createDeviceProtectedStorageContext();
            File saveDirectory = new File(dpContext.getFilesDir(), "pct");
            // A failed mkdir is only logged; the FileOutputStream below then fails, and the catch
            // logs it as a download failure.
            if (!saveDirectory.exists() && !saveDirectory.mkdir()) {
                KpuLog.logError(TAG, "Failed to create directory");
            }
            String savePath = saveDirectory.getAbsolutePath() + "/PCTPolicy.xml";
            KpuLog.logSensitive(TAG, "Downloaded KES_PCT policy saved to the file:  " + savePath, false);
            SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
            // The path is stored before the transfer, so it is kept even when the download later
            // fails.
            editor.putString("PCT_POLICY_SAVE_PATH", savePath);
            editor.apply();
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(savePath)) {
                byte[] buffer = new byte[1024];
                int read;
                // Copies 1024 bytes at most per pass until read returns -1 at end of stream.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
            success = true;
        } catch (Throwable throwable) {
            KpuLog.logError(TAG, "Download failed : " + throwable.getMessage());
        }
        // Runs on success and failure alike, so this handler's thread ends after its first URL
        // message.
        getLooper().quitSafely();
        if (success) {
            KPUUtils.initiateKPUFlow(KPUConstants.POLICY_SOURCE.KES_PCT, null);
        }
    }
}
