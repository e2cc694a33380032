package com.samsung.android.knox.kpu.agent.ui;

import java.util.Iterator;

import app.kpu.util.KpuLog;

// mode 0 = {stop progress}, other = {hide}
public final class ProgressRunnable implements Runnable {
    public final int mode;
    public final UIManager manager;

    public ProgressRunnable(UIManager uIManager, int mode) {
        this.mode = mode;
        this.manager = uIManager;
    }

    public final void run() {
        switch (this.mode) {
            case 0:
                Iterator it = this.manager.activities.iterator();
                while (it.hasNext()) {
                    UiCallback iface = (UiCallback) it.next();
                    KpuLog.logInfo("UIManager", "@Stopping progress", false);
                    iface.stopProgress();
                }
                return;
            default:
                UIManager uIManager = this.manager;
                Iterator it2 = uIManager.activities.iterator();
                while (it2.hasNext()) {
                    UiCallback iface2 = (UiCallback) it2.next();
                    KpuLog.logInfo("UIManager", "Hide UX : " + uIManager.state, false);
                    iface2.hide();
                }
                return;
        }
    }
}
