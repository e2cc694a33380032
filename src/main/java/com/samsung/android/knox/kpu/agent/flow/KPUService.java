/*
 * Hosts the policy flow in a service: onCreate builds a DownloadWorker whose handler, cast to
 * FlowHandler, receives every event, and onDestroy quits its thread. onStartCommand maps intent
 * actions to promoting the service to foreground with a notification while the UI state is not
 * IDLE, demoting it, or a stop request. The started flag and the KPU_APPLY_MANAGED_CONFIG
 * preference work together. A KPU_START that arrives while started is not sent; instead it sets
 * that preference and parks its payload as newCrossProfileData. A later stop action then promotes
 * the parked data and sends KPU_START again instead of stopping.
 */
package com.samsung.android.knox.kpu.agent.flow;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.ui.ProgressRunnable;
import com.samsung.android.knox.kpu.agent.ui.UIManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import app.core.DownloadWorker;

import app.kpu.util.KpuLog;

import kpu.flow.FlowHandler;

import app.policy.parser.ManagedConfigManager;
import app.policy.parser.TaggedBundle;

public class KPUService extends Service {

    /**
     * Created in onCreate and set to null in onDestroy; sendEvent dereferences it, so events can
     * only be sent between those two calls.
     */
    public DownloadWorker workerThread;

    /**
     * Set to true when the first KPU_START is dispatched and cleared only on the stop paths, so it
     * decides whether a new KPU_START runs now or is deferred.
     */
    public boolean started = false;

    public KPUService() {
        KpuLog.logInfo("KPUService", "KPUService CONSTRUCTOR", false);
    }


    @Override
    public final IBinder onBind(Intent intent) {
        // no binder services available for this service
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        workerThread = new DownloadWorker(12);

        UIManager uiManager = UIManager.getInstance();
        // The service is promoted here only if the UI is not already in the foreground and a flow
        // state other than IDLE is set, so creating the service in IDLE stays silent.
        if (!UIManager.getInstance().isInForeground() && uiManager.getState() != KPUConstants.KPU_STATE.IDLE) {
            String statusText = UIManager.getStateText(uiManager.getState());
            KpuLog.logInfo("KPUService", "@onCreate, starting foreground service...", false);
            int currentApiVersion = Build.VERSION.SDK_INT;
            Notification notification = UIManager.createNotification(this, statusText);
            // From API 34, startForeground takes an explicit foreground service type, here
            // SYSTEM_EXEMPTED; older releases use the two-argument form.
            if (currentApiVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Notification id 256 matches the one used in onStartCommand, so both paths post
                // the same notification.
                startForeground(256, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            } else {
                startForeground(256, notification);
            }
        }
        KpuLog.logInfo("KPUService", "@onCreate - done", false);
    }

    @Override
    public final void onDestroy() {
        KpuLog.logInfo("KPUWorkerThread", "@quitSafely", false);
        // quitSafely lets messages already due in the queue run before the thread ends, so an
        // event sent just before destruction is still handled.
        if (workerThread.handlerThread != null) {
            KpuLog.logInfo("KPUWorkerThread", "@quitSafely - quitting...", false);
            workerThread.handlerThread.quitSafely();
        }
        workerThread = null;
        KpuLog.logInfo("KPUService", "@onDestroy - done", false);
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The system redelivers a START_STICKY service with a null intent when it restarts it.
        // That case is handled like a stop: progress is reset to 0 on the UI handler, the
        // notification is removed, started is cleared and the service stops itself.
        if (intent == null || intent.getAction() == null) {
            KpuLog.logInfo("KPUService", "@handleStopService", false);
            UIManager uiManager = UIManager.getInstance();
            KpuLog.logInfo("UIManager", "@Stop flow", false);
            synchronized (uiManager.lock) {
                uiManager.handler.post(new ProgressRunnable(uiManager, 0));
            }
            UIManager.getInstance().stopNotification(this);
            started = false;
            stopSelf();
            return START_STICKY;
        }
        String action = intent.getAction();

        KpuLog.logInfo("KPUService", "@onStartCommand intent -> " + action, false);

        // Either extra may be missing. sendEvent ignores a null event, and a null payload sends a
        // message without an object.
        KPUEvent event = (KPUEvent) intent.getSerializableExtra("com.samsung.android.knox.kpu.EXTRA_KPU_EVENT");
        Parcelable payload = intent.getParcelableExtra("com.samsung.android.knox.kpu.EXTRA_KPU_PAYLOAD");

        // Only the two start actions leave this true; the stop and unknown actions clear it on
        // every branch.
        boolean shouldSendEvent = true;

        if ("com.samsung.android.knox.kpu.ACTION_START_FOREGROUND_SERVICE".equals(action)) {
            KpuLog.logInfo("KPUService", "@onStartCommand, starting foreground service for event" + event, false);
            UIManager uiManager = UIManager.getInstance();
            // In IDLE state no notification is shown, but the event below is still sent.
            if (uiManager.getState() != KPUConstants.KPU_STATE.IDLE) {
                String statusText = UIManager.getStateText(uiManager.getState());
                int currentApiVersion = Build.VERSION.SDK_INT;
                Notification notification = UIManager.createNotification(this, statusText);
                if (currentApiVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(256, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
                } else {
                    startForeground(256, notification);
                }
            }
        } else if ("com.samsung.android.knox.kpu.ACTION_START_SERVICE".equals(action)) {
            KpuLog.logInfo("KPUService", "@onStartCommand, starting service for event : " + event, false);
            // Demotes the service and removes its notification, then falls through so the event is
            // still sent.
            stopForeground(true);
            UIManager.getInstance().stopNotification(this);
        } else if ("com.samsung.android.knox.kpu.ACTION_STOP_KPU_SERVICE".equals(action)) {
            // This flag is set further down when a KPU_START arrives during a run, so the stop
            // request becomes a restart that applies the newer policy.
            if (PolicyPreferences.getInstance().preferences.getBoolean("KPU_APPLY_MANAGED_CONFIG", false)) {
                KpuLog.logInfo("KPUService", "There was a new policy push, reapply policies", false);
                if (PolicyPreferences.getInstance().getPolicySource() == KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                    KpuLog.logInfo("KPUUtils", "@readNewCrossProfilePolicy", false);
                    ManagedConfigManager configManager = ManagedConfigManager.getInstance();
                    TaggedBundle newData = configManager.newCrossProfileData;
                    TaggedBundle currentData = configManager.crossProfileData;
                    // Promote the pending cross profile data to the current one
                    if (newData != null) {
                        // The key and extras are copied into the existing current object rather
                        // than swapping references, so anything already holding crossProfileData
                        // sees the new values. The pending slot is then cleared so the same data
                        // is not promoted twice.
                        currentData.key = newData.key;
                        currentData.extras = newData.extras;
                        ManagedConfigManager.getInstance().newCrossProfileData = null;
                    }
                }
                // KPU_START is sent directly here, bypassing the started check, and started stays
                // true.
                sendEvent(KPUEvent.KPU_START, payload);
                shouldSendEvent = false;
            } else if (!PolicyPreferences.getInstance().preferences.getBoolean("KPU_FLOW_COMPLETE_PREF_KEY", true)) {
                KpuLog.logInfo("KPUService", "Ignoring event", false);
                shouldSendEvent = false;
            } else {
                KpuLog.logInfo("KPUService", "@handleStopService", false);
                UIManager uiManager = UIManager.getInstance();
                KpuLog.logInfo("UIManager", "@Stop flow", false);
                synchronized (uiManager.lock) {
                    uiManager.handler.post(new ProgressRunnable(uiManager, 0));
                }
                UIManager.getInstance().stopNotification(this);
                started = false;
                stopSelf();
                shouldSendEvent = false;
            }
        } else {
            shouldSendEvent = false;
        }

        if (shouldSendEvent) {
            if (event == KPUEvent.KPU_START) {
                // On the first KPU_START, a TaggedBundle payload becomes the current cross-profile
                // data before the event is sent.
                if (!started) {
                    started = true;
                    if (payload instanceof TaggedBundle) {
                        KpuLog.logInfo("KPUService", "Setting cross profile data", false);
                        ManagedConfigManager.getInstance().crossProfileData = (TaggedBundle) payload;
                    }
                    sendEvent(event, payload);
                } else {
                    // A repeated KPU_START sends nothing. It sets the apply flag and parks its
                    // payload, overwriting any earlier parked one, for the next stop action to
                    // pick up.
                    KpuLog.logInfo("KPUService", "Service is already running", false);
                    PolicyPreferences.getInstance().setApplyManagedConfig(true);
                    if (payload instanceof TaggedBundle) {
                        ManagedConfigManager.getInstance().newCrossProfileData = (TaggedBundle) payload;
                    }
                }
            } else {
                // Every event other than KPU_START is forwarded whatever the started flag holds.
                sendEvent(event, payload);
            }
        }
        return START_STICKY;
    }

    /**
     * Posts the event to the worker's FlowHandler as a Message whose what is event.ordinal(), with
     * the payload as obj when present. The message code therefore depends on the declaration order
     * of KPUEvent. A null event sends nothing.
     */
    public final void sendEvent(KPUEvent event, Parcelable payload) {
        if (payload == null) {
            if (event != null) {
                KpuLog.logInfo("KPUWorkerThread", "@sendEvent -> #################### " + event.name() + " ####################",
                        false);
                Message message = Message.obtain((FlowHandler) workerThread.handler, event.ordinal());
                ((FlowHandler) workerThread.handler).sendMessage(message);
            }
        } else {
            if (event != null) {
                KpuLog.logInfo("KPUWorkerThread",
                        "@sendEvent with params -> #################### " + event.name() + " ####################",
                        false);
                Message message = Message.obtain((FlowHandler) workerThread.handler, event.ordinal(), payload);
                ((FlowHandler) workerThread.handler).sendMessage(message);
            }
        }
    }

}
