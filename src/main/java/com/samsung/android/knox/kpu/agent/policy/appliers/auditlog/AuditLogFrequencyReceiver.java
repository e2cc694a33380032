/*
 * Keeps a repeating audit log dump going for each owner mode and handles its results. setAlarm
 * schedules an exact wake-up alarm that sends an EXTRA_DUMPLOG intent back to this receiver. On
 * that intent, onReceive saves the owner mode and requests a dump file while the audit log is
 * enabled. If a frequency is stored, it also sets the next alarm, so the dumps form a chain. When
 * a DUMP_LOG_RESULT broadcast arrives, the saved owner mode and its frequency select the policy
 * wrapper; on success the audit log is disabled and re-enabled, and the outcome and rules go to
 * MdmPolicyWrapper.broadcastAuditLogDump. Owner mode and frequencies are kept in the
 * device-protected AuditLogPreferences.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.auditlog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.activity.b_2;

import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.log.AuditLogRulesInfo;

import kpu.task.MdmPolicyWrapper;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

public class AuditLogFrequencyReceiver extends BroadcastReceiver {
    /**
     * Set from the given context on each setAlarm or cancelAlarm call.
     */
    public AlarmManager alarmManager;
    public MdmPolicyWrapper auditLogUtils;
    /**
     * Dump interval for the current mode in milliseconds, read from preferences in each onReceive;
     * -1 means none is stored.
     */
    public long frequency;
    /**
     * The last PendingIntent built by setAlarm or cancelAlarm.
     */
    public PendingIntent pendingIntent;

    /**
     * Rebuilds the PendingIntent that setAlarm used for this mode (same receiver class and request
     * code) so AlarmManager can match and cancel it; extras play no part in that match, so they
     * are left out.
     */
    public final void cancelAlarm(Context context, String ownerMode) {
        KpuLog.logInfo("AuditLogFrequencyReceiver", "@AuditLogFrequencyReceiver -> cancelAlarm " + ownerMode, false);
        this.alarmManager = (AlarmManager) context.getSystemService("alarm");
        Intent intent = new Intent(context, AuditLogFrequencyReceiver.class);
        // PO_POLICY, in any letter case, uses 232339 and every other mode uses 232338, giving the
        // work profile and device alarms separate slots.
        int requestCode = ownerMode.equalsIgnoreCase(KPUConstants.POLICY_TARGET_MODE.PO_POLICY.name()) ? 232339 : 232338;
        this.pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = this.alarmManager;
        if (manager != null) {
            manager.cancel(this.pendingIntent);
        }
    }

    /**
     * delay is in milliseconds on the elapsed-realtime clock, counted from the call, so 3600000
     * fires an hour later; the alarm wakes the device and may fire while it is idle.
     */
    public final void setAlarm(Context context, long delay, String ownerMode) {
        KpuLog.logInfo("AuditLogFrequencyReceiver", "@AuditLogFrequencyReceiver -> setAlarm " + ownerMode, false);
        this.alarmManager = (AlarmManager) context.getSystemService("alarm");
        Intent intent = new Intent(context, AuditLogFrequencyReceiver.class);
        intent.putExtra("intentType", "com.samsung.android.knox.kpu.EXTRA_DUMPLOG");
        intent.putExtra("policyMode", ownerMode);
        int requestCode = ownerMode.equalsIgnoreCase(KPUConstants.POLICY_TARGET_MODE.PO_POLICY.name()) ? 232339 : 232338;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this request
        // code, so the newest mode string wins; FLAG_IMMUTABLE keeps the sender from filling in
        // the intent.
        this.pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        this.alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, this.pendingIntent);
        MdmPolicyWrapper.setAuditLogBootReset(false);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        MdmPolicyWrapper mdmPolicyWrapper;
        long dumpFrequency;
        KpuLog.logInfo("AuditLogFrequencyReceiver", "@AuditLogFrequencyReceiver -> onReceive", false);
        // The result path is chosen by action; the alarm path below is chosen by the intentType
        // extra, since the intent built in setAlarm has no action.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT")) {
            KPUConstants.POLICY_TARGET_MODE ownerMode = null;
            try {
                // This is the owner mode saved by the alarm path. A missing value gives
                // valueOf(null), which throws NullPointerException, and an unknown name throws
                // IllegalArgumentException; both leave ownerMode null.
                ownerMode = KPUConstants.POLICY_TARGET_MODE.valueOf(DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE).getString("AUDIT_LOG_OWNER_MODE_KEY", null));
            } catch (IllegalArgumentException | NullPointerException e) {
                KpuLog.logError("AuditLogFrequencyReceiver", "Failed to get the owner mode");
            }
            if (ownerMode == null) {
                KpuLog.logError("AuditLogFrequencyReceiver", "Unknown mode");
                return;
            }
            // Each mode has its own frequency key; when nothing is stored the value is -1 and the
            // result is ignored.
            if (ownerMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
                dumpFrequency = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE).getLong("AUDIT_LOG_FREQUENCY_WORK_PROFILE_KEY", -1);
            } else {
                dumpFrequency = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE).getLong("AUDIT_LOG_FREQUENCY_DEVICE_KEY", -1);
            }
            this.frequency = dumpFrequency;
            if (dumpFrequency != -1) {
                this.auditLogUtils = new MdmPolicyWrapper(ownerMode, 1);
                AuditLog auditLog = (AuditLog) this.auditLogUtils.policy;
                AuditLogRulesInfo auditLogRulesInfo = null;
                // Rules are read only while the audit log is enabled; a disabled log or a
                // SecurityException leaves them null, and then no outcome is passed on below.
                if (auditLog.isAuditLogEnabled()) {
                    try {
                        auditLogRulesInfo = auditLog.getAuditLogRules();
                    } catch (SecurityException e) {
                        b_2.logErrorWithThrowable("SecurityException: ", e, "AuditLogPolicyMDMUtils");
                    }
                } else {
                    KpuLog.logInfo("AuditLogPolicyMDMUtils", "Audit log is disabled", false);
                }
                KpuLog.logInfo("AuditLogFrequencyReceiver", "@AuditLogResultReceiver - > Audit Log dump completed", false);
                int auditResult = intent.getIntExtra("com.samsung.android.knox.intent.extra.AUDIT_RESULT", -1);
                // There are three outcomes: -2000 is logged as an unknown error and 0 as success,
                // and any other value is a failure; both non-success cases pass success=false.
                if (auditResult != -2000) {
                    boolean success = true;
                    if (auditResult == 0) {
                        KpuLog.logInfo("AuditLogFrequencyReceiver", "Dump log success", false);
                        // Disabling and re-enabling happens before the rules check, so it runs
                        // even when the rules are null.
                        this.auditLogUtils.disableAuditLog();
                        this.auditLogUtils.enableAuditLog();
                        if (auditLogRulesInfo == null) {
                            return;
                        }
                        mdmPolicyWrapper = this.auditLogUtils;
                        success = true;
                        dumpFrequency = this.frequency;
                    } else {
                        KpuLog.logError("AuditLogFrequencyReceiver", "Dump log failed: auditResult == " + auditResult);
                        if (auditLogRulesInfo == null) {
                            return;
                        }
                        mdmPolicyWrapper = this.auditLogUtils;
                        success = false;
                        dumpFrequency = this.frequency;
                    }
                    mdmPolicyWrapper.getClass();
                    MdmPolicyWrapper.broadcastAuditLogDump(auditLogRulesInfo, dumpFrequency, success, ownerMode.name());
                } else {
                    KpuLog.logInfo("AuditLogFrequencyReceiver", "Dump log unknown error", false);
                    if (auditLogRulesInfo != null) {
                        mdmPolicyWrapper = this.auditLogUtils;
                        mdmPolicyWrapper.getClass();
                        MdmPolicyWrapper.broadcastAuditLogDump(auditLogRulesInfo, this.frequency, false, ownerMode.name());
                    }
                }
            }
        } else if (intent != null && "com.samsung.android.knox.kpu.EXTRA_DUMPLOG".equals(intent.getStringExtra("intentType"))) {
            String policyMode = intent.getStringExtra("policyMode");
            // policyMode must be the name of a POLICY_TARGET_MODE constant; valueOf throws
            // otherwise, and nothing here catches it.
            KPUConstants.POLICY_TARGET_MODE targetMode = KPUConstants.POLICY_TARGET_MODE.valueOf(policyMode);
            this.frequency = targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY ? DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE).getLong("AUDIT_LOG_FREQUENCY_WORK_PROFILE_KEY", -1) : DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE).getLong("AUDIT_LOG_FREQUENCY_DEVICE_KEY", -1);
            this.auditLogUtils = new MdmPolicyWrapper(targetMode, 1);
            KpuLog.logInfo("AuditLogFrequencyReceiver", "@AuditLogFrequencyReceiver -> dumpLog " + policyMode, false);
            android.content.SharedPreferences.Editor editor = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE).edit();
            // Saved so that the result path, which reads no mode from its intent, can tell which
            // mode the dump belonged to.
            editor.putString("AUDIT_LOG_OWNER_MODE_KEY", policyMode);
            editor.apply();
            // Writes back the frequency just read for the same mode, so what a later read returns
            // stays the same, -1 included.
            long savedFrequency = this.frequency;
            if (targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
                android.content.SharedPreferences.Editor workProfileEditor = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE).edit();
                workProfileEditor.putLong("AUDIT_LOG_FREQUENCY_WORK_PROFILE_KEY", savedFrequency);
                workProfileEditor.apply();
            } else {
                android.content.SharedPreferences.Editor deviceEditor = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE).edit();
                deviceEditor.putLong("AUDIT_LOG_FREQUENCY_DEVICE_KEY", savedFrequency);
                deviceEditor.apply();
            }
            MdmPolicyWrapper policyUtils = this.auditLogUtils;
            policyUtils.getClass();
            KpuLog.logInfo("AuditLogPolicyMDMUtils", "dumpAuditLog: ", false);
            AuditLog auditLog = (AuditLog) policyUtils.policy;
            if (auditLog.isAuditLogEnabled()) {
                try {
                    // The dump goes to the file descriptor that MdmPolicyWrapper opens for this
                    // mode, and it is requested only while the audit log is enabled.
                    auditLog.dumpLogFile(-1, -1, null, MdmPolicyWrapper.openAuditLogDumpFd(targetMode));
                } catch (SecurityException e) {
                    b_2.logErrorWithThrowable("SecurityException: ", e, "AuditLogPolicyMDMUtils");
                }
            } else {
                KpuLog.logInfo("AuditLogPolicyMDMUtils", "Audit log is disabled", false);
            }
            // Re-arms the alarm with the stored interval as the delay, which keeps the dumps
            // repeating; with -1 the chain stops here.
            if (this.frequency != -1) {
                setAlarm(context, this.frequency, policyMode);
            }
        }
    }
}
