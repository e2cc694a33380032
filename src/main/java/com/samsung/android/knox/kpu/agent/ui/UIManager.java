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
    public static final Object lock = new Object();
    public static UIManager instance;

    public final Object stateLock = new Object();
    public Handler handler;
    public ArrayList activities;
    public KPUConstants.KPU_STATE state = KPUConstants.KPU_STATE.IDLE;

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

    public final boolean isInForeground() {
        boolean z;
        synchronized (this.stateLock) {
            if (this.activities.size() != 0) {
                KpuLog.logInfo("UIManager", "@In Foreground", false);
                z = true;
            } else {
                z = false;
            }
        }
        return z;
    }

    public static Notification createNotification(Context context, String str) {
        String str3 = "UIManager";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        NotificationChannel notificationChannel = new NotificationChannel("kpu-service-notification", context.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        if (!(notificationManager == null || notificationManager.getNotificationChannel("kpu-service-notification") != null)) {
            KpuLog.logInfo(str3, "Creating notification channel", false);

            notificationManager.createNotificationChannel(notificationChannel);

        }
        return new Notification.Builder(context, "kpu-service-notification").setSmallIcon(R.drawable.kpu_icon).setContentTitle(str).setAutoCancel(false).setProgress(0, 0, true).setGroup(DeviceState.getContext().getPackageName()).setSortKey("A").build();
    }

    public static void stopNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");

        if (notificationManager != null) {
            try {
                KpuLog.logInfo("UIManager", "@stopNotification", false);
                notificationManager.cancel(256);
            } catch (Throwable th) {
                KpuLog.logInfo("UIManager", "@stopNotification - exception : " + th.getMessage(), false);
                th.printStackTrace();
            }
        }
    }


    public final void registerActivity(UiCallback iface) {
        String str = "UIManager";
        KpuLog.logInfo(str, "@registerKPUActivity -> " + iface.getClass().toString(), false);

        synchronized (this.stateLock) {
            this.activities.add(iface);
        }
        refreshFlow();

        if (getState() != KPUConstants.KPU_STATE.IDLE) {
            KpuLog.logInfo(str, "Check service state", false);

            KPUUtils.handleEvent(KPUEvent.IGNORE);
        }
    }

    public final void unregisterActivity(UiCallback iface) {
        String str = "UIManager";
        KpuLog.logInfo(str, "@deregisterKPUActivity -> " + iface.getClass().toString(), false);

        synchronized (this.stateLock) {
            this.activities.remove(iface);
        }
        if (getState() != KPUConstants.KPU_STATE.IDLE) {
            KpuLog.logInfo(str, "Check service state", false);

            KPUUtils.handleEvent(KPUEvent.IGNORE);

        }
    }


    public final synchronized KPUConstants.KPU_STATE getState() {
        return this.state;
    }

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

    public final void showMessage(String str) {
        synchronized (this.stateLock) {
            this.handler.post(new UpdateRunnable(14, this, str));
        }
    }

    public final void showStatus(KPUConstants.KPU_STATUS kPU_STATUS) {
        String str = "";
        switch (kPU_STATUS) {
            case SUCCESS:
                str = DeviceState.getContext().getResources().getString(R.string.msg_policies_updated);
                break;
            case POLICY_FAILURE:
                str = DeviceState.getContext().getResources().getString(R.string.error_msg_policies_not_updated);
                break;
            case FAILURE:
                str = DeviceState.getContext().getResources().getString(R.string.error_msg_policies_not_updated);
                break;
        }
        showMessage(str);
    }

    public final synchronized void setState(KPUConstants.KPU_STATE kPU_STATE) {
        KpuLog.logInfo("UIManager", "Setting state to " + kPU_STATE, false);
        this.state = kPU_STATE;
    }
}
