/*
 * An invisible activity that receives cross-profile replies. onCreate checks the launching
 * intent's action, records in PolicyPreferences that a response arrived, and then either hands the
 * payload to KPUUtils or schedules a WorkHandler job. It handles a policy response, an
 * app-install-listen response and a cross-profile report; any other action or a null intent just
 * closes. Every path ends in finish(), and the zero transitions mean it appears and leaves without
 * animation.
 */
package com.samsung.android.knox.kpu.agent.ui;

import android.app.Activity;
import android.os.Bundle;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.AppInstallationWorker;
import com.samsung.android.knox.kpu.agent.policy.CrossProfileUpdateReportWorker;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.policy.parser.ManagedConfigManager;
import app.event.KPUUtils;
import app.kpu.util.KpuLog;
import app.kpu.util.PolicyConstants;
import app.kpu.util.WorkHandler;

public class CrossProfilePolicyResponseActivity extends Activity {
    @Override
    public final void finish() {
        // Zero resource IDs suppress the exit animation.
        overridePendingTransition(0, 0);
        super.finish();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        KpuLog.logInfo("CrossProfilePolicyResponseActivity", "@CrossProfilePolicyResponseActivity - > onCreate() ", false);
        super.onCreate(bundle);
        if (getIntent() != null && PolicyConstants.POLICY_RESPONSE_ACTION.equals(getIntent().getAction())) {
            KpuLog.logInfo("CrossProfilePolicyResponseActivity", "@CrossProfilePolicyResponseActivity - > policy response get from DO...", false);
            PolicyPreferences.getInstance().setCrossProfileResponseReceived(true);
            String stringExtra = getIntent().getStringExtra("KEY_UNIQUE_FLOW_ID");
            boolean booleanExtra = getIntent().getBooleanExtra("CROSS_PROFILE_STOP_TRANSFER", false);
            // The response is handled only if its flow ID matches the current restriction key
            // ignoring case, or if stop-transfer is set. For example, "abc" against key "ABC" is
            // accepted, a null ID with stop-transfer false is discarded, and a null ID with
            // stop-transfer true is still handled.
            if ((stringExtra == null || !stringExtra.equalsIgnoreCase(ManagedConfigManager.getInstance().currentRestrictionKey)) && !booleanExtra) {
                KpuLog.logInfo("CrossProfilePolicyResponseActivity", "the response flow ID is deprecated, discarding it", false);
            } else {
                KPUUtils.handleCrossProfilePolicyResponse(getIntent(), booleanExtra);
            }
        } else if (getIntent() != null && "com.samsung.android.knox.kpu.action.APP_INSTALL_LISTEN_RESPONSE".equals(getIntent().getAction())) {
            PolicyPreferences.getInstance().setCrossProfileResponseReceived(true);
            String appPackages = getIntent().getStringExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES");
            // The package extra is passed as one string, together with an empty array.
            KPUUtils.updateCrossProfileAppListen(new String[0], appPackages);
            WorkHandler workHandler = WorkHandler.getInstance();
            KPUConstants.WORK_REQUEST workRequest = KPUConstants.WORK_REQUEST.APP_INSTALLED_EVENT;
            // The same package string is given to AppInstallationWorker, with 2000 as the
            // scheduling argument.
            WorkHandler.scheduleWork(2000, workRequest, appPackages, AppInstallationWorker.class);
            finish();
            return;
        } else if (getIntent() != null && "com.samsung.android.knox.kpu.action.CROSS_PROFILE_REPORT".equals(getIntent().getAction())) {
            PolicyPreferences.getInstance().setCrossProfileResponseReceived(true);
            String report = getIntent().getStringExtra(PolicyConstants.POLICY_RESPONSE_BUNDLE_KEY);
            // The report is saved to preferences before the worker is scheduled; the worker itself
            // gets null as its input.
            PolicyPreferences.getInstance().setCrossProfileReport(report);
            WorkHandler workHandler = WorkHandler.getInstance();
            KPUConstants.WORK_REQUEST workRequest = KPUConstants.WORK_REQUEST.COMP_UPDATE_REPORT;
            WorkHandler.scheduleWork(1000, workRequest, null, CrossProfileUpdateReportWorker.class);
        }
        finish();
    }

    @Override
    public final void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }
}
