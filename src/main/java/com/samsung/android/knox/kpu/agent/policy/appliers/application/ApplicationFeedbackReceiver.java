/*
 * Reacts to the enrollment-request-received broadcast and ignores any other action. It sets the
 * KAI-response flag on ApplicationPolicyWrapper if that flag is not already set. It then disables
 * its own component, so it does not handle later broadcasts while that setting stays in place.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.application;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.policy.ApplicationPolicyWrapper;

import com.samsung.android.knox.kpu.common.KPUConstants;

public class ApplicationFeedbackReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            if (intent.getAction().equals("com.samsung.android.knox.dai.intent.action.ENROLLMENT_REQUEST_RECEIVED"))
            {
                KpuLog.info("ApplicationFeedbackReceiver", "@onReceive action - " + intent.getAction());

                KPUConstants.POLICY_TARGET_MODE policy_target_mode;

                // User 0 selects the DO target and any other user selects PO; for example, user 10
                // gives PO_POLICY.
                final int profileId = UserHandle.myUserId();
                if (profileId == 0) {
                    policy_target_mode = KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
                } else {
                    policy_target_mode = KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
                }

                // The wrapper instance is not kept; afterwards only its static response flag is
                // read and written.
                new ApplicationPolicyWrapper(policy_target_mode);
                if (!ApplicationPolicyWrapper.getKaiResponseReceived()) {
                    ApplicationPolicyWrapper.setKaiResponseReceived(true);
                }
                // DONT_KILL_APP keeps the app process running while the receiver is disabled.
                DeviceState.getContext().getPackageManager().setComponentEnabledSetting(
                        new ComponentName(DeviceState.getContext(), ApplicationFeedbackReceiver.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }
}
