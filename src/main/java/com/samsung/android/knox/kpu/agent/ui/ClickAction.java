/*
 * Handles a button click by switching on the fixed action code: code 0 opens the report screen
 * from the start activity, code 1 starts a policy check unless one is already running, and any
 * other code does nothing.
 */
package com.samsung.android.knox.kpu.agent.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import app.event.KPUUtils;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

public final class ClickAction implements View.OnClickListener {
    public final KeyEvent.Callback target;
    public final int action; // 0 opens the report, 1 starts the policy check, other does nothing (the Toolbar collapse case was a library lambda, now in ClickActionToolbarPart)

    public ClickAction(KeyEvent.Callback callback, int action) {
        this.action = action;
        this.target = callback;
    }


    @Override
    public final void onClick(View view) {
        int actionCode = this.action;
        KeyEvent.Callback callback = this.target;

        switch (actionCode) {
            case 0:
                // Both handled codes cast target to KPUStartActivity, so passing any other kind of
                // callback with code 0 or 1 throws ClassCastException.
                KPUStartActivity kPUStartActivity = (KPUStartActivity) callback;
                Intent intent = new Intent(kPUStartActivity.getApplicationContext(), KPUReportActivity.class);
                // The title extra is added only when the date view exists and holds text;
                // otherwise the report screen opens without it.
                if (!(kPUStartActivity.configDateText == null || TextUtils.isEmpty(kPUStartActivity.configDateText.getText()))) {
                    intent.putExtra("VERBOSE TITLE", kPUStartActivity.configDateText.getText());
                }
                kPUStartActivity.startActivity(intent);


                return;
            case 1:
                KPUStartActivity activity = (KPUStartActivity) callback;
                KpuLog.logInfo(activity.tag, "Starting KPU policy check", false);

                // A check starts only from IDLE; in any other state, such as checking or retrying,
                // the click shows a toast and returns without sending KPU_START.
                if (UIManager.getInstance().getState() != KPUConstants.KPU_STATE.IDLE) {
                    KpuLog.logInfo("UIManager", "@startFlow - Service is already running. Ignoring..", false);
                    Toast.makeText(DeviceState.getContext(), "Process is already running in the background", Toast.LENGTH_SHORT).show();
                    return;
                }

                KPUUtils.handleEvent(KPUEvent.KPU_START);
                return;
            default:
                return;
        }

    }
}
