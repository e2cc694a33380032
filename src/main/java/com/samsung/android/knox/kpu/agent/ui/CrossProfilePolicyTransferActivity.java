/*
 * An invisible dispatcher activity for cross-profile requests. A POLICY_TRANSFER intent starts the
 * policy flow with the cross-profile source and the whole intent. A START_APP_INSTALL_LISTEN
 * intent disables KPUStartActivity and registers an install listener for the packages in its array
 * extra. Any other or missing action does nothing, and the activity finishes at once in each case.
 */
package com.samsung.android.knox.kpu.agent.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.knox.kpu.common.KPUConstants;

import app.event.KPUUtils;
import app.kpu.util2.KnoxUtils;
import app.kpu.util.KpuLog;

public class CrossProfilePolicyTransferActivity extends Activity {
    @Override
    public final void finish() {
        // Zero transitions stop finish() from animating.
        overridePendingTransition(0, 0);
        super.finish();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        KpuLog.logInfo("CrossProfilePolicyTransferActivity", "@CrossProfilePolicyTransferActivity - > onCreate() ", false);
        super.onCreate(bundle);
        Intent intent = getIntent();
        if (getIntent() == null || getIntent().getAction() == null || !getIntent().getAction().equals("com.samsung.android.knox.kpu.action.POLICY_TRANSFER")) {
            // A null-safe test that the action equals START_APP_INSTALL_LISTEN.
            if (!(getIntent() == null || getIntent().getAction() == null || !getIntent().getAction().equals("com.samsung.android.knox.kpu.action.START_APP_INSTALL_LISTEN"))) {
                KnoxUtils.setComponentEnabled(KPUStartActivity.class, false);
                KPUUtils.handleAppInstallListener(KPUConstants.POLICY_TYPE.CROSS_PROFILE_CATEGORY, getIntent().getStringArrayExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES"));
            }
        } else {
            KPUUtils.initiateKPUFlow(KPUConstants.POLICY_SOURCE.CROSS_PROFILE, intent);
            finish();
            return;
        }
        finish();
    }

    @Override
    public final void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }
}
