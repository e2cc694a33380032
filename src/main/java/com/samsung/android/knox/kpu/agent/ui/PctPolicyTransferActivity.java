/*
 * Opens with no animation, and when the stored policy source is KES_PCT it reads a url query
 * parameter from the launching intent and hands it to a download worker. The url travels as a
 * message with what 0 to a DownloadHandler bound to the worker thread's looper, so the download is
 * handled on that thread rather than the main thread. The activity calls finish at the end of
 * onCreate on every path.
 */
package com.samsung.android.knox.kpu.agent.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.core.DownloadWorker;

import download.DownloadHandler;

import app.kpu.util.KpuLog;

public class PctPolicyTransferActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        KpuLog.logInfo("PctPolicyTransferActivity", "@PctPolicyTransferActivity - > onCreate() ", false);
        super.onCreate(savedInstanceState);

        // Any other policy source skips intent handling entirely and the activity just closes.
        if (PolicyPreferences.getInstance().getPolicySource() == KPUConstants.POLICY_SOURCE.KES_PCT) {
            Toast.makeText(this, "Applying policies ...", Toast.LENGTH_SHORT).show();
            Intent receiverIntent = getIntent();

                KpuLog.logInfo("PctPolicyTransferActivity", "@handleIntent", false);
                if (receiverIntent != null) {
                    Uri receiverData = receiverIntent.getData();
                    String url = null;
                    if (receiverData != null) {
                        url = receiverData.getQueryParameter("url");
                    }
                    // A missing data Uri, a missing parameter or an empty url all skip the
                    // download, leaving only the toast already shown.
                    if(!TextUtils.isEmpty(url)){
                        KpuLog.logError("PctPolicyTransferActivity", "url == " +url);
                        DownloadWorker downloadWorker = new DownloadWorker(17);
                        KpuLog.logInfo("PolicyDownloadManager", "@startDownloadPolicy:  downloadUrl == " + url, false);
                        // The download is handled on the worker's own thread
                        Handler handler = new DownloadHandler(downloadWorker.thread.getLooper());
                        // The handler is stored on the worker before the message is sent, so the
                        // worker holds the handler that will receive the url.
                        downloadWorker.handler = handler;
                        handler.sendMessage(Message.obtain(handler, 0, url));
                    }
                } else {
                    KpuLog.logError("PctPolicyTransferActivity", "getIntent() == null");
                }

        }

        finish();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Passing 0 for both animations here and in finish suppresses the enter and exit
        // transitions, so the screen does not visibly appear.
        overridePendingTransition(0,0);
    }

    @Override
    public final void finish() {
        overridePendingTransition(0,0);
        super.finish();
    }
}
