/*
 * Receives requests from the other profile either to start a policy transfer or to begin listening
 * for app installs. Both paths first store the sender's user ID under CROSS_PROFILE_USER_ID, using
 * 0 when the extra is missing. The transfer path then starts the KPU flow with the cross-profile
 * source and passes the whole intent. The listen path turns off KPUStartActivity and hands the
 * package names to the install listener under the cross-profile category.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.samsung.android.knox.kpu.agent.ui.KPUStartActivity;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.event.KPUUtils;
import app.kpu.util2.KnoxUtils;
import app.kpu.util.KpuLog;

public class CrossProfilePolicyTransferReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    if (intent.getAction() != null && intent.getAction().equals("com.samsung.android.knox.kpu.action.POLICY_TRANSFER")) {
      /* Handling the POLICY_TRANSFER intent, by passing the Intent extra info using the SharedPreferences */
      KpuLog.logInfo(CrossProfilePolicyTransferReceiver.class.getSimpleName(), "@onReceive action - " + intent.getAction(), false);

      int userId = intent.getIntExtra("KEY_USER_ID", 0);
      SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
      editor.putInt("CROSS_PROFILE_USER_ID", userId);
      // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
      // initiateKPUFlow below can already read the new user ID.
      editor.apply();
      KPUUtils.initiateKPUFlow(KPUConstants.POLICY_SOURCE.CROSS_PROFILE, intent);

    } else if (intent.getAction() != null && intent.getAction().equals("com.samsung.android.knox.kpu.action.START_APP_INSTALL_LISTEN")) {
      int userId = intent.getIntExtra("KEY_USER_ID", 0);
      SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
      editor.putInt("CROSS_PROFILE_USER_ID", userId);
      editor.apply();
      // Turns off the KPUStartActivity component before the listener is set up.
      KnoxUtils.setComponentEnabled(KPUStartActivity.class, false);

      // May be null if the sender left out the extra; it is passed on without a check.
      String[] packageNames = intent.getStringArrayExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES");
      KPUUtils.handleAppInstallListener(KPUConstants.POLICY_TYPE.CROSS_PROFILE_CATEGORY, packageNames);
    }
  }
}
