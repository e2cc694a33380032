/*
 * Runs a device-policy flow as a chain of KPUEvent steps handled in handleMessage on the Looper
 * given to the constructor. Each step does its work and hands the next event to
 * KPUUtils.handleEvent. A typical path is start, license or admin activation, reading the managed
 * configuration, customer and partner licenses, default policy, UEM policy, report, delayed
 * policies and completion. Steps share data through singletons rather than message payloads:
 * ManagedConfigManager holds the parsed configuration and the previous one, PolicyPreferences
 * persists flags and policy strings, and ReportManager collects category reports. Most failures
 * become SEND_ERROR_REPORT, which writes a failed entry and then sends the report.
 */
package kpu.flow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AtomicFile;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.SemPersonaManager;
import com.samsung.android.knox.analytics.KnoxAnalyticsData;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.keystore.ClientCertificateManager;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.agent.flow.KPUService;
import com.samsung.android.knox.kpu.agent.license.LicenseActivationWorker;
import com.samsung.android.knox.kpu.agent.policy.CrossProfilePolicyResponseReceiver;
import com.samsung.android.knox.kpu.agent.policy.CrossProfilePolicyTransferReceiver;
import com.samsung.android.knox.kpu.agent.policy.CrossProfileResponseWorker;
import com.samsung.android.knox.kpu.agent.policy.CrossProfileRetryWorker;
import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.password.PasswordPolicy;
import com.samsung.android.knox.kpu.agent.report.AsyncPolicyCallBackTracker;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.DelayedPoliciesTracker;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.Report;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.report.RxBus;
import com.samsung.android.knox.kpu.agent.report.UpdateReportEvent;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyResponseActivity;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyTransferActivity;
import com.samsung.android.knox.kpu.agent.ui.KPUStartActivity;
import com.samsung.android.knox.kpu.agent.ui.ProgressRunnable;
import com.samsung.android.knox.kpu.agent.ui.UIManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import app.common.ReflectionUtils;
import app.event.KPUUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import app.knox.policy.KnoxPolicyHelper;
import app.kpu.json.KpuAgentUtils;
import app.kpu.monitor.PackageEventDelegator;
import app.kpu.util.DeviceState;
import app.kpu.util.FileLogManager;
import app.kpu.util.KpuLog;
import app.kpu.util.PolicyPushThrottle;
import app.kpu.util.WorkHandler;
import app.kpu.util2.GsonProvider;
import app.kpu.util2.KnoxUtils;
import app.license.LicenseManager;
import app.policy.ApplicationPolicyApplier;
import app.policy.mode.PasswordPolicyApplier;
import app.policy.mode.SecurityPolicyMdm;
import app.policy.parser.ManagedConfigManager;
import app.policy.parser.ManagedConfigParser;
import app.policy2.KnoxMdmBase;
import app.kpu.reflection.ReflectionHelper;
import textutil.StringBuilderHelper;
import kpu.owner.PolicyManager;
import kpu.task.PolicyApplier;

/**
 * Handler bound to the looper passed in, so every step dispatched through handleMessage runs one
 * at a time on that looper's thread. The static helpers below are also the bodies of several
 * cases, so they share that thread when reached through a message.
 */
public final class FlowHandler extends Handler {
    /**
     * Counts how many premium-container checks have already been rescheduled in the current flow.
     * CHECK_PREMIUM_CONTAINER retries while it is below 10, and complete sets it back to 0, so
     * each new flow starts with the full set of retries.
     */
    public int retryCount;

    public FlowHandler(Looper looper) {
        super(looper);
    }

    /**
     * Applies the postponed policies whose DELAY_APPLIED_POLICY names are in the stored delayed
     * set: EFOTA client launch, app auto-launch, enforced password change and multifactor
     * password. Each name handled here is collected and removed from DelayedPoliciesTracker
     * afterwards. Names outside these four are left in the tracker. If the set is null or empty,
     * nothing is applied and no further event is raised.
     */
    public static void applyDelayedPolicies() {
        KpuLog.logInfo("KPUFlowHandler", "@applyDelayedPolicies", false);
        PasswordPolicyApplier passwordPolicyApplier = new PasswordPolicyApplier();
        KPUConstants.POLICY_TARGET_MODE targetMode = KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
        passwordPolicyApplier.setTargetMode(targetMode);
        Set delayedPolicies = PolicyPreferences.getInstance().getDelayedPolicies();
        SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
        // The delay flag is cleared before any policy runs. It is therefore off even when the set
        // turns out to be empty.
        editor.putBoolean("KPU_FLOW_DELAY_POLICY_APPLY", false);
        editor.apply();
        if (delayedPolicies != null && delayedPolicies.size() > 0) {
            HashSet<String> appliedPolicies = new HashSet<>();
            KPUConstants.DELAY_APPLIED_POLICY efotaPolicy = KPUConstants.DELAY_APPLIED_POLICY.EFOTA_LAUNCH_CLIENT;
            if (delayedPolicies.contains(efotaPolicy.name())) {
                // The EFOTA launch always uses DO_POLICY target mode, even on a profile-owner
                // device. The auto-launch branch below picks its mode from the owner mode instead.
                PolicyApplier policyApplier = new PolicyApplier(8);
                policyApplier.setTargetMode(targetMode);
                policyApplier.execute();
                appliedPolicies.add(efotaPolicy.name());
            }
            KPUConstants.DELAY_APPLIED_POLICY autoLaunchPolicy = KPUConstants.DELAY_APPLIED_POLICY.APP_AUTO_LAUNCH;
            if (delayedPolicies.contains(autoLaunchPolicy.name())) {
                // Auto-launch needs both the current configuration and the previously applied one
                // (secondaryConfigurations), because applyValues receives both. A missing side is
                // replaced by an empty policy object of the owner type that matches the device
                // mode.
                KPUConfigurations kpuConfig = ManagedConfigManager.getInstance().getKpuConfig();
                KPUConfigurations secondaryConfigurations = ManagedConfigManager.getInstance().secondaryConfigurations;
                PolicyManager.getInstance().getClass();
                ApplicationPolicyApplier applicationPolicyApplier = new ApplicationPolicyApplier();
                BaseOwnerPolicy previousPolicy;
                BaseOwnerPolicy currentPolicy;
                if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                    applicationPolicyApplier.setTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
                    previousPolicy = secondaryConfigurations != null && secondaryConfigurations.getPoPolicy() != null
                            ? secondaryConfigurations.getPoPolicy() : new ProfileOwnerPolicy();
                    // The current PO policy counts only when it is present and enabled. A disabled
                    // policy is handled like a blank ProfileOwnerPolicy, so applyValues gets the
                    // previous settings paired with an empty current one. The DO branch below
                    // follows the same rule.
                    currentPolicy = kpuConfig != null && kpuConfig.getPoPolicy() != null
                            && kpuConfig.getPoPolicy().getEnabled() ? kpuConfig.getPoPolicy()
                            : new ProfileOwnerPolicy();
                } else {
                    applicationPolicyApplier.setTargetMode(targetMode);
                    previousPolicy = secondaryConfigurations != null && secondaryConfigurations.getDoPolicy() != null
                            ? secondaryConfigurations.getDoPolicy() : new DeviceOwnerPolicy();
                    currentPolicy = kpuConfig != null && kpuConfig.getDoPolicy() != null
                            && kpuConfig.getDoPolicy().getEnabled() ? kpuConfig.getDoPolicy()
                            : new DeviceOwnerPolicy();
                }
                // applyValues is called with current then previous before
                // setApplicationAutoLaunch. The applier's category name, report and status are
                // then stored in ReportManager, so the auto-launch result appears in the report
                // that is sent next.
                applicationPolicyApplier.applyValues(currentPolicy, previousPolicy);
                KpuLog.logInfo("ApplicationPolicyApplier", "@applyAutoLaunch", false);
                applicationPolicyApplier.setApplicationAutoLaunch();
                ReportManager.getInstance().saveReportWithCategory(applicationPolicyApplier.categoryName, applicationPolicyApplier.categoryReport, applicationPolicyApplier.status);
                appliedPolicies.add(autoLaunchPolicy.name());
            }
            KPUConstants.DELAY_APPLIED_POLICY passwordChangePolicy = KPUConstants.DELAY_APPLIED_POLICY.ENFORCE_PASSWORD_CHANGE;
            if (delayedPolicies.contains(passwordChangePolicy.name())) {
                // securityUtils is created lazily on the shared PasswordPolicyApplier. Each of the
                // password-change and multifactor branches creates it only if the other has not
                // already done so, which means both reuse one SecurityPolicyMdm built for
                // DO_POLICY.
                if (passwordPolicyApplier.securityUtils == null) {
                    passwordPolicyApplier.securityUtils = new SecurityPolicyMdm(passwordPolicyApplier.targetMode);
                }
                KPUConfigurations kpuConfig = ManagedConfigManager.getInstance().getKpuConfig();
                PasswordPolicy passwordPolicy;
                int changeEnforceTimeout;
                // The timeout comes from the password policy of the configuration that matches the
                // owner mode. If the configuration, owner policy or password policy is null,
                // nothing is enforced, but the name is still marked as applied and later removed
                // from the tracker.
                if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                    if (kpuConfig != null && kpuConfig.getDoPolicy() != null
                            && kpuConfig.getDoPolicy().getPasswordPolicy() != null) {
                        passwordPolicy = kpuConfig.getDoPolicy().getPasswordPolicy();
                        changeEnforceTimeout = passwordPolicy.getPasswordChangeConfig().getChangeEnforceTimeout();
                        passwordPolicyApplier.securityUtils.enforcePasswordChange(changeEnforceTimeout);
                    }
                } else if (kpuConfig != null && kpuConfig.getPoPolicy() != null
                        && kpuConfig.getPoPolicy().getPasswordPolicy() != null) {
                    passwordPolicy = kpuConfig.getPoPolicy().getPasswordPolicy();
                    changeEnforceTimeout = passwordPolicy.getPasswordChangeConfig().getChangeEnforceTimeout();
                    passwordPolicyApplier.securityUtils.enforcePasswordChange(changeEnforceTimeout);
                }
                appliedPolicies.add(passwordChangePolicy.name());
            }
            KPUConstants.DELAY_APPLIED_POLICY multifactorPolicy = KPUConstants.DELAY_APPLIED_POLICY.PASSWORD_MULTIFACTOR;
            if (delayedPolicies.contains(multifactorPolicy.name())) {
                if (passwordPolicyApplier.securityUtils == null) {
                    passwordPolicyApplier.securityUtils = new SecurityPolicyMdm(passwordPolicyApplier.targetMode);
                }
                passwordPolicyApplier.securityUtils.setMultifactorAuthEnabled(true);
                appliedPolicies.add(multifactorPolicy.name());
            }
            // Tracker entries are removed only for names handled in this call, once all four
            // checks have run.
            for (String policyName : appliedPolicies) {
                DelayedPoliciesTracker.removeCallBackEvent(policyName);
            }
            // A cross-profile source ends the flow directly with KPU_COMPLETE. Any other source
            // goes through SEND_REPORT, so checkAndSendReport sends a report that now includes the
            // delayed results.
            KPUUtils.handleEvent(PolicyPreferences.getInstance().getPolicySource() == KPUConstants.POLICY_SOURCE.CROSS_PROFILE ? KPUEvent.KPU_COMPLETE : KPUEvent.SEND_REPORT);
        }
    }

    /**
     * Applies the parsed configuration. wpcod true takes the WPCOD path, false the regular update
     * path; both compare against secondaryConfigurations. A null configuration, or any Throwable,
     * is turned into an error report with code 12006.
     */
    public static void applyPolicy(boolean wpcod) {
        try {
            KPUConfigurations kpuConfig = ManagedConfigManager.getInstance().getKpuConfig();
            KPUConfigurations secondaryConfigurations = ManagedConfigManager.getInstance().secondaryConfigurations;
            // Only a null current configuration blocks application. secondaryConfigurations may be
            // null and is passed on unchanged to whichever PolicyManager path wpcod selects.
            if (kpuConfig != null) {
                if (wpcod) {
                    PolicyManager.getInstance().getClass();
                    PolicyManager.applyWpcodPolicies(kpuConfig, secondaryConfigurations);
                } else {
                    PolicyManager.getInstance().getClass();
                    PolicyManager.updatePolicies(kpuConfig, secondaryConfigurations);
                }
                return;
            }
            KpuLog.logInfo("KPUFlowHandler", "@applyPolicy - null kpuconfig", false);
            // The error uses the profileName key and the empty-bundle text with code 12006, the
            // same form used when the restrictions bundle is empty. The extra message shows which
            // of the two causes applied.
            KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", DeviceState.getContext().getResources().getString(R.string.error_empty_bundle)).code(12006).extraMessage("KSP Config null").build());
        } catch (Throwable e) {
            KpuLog.logInfo("KPUFlowHandler", "@applyPolicy - exception : " + e.getMessage(), false);
            e.printStackTrace();
            KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", DeviceState.getContext().getResources().getString(R.string.error_empty_bundle)).code(12006).extraMessage(e.getMessage()).build());
        }
    }

    /**
     * Sends the report once no asynchronous policy callback is pending, then either schedules the
     * delayed policies or completes the flow. While AsyncPolicyCallBackTracker is non-empty it
     * returns at once, so nothing is sent until a later call finds the tracker empty.
     */
    public static void checkAndSendReport() {
        boolean delayedApplyScheduled = false;
        KpuLog.logInfo("KPUFlowHandler", "@checkAndSendReport", false);
        if (PolicyPreferences.getInstance().getAsyncCallbackTracker().size() != 0) {
            KpuLog.logInfo("KPUFlowHandler", "Waiting for callback!", false);
            return;
        }
        ReportManager.getInstance().printCurrentReport();
        KpuLog.logInfo("KPUFlowHandler", "@sendReport", false);
        // Three routes: a cross-profile source passes the updated cross-profile report to
        // sendCrossProfileResponseWithPolicy and does not send it; a pending reapply list is
        // consumed and the report is sent only if REPORT_STATUS_CHANGED_KEY is true; any other
        // case always sends the report.
        if (PolicyPreferences.getInstance().getPolicySource() == KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
            KPUUtils.sendCrossProfileResponseWithPolicy(ReportManager.getInstance().updateCrossProfileReport(), false);
        } else if (PolicyPreferences.getInstance().preferences.getStringSet("POLICY_REAPPLY_LIST_KEY", null) != null) {
            SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
            // Passing null to putStringSet removes the key, so the next flow that reaches here
            // takes the ordinary send route unless a new reapply list is stored.
            editor.putStringSet("POLICY_REAPPLY_LIST_KEY", null);
            editor.apply();
            if (PolicyPreferences.getInstance().preferences.getBoolean("REPORT_STATUS_CHANGED_KEY", false)) {
                ReportManager.getInstance().sendReport(DeviceState.getContext());
            }
        } else {
            ReportManager.getInstance().sendReport(DeviceState.getContext());
        }
        KpuLog.logInfo("KPUFlowHandler", "@checkApplyDelayedPolicies", false);
        // The delayed policies are checked after the report is handled, so the report sent above
        // does not yet contain their results. applyDelayedPolicies later raises SEND_REPORT or
        // KPU_COMPLETE itself.
        Set delayedPolicies = PolicyPreferences.getInstance().getDelayedPolicies();
        if (delayedPolicies != null && delayedPolicies.size() > 0) {
            KpuLog.logInfo("KPUFlowHandler", "apply delayed policy", false);
            // new Handler() binds to the calling thread's looper, so when called from
            // handleMessage the DelayedFlowTask runs on the flow thread 5000 ms later. In this
            // case KPU_COMPLETE is not raised here.
            new Handler().postDelayed(new DelayedFlowTask(1), 5000L);
            delayedApplyScheduled = true;
        }
        if (!delayedApplyScheduled) {
            KPUUtils.handleEvent(KPUEvent.KPU_COMPLETE);
        }
    }

    /**
     * Turns ErrorParams into a failed KeyReport under its key in KPU_CATEGORY, marks the category
     * FAILURE and raises SEND_REPORT. An existing KPU_CATEGORY report is reused, so other entries
     * already in it stay in place.
     */
    public static void createErrorReport(ErrorParams errorParams) {
        KpuLog.logInfo("KPUFlowHandler", "@createErrorReport", false);
        CategoryReport reportWithCategory = ReportManager.getInstance().getReportWithCategory("KPU_CATEGORY");
        if (reportWithCategory == null) {
            reportWithCategory = new CategoryReport();
        }
        String titleForApiKey = ReportManager.getInstance().getTitleForApiKey(errorParams.mKey);
        // For the profileName key the stored profile name is shown instead of mValue. A missing
        // value becomes an empty string, so config_failure never receives null. For example, a
        // profileName error before any profile name has been saved shows an empty name.
        String string = TextUtils.equals(errorParams.mKey, "profileName") ? PolicyPreferences.getInstance().preferences.getString("PROFILE_NAME_KEY", null) : errorParams.mValue;
        if (string == null) {
            string = "";
        }
        KeyReport keyReport = new KeyReport();
        // Report status 2 with policy status false is written here. The success entry built in
        // OBTAIN_APP_RESTRICTION uses 1 and true.
        keyReport.setReportStatus(2);
        keyReport.setPolicyStatus(false);
        // The message is config_failure filled with the API title and value, then a space and the
        // description. formatMessage then combines that text with the code and the extra message.
        keyReport.setMessage(KnoxUtils.formatMessage(StringBuilderHelper.newBuilder(DeviceState.getContext().getResources().getString(R.string.config_failure, titleForApiKey, string) + " ").append(errorParams.mDescription).toString(), errorParams.mCode, errorParams.mExtraMessage));
        // The numeric code is also kept as the entry's data. For example, code 12006 is stored as
        // the string "12006".
        keyReport.setData(String.valueOf(errorParams.mCode));
        reportWithCategory.setKeyReport(errorParams.mKey, keyReport);
        ReportManager.getInstance().saveReportWithCategory("KPU_CATEGORY", reportWithCategory, KPUConstants.KPU_STATUS.FAILURE);
        // Only errors under the DEVICE_NOT_SUPPORTED key leave the UI status unchanged. Every
        // other key shows FAILURE.
        if (!errorParams.mKey.equals("DEVICE_NOT_SUPPORTED")) {
            UIManager.getInstance().showStatus(KPUConstants.KPU_STATUS.FAILURE);
        }
        // SEND_REPORT leads to checkAndSendReport. That call may still wait for pending callbacks
        // or schedule delayed policies before the flow completes.
        KPUUtils.handleEvent(KPUEvent.SEND_REPORT);
    }

    /**
     * Sends the PO policy bundle to the other profile and arranges a follow-up job. When
     * KnoxUtils.isSdkLevel(Q) holds, it sends a broadcast and returns. Otherwise it tries the
     * activity-based transfer. If that returns false, it adds the cross-profile intent filter and
     * tries exactly once more. A successful send schedules COMP_WAIT_RESPONSE with
     * CrossProfileResponseWorker (delay argument 780000). A second failure schedules
     * PO_POLICY_TRANSFER_RETRY with CrossProfileRetryWorker (delay argument 60000).
     */
    public static void sendCrossProfilePolicy() {
        ManagedConfigManager instance = ManagedConfigManager.getInstance();
        instance.getClass();
        KpuLog.logInfo("ManagedConfigManager", "@getKpuPolicyBundle", false);
        // policyBundle is set in OBTAIN_APP_RESTRICTION only in PO mode. Any other mode sends
        // whatever the field already holds.
        Bundle bundle = instance.policyBundle;
        KPUUtils.generateAndSaveUniqueFlowId(false);
        if (KnoxUtils.isSdkLevel(Build.VERSION_CODES.Q)) {
            // In both paths the transfer component is disabled and the response component is
            // enabled before anything is sent.
            KnoxUtils.setComponentEnabled(CrossProfilePolicyTransferReceiver.class, false);
            KnoxUtils.setComponentEnabled(CrossProfilePolicyResponseReceiver.class, true);
            KPUUtils.sendCrossProfilePolicyBroadcast(bundle);
            return;
        }
        KnoxUtils.setComponentEnabled(CrossProfilePolicyTransferActivity.class, false);
        KnoxUtils.setComponentEnabled(CrossProfilePolicyResponseActivity.class, true);
        KpuLog.logInfo("KPUUtils", "@sendCrossProfilePolicyFirstTime", false);
        if (KPUUtils.sendCrossProfilePolicy(bundle)) {
            WorkHandler workHandler = WorkHandler.getInstance();
            KPUConstants.WORK_REQUEST workRequest = KPUConstants.WORK_REQUEST.COMP_WAIT_RESPONSE;
            workHandler.getClass();
            WorkHandler.scheduleWork(780000L, workRequest, null, CrossProfileResponseWorker.class);
            return;
        }
        // Reached only after the first activity send returns false. The intent filter is added
        // before the second and final attempt.
        KnoxMdmBase.addCrossProfileIntentFilter();
        if (KPUUtils.sendCrossProfilePolicy(bundle)) {
            WorkHandler workHandler = WorkHandler.getInstance();
            KPUConstants.WORK_REQUEST workRequest = KPUConstants.WORK_REQUEST.COMP_WAIT_RESPONSE;
            workHandler.getClass();
            WorkHandler.scheduleWork(780000L, workRequest, null, CrossProfileResponseWorker.class);
        } else {
            WorkHandler workHandler = WorkHandler.getInstance();
            KPUConstants.WORK_REQUEST workRequest = KPUConstants.WORK_REQUEST.PO_POLICY_TRANSFER_RETRY;
            workHandler.getClass();
            WorkHandler.scheduleWork(60000L, workRequest, null, CrossProfileRetryWorker.class);
        }
    }

    /**
     * Closes a flow. The flag changed is false only for KPU_COMPLETE carrying code 10000. The
     * configuration is stored as the previous policy only when a report exists and its status is
     * not FAILURE. With changed false, a POLICY_FAILURE status is rewritten to SUCCESS and saved.
     * Analytics are sent only when changed is true.
     */
    public final void complete(boolean changed) {
        // Each step below runs in order and closes the flow whatever the report says. Only the
        // previous-policy save and the analytics depend on the report and on changed.
        String tag = "KPUFlowHandler";
        KpuLog.logInfo(tag, "@complete", false);
        Report report = ReportManager.getInstance().getReport();
        KPUConfigurations kpuConfig = ManagedConfigManager.getInstance().getKpuConfig();
        String toJson;
        // The configuration JSON is used three ways: it is saved as the previous policy, masked
        // into the analytics event and passed to the KAI report check. With no configuration it is
        // an empty string and nothing is saved.
        if (kpuConfig != null) {
            toJson = GsonProvider.gson.toJson(kpuConfig);
            if (report != null && report.getStatus() != KPUConstants.KPU_STATUS.FAILURE) {
                StringBuilder stringBuilder;
                // When Knox is supported but the license is not active, the log line uses the
                // masked policy instead of the raw JSON. In both cases the raw JSON is what gets
                // saved.
                if (DeviceState.isKnoxSupported() && !DeviceState.isLicenseActive()) {
                    stringBuilder = new StringBuilder("saved : ");
                    stringBuilder.append(PolicyPreferences.getInstance().getMaskedCurrentPolicy());
                } else {
                    stringBuilder = new StringBuilder("saved : ");
                    stringBuilder.append(toJson);
                }
                KpuLog.logSensitive(tag, stringBuilder.toString(), false);
                // The saved string becomes secondaryConfigurations in the next flow's
                // OBTAIN_APP_RESTRICTION. Because a FAILURE report or a null report skips this
                // save, the next flow compares against the last configuration whose flow did not
                // fail.
                PolicyPreferences.getInstance().setPreviousPolicy(toJson);
                if (changed) {
                    // Policy-received analytics run only if the real-change flag was set during
                    // this flow. KPU_START resets that flag to false.
                    if (PolicyPreferences.getInstance().preferences.getBoolean("KPU_REAL_POLICY_CHANGE_FLAG_KEY", false)) {
                        long timeStamp = report.getTimeStamp();
                        int apiLevel = KpuAgentUtils.apiLevel;
                        try {
                            if (KnoxUtils.isKnoxPlatformSupported() && DeviceState.getOwnerMode() != KPUConstants.OWNER_MODE.UNKNOWN) {
                                KpuLog.logInfo("KPUAnalytics", "@logPolicyReceived", false);
                                KnoxAnalyticsData knoxAnalyticsData = new KnoxAnalyticsData("KSP", apiLevel, "policyUpdate");
                                knoxAnalyticsData.setProperty("pol", KpuAgentUtils.maskConfigJson(toJson));
                                knoxAnalyticsData.setProperty("tS", timeStamp);
                                knoxAnalyticsData.setPackageNameProperty(DeviceState.getProcessId());
                                KnoxUtils.logAnalytics(knoxAnalyticsData);
                                KpuLog.logInfo("KPUAnalytics", "@logPolicyReceived - logged", false);
                            }
                        } catch (Throwable e) {
                            KpuLog.logInfo("KPUAnalytics", "@logPolicyReceived, exception : " + e.getMessage(), false);
                            e.printStackTrace();
                        }
                    }
                } else if (report.getStatus() == KPUConstants.KPU_STATUS.POLICY_FAILURE) {
                    report.setStatus(KPUConstants.KPU_STATUS.SUCCESS);
                    ReportManager.getInstance().saveReport(report);
                }
            }
        } else {
            toJson = "";
        }
        // The KAI check runs from API level 34. It gets the empty string when there is no
        // configuration, and the report passed in may be null.
        if (KnoxUtils.isApiLevelAtLeast(34)) {
            ReportManager.getInstance().checkAndSendKAIReport(toJson, report);
        }
        KpuAgentUtils.logAgentInfo(DeviceState.getAppVersion(), DeviceState.getOwnerMode());
        // Status analytics need a report and changed true, plus a supported platform and a known
        // owner mode. Like the block above, it catches Throwable, so an analytics failure does not
        // stop the cleanup that follows.
        if (report != null && changed) {
            try {
                if (KnoxUtils.isKnoxPlatformSupported() && DeviceState.getOwnerMode() != KPUConstants.OWNER_MODE.UNKNOWN) {
                    KpuLog.logInfo("KPUAnalytics", "@logPolicyStatus", false);
                    KnoxAnalyticsData statusAnalyticsData = new KnoxAnalyticsData("KSP", KpuAgentUtils.apiLevel, "policyResult");
                    statusAnalyticsData.setProperty("res", report.getStatus().toString());
                    statusAnalyticsData.setProperty("tS", report.getTimeStamp());
                    statusAnalyticsData.setPackageNameProperty(DeviceState.getProcessId());
                    KnoxUtils.logAnalytics(statusAnalyticsData);
                    KpuLog.logInfo("KPUAnalytics", "@logPolicyStatus - logged", false);
                }
            } catch (Throwable e) {
                KpuLog.logInfo("KPUAnalytics", "@logPolicyStatus, exception : " + e.getMessage(), false);
                e.printStackTrace();
            }
        }
        // The stored report string goes to the file log. The end-of-event marker is written only
        // when the file logger exists.
        FileLogManager instance = FileLogManager.getInstance();
        String storedReport = PolicyPreferences.getInstance().getReport();
        instance.getClass();
        FileLogManager.logInfo(tag, storedReport);
        FileLogManager.getInstance().getClass();
        FileLogManager.getInstance();
        if (FileLogManager.logger != null) {
            FileLogManager.getInstance();
            FileLogManager.logger.log(Level.INFO, " ========================================================= [END OF EVENT LOG] =======================================================\n\n\n");
        }
        ReportManager.getInstance().resetStatus();
        // Zeroing the counter gives the next flow's CHECK_PREMIUM_CONTAINER its full ten retries.
        this.retryCount = 0;
        RxBus.getInstance().post(new UpdateReportEvent());
        UIManager.getInstance().setState(KPUConstants.KPU_STATE.IDLE);
        // Pairs with setFlowComplete(false) at KPU_START, so the flag is true only between
        // completion and the next start.
        PolicyPreferences.getInstance().setFlowComplete(true);
        PolicyPreferences policyPreferences = PolicyPreferences.getInstance();
        policyPreferences.getClass();
        // Build.VERSION.INCREMENTAL is the platform's incremental build string. It is stored under
        // BUILD_VERSION only when it is non-null.
        String buildIncremental = Build.VERSION.INCREMENTAL;
        if (buildIncremental != null) {
            SharedPreferences.Editor editor = policyPreferences.editor;
            editor.putString("BUILD_VERSION", buildIncremental);
            editor.apply();
        }
        PackageEventDelegator packageEventDelegator = PackageEventDelegator.getInstance();
        Context context = DeviceState.getContext();
        packageEventDelegator.getClass();
        PackageEventDelegator.updateRemovedReceiver(context);
        try {
            // The stop request is sent through startService with a stop action, so KPUService
            // receives it as a command. startService can throw, for example when background starts
            // are not allowed, so the catch logs the error and lets completion finish.
            Intent intent = new Intent(DeviceState.getContext(), KPUService.class);
            intent.setAction("com.samsung.android.knox.kpu.ACTION_STOP_KPU_SERVICE");
            DeviceState.getContext().startService(intent);
        } catch (Throwable e) {
            KpuLog.logInfo("KPUUtils", "@handleEvent - exception : " + e.getMessage(), false);
            e.printStackTrace();
        }
    }

    /**
     * message.what must be a KPUEvent ordinal. Any other value throws
     * ArrayIndexOutOfBoundsException before the log line. message.obj is read only for
     * SEND_ERROR_REPORT and KPU_COMPLETE. Steps that wait on license callbacks or posted tasks
     * raise no next event themselves.
     */
    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        KPUEvent kPUEvent = KPUEvent.values()[message.what];
        String str = "KPUFlowHandler";
        KpuLog.logInfo(str, "@handleMessage -> #################### " + kPUEvent.name() + " ####################", false);
        switch (kPUEvent) {
            case KPU_START: {
                KpuLog.logInfo(str, "@start", false);
                // Start clears the apply-managed-config flag and the flow id, then checks three
                // things in order: a known owner mode, a supported Knox platform, and, in PO mode,
                // Android P or later. Each failed check ends the flow through SEND_ERROR_REPORT
                // with codes 11003, 90010 and 11002 respectively.
                PolicyPreferences.getInstance().setApplyManagedConfig(false);
                PolicyPreferences.getInstance().setFlowId(null);
                if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.UNKNOWN) {
                    KpuLog.logInfo(str, "Unknown mode", false);
                    String errorMessage = DeviceState.getContext().getResources().getString(R.string.error_missing_owner_device);
                    String runningVersion = DeviceState.getContext().getResources().getString(R.string.msg_device_running_version, Build.VERSION.RELEASE);
                    KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", errorMessage).code(11003).extraMessage(runningVersion).build());
                    break;
                } else if (!KnoxUtils.isKnoxPlatformSupported()) {
                    String notSupportedMessage = DeviceState.getContext().getResources().getString(R.string.device_not_support, "Knox Platform for Enterprise");
                    KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", notSupportedMessage).code(90010).build());
                    // Only the unsupported-platform case also shows its message directly in the
                    // UI, alongside the error report.
                    UIManager.getInstance().showMessage(notSupportedMessage);
                    break;
                } else if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    String poNotSupportedMessage = DeviceState.getContext().getResources().getString(R.string.error_po_not_supported);
                    String runningVersion = DeviceState.getContext().getResources().getString(R.string.msg_device_running_version, Build.VERSION.RELEASE);
                    KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", poNotSupportedMessage).code(11002).extraMessage(runningVersion).build());
                    break;
                } else {
                    if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                        PolicyPreferences.getInstance().setProfileOwnerFlow(true);
                    }
                    KpuLog.logInfo("KPUUtils", "@stopAppListenerService", false);
                    try {
                        // The app listener service is told to stop only when a
                        // retry-after-package-install list is pending. Any Throwable from the
                        // start call is logged and ignored, so start continues.
                        if (!PolicyPreferences.getInstance().getRetryAfterPackageInstall().isEmpty()) {
                            Intent intent = new Intent(DeviceState.getContext(), KPUAppListenerService.class);
                            intent.setAction("com.samsung.android.knox.kpu.ACTION_STOP_SERVICE");
                            DeviceState.getContext().startService(intent);
                        }
                    } catch (Throwable e) {
                        KpuLog.logInfo("KPUUtils", "@stopAppListenerService - exception : " + e.getMessage(), false);
                        e.printStackTrace();
                    }
                    // Per-flow state is reset so later steps see a fresh flow: pending async and
                    // delayed callbacks, the real-change flag, both license callback-success
                    // flags, flow completion, license-activation-started and the ongoing license
                    // key.
                    AsyncPolicyCallBackTracker.clearCallBackEvents();
                    DelayedPoliciesTracker.clearCallBackEvents();
                    PolicyPreferences.getInstance().setRealPolicyChangeFlag(false);
                    PolicyPreferences.getInstance().setPartnerLicenseCallbackSuccess(false);
                    PolicyPreferences.getInstance().setUemLicenseCallbackSuccess(false);
                    PolicyPreferences.getInstance().setFlowComplete(false);
                    PolicyPreferences.getInstance().setLicenseActivationStarted(false);
                    PolicyPreferences.getInstance().setOngoingLicenseKey("");
                    UIManager.getInstance().setState(KPUConstants.KPU_STATE.CHECKING_POLICIES);
                    // Cross-profile flows leave the UI flow as it is and only set the checking
                    // state.
                    if (PolicyPreferences.getInstance().getPolicySource() != KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                        UIManager.getInstance().refreshFlow();
                    }
                    ReportManager.getInstance().printCurrentReport();
                    // shouldActivateKpuLicense decides whether the agent's own license is
                    // activated first or the flow goes straight to admin activation.
                    KPUUtils.handleEvent(KnoxUtils.shouldActivateKpuLicense(DeviceState.getContext(), false) ? KPUEvent.ACTIVATE_KPU_LICENSE : KPUEvent.ACTIVATE_ADMIN);
                    break;
                }
            }
            case ACTIVATE_KPU_LICENSE: {
                KpuLog.logInfo("KPUFlowHandler", "@activateKPULicenses", false);
                // Marks the running activation as the agent's own. The customer and partner steps
                // set this flag back to false.
                PolicyPreferences.getInstance().setLicenseActivationForKsp(true);
                String defaultLicenseKey = LicenseManager.defaultLicenseKey;
                // When a PREMIUM license is required for this package, a listener and a
                // LICENSE_ACTIVATION job (delay argument 120000, flag false) are set up before
                // activateLicense, and no next event is raised here. Otherwise the flow goes to
                // OBTAIN_APP_RESTRICTION if admin is already active, or to ACTIVATE_ADMIN if not.
                if (KPUUtils.requireLicenseActivation(KPUConstants.LICENSE_TYPE.PREMIUM, DeviceState.getContext().getPackageName())) {
                    LicenseManager.getInstance().addListener(new LicenseActivationCallback());
                    WorkHandler instance8 = WorkHandler.getInstance();
                    KPUConstants.WORK_REQUEST kPUConstants$WORK_REQUEST = KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION;
                    Boolean valueOf2 = Boolean.FALSE;
                    instance8.getClass();
                    WorkHandler.scheduleWork(120000L, kPUConstants$WORK_REQUEST, valueOf2, LicenseActivationWorker.class);
                    LicenseManager.getInstance().activateLicense(defaultLicenseKey);
                    break;
                }
                KPUUtils.handleEvent(KnoxMdmBase.isAdminActive(DeviceState.getContext()) ? KPUEvent.OBTAIN_APP_RESTRICTION : KPUEvent.ACTIVATE_ADMIN);
                break;
            }
            case OBTAIN_APP_RESTRICTION: {
                KpuLog.logInfo(str, "@obtainAppRestriction", false);
                // Reads the policy bundle from one of three sources: the cross-profile data
                // extras, a bundle file at PCT_POLICY_SAVE_PATH for KES_PCT, or the
                // RestrictionsManager's application restrictions for any other source.
                // configurations is cleared first, so a failure below never leaves the previous
                // flow's parsed configuration in place.
                ManagedConfigManager instance2 = ManagedConfigManager.getInstance();
                instance2.getClass();
                Context applicationContext = DeviceState.getContext().getApplicationContext();
                // "restrictions" is the RestrictionsManager service name. A null manager is
                // recorded in restrictionsManagerMissing, which only chooses the error text later.
                RestrictionsManager restrictionsManager = (RestrictionsManager) applicationContext.getSystemService("restrictions");
                KpuLog.logInfo("ManagedConfigManager", "@obtainAppRestrictions", false);
                instance2.configurations = null;
                KPUConstants.POLICY_SOURCE policySource = PolicyPreferences.getInstance().getPolicySource();
                Bundle restrictions;
                boolean restrictionsManagerMissing;
                if (policySource == KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                    KpuLog.logInfo("ManagedConfigManager", "source == CROSS_PROFILE", false);
                    restrictions = instance2.crossProfileData.extras;
                    restrictionsManagerMissing = false;
                } else if (policySource == KPUConstants.POLICY_SOURCE.KES_PCT) {
                    KpuLog.logInfo("ManagedConfigManager", "source == KES_PCT", false);
                    String policyPath = PolicyPreferences.getInstance().preferences.getString("PCT_POLICY_SAVE_PATH", null);
                    KpuLog.logInfo("XmlUtils", "@convertXMLPolicyToBundle", false);
                    File file;
                    // The file is read only when the stored path is non-empty and the file exists.
                    // Otherwise restrictions stays null and the null-bundle error follows.
                    if (!TextUtils.isEmpty(policyPath) && (file = new File(policyPath)).exists()) {
                        restrictions = ReflectionUtils.readBundle(new AtomicFile(file));
                    } else {
                        restrictions = null;
                    }
                    if (restrictions != null) {
                        KpuLog.logSensitive("XmlUtils", "Result == " + restrictions.toString(), false);
                    }
                    restrictionsManagerMissing = false;
                } else {
                    KpuLog.logInfo("ManagedConfigManager", "source == FRAMEWORK", false);
                    if (restrictionsManager == null) {
                        KpuLog.logError("ManagedConfigManager", applicationContext.getResources().getString(R.string.restriction_manager_not_exist));
                        restrictions = null;
                        restrictionsManagerMissing = true;
                    } else {
                        restrictions = restrictionsManager.getApplicationRestrictions();
                        restrictionsManagerMissing = false;
                    }
                }
                // A null or empty bundle ends the flow with code 12006 after resetting the
                // throttle start time and clearing both stored current policies. The extra message
                // separates an empty bundle from a null one, and a null one is further split by
                // whether RestrictionsManager was missing.
                if (restrictions == null || restrictions.isEmpty()) {
                    KpuLog.logInfo("ManagedConfigManager", "@obtainAppRestrictions - appRestrictions is null or empty", false);
                    Resources resources = DeviceState.getContext().getResources();
                    PolicyPushThrottle throttle = PolicyPushThrottle.getInstance();
                    // startTime is reset while holding the throttle object's own monitor.
                    synchronized (throttle) {
                        KpuLog.logDebug("TimeLogger", "@resetStartTime", false);
                        throttle.startTime = 0L;
                    }
                    PolicyPreferences.getInstance().setCurrentPolicy(null);
                    PolicyPreferences.getInstance().setMaskedCurrentPolicy(null);
                    String emptyBundleMessage = resources.getString(R.string.error_empty_bundle);
                    if (restrictions == null) {
                        ErrorParams.Builder builder = new ErrorParams.Builder("profileName", emptyBundleMessage).code(12006);
                        String nullReason = !restrictionsManagerMissing ? resources.getString(R.string.restriction_null) : resources.getString(R.string.restriction_null_due_to_restriction_manager_null);
                        KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, builder.extraMessage(nullReason).build());
                        break;
                    }
                    KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", emptyBundleMessage).code(12006).extraMessage(resources.getString(R.string.restriction_empty)).build());
                    break;
                }
                // The event listener service is started once. The persisted flag stops later flows
                // from starting it again.
                if (!PolicyPreferences.getInstance().isEventListenerServiceStarted()) {
                    PolicyPreferences.getInstance().setEventListenerServiceStarted(true);
                    KPUUtils.startEventListenerService();
                }
                // Only in PO mode is the raw bundle kept as policyBundle, which
                // sendCrossProfilePolicy sends later.
                if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                    instance2.policyBundle = restrictions;
                }
                ManagedConfigParser parser = ManagedConfigParser.getInstance();
                parser.getClass();
                KpuLog.logInfo("ManagedConfigParser", "~~~~~~~~~~~~~~ @processManagedConfigBundle ~~~~~~~~~~~~~~", false);
                KPUConfigurations kpuConfig;
                // A parse Throwable becomes parser.errorParams with code 12006 and a null
                // configuration. That error is then reported by the same branch that handles
                // errors the parser flags itself.
                try {
                    kpuConfig = parser.processBundleToInternalModel(restrictions);
                } catch (Throwable e) {
                    KpuLog.logInfo("ManagedConfigParser", "@processManagedConfigBundle - exception : " + e.getMessage(), false);
                    KpuLog.errorWithTrace("ManagedConfigParser", "@processManagedConfigBundle exception detail printing.", e);
                    String errorMessage = DeviceState.getContext().getResources().getString(R.string.error_empty_bundle);
                    parser.errorParams = new ErrorParams.Builder("profileName", errorMessage).code(12006)
                            .extraMessage(DeviceState.getContext().getResources().getString(R.string.restriction_bundle_parsing_exception)).build();
                    kpuConfig = null;
                }
                KpuLog.logInfo("ManagedConfigParser", "~~~~~~~~~~~~~~ @processManagedConfigBundle - done ~~~~~~~~~~~~~~", false);
                instance2.configurations = kpuConfig;
                // The previous policy JSON becomes secondaryConfigurations. When it is empty or
                // throws JsonParseException, an empty KPUConfigurations is used instead.
                String previousPolicy = PolicyPreferences.getInstance().getPreviousPolicy();
                KPUConfigurations kpuConfigurations = new KPUConfigurations();
                if (!TextUtils.isEmpty(previousPolicy)) {
                    try {
                        kpuConfigurations = GsonProvider.gson.fromJson(previousPolicy, KPUConfigurations.class);
                    } catch (JsonParseException e) {
                        KpuLog.logError("KPUUtils", "JSON exception" + e.getMessage());
                    }
                }
                instance2.secondaryConfigurations = kpuConfigurations;
                PolicyPreferences prefs = PolicyPreferences.getInstance();
                String reapplyPolicy = PolicyPreferences.getInstance().getPreviousPolicy();
                prefs.getClass();
                // The previous policy is also stored for reapply. It is encrypted when encrypt
                // returns non-null, and the boolean key records which of the two forms was
                // written.
                String encryptedPolicy = security.ReflectionUtils.encrypt(reapplyPolicy);
                SharedPreferences.Editor editor = prefs.editor;
                if (encryptedPolicy != null) {
                    editor.putBoolean("POLICY_ENCRYPTED_FOR_REAPPLY_PREF_KEY", true);
                    editor.putString("KPU_PREVIOUS_POLICY_FOR_REAPPLY_PREF_KEY", encryptedPolicy);
                } else {
                    editor.putBoolean("POLICY_ENCRYPTED_FOR_REAPPLY_PREF_KEY", false);
                    editor.putString("KPU_PREVIOUS_POLICY_FOR_REAPPLY_PREF_KEY", reapplyPolicy);
                }
                editor.apply();
                // On failure the bundle is still saved as the current policy JSON. The masked copy
                // gets the masked partner key, and the real key is put back right after because
                // the same bundle object is then serialized unmasked for setCurrentPolicy.
                if (instance2.configurations == null || ManagedConfigParser.getInstance().hasError()) {
                    String partnerLicenseKey = restrictions.getString("kpePartnerLicenseKey", null);
                    String maskedPartnerLicenseKey = KnoxUtils.maskLicenseKey(partnerLicenseKey);
                    if (TextUtils.isEmpty(maskedPartnerLicenseKey)) {
                        PolicyPreferences.getInstance().setMaskedCurrentPolicy(KnoxUtils.bundleToJsonString(restrictions));
                    } else {
                        restrictions.putString("kpePartnerLicenseKey", maskedPartnerLicenseKey);
                        PolicyPreferences.getInstance().setMaskedCurrentPolicy(KnoxUtils.bundleToJsonString(restrictions));
                        restrictions.putString("kpePartnerLicenseKey", partnerLicenseKey);
                    }
                    PolicyPreferences.getInstance().setCurrentPolicy(KnoxUtils.bundleToJsonString(restrictions));
                    FileLogManager fileLogManager = FileLogManager.getInstance();
                    String maskedPolicy = PolicyPreferences.getInstance().getMaskedCurrentPolicy();
                    fileLogManager.getClass();
                    FileLogManager.logInfo("ManagedConfigManager", maskedPolicy);
                    ManagedConfigParser errorParser = ManagedConfigParser.getInstance();
                    errorParser.getClass();
                    KpuLog.logInfo("ManagedConfigParser", "@reportError", false);
                    // errorParams holds either the error the parser recorded or the one set in the
                    // catch above.
                    KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, errorParser.errorParams);
                    break;
                }
                KpuLog.logInfo("ManagedConfigManager", "@obtainAppRestrictions - processed successfully !", false);
                // The license steps compare getLabelOrEmpty and getOwnerNameOrEmpty against the
                // premium and partner keys of secondaryConfigurations.
                instance2.label = instance2.configurations.getKpePremiumLicenseKey();
                instance2.ownerName = instance2.configurations.getKpePartnerLicenseKey();
                if (policySource != KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                    // Verbose mode enables KPUStartActivity and starts it in a new task if the UI
                    // is not in the foreground. Without verbose mode, a ProgressRunnable is posted
                    // while holding the UI state lock and the activity is disabled. Cross-profile
                    // flows always disable it.
                    if (instance2.configurations.isVerboseMode()) {
                        KpuLog.logInfo("ManagedConfigManager", "Starting activity", false);
                        KnoxUtils.setComponentEnabled(KPUStartActivity.class, true);
                        try {
                            if (!UIManager.getInstance().isInForeground()) {
                                Intent intent = new Intent();
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                                intent.setClass(DeviceState.getContext(), KPUStartActivity.class);
                                DeviceState.getContext().startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        KpuLog.logInfo("ManagedConfigManager", "Disabling component", false);
                        UIManager uiManager = UIManager.getInstance();
                        synchronized (uiManager.stateLock) {
                            uiManager.handler.post(new ProgressRunnable(uiManager, 1));
                        }
                        KnoxUtils.setComponentEnabled(KPUStartActivity.class, false);
                    }
                } else {
                    KpuLog.logInfo("ManagedConfigManager", "Disabling component", false);
                    KnoxUtils.setComponentEnabled(KPUStartActivity.class, false);
                }
                // The profileName entry is written as a success with status 1. The profileId and
                // transactionTs entries are saved when present and removed when empty, so a value
                // from an earlier flow does not stay in the reused category report.
                String profilename = instance2.configurations.getProfilename();
                CategoryReport reportWithCategory = ReportManager.getInstance().getReportWithCategory("KPU_CATEGORY");
                if (reportWithCategory == null) {
                    reportWithCategory = new CategoryReport();
                }
                KeyReport keyReport = new KeyReport();
                keyReport.setReportStatus(1);
                keyReport.setPolicyStatus(true);
                String titleForApiKey = ReportManager.getInstance().getTitleForApiKey("profileName");
                keyReport.setMessage(DeviceState.getContext().getResources().getString(R.string.config_success, titleForApiKey, profilename));
                reportWithCategory.setKeyReport("profileName", keyReport);
                ReportManager.getInstance().saveReportWithCategory("KPU_CATEGORY", reportWithCategory, KPUConstants.KPU_STATUS.SUCCESS);
                KpuLog.logInfo("KPUUtils", "@saveProfileNameToReport - saved", false);
                String profileId = instance2.configurations.getProfileId();
                if (TextUtils.isEmpty(profileId)) {
                    KPUUtils.removeKeysFromCategoryReport(new String[]{"profileId"});
                } else {
                    String profileIdTitle = ReportManager.getInstance().getTitleForApiKey("profileId");
                    KPUUtils.saveKeyReportToCategory("profileId", DeviceState.getContext().getResources().getString(R.string.config_success, profileIdTitle, profileId));
                }
                KpuLog.logInfo("KPUUtils", "@saveProfileIdToReport - saved", false);
                String transactionTs = instance2.configurations.getTransactionTs();
                if (TextUtils.isEmpty(transactionTs)) {
                    KPUUtils.removeKeysFromCategoryReport(new String[]{"transactionTs"});
                } else {
                    String transactionTsTitle = ReportManager.getInstance().getTitleForApiKey("transactionTs");
                    KPUUtils.saveKeyReportToCategory("transactionTs", DeviceState.getContext().getResources().getString(R.string.config_success, transactionTsTitle, transactionTs));
                }
                KpuLog.logInfo("KPUUtils", "@saveTransactionTsToReport - saved", false);
                // When the partner key masks to something non-empty, a Gson round trip makes a
                // separate copy that gets the masked key, so the live configurations keep the real
                // one. Otherwise the configuration itself is serialized as the masked policy.
                String maskedKey = KnoxUtils.maskLicenseKey(instance2.configurations.getKpePartnerLicenseKey());
                PolicyPreferences policyPreferences;
                Gson gson;
                KPUConfigurations maskedConfigurations;
                if (!TextUtils.isEmpty(maskedKey)) {
                    gson = GsonProvider.gson;
                    maskedConfigurations = (KPUConfigurations) gson.fromJson(gson.toJson(instance2.configurations), KPUConfigurations.class);
                    maskedConfigurations.setKpePartnerLicenseKey(maskedKey);
                    policyPreferences = PolicyPreferences.getInstance();
                } else {
                    policyPreferences = PolicyPreferences.getInstance();
                    gson = GsonProvider.gson;
                    maskedConfigurations = instance2.configurations;
                }
                policyPreferences.setMaskedCurrentPolicy(gson.toJson(maskedConfigurations));
                PolicyPreferences.getInstance().setCurrentPolicy(GsonProvider.gson.toJson(instance2.configurations));
                FileLogManager fileLogManager = FileLogManager.getInstance();
                String maskedCurrentPolicy = PolicyPreferences.getInstance().getMaskedCurrentPolicy();
                fileLogManager.getClass();
                FileLogManager.logInfo("ManagedConfigManager", maskedCurrentPolicy);
                KPUEvent nextEvent;
                // Cross-profile flows skip customer and partner license activation and go straight
                // to the default policy.
                if (policySource != KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                    nextEvent = KPUEvent.ACTIVATE_CUSTOMER_LICENSE;
                } else {
                    KpuLog.logInfo("ManagedConfigManager", "Skipping license activation, apply default policy", false);
                    nextEvent = KPUEvent.APPLY_KPU_DEFAULT_POLICY;
                }
                KPUUtils.handleEvent(nextEvent);
                break;
            }
            case ACTIVATE_ADMIN: {
                // If admin is already active, this step only moves on to reading the restrictions.
                if (KnoxMdmBase.isAdminActive(DeviceState.getContext())) {
                    KPUUtils.handleEvent(KPUEvent.OBTAIN_APP_RESTRICTION);
                    break;
                }
                Context context = DeviceState.getContext();
                EnterpriseDeviceManager deviceManager = EnterpriseDeviceManager.getInstance(context);
                EnterpriseKnoxManager.getInstance(context);
                deviceManager.getApplicationPolicy();
                KpuLog.logInfo("DefaultPolicyMDMUtils", "@activateAdmin", false);
                ComponentName componentName = new ComponentName(context, KPUAdminReceiver.class);
                boolean adminActivated = false;
                try {
                    ReflectionHelper helper = app.kpu.support.ReflectionUtils.getReflectionHelper();
                    helper.getClass();
                    // setActiveAdminSilent is called through reflection on the
                    // EnterpriseDeviceManager with the KPUAdminReceiver component. Any Throwable
                    // leaves adminActivated false.
                    helper.invokeMethod(deviceManager, "setActiveAdminSilent", new Class[]{ComponentName.class}, componentName);
                    adminActivated = true;
                } catch (Throwable e) {
                    androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@activateAdmin exception - "), "DefaultPolicyMDMUtils");
                }
                // On failure, code 11004 goes into the message text through formatTagged rather
                // than through code(). On success no next event is raised here.
                if (!adminActivated) {
                    String errorMessage = KnoxUtils.formatTagged(DeviceState.getContext().getResources().getString(R.string.error_activate_admin), 11004, null);
                    KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", errorMessage).build());
                }
                break;
            }
            case ACTIVATE_CUSTOMER_LICENSE: {
                KpuLog.logInfo("KPUFlowHandler", "@activateCustomerLicense", false);
                PolicyPreferences.getInstance().setLicenseActivationForKsp(false);
                KPUEvent nextEvent;
                // On-premise setups skip premium activation, only record the key info in the
                // report, and go to the default policy.
                if (PolicyPreferences.getInstance().isOnPremise()) {
                    KpuLog.infoFormatted("KPUFlowHandler", "activateCustomerLicense", "skipping premium license activation");
                    KPUUtils.savePremiumLicenseKeyInfoToReport();
                    nextEvent = KPUEvent.APPLY_KPU_DEFAULT_POLICY;
                } else {
                    String premiumLicenseKey = ManagedConfigManager.getInstance().getLabelOrEmpty();
                    // An empty premium key removes its report entry and falls through to
                    // ACTIVATE_PARTNER_LICENSE.
                    if (TextUtils.isEmpty(premiumLicenseKey)) {
                        KPUUtils.removeKeysFromCategoryReport(new String[]{"kpePremiumLicenseKey"});
                    } else {
                        String packageName = KnoxUtils.getPoPackageName(DeviceState.getContext());
                        String labelOrEmpty = ManagedConfigManager.getInstance().getLabelOrEmpty();
                        boolean keyUnchanged = true;
                        KPUConfigurations secondaryConfigurations = ManagedConfigManager.getInstance().secondaryConfigurations;
                        // keyUnchanged stays true only if the key equals the previous premium key
                        // and KPU_CATEGORY already has a kpePremiumLicenseKey entry with policy
                        // status true whose message contains the key's last four characters. For
                        // example, the same key with a stored entry whose status is false sets
                        // keyUnchanged to false and forces a new activation. A missing category
                        // report also counts as changed.
                        if (TextUtils.equals(labelOrEmpty, secondaryConfigurations != null ? secondaryConfigurations.getKpePremiumLicenseKey() : null)) {
                            KpuLog.infoFormatted("KPUUtils", "compareCustomerLicenseKey", "equal");
                            CategoryReport reportWithCategory = ReportManager.getInstance().getReportWithCategory("KPU_CATEGORY");
                            if (reportWithCategory != null) {
                                KeyReport keyReport = reportWithCategory.getKeyReport("kpePremiumLicenseKey");
                                if (keyReport == null || !keyReport.getPolicyStatus()
                                        || !keyReport.getMessage().contains(KnoxUtils.lastFourChars(labelOrEmpty))) {
                                    KpuLog.infoFormatted("KPUUtils", "compareCustomerLicenseKey", "equal but previous activation status is not success");
                                    keyUnchanged = false;
                                }
                            } else {
                                KpuLog.infoFormatted("KPUUtils", "compareCustomerLicenseKey", "not equal");
                                keyUnchanged = false;
                            }
                        } else {
                            KpuLog.infoFormatted("KPUUtils", "compareCustomerLicenseKey", "not equal");
                            keyUnchanged = false;
                        }
                        // Activation runs when the key changed or a STANDARD license is still
                        // required for the PO package. An unchanged key with nothing required goes
                        // on to ACTIVATE_PARTNER_LICENSE.
                        if (!keyUnchanged || KPUUtils.requireLicenseActivation(KPUConstants.LICENSE_TYPE.STANDARD, packageName)) {
                            // If activation already started in this flow, the pending response for
                            // this key is handled and no new activation begins.
                            if (PolicyPreferences.getInstance().isLicenseActivationStarted()) {
                                KpuLog.infoFormatted("KPUFlowHandler", "activateCustomerLicense", "checking customer license activation has completed");
                                LicenseManager.getInstance().handleActivationResponse(premiumLicenseKey);
                                break;
                            }
                            // A recorded UEM callback success for this same key ends the step with
                            // no new activation and no next event.
                            if (PolicyPreferences.getInstance().preferences.getBoolean("KPU_UEM_LICENSE_CALLBACK_SUCCESS_FLAG_KEY", false)
                                    && TextUtils.equals(PolicyPreferences.getInstance().getOngoingLicenseKey(), premiumLicenseKey)) {
                                KpuLog.infoFormatted("KPUFlowHandler", "activateCustomerLicense", "return due to getCustomerLicenseCallbackSuccessFlag() == true");
                                break;
                            }
                            // The listener, the partner flag and a LICENSE_ACTIVATION job (flag
                            // true) are all set up before the per-package activation. The step
                            // then ends without a next event.
                            LicenseManager.getInstance().addListener(new PartnerLicenseCallback("activateCustomerLicense", packageName, 0));
                            PolicyPreferences.getInstance().setLicenseActivationForPartner(false);
                            WorkHandler instance10 = WorkHandler.getInstance();
                            KPUConstants.WORK_REQUEST kPUConstants$WORK_REQUEST3 = KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION;
                            Boolean valueOf4 = Boolean.TRUE;
                            instance10.getClass();
                            WorkHandler.scheduleWork(120000L, kPUConstants$WORK_REQUEST3, valueOf4, LicenseActivationWorker.class);
                            LicenseManager.getInstance().activateLicenseForPackage(premiumLicenseKey, packageName);
                            break;
                        }
                    }
                    nextEvent = KPUEvent.ACTIVATE_PARTNER_LICENSE;
                }
                KPUUtils.handleEvent(nextEvent);
                break;
            }
            case ACTIVATE_PARTNER_LICENSE: {
                KpuLog.logInfo(str, "@activatePartnerLicense", false);
                PolicyPreferences.getInstance().setLicenseActivationForKsp(false);
                String partnerLicenseKey = ManagedConfigManager.getInstance().getOwnerNameOrEmpty();
                final String poPackageName = KnoxUtils.getPoPackageName(DeviceState.getContext());
                // Partner activation is skipped if isDualDarOrUcmLicenseActivated or
                // hasDualDarOrUcmPermission holds. It is also skipped when no STANDARD license is
                // required and either the key is empty or activation was already called before.
                if (PolicyPreferences.getInstance().isDualDarOrUcmLicenseActivated() || KPUUtils.hasDualDarOrUcmPermission(poPackageName) || (!KPUUtils.requireLicenseActivation(KPUConstants.LICENSE_TYPE.STANDARD, poPackageName) && (TextUtils.isEmpty(partnerLicenseKey) || PolicyPreferences.getInstance().preferences.getBoolean("KPU_PARTNER_LICENSE_ACTIVATION_CALLED_KEY", false)))) {
                    KpuLog.infoFormatted(str, "activatePartnerLicense", "skipping partner license activation");
                    KPUUtils.handleEvent(KPUEvent.APPLY_KPU_DEFAULT_POLICY);
                    break;
                }
                // An empty key gets this far only when a STANDARD license is required. Its report
                // entry is removed and the placeholder string is activated instead.
                if (TextUtils.isEmpty(partnerLicenseKey)) {
                    KPUUtils.removeKeysFromCategoryReport(new String[]{"kpePartnerLicenseKey"});
                    partnerLicenseKey = "KPE_PARTNER_LICENSE_KEY_PLACEHOLDER";
                }
                if (PolicyPreferences.getInstance().isLicenseActivationStarted()) {
                    KpuLog.logInfo(str, "Checking partner license activation has completed", false);
                    LicenseManager.getInstance().handleActivationResponse(partnerLicenseKey);
                    break;
                }
                if (PolicyPreferences.getInstance().preferences.getBoolean("KPU_PARTNER_LICENSE_CALLBACK_SUCCESS_FLAG_KEY", false) && TextUtils.equals(PolicyPreferences.getInstance().getOngoingLicenseKey(), partnerLicenseKey)) {
                    KpuLog.infoFormatted(str, "activatePartnerLicense", "return due to getPartnerLicenseCallbackSuccessFlag() == true");
                    break;
                }
                boolean keyUnchanged;
                KPUConfigurations secondaryConfigurations = ManagedConfigManager.getInstance().secondaryConfigurations;
                // A partner key that differs from the previous configuration's clears the
                // DualDAR-or-UCM activated flag before activation.
                if (TextUtils.equals(ManagedConfigManager.getInstance().getOwnerNameOrEmpty(), secondaryConfigurations != null ? secondaryConfigurations.getKpePartnerLicenseKey() : null)) {
                    KpuLog.infoFormatted("KPUUtils", "compareUEMPartnerLicenseKey", "equal");
                    keyUnchanged = true;
                } else {
                    KpuLog.infoFormatted("KPUUtils", "compareUEMPartnerLicenseKey", "not equal");
                    keyUnchanged = false;
                }
                if (!keyUnchanged) {
                    PolicyPreferences.getInstance().setDualDarOrUcmLicenseActivated(false);
                }
                KpuLog.infoFormatted(str, "activatePartnerLicense", "activating partner key");
                // Unlike the customer step, the listener gets the key itself and the job uses
                // LICENSE_ACTIVATION_FOR_PARTNER. Activation still targets the PO package name.
                LicenseManager.getInstance().addListener(new PartnerLicenseCallback("activatePartnerLicense", partnerLicenseKey, 1));
                PolicyPreferences.getInstance().setLicenseActivationForPartner(true);
                WorkHandler instance9 = WorkHandler.getInstance();
                KPUConstants.WORK_REQUEST kPUConstants$WORK_REQUEST2 = KPUConstants.WORK_REQUEST.LICENSE_ACTIVATION_FOR_PARTNER;
                Boolean valueOf3 = Boolean.TRUE;
                instance9.getClass();
                WorkHandler.scheduleWork(120000L, kPUConstants$WORK_REQUEST2, valueOf3, LicenseActivationWorker.class);
                LicenseManager.getInstance().activateLicenseForPackage(partnerLicenseKey, poPackageName);
                break;
            }
            case CHECK_PREMIUM_CONTAINER: {
                // Below SDK 33, the persona service must report container type 4, and a null
                // service counts as a mismatch. From SDK 33 no check is made and the flow goes to
                // the default policy.
                if (!KnoxUtils.isSdkAtLeast(33)) {
                    SemPersonaManager semPersonaManager = (SemPersonaManager) DeviceState.getContext().getSystemService("persona");
                    if (semPersonaManager == null || semPersonaManager.getCurrentContainerType() != 4) {
                        int count = this.retryCount;
                        // Retry the premium container check up to ten times, five seconds apart
                        if (count < 10) {
                            // The counter is only zeroed in complete, so within one flow ten
                            // retries 5000 ms apart span about 50 seconds before the fallback
                            // below.
                            this.retryCount = count + 1;
                            new Handler().postDelayed(new DelayedFlowTask(0), 5000L);
                            break;
                        }
                        // After the retries run out, devices below SDK 30 fail with code 13010 and
                        // the premium key's last four characters as the value. SDK 30 through 32
                        // go on to the default policy anyway.
                        if (!KnoxUtils.isSdkAtLeast(30)) {
                            KpuLog.info("KPUFlowHandler", "Premium key must be provided to support PO");
                            String errorMessage = DeviceState.getContext().getResources().getString(R.string.error_required_license_not_provided);
                            KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("kpePremiumLicenseKey", errorMessage).code(13010).value(KnoxUtils.lastFourChars(ManagedConfigManager.getInstance().getLabelOrEmpty())).build());
                            break;
                        }
                    }
                }
                KPUUtils.handleEvent(KPUEvent.APPLY_KPU_DEFAULT_POLICY);
                break;
            }
            case APPLY_KPU_DEFAULT_POLICY: {
                KpuLog.logInfo("KPUFlowHandler", "@applyKPUDefaultPolicy", false);
                Context context = DeviceState.getContext();
                KnoxPolicyHelper policyHelper = new KnoxPolicyHelper(context);
                // In DO mode, admin removal is turned off before delegation is set up.
                if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.DO && policyHelper.isAdminRemovable()) {
                    KpuLog.logInfo("KPUFlowHandler", "Setting admin removable to false before delegation", false);
                    policyHelper.setAdminRemovable(false);
                }
                KPUEvent nextEvent;
                // With the revoke flag set, the previous configuration is applied against a null
                // current one in DO mode, and the previous state is cleared. The flow then returns
                // to OBTAIN_APP_RESTRICTION. The flag is cleared before that, so the second pass
                // takes the normal branch.
                if (PolicyPreferences.getInstance().preferences.getBoolean("REVOKE_POLICY_FLAG_KEY", false)) {
                    KPUConfigurations secondaryConfigurations = ManagedConfigManager.getInstance().secondaryConfigurations;
                    PolicyManager.getInstance().getClass();
                    PolicyManager.applyPoliciesForMode(null, secondaryConfigurations, KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                    ManagedConfigManager.getInstance().secondaryConfigurations = null;
                    PolicyPreferences.getInstance().setPreviousPolicy(null);
                    PolicyPreferences.getInstance().setRevokePolicyFlag(false);
                    nextEvent = KPUEvent.OBTAIN_APP_RESTRICTION;
                } else {
                    boolean delegationEnabled;
                    KnoxPolicyHelper knoxPolicyHelper;
                    // Delegation is switched on only from P onward, outside PO mode, and when it
                    // is not already on. Every other case counts as enabled. A false result from
                    // setKnoxDelegationEnabled fails the flow with code 11005.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && DeviceState.getOwnerMode() != KPUConstants.OWNER_MODE.PO
                            && !(knoxPolicyHelper = new KnoxPolicyHelper(DeviceState.getContext())).isKnoxDelegationEnabled()) {
                        delegationEnabled = knoxPolicyHelper.setKnoxDelegationEnabled(true);
                    } else {
                        delegationEnabled = true;
                    }
                    if (!delegationEnabled) {
                        KpuLog.logError("KPUFlowHandler", "@applyKPUDefaultPolicy- knox delegation failed");
                        String string = DeviceState.getContext().getResources().getString(R.string.error_knox_delegation);
                        String runningVersion = DeviceState.getContext().getResources().getString(R.string.msg_device_running_version, Build.VERSION.RELEASE);
                        KPUUtils.handleEventWithPayload(KPUEvent.SEND_ERROR_REPORT, new ErrorParams.Builder("profileName", string).code(11005).extraMessage(runningVersion).build());
                        break;
                    }
                    // policyHelper.config is cast to ApplicationPolicy. The steps below add this
                    // package to three blacklists and two whitelists, each in its own try, so one
                    // failing call does not stop the others.
                    ApplicationPolicy applicationPolicy = (ApplicationPolicy) policyHelper.config;
                    if (policyHelper.isAdminRemovable()) {
                        policyHelper.setAdminRemovable(false);
                    }
                    policyHelper.setUninstallationDisabled(true);
                    KpuLog.logInfo("DefaultPolicyMDMUtils", "@addKpuToForceStopBlackList", false);
                    String packageName = context.getPackageName();
                    KpuLog.logInfo("DefaultPolicyMDMUtils", "@checkForceStopBlackList", false);
                    // Blacklist membership is compared without regard to case. A failed lookup
                    // leaves the flag false, so the add is still attempted.
                    boolean inForceStopBlackList = false;
                    try {
                        for (String listedPackage : applicationPolicy.getPackagesFromForceStopBlackList()) {
                            if (listedPackage.equalsIgnoreCase(packageName)) {
                                inForceStopBlackList = true;
                                break;
                            }
                        }
                    } catch (Throwable e) {
                        KpuLog.errorWithTrace("DefaultPolicyMDMUtils", e.getMessage(), e);
                    }
                    if (!inForceStopBlackList) {
                        ArrayList<String> arrayList = new ArrayList<>();
                        arrayList.add(context.getPackageName());
                        try {
                            applicationPolicy.addPackagesToForceStopBlackList(arrayList);
                        } catch (Throwable e) {
                            KpuLog.errorWithTrace("DefaultPolicyMDMUtils", e.getMessage(), e);
                        }
                    }
                    KpuLog.logInfo("DefaultPolicyMDMUtils", "@addKpuToClearDataBlackList", false);
                    KpuLog.logInfo("DefaultPolicyMDMUtils", "@checkClearDataBlackList", false);
                    boolean inClearDataBlackList = false;
                    try {
                        for (String listedPackage : applicationPolicy.getPackagesFromClearDataBlackList()) {
                            if (listedPackage.equalsIgnoreCase(packageName)) {
                                inClearDataBlackList = true;
                                break;
                            }
                        }
                    } catch (Throwable e) {
                        KpuLog.errorWithTrace("DefaultPolicyMDMUtils", e.getMessage(), e);
                    }
                    if (!inClearDataBlackList) {
                        ArrayList<String> arrayList = new ArrayList<>();
                        arrayList.add(context.getPackageName());
                        try {
                            applicationPolicy.addPackagesToClearDataBlackList(arrayList);
                        } catch (Throwable e) {
                            KpuLog.errorWithTrace("DefaultPolicyMDMUtils", e.getMessage(), e);
                        }
                    }
                    KpuLog.logInfo("DefaultPolicyMDMUtils", "@addKpuToClearCacheBlackList", false);
                    KpuLog.logInfo("DefaultPolicyMDMUtils", "@checkClearCacheBlackList", false);
                    boolean inClearCacheBlackList = false;
                    try {
                        for (String listedPackage : applicationPolicy.getPackagesFromClearCacheBlackList()) {
                            if (listedPackage.equalsIgnoreCase(packageName)) {
                                inClearCacheBlackList = true;
                                break;
                            }
                        }
                    } catch (Throwable e) {
                        KpuLog.errorWithTrace("DefaultPolicyMDMUtils", e.getMessage(), e);
                    }
                    if (!inClearCacheBlackList) {
                        ArrayList<String> arrayList = new ArrayList<>();
                        arrayList.add(context.getPackageName());
                        try {
                            applicationPolicy.addPackagesToClearCacheBlackList(arrayList);
                        } catch (Throwable e) {
                            KpuLog.errorWithTrace("DefaultPolicyMDMUtils", e.getMessage(), e);
                        }
                    }
                    KpuLog.logInfo("DefaultPolicyMDMUtils", "@addKpuPackageToWhitelist", false);
                    try {
                        applicationPolicy.addAppPackageNameToWhiteList(context.getPackageName());
                    } catch (Throwable e) {
                        KpuLog.errorWithTrace("DefaultPolicyMDMUtils", e.getMessage(), e);
                    }
                    KpuLog.logInfo("DefaultPolicyMDMUtils", "@addKpuToBatteryOptimizationWhiteList", false);
                    // The battery whitelist check uses an exact contains. A lookup failure also
                    // sets the flag false and leads to an add attempt.
                    boolean inBatteryOptimizationWhiteList = true;
                    try {
                        if (applicationPolicy.getPackagesFromBatteryOptimizationWhiteList().contains(packageName)) {
                            KpuLog.logInfo("DefaultPolicyMDMUtils", packageName + "already added to battery optimization list", false);
                        } else {
                            inBatteryOptimizationWhiteList = false;
                        }
                    } catch (Exception e) {
                        KpuLog.logError("DefaultPolicyMDMUtils", e.getMessage());
                        inBatteryOptimizationWhiteList = false;
                    }
                    if (!inBatteryOptimizationWhiteList) {
                        AppIdentity appIdentity = new AppIdentity(packageName, null);
                        try {
                            applicationPolicy.addPackageToBatteryOptimizationWhiteList(appIdentity);
                        } catch (SecurityException e) {
                            KpuLog.errorWithTrace("DefaultPolicyMDMUtils", e.getMessage(), e);
                        }
                    }
                    // The CCM exemption for this package and the PO package applies only before
                    // Android 12 and only when no PREMIUM license is required.
                    if (KnoxUtils.isPreAndroid12() && !KPUUtils.requireLicenseActivation(KPUConstants.LICENSE_TYPE.PREMIUM, context.getPackageName())) {
                        KpuLog.logInfo("DefaultPolicyMDMUtils", "@addKpuToCCMExemptList", false);
                        try {
                            ClientCertificateManager clientCertificateManagerPolicy = ((EnterpriseKnoxManager) policyHelper.manager).getClientCertificateManagerPolicy();
                            clientCertificateManagerPolicy.addPackageToExemptList(context.getPackageName());
                            clientCertificateManagerPolicy.addPackageToExemptList(KnoxUtils.getPoPackageName(DeviceState.getContext()));
                        } catch (Throwable e) {
                            KpuLog.errorWithTrace("DefaultPolicyMDMUtils", e.getMessage(), e);
                        }
                    }
                    policyHelper.applyAdminActivationPolicy(applicationPolicy);
                    // On an organization-owned device with a work profile, the admin activation
                    // policy is applied to the parent profile as well.
                    if (DeviceState.isFlagISet()) {
                        policyHelper.applyAdminActivationPolicy(EnterpriseDeviceManager.getParentInstance(context).getApplicationPolicy());
                    }
                    // The revoke flag is cleared on the normal path too, then the UEM policy step
                    // follows.
                    PolicyPreferences.getInstance().setRevokePolicyFlag(false);
                    nextEvent = KPUEvent.APPLY_UEM_POLICY;
                }
                KPUUtils.handleEvent(nextEvent);
                break;
            }
            case SEND_CROSS_PROFILE_POLICY:
                // From SDK R onward, the WPCOD apply path is used in place of the cross-profile
                // send.
                if (KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
                    applyPolicy(true);
                    break;
                }
                sendCrossProfilePolicy();
                break;
            case INSTALL_KSP_CROSS_PROFILE:
                KPUUtils.installKSPCrossProfile();
                break;
            case UPDATE_KES:
                PolicyManager.getInstance().installKes();
                break;
            case APPLY_UEM_POLICY:
                KpuLog.logInfo("KPUFlowHandler", "@applyPolicy", false);
                // applyPolicy raises a next event itself only when it fails.
                applyPolicy(false);
                break;
            case SEND_REPORT:
                checkAndSendReport();
                break;
            case SEND_ERROR_REPORT:
                // obj must be the ErrorParams sent with the event. Any other type makes the cast
                // throw.
                createErrorReport((ErrorParams) message.obj);
                break;
            case APPLY_DELAYED_POLICIES:
                applyDelayedPolicies();
                break;
            case KPU_COMPLETE: {
                // A non-null payload must be ErrorParams, or the cast throws. For example, a
                // payload with code 12006 gives complete(true).
                Object payload = message.obj;
                if (payload != null) {
                    complete(((ErrorParams) payload).mCode != 10000);
                    break;
                }
                complete(true);
                break;
            }
            default:
                break;
        }
    }
}
