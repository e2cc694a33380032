/*
 * Keeps the process-wide state of the policy run and sends UI updates to every registered screen.
 * Screens register a UiCallback, and state changes and messages are posted to a Handler on the
 * main looper as UpdateRunnable or ProgressRunnable jobs that walk the registered list. The state
 * field is guarded by the instance monitor through the synchronized getState and setState, while
 * list changes and handler posts use stateLock. init must run before any register, refresh or
 * message call, because it creates the list and the handler.
 */
package com.samsung.android.knox.kpu.agent.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import app.core.UpdateRunnable;

import app.event.KPUUtils;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

import java.util.ArrayList;

public final class UIManager {
    /**
     * Class-level lock that guards creation of the single instance.
     */
    public static final Object lock = new Object();
    public static UIManager instance;

    public final Object stateLock = new Object();
    public Handler handler;
    /**
     * Registered screens; the same callback can appear twice, because add does not check for
     * duplicates and remove drops only the first match.
     */
    public ArrayList activities;
    public KPUConstants.KPU_STATE state = KPUConstants.KPU_STATE.IDLE;

    /**
     * Creates the singleton lazily under lock, so concurrent first calls still share one instance;
     * the list and handler are created by init, not here.
     */
    public static UIManager getInstance() {
        UIManager uIManager;
        synchronized (lock) {
            if (instance == null) {
                instance = new UIManager();
            }
            uIManager = instance;
        }
        return uIManager;
    }

    public final void init() {
        KpuLog.logInfo("UIManager", "@init", false);
        this.activities = new ArrayList();
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * IDLE and any state without a case return the empty string, so callers get text only for the
     * three active states.
     */
    public static String getStateText(KPUConstants.KPU_STATE kPU_STATE) {
        String string;
        Context context = DeviceState.getContext();
        switch (kPU_STATE) {
            case APPLYING_POLICIES:
                string = context.getResources().getString(R.string.applying_policies);
                break;
            case CHECKING_POLICIES:
                string = context.getResources().getString(R.string.checking_policies);
                break;
            case RETRYING_POLICIES:
                string = context.getResources().getString(R.string.waiting_retry);
                break;
            default:
                string = "";
                break;
        }
        return string;
    }

    /**
     * True when at least one callback is registered; the size is read under stateLock, the same
     * lock register and unregister use.
     */
    public final boolean isInForeground() {
        boolean inForeground;
        synchronized (this.stateLock) {
            if (this.activities.size() != 0) {
                KpuLog.logInfo("UIManager", "@In Foreground", false);
                inForeground = true;
            } else {
                inForeground = false;
            }
        }
        return inForeground;
    }

    public static Notification createNotification(Context context, String title) {
        String tag = "UIManager";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        NotificationChannel notificationChannel = new NotificationChannel("kpu-service-notification", context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        // The channel is created only if the manager exists and no channel with this id exists
        // yet, so repeated calls reuse the first channel and its low importance.
        if (!(notificationManager == null || notificationManager.getNotificationChannel("kpu-service-notification") != null)) {
            KpuLog.logInfo(tag, "Creating notification channel", false);

            notificationManager.createNotificationChannel(notificationChannel);

        }
        // The notification shows an indeterminate progress bar (max 0, current 0, indeterminate
        // true) and is not auto-cancelled, so it stays until it is cancelled explicitly.
        return new Notification.Builder(context, "kpu-service-notification").setSmallIcon(R.drawable.kpu_icon).setContentTitle(title).setAutoCancel(false).setProgress(0, 0, true).setGroup(DeviceState.getContext().getPackageName()).setSortKey("A").build();
    }

    public static void stopNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");

        if (notificationManager != null) {
            try {
                KpuLog.logInfo("UIManager", "@stopNotification", false);
                // Any Throwable from cancel is logged and swallowed, so stopping the notification
                // never fails the caller.
                notificationManager.cancel(256);
            } catch (Throwable e) {
                KpuLog.logInfo("UIManager", "@stopNotification - exception : " + e.getMessage(), false);
                e.printStackTrace();
            }
        }
    }


    public final void registerActivity(UiCallback iface) {
        String tag = "UIManager";
        KpuLog.logInfo(tag, "@registerKPUActivity -> " + iface.getClass().toString(), false);

        synchronized (this.stateLock) {
            this.activities.add(iface);
        }
        // Refreshing right after adding lets the new screen pick up the current progress text, or
        // a stop if the run is idle.
        refreshFlow();

        if (getState() != KPUConstants.KPU_STATE.IDLE) {
            KpuLog.logInfo(tag, "Check service state", false);

            // While a run is active, an IGNORE event is sent so the service state is checked again
            // now that a screen is attached.
            KPUUtils.handleEvent(KPUEvent.IGNORE);
        }
    }

    public final void unregisterActivity(UiCallback iface) {
        String tag = "UIManager";
        KpuLog.logInfo(tag, "@deregisterKPUActivity -> " + iface.getClass().toString(), false);

        synchronized (this.stateLock) {
            this.activities.remove(iface);
        }
        if (getState() != KPUConstants.KPU_STATE.IDLE) {
            KpuLog.logInfo(tag, "Check service state", false);

            KPUUtils.handleEvent(KPUEvent.IGNORE);

        }
    }


    public final synchronized KPUConstants.KPU_STATE getState() {
        return this.state;
    }

    /**
     * With IDLE, a ProgressRunnable in mode 0 is posted to stop progress on every screen;
     * otherwise the current state is posted as UpdateRunnable code 15, but only when a screen is
     * registered, so nothing is queued while no screen is attached.
     */
    public final synchronized void refreshFlow() {
        KPUConstants.KPU_STATE state = getState();

        if (state == KPUConstants.KPU_STATE.IDLE) {
            KpuLog.logInfo("UIManager", "@Stop flow", false);
            synchronized (this.stateLock) {
                this.handler.post(new ProgressRunnable(this, 0));
            }
        } else if (isInForeground()) {
            synchronized (this.stateLock) {
                this.handler.post(new UpdateRunnable(15, this, state));
            }
        }
    }

    public final void showMessage(String message) {
        synchronized (this.stateLock) {
            // Messages are posted as UpdateRunnable code 14 and, unlike refreshFlow, are not gated
            // on isInForeground.
            this.handler.post(new UpdateRunnable(14, this, message));
        }
    }

    public final void showStatus(KPUConstants.KPU_STATUS status) {
        String message = "";
        // FAILURE and POLICY_FAILURE share the same not-updated text; any other status leaves the
        // message empty, and the empty string is still posted.
        switch (status) {
            case SUCCESS:
                message = DeviceState.getContext().getResources().getString(R.string.msg_policies_updated);
                break;
            case POLICY_FAILURE:
                message = DeviceState.getContext().getResources().getString(R.string.error_msg_policies_not_updated);
                break;
            case FAILURE:
                message = DeviceState.getContext().getResources().getString(R.string.error_msg_policies_not_updated);
                break;
        }
        showMessage(message);
    }

    /**
     * Only stores and logs the state; screens change only when refreshFlow next runs.
     */
    public final synchronized void setState(KPUConstants.KPU_STATE newState) {
        KpuLog.logInfo("UIManager", "Setting state to " + newState, false);
        this.state = newState;
    }
}
