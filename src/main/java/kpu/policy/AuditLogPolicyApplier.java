/*
 * Turns an owner policy's audit log settings into calls on the device audit log service, and
 * reports each outcome in the category report. setTargetMode must run first, because it picks the
 * device or profile keys that applyValues and applyPolicy use. applyValues stores the new and
 * previous policies and builds the decision map. applyPolicy then acts on the chosen operation:
 * revoke turns off logging and the frequency alarm, apply turns on logging, pushes filter rules
 * and schedules the alarm, and idle re-arms the alarm after a boot. A boot flag in
 * device-protected preferences also forces isApplyRequired to return true.
 */
package kpu.policy;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.android.knox.kpu.agent.policy.appliers.auditlog.AuditLogFrequencyReceiver;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.auditlog.AuditLogConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.auditlog.AuditLogPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.log.AuditLogRulesInfo;

import java.util.ArrayList;
import java.util.Collections;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.BasePolicyApplier;
import kpu.task.MdmPolicyWrapper;

public final class AuditLogPolicyApplier extends BasePolicyApplier {
    /**
     * Created anew on every applyPolicy call and used to cancel and set the collection alarm,
     * keyed by the target mode name.
     */
    public AuditLogFrequencyReceiver frequencyReceiver;
    /**
     * Hours between collections, taken from the last applied configuration; it keeps its old value
     * when a policy carries no configuration, and zero leaves the alarm cancelled.
     */
    public int frequencyHours;
    /**
     * Built lazily on the first applyPolicy call with the target mode current at that time; its
     * policy field is cast to AuditLog for rule updates.
     */
    public MdmPolicyWrapper mdmUtils;
    public AuditLogPolicy auditLogPolicy;
    /**
     * Audit log policy taken from the source owner policy, compared with auditLogPolicy when the
     * decision map is built.
     */
    public AuditLogPolicy previousAuditLogPolicy;
    /**
     * Set by setTargetMode: device or WPCOD targets get the do-prefixed keys, and every other mode
     * gets the po-prefixed keys.
     */
    public String reportKey;
    public String policyConfigKey;
    /**
     * One rules object is reused across calls, so when a policy has no configuration the previous
     * group, outcome and severity rules stay in it.
     */
    public AuditLogRulesInfo rulesInfo;

    /**
     * Sets the category name before initializeReport and adds the audit log permission that
     * applyPolicy checks through checkOwnerPermissions.
     */
    public AuditLogPolicyApplier() {
        this.rulesInfo = new AuditLogRulesInfo();
        this.categoryName = "KNOX_AUDIT_LOG_CATEGORY";
        this.initializeReport();
        this.ownerPermissions.add("com.samsung.android.knox.permission.KNOX_AUDIT_LOG");
    }

    @Override
    public final boolean isApplyRequired() {
        // Starts from the base decision and forces true while the boot reset flag is set, so a
        // reboot leads to a pass even when the policy is unchanged; this class only reads that
        // flag.
        boolean attestationChanged = super.isApplyRequired();
        final Context storageContext = DeviceState.getContext().createDeviceProtectedStorageContext();
        final SharedPreferences preferences = storageContext.getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE);
        if (preferences.getBoolean("AUDIT_LOG_BOOT_RESET_KEY", false)) {
            attestationChanged = true;
        }
        return attestationChanged;
    }

    @Override
    public final void setTargetMode(final KPUConstants.POLICY_TARGET_MODE mode) {
        // Must run before applyValues and applyPolicy, because both use the keys chosen here.
        super.setTargetMode(mode);
        if (this.isDeviceOrWpcodTarget()) {
            this.reportKey = "doAuditLog";
            this.policyConfigKey = "doAuditLogPolicyConfig";
        }
        else {
            this.reportKey = "poAuditLog";
            this.policyConfigKey = "poAuditLogPolicyConfig";
        }
        // The config key becomes the only device key and is also appended to the API list.
        this.deviceKeys = new String[] { this.policyConfigKey };
        Collections.addAll(this.apiList, this.policyConfigKey);
    }

    @Override
    public final void applyValues(final Object policy, final Object source) {
        // Both fields are cleared first, so a null argument leaves null rather than a policy from
        // an earlier call.
        this.auditLogPolicy = null;
        this.previousAuditLogPolicy = null;
        if (policy != null) {
            this.auditLogPolicy = ((BaseOwnerPolicy)policy).getAuditLogPolicy();
        }
        if (source != null) {
            this.previousAuditLogPolicy = ((BaseOwnerPolicy)source).getAuditLogPolicy();
        }
        // Fills decisionMap with the operation for policyConfigKey, which applyPolicy reads later.
        this.generateDecisionMapping(this.auditLogPolicy, this.previousAuditLogPolicy, this.categoryReport);
        // Any existing key report for this mode is removed, and the trimmed category report is
        // saved before the policy is applied.
        if (this.categoryReport.getKeyReport(this.reportKey) != null) {
            this.categoryReport.removeKeyFromReport(this.reportKey);
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
        }
        KpuLog.logInfo("AuditLogPolicyApplier", "@setPolicyData - set", false);
    }

    @Override
    public final void applyPolicy() {
        boolean enoughDiskSpace = true;
        KpuLog.logInfo("AuditLogPolicyApplier", "@apply()", false);
        // Created once and then reused, so the target mode captured here stays even if
        // setTargetMode is called again later.
        if (this.mdmUtils == null) {
            this.mdmUtils = new MdmPolicyWrapper(this.targetMode, 1);
        }
        this.frequencyReceiver = new AuditLogFrequencyReceiver();
        // Without the owner permission nothing is applied, and only a permission-denied entry is
        // reported.
        if (this.checkOwnerPermissions()) {
            final String decisionKey = this.policyConfigKey;
            // The operation comes from the map built in applyValues, looked up by this mode's
            // config key.
            final KPUConstants.OPERATION decisionOper = (KPUConstants.OPERATION) this.decisionMap.get(decisionKey);
            KnoxUtils.logOperation("AuditLogPolicyApplier", "applyAuditLogPolicy", decisionOper);
            switch (decisionOper) {
                case REVOKE:
                    // Logging is turned off first; the alarm is cancelled and the receiver
                    // component disabled whether or not that succeeded.
                    final boolean revoked = this.mdmUtils.disableAuditLog();
                    if (this.frequencyReceiver != null) {
                        this.frequencyReceiver.cancelAlarm(DeviceState.getContext(), this.targetMode.name());
                    }
                    KnoxUtils.setComponentEnabled(AuditLogFrequencyReceiver.class, false);
                    KpuLog.infoAndWrite("AuditLogPolicyApplier", "applyAuditLogPolicy", "Revoke result -> " + revoked);
                    // A failed disable is reported with code 23000 against the config key.
                    if (revoked) {
                        this.reportRevokeSuccess(decisionKey, null);
                        break;
                    }
                    KpuLog.infoAndWrite("AuditLogPolicyApplier", "applyAuditLogPolicy", "failed : unable to turn off audit log service.");
                    this.reportRevokeFailure(decisionKey, 23000, null);
                    break;
                case APPLY:
                    // The receiver component is enabled before logging is turned on and before any
                    // alarm is set below.
                    KnoxUtils.setComponentEnabled(AuditLogFrequencyReceiver.class, true);
                    // The result of enableAuditLog serves as the storage check; false still lets
                    // the rules and the alarm be set, but the pass ends in a failure report.
                    enoughDiskSpace = this.mdmUtils.enableAuditLog();
                    KpuLog.logInfo("AuditLogPolicyApplier", "@setAuditLogRules", true);
                    final AuditLogConfiguration config = this.auditLogPolicy.getAuditLogConfiguration();
                    if (config != null) {
                        final String[] policyGroup = config.getAuditLogPolicyGroup();
                        final AuditLogConfiguration.AUDIT_LOG_OUTCOME outcome = config.getAuditLogOutcome();
                        final AuditLogConfiguration.AUDIT_LOG_SEVERITY severity = config.getAuditLogSeverity();
                        this.frequencyHours = config.getAuditLogFrequency();
                        // Maps group names to integer codes: ALL adds all five codes, unknown
                        // names add none, and repeats are kept, so ["ALL", "NETWORK"] gives 5, 4,
                        // 3, 1, 2, 3.
                        final ArrayList<Integer> groupRules = new ArrayList<Integer>();
                        if (policyGroup != null) {
                            for (final String groupString : policyGroup) {
                                if (groupString.equals("ALL")) {
                                    groupRules.add(5);
                                    groupRules.add(4);
                                    groupRules.add(3);
                                    groupRules.add(1);
                                    groupRules.add(2);
                                }
                                else {
                                    if (groupString.equals("APPLICATION")) {
                                        groupRules.add(5);
                                    }
                                    if (groupString.equals("EVENTS")) {
                                        groupRules.add(4);
                                    }
                                    if (groupString.equals("NETWORK")) {
                                        groupRules.add(3);
                                    }
                                    if (groupString.equals("SECURITY")) {
                                        groupRules.add(1);
                                    }
                                    // Every name other than SYSTEM stops here, after adding at
                                    // most one code above.
                                    if (!groupString.equals("SYSTEM")) {
                                        continue;
                                    }
                                    groupRules.add(2);
                                }
                            }
                        }
                        // A null or empty group array still sets an empty groups rule.
                        this.rulesInfo.setGroupsRule(groupRules);
                        // Outcome ALL maps to 2 and SUCCESS maps to 1; any other value, null
                        // included, maps to 0.
                        if (outcome == AuditLogConfiguration.AUDIT_LOG_OUTCOME.ALL) {
                            this.rulesInfo.setOutcomeRule(2);
                        }
                        else if (outcome == AuditLogConfiguration.AUDIT_LOG_OUTCOME.SUCCESS) {
                            this.rulesInfo.setOutcomeRule(1);
                        }
                        else {
                            this.rulesInfo.setOutcomeRule(0);
                        }
                        // Severity ALL maps to 5, ALERT to 1, CRITICAL to 2 and ERROR to 3;
                        // anything else, null included, maps to 4.
                        if (severity == AuditLogConfiguration.AUDIT_LOG_SEVERITY.ALL) {
                            this.rulesInfo.setSeverityRule(5);
                        }
                        else if (severity == AuditLogConfiguration.AUDIT_LOG_SEVERITY.ALERT) {
                            this.rulesInfo.setSeverityRule(1);
                        }
                        else if (severity == AuditLogConfiguration.AUDIT_LOG_SEVERITY.CRITICAL) {
                            this.rulesInfo.setSeverityRule(2);
                        }
                        else if (severity == AuditLogConfiguration.AUDIT_LOG_SEVERITY.ERROR) {
                            this.rulesInfo.setSeverityRule(3);
                        }
                        else {
                            this.rulesInfo.setSeverityRule(4);
                        }
                    }
                    this.rulesInfo = this.rulesInfo;
                    // Rules are pushed only while the service reports logging as enabled; a
                    // SecurityException is logged and swallowed and does not change the outcome
                    // report.
                    final AuditLog mAuditLog = (AuditLog)this.mdmUtils.policy;
                    if (mAuditLog.isAuditLogEnabled()) {
                        try {
                            mAuditLog.setAuditLogRules(this.rulesInfo);
                        }
                        catch (SecurityException e) {
                            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "AuditLogPolicyMDMUtils");
                        }
                    }
                    else {
                        KpuLog.logInfo("AuditLogPolicyMDMUtils", "Audit log is disabled", false);
                    }
                    // The existing alarm for this mode is cancelled first, so a frequency of zero
                    // leaves no alarm and a nonzero one replaces the old schedule instead of
                    // adding a second.
                    this.frequencyReceiver.cancelAlarm(DeviceState.getContext(), this.targetMode.name());
                    if (this.frequencyHours != 0) {
                        long frequencyInMillis;
                        if (this.frequencyHours == AuditLogPolicy.AUDIT_LOG_FREQUENCY_TWO_HOURS && !KnoxUtils.isDebuggable()) {
                            KpuLog.infoAndWrite("AuditLogPolicyApplier", "applyAuditLogPolicy", "@applyAuditLogPolicy - set alarm to 10 mins for testing...");
                            frequencyInMillis = AuditLogPolicy.AUDIT_LOG_TEST_ALARM_TIMER;
                        }
                        else {
                            // For example, 24 hours gives 24 * 60 * 60 * 1000 = 86,400,000 ms.
                            frequencyInMillis = this.frequencyHours * 60 * 60 * 1000;
                        }
                        // The interval is stored in device-protected preferences, which can be
                        // read before the user unlocks; profile-owner mode uses the work profile
                        // key and every other mode uses the device key.
                        if (this.targetMode == KPUConstants.POLICY_TARGET_MODE.PO_POLICY) {
                            final Context storageContext = DeviceState.getContext().createDeviceProtectedStorageContext();
                            final SharedPreferences preferences = storageContext.getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE);
                            final SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("AUDIT_LOG_FREQUENCY_WORK_PROFILE_KEY", frequencyInMillis);
                            editor.apply();
                        }
                        else {
                            final Context storageContext = DeviceState.getContext().createDeviceProtectedStorageContext();
                            final SharedPreferences preferences = storageContext.getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE);
                            final SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("AUDIT_LOG_FREQUENCY_DEVICE_KEY", frequencyInMillis);
                            editor.apply();
                        }
                        // The alarm is keyed by the target mode name, the same key the cancel
                        // above uses.
                        this.frequencyReceiver.setAlarm(DeviceState.getContext(), frequencyInMillis, this.targetMode.name());
                    }
                    // The reported value is the literal "****", not the configuration itself.
                    if (enoughDiskSpace) {
                        this.reportSuccess(decisionKey, null, "****");
                        break;
                    }
                    KpuLog.infoAndWrite("AuditLogPolicyApplier", "applyAuditLogPolicy", "failed : device does not have enough storage available.");
                    this.reportFailureWithValue(decisionKey, 23000, null, "****");
                    break;
                case IDLE:
                    // Idle refreshes the existing key report and changes nothing else unless
                    // logging is on.
                    this.refreshKeyReport(decisionKey);
                    final AuditLog auditLog = (AuditLog)this.mdmUtils.policy;
                    // A SecurityException during the check leaves this flag false, so no alarm is
                    // re-armed.
                    boolean isAuditLogEnabled = false;
                    try {
                        isAuditLogEnabled = auditLog.isAuditLogEnabled();
                    }
                    catch (SecurityException e) {
                        androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "AuditLogPolicyMDMUtils");
                    }
                    if (isAuditLogEnabled) {
                        final Context storageContext = DeviceState.getContext().createDeviceProtectedStorageContext();
                        final SharedPreferences preferences = storageContext.getSharedPreferences("AuditLogPreferences", Context.MODE_PRIVATE);
                        // After a reboot, re-arm the alarm so logs are collected right away
                        if (preferences.getBoolean("AUDIT_LOG_BOOT_RESET_KEY", false)) {
                            KnoxUtils.setComponentEnabled(AuditLogFrequencyReceiver.class, true);
                            // Re-arms with a zero delay and leaves the boot flag set.
                            this.frequencyReceiver.setAlarm(DeviceState.getContext(), 0L, this.targetMode.name());
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                default:
                    break;
            }
            // Runs after every operation, default included, whenever the permission check passed.
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
        }
        else {
            // Reported under reportKey, not under the config key that the other outcomes use.
            this.reportPermissionDenied(this.reportKey, "com.samsung.android.knox.permission.KNOX_AUDIT_LOG");
        }
    }
}
