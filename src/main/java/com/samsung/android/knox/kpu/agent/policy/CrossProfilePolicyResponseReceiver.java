/*
 * Handles replies from the other profile in the cross-profile policy exchange, choosing a path by
 * intent action. Each of the three recognised actions first records in PolicyPreferences that a
 * cross-profile response was received. A policy response is acted on only when its flow ID matches
 * the current restriction key or when it asks to stop the transfer. An app-install-listen response
 * updates the listened app list and rebroadcasts a PACKAGE_ADDED intent locally. A report response
 * is stored, and then a report update job is scheduled.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUConstants;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.event.KPUUtils;
import app.kpu.monitor.PackageInstallReceiver;
import app.policy.parser.ManagedConfigManager;
import app.kpu.util.KpuLog;
import app.kpu.util.PolicyConstants;
import app.kpu.util.WorkHandler;

public class CrossProfilePolicyResponseReceiver extends BroadcastReceiver {

  private static final String TAG = CrossProfilePolicyResponseReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent responseIntent) {
    KpuLog.logInfo(TAG, "@CrossProfilePolicyResponseReceiver - > onReceive() ", false);

    if (responseIntent != null && responseIntent.getAction() != null && responseIntent.getAction().equals(PolicyConstants.POLICY_RESPONSE_ACTION)) {

      KpuLog.logInfo(TAG, "@CrossProfilePolicyResponseReceiver - > policy response get from DO...", false);
      // Set before the flow ID check, so a response that is then discarded still counts as
      // received.
      PolicyPreferences.getInstance().setCrossProfileResponseReceived(true);

      String responseFlowId = responseIntent.getStringExtra("KEY_UNIQUE_FLOW_ID");
      boolean stopTransfer = responseIntent.getBooleanExtra("CROSS_PROFILE_STOP_TRANSFER", false);

      // The flow ID comparison ignores case. A stop-transfer reply is handled whatever its ID: a
      // reply with ID "A1" while the current key is "B2" is still processed if
      // CROSS_PROFILE_STOP_TRANSFER is true.
      if ((responseFlowId != null && responseFlowId.equalsIgnoreCase(ManagedConfigManager.getInstance().currentRestrictionKey)) || stopTransfer) {
        KPUUtils.handleCrossProfilePolicyResponse(responseIntent, stopTransfer);
      } else {
        KpuLog.logInfo(TAG, "the response flow ID is deprecated, discarding it", false);
      }
    } else if (responseIntent != null && "com.samsung.android.knox.kpu.action.APP_INSTALL_LISTEN_RESPONSE".equals(responseIntent.getAction())) {

      PolicyPreferences.getInstance().setCrossProfileResponseReceived(true);
      String appPackages = responseIntent.getStringExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES");
      // Passes an empty array as the first argument and the package string from the reply,
      // unchanged, as the second.
      KPUUtils.updateCrossProfileAppListen(new String[0], appPackages);

      // This is the same PACKAGE_ADDED broadcast that AppInstallationWorker sends, but it goes out
      // at once with this receiver's context instead of from a scheduled job.
      Intent appInstallDetectedIntent = new Intent(context, PackageInstallReceiver.class);
      appInstallDetectedIntent.setAction("com.samsung.android.knox.kpu.action.PACKAGE_ADDED");
      appInstallDetectedIntent.putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", appPackages);
      LocalBroadcastManager.getInstance(context).sendBroadcast(appInstallDetectedIntent);
    } else if (responseIntent != null && "com.samsung.android.knox.kpu.action.CROSS_PROFILE_REPORT".equals(responseIntent.getAction())) {

      PolicyPreferences.getInstance().setCrossProfileResponseReceived(true);
      String crossProfileReport = responseIntent.getStringExtra(PolicyConstants.POLICY_RESPONSE_BUNDLE_KEY);
      PolicyPreferences.getInstance().setCrossProfileReport(crossProfileReport);

      // The report is saved before this call, so it is already in preferences when
      // CrossProfileUpdateReportWorker runs after the delay of 1000; no input data is passed.
      WorkHandler.getInstance().scheduleWork(1000, KPUConstants.WORK_REQUEST.COMP_UPDATE_REPORT, null, CrossProfileUpdateReportWorker.class);
    }
  }
}
