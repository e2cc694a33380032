/*
 * Runs a sticky service that refuses binding and whose dump output shows the stored configuration
 * and its results. dump reads the current policy from PolicyPreferences, masks it with
 * KpuAgentUtils.maskConfigJson before printing, and then prints the report as getReport returns
 * it. onStartCommand stops the service only when it receives the stop action.
 */
package com.samsung.android.knox.kpu.agent;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.PolicyPreferences;

import app.kpu.json.KpuAgentUtils;

import app.kpu.util.KpuLog;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class EventListenerService extends Service {
    public final String tag = "EventListenerService";

    @Override
    public final void dump(FileDescriptor fileDescriptor, PrintWriter writer, String[] args) {
        final String tag = this.tag;
        KpuLog.infoAndWrite(tag, "dump", "start");
        try {
            writer.println("==================== [Profile Config] ====================");
            // A missing or empty policy prints only the section header; the report section below
            // works the same way.
            String profileConfig = PolicyPreferences.getInstance().getCurrentPolicy();
            if (!TextUtils.isEmpty(profileConfig)) {
                String filteredJsonString = KpuAgentUtils.maskConfigJson(profileConfig);
                writer.println(filteredJsonString);
            }
            writer.println();
            writer.println("==================== [Configuration Results] ====================");
            String resultContent = PolicyPreferences.getInstance().getReport();
            if (!TextUtils.isEmpty(resultContent)) {
                writer.println(resultContent);
            }
        } catch (Exception e) {
            // Any exception is logged with its trace and its text is written to the dump output,
            // and the closing "end" log line still runs afterwards.
            final String message = e.getMessage();
            KpuLog.errorWithTrace(tag, message, e);
            writer.print(e.toString());
        }
        KpuLog.infoAndWrite(tag, "dump", "end");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Any intent without this exact action, including a null intent from a sticky restart,
        // leaves the service running.
        if (intent != null && intent.getAction() != null && "com.samsung.android.knox.kpu.ACTION_STOP_SERVICE".equals(intent.getAction())) {
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is used only in its started form.
        return null;
    }
}
