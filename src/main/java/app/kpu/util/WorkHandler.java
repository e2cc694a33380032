/*
 * Turns a WORK_REQUEST type into a one-time WorkManager job for a given worker class, with an
 * initial delay and per-type input data. Each job is enqueued as unique work named after its type,
 * so scheduling the same type again replaces the pending one. cancelWork and isWorkRunning find
 * jobs by the same name, and cancelAllWorks clears them all. Every method reaches WorkManager
 * through DeviceState's context, so DeviceState must be initialized first. In scheduleWork,
 * cancelWork and cancelAllWorks, an IllegalStateException from WorkManager is logged, not thrown.
 */
package app.kpu.util;

import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.io.Serializable;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class WorkHandler
{
    public static WorkHandler instance;
    
    public static final Object lock = new Object();
    
    /**
     * Passes a null payload. Types whose branch unboxes or casts the payload, such as the two
     * license activation types, need scheduleWork with a real value instead.
     */
    public static void scheduleWorkWithoutData(final long time, final KPUConstants.WORK_REQUEST requestType, final Class request) {
        scheduleWork(time, requestType, null, request);
    }
    
    /**
     * time is the delay in milliseconds. The payload type depends on workName: a Boolean for
     * LICENSE_ACTIVATION and LICENSE_ACTIVATION_FOR_PARTNER, a String for APP_INSTALLED_EVENT and
     * HANDLE_PACKAGE_REMOVE_REAPPLY_POLICY, and a Map for APP_SEPARATION_REPORT. Other types
     * ignore it, and a payload of the wrong type throws ClassCastException.
     */
    public static void scheduleWork(final long time, final KPUConstants.WORK_REQUEST workName, final Serializable notifySendPolicyRequest, final Class workRequest) {
        KpuLog.logInfo("KPUWorkHandler", "@scheduleWork -- work request name ==" + workName, false);
        final OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(workRequest);
        final Duration duration = Duration.ofMillis(time);
        builder.setInitialDelay(duration);
        Data inputData;
        // A null workName fails here with NullPointerException. Each branch below only adds input
        // data or backoff settings to the builder, which already holds the delay.
        switch (workName) {
            case LICENSE_ACTIVATION: {
                final HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.LICENSE_ACTIVATE_TYPE.name(), KPUConstants.ACTIVATE_LICENSE_TYPE.UEM_PREMIUM_LICENSE.name());
                // The delay is stored in whole seconds, truncated: 90500 ms becomes 90.
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.WORK_DELAY.name(), time / 1000L);
                // The cast unboxes the payload, so it must be a non-null Boolean or this line
                // throws.
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.RETRY_LICENSE_ACTIVATION.name(), (boolean) notifySendPolicyRequest);
                inputData = new Data.Builder().putAll(hashMap).build();
                builder.setInputData(inputData);
                break;
            }
            // Identical to LICENSE_ACTIVATION except for the partner license type name.
            case LICENSE_ACTIVATION_FOR_PARTNER: {
                final HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.LICENSE_ACTIVATE_TYPE.name(), KPUConstants.ACTIVATE_LICENSE_TYPE.UEM_PARTNER_LICENSE.name());
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.WORK_DELAY.name(), time / 1000L);
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.RETRY_LICENSE_ACTIVATION.name(), (boolean) notifySendPolicyRequest);
                inputData = new Data.Builder().putAll(hashMap).build();
                builder.setInputData(inputData);
                break;
            }
            // The two Wi-Fi config types carry only a policy type name, with no delay value or
            // retry flag in the data.
            case LICENSE_ACTIVATION_FOR_WIFI_CONFIG: {
                final HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.LICENSE_ACTIVATE_POLICY_TYPE.name(), KPUConstants.ACTIVATE_LICENSE_POLICY_TYPE.WIFI_CONFIG.name());
                inputData = new Data.Builder().putAll(hashMap).build();
                builder.setInputData(inputData);
                break;
            }
            case LICENSE_ACTIVATION_FOR_WIFI_CONFIG_DELAY: {
                final HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.LICENSE_ACTIVATE_POLICY_TYPE.name(), KPUConstants.ACTIVATE_LICENSE_POLICY_TYPE.WIFI_CONFIG_DELAY.name());
                inputData = new Data.Builder().putAll(hashMap).build();
                builder.setInputData(inputData);
                break;
            }
            // Both start types share this branch and store their own enum name under the START_KSP
            // key, for example "START_KSP_REBOOT".
            case START_KSP:
            case START_KSP_REBOOT: {
                final HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.START_KSP.name(), workName.name());
                inputData = new Data.Builder().putAll(hashMap).build();
                builder.setInputData(inputData);
                break;
            }
            case PO_POLICY_TRANSFER_RETRY: {
                // No input data is set. If the worker asks for a retry, WorkManager waits 300000
                // ms (5 minutes) at first and doubles the wait on each later attempt.
                builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 300000L, TimeUnit.MILLISECONDS);
                break;
            }
            // COMP_SEND_RESPONSE and COMP_SEND_INVALID_DATA_RESPONSE set the same two flags to
            // opposite values: true/false here, false/true below.
            case COMP_SEND_RESPONSE: {
                final HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.STOP_TRANSFER.name(), Boolean.TRUE);
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.INVALID_DATA.name(), Boolean.FALSE);
                inputData = new Data.Builder().putAll(hashMap).build();
                builder.setInputData(inputData);
                break;
            }
            case COMP_SEND_INVALID_DATA_RESPONSE: {
                final HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.STOP_TRANSFER.name(), Boolean.FALSE);
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.INVALID_DATA.name(), Boolean.TRUE);
                inputData = new Data.Builder().putAll(hashMap).build();
                builder.setInputData(inputData);
                break;
            }
            // As with the start types, the type's own name goes under the KES_DELAY key.
            case KES_INSTALL_DELAY:
            case KES_KSP_INSTALL_DELAY: {
                final HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.KES_DELAY.name(), workName.name());
                inputData = new Data.Builder().putAll(hashMap).build();
                builder.setInputData(inputData);
                break;
            }
            case APP_INSTALLED_EVENT: {
                final HashMap<String, Object> hashMap = new HashMap<>();
                // The String cast requires a String payload, such as a package name.
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.PACKAGE_NAME.name(), (String) notifySendPolicyRequest);
                inputData = new Data.Builder().putAll(hashMap).build();
                builder.setInputData(inputData);
                break;
            }
            case APP_SEPARATION_REPORT: {
                final Data.Builder dataBuilder = new Data.Builder();
                // The raw Map cast skips generic checks, so every key must be a String and every
                // value a type Data can hold. The whole map is copied into the input data.
                dataBuilder.putAll((Map) notifySendPolicyRequest);
                inputData = dataBuilder.build();
                builder.setInputData(inputData);
                break;
            }
            case ADMIN_DEACTIVATION: {
                final HashMap<String, Object> hashMap = new HashMap<>();
                // ADMIN_DEACTIVATION and APP_UNINSTALL_DO both store their own type name under the
                // ADMIN_MIGRATION key.
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.ADMIN_MIGRATION.name(), workName.name());
                inputData = new Data.Builder().putAll(hashMap).build();
                builder.setInputData(inputData);
                break;
            }
            case APP_UNINSTALL_DO: {
                final HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.ADMIN_MIGRATION.name(), workName.name());
                inputData = new Data.Builder().putAll(hashMap).build();
                builder.setInputData(inputData);
                break;
            }
            case HANDLE_PACKAGE_REMOVE_REAPPLY_POLICY: {
                final HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put(KPUConstants.WORKER_DATA_TYPE.REMOVED_PACKAGE.name(), (String) notifySendPolicyRequest);
                inputData = new Data.Builder().putAll(hashMap).build();
                builder.setInputData(inputData);
                // Linear backoff lengthens the retry wait by 11000 ms per attempt: 11 s, then 22
                // s, then 33 s.
                builder.setBackoffCriteria(BackoffPolicy.LINEAR, 11000L, TimeUnit.MILLISECONDS);
                break;
            }
            // Any other type is enqueued with only the delay and no input data.
            default:
                break;
        }
        final OneTimeWorkRequest build = builder.build();
        try {
            final WorkManager workManager = WorkManager.getInstance(DeviceState.getContext());
            final String uniqueName = workName.toString();
            // REPLACE cancels any unfinished work with the same name before enqueuing this one.
            // Scheduling LICENSE_ACTIVATION twice therefore leaves only the second request,
            // running on its own delay.
            workManager.enqueueUniqueWork(uniqueName, ExistingWorkPolicy.REPLACE, Collections.singletonList(build));
        }
        catch (IllegalStateException ex) {
            // WorkManager.getInstance throws IllegalStateException when WorkManager has not been
            // initialized. The request is then dropped, with only this log entry left.
            KpuLog.logError("KPUWorkHandler", "Failed to initialize Work manager");
        }
    }
    
    public static void cancelWork(final KPUConstants.WORK_REQUEST workName) {
        KpuLog.logInfo("KPUWorkHandler", "@cancelWork -- workName ==" + workName.toString(), false);
        try {
            final WorkManager workManager = WorkManager.getInstance(DeviceState.getContext());
            final String uniqueName = workName.toString();
            // Finds the job by the same type name that scheduleWork used as its unique name.
            workManager.cancelUniqueWork(uniqueName);
        }
        catch (IllegalStateException ex) {
            KpuLog.logError("KPUWorkHandler", "Failed to initialize Work manager");
        }
    }
    
    public static void cancelAllWorks() {
        KpuLog.logInfo("KPUWorkHandler", "@cancelAllWorks", false);
        try {
            final WorkManager workManager = WorkManager.getInstance(DeviceState.getContext());
            // Cancels every unfinished job in the app's WorkManager, not only those enqueued by
            // this class.
            workManager.cancelAllWork();
        }
        catch (IllegalStateException ex) {
            KpuLog.logError("KPUWorkHandler", "Failed to initialize Work manager");
        }
    }
    
    /**
     * Returns true if any job under the type's unique name is BLOCKED, ENQUEUED or RUNNING.
     * SUCCEEDED, FAILED and CANCELLED jobs count as not running. The calling thread blocks on
     * future.get until WorkManager answers.
     */
    public static boolean isWorkRunning(final KPUConstants.WORK_REQUEST requestType) {
        KpuLog.logInfo("KPUWorkHandler", "@isSpecificWorkerRunning -- workName ==" + requestType.toString(), false);
        try {
            final WorkManager workManager = WorkManager.getInstance(DeviceState.getContext());
            final String uniqueName = requestType.toString();
            final ListenableFuture<List<WorkInfo>> future = workManager.getWorkInfosForUniqueWork(uniqueName);
            try {
                final List<WorkInfo> workInfoList = future.get();
                // A null or empty list means nothing was ever scheduled under this name, or its
                // records are gone, so the result is false.
                if (workInfoList != null && workInfoList.size() > 0) {
                    for (final WorkInfo workInfo : workInfoList) {
                        final WorkInfo.State state = workInfo.getState();
                        if (state == WorkInfo.State.BLOCKED || state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING) {
                            return true;
                        }
                    }
                }
            }
            catch (ExecutionException | InterruptedException | CancellationException cause) {
                // After these failures the method falls through and returns false.
                cause.printStackTrace();
                KpuLog.logError("KPUWorkHandler", cause.getMessage());
            }
        }
        catch (Throwable t) {
            // Any other throwable, including an IllegalStateException from getInstance, goes to
            // b_2.logException with the tag, and the method returns false.
            androidx.activity.b_2.logException(t, "KPUWorkHandler");
        }
        return false;
    }
    
    public static WorkHandler getInstance() {
        // Takes the lock on every call, unlike the double-checked getters in DeviceState and
        // FileLogManager.
        synchronized (WorkHandler.lock) {
            if (WorkHandler.instance == null) {
                WorkHandler.instance = new WorkHandler();
            }
            return WorkHandler.instance;
        }
    }
}
