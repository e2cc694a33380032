/*
 * Runs one UI job over every callback registered with the UIManager: mode 0 stops each callback's
 * progress indicator, and any other mode hides each one.
 */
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
                Iterator stopIterator = this.manager.activities.iterator();
                while (stopIterator.hasNext()) {
                    UiCallback toStop = (UiCallback) stopIterator.next();
                    KpuLog.logInfo("UIManager", "@Stopping progress", false);
                    toStop.stopProgress();
                }
                return;
            default:
                UIManager uIManager = this.manager;
                Iterator hideIterator = uIManager.activities.iterator();
                while (hideIterator.hasNext()) {
                    UiCallback toHide = (UiCallback) hideIterator.next();
                    // The state is read from the field when the job runs, so it can differ from
                    // the state at the time the job was posted.
                    KpuLog.logInfo("UIManager", "Hide UX : " + uIManager.state, false);
                    toHide.hide();
                }
                return;
        }
    }
}
