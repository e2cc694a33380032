package kpu.owner;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SemSystemProperties;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.manager.KESDelayWorker;
import com.samsung.android.knox.kpu.agent.policy.model.AppSeparationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.password.PasswordPolicy;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.agent.report.Report;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.ui.UIManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import app.policy.ApplicationPolicyApplier;
import app.policy.ApplicationPolicyWrapper;
import app.policy.applier.AdvancedRestrictionPolicyApplier;
import app.policy.applier.DeviceSidePolicyApplier;
import app.policy.applier2.NetworkModePolicyApplier;
import app.policy.parser.ManagedConfigManager;
import app.policy2.BasePolicyApplier;
import app.battery.BatteryOptimizationPolicyApplier;
import app.core.DownloadWorker;
import app.event.KPUUtils;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.PolicyConstants;
import app.kpu.util.WorkHandler;
import app.kpu.util2.KnoxUtils;
import app.receiver.NPAPolicyApplier;
import app.switchmap.OwnerPolicyApplier;
import app.ucm.cert.ReportPolicy;
import app.update.AppUpdateHandler;
import app.vpn.VpnPolicyApplier;
import appseparation.AppSeparationPolicyTask;
import callback.CallbackAdapter;
import certificate.CertificatePolicyApplier;
import app.firewall.FirewallPolicyApplier;
import device.customization.DeviceCustomizationPolicyApplier;
import briberex.BribeRexApplier;
import app.policy.mode.PasswordPolicyApplier;
import keymapping.KeyMappingPolicyApplier;
import kpu.policy.AuditLogPolicyApplier;
import kpu.policy2.SharedPolicyApplier;
import kpu.task.PolicyApplier;
import peripheral.policy.PeripheralPolicyApplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Chooses the appliers for the device's owner mode, runs them, and turns the outcome into UI
 * messages and KPU events.
 */
public final class PolicyManager {
    public static PolicyManager instance;
    public static final Object lock = new Object();

    // Returns 2 when nothing has decisions, 1 when nothing changed, 3 when policies were applied
    public static int runPolicyList(List<? extends BasePolicyApplier> list) {
        int result;
        ArrayList arrayList = new ArrayList();
        boolean hasChanges = false;
        boolean hasDecisions = false;
        // Appliers with only skip decisions are never applied, but still get
        // processSkippedDecisions.
        for (BasePolicyApplier basePolicyApplier : list) {
            if (basePolicyApplier.hasNonSkipDecisions()) {
                hasDecisions = true;
                if (basePolicyApplier.isApplyRequired()) {
                    KpuLog.logInfo("PolicyManager", "Policy has changed for " + basePolicyApplier.getClass().getName(), false);
                    // Changed appliers are collected first and applied only after the whole scan.
                    // The applying state is therefore set once, before the first applyPolicy, and
                    // appliers run in list order.
                    arrayList.add(basePolicyApplier);
                    hasChanges = true;
                }
            } else {
                basePolicyApplier.processSkippedDecisions();
            }
        }
        if (!hasDecisions) {
            result = 2;
        } else if (!hasChanges) {
            result = 1;
        } else {
            UIManager.getInstance().setState(KPUConstants.KPU_STATE.APPLYING_POLICIES);
            // A policy received cross-profile does not refresh the UI flow.
            if (PolicyPreferences.getInstance().getPolicySource() != KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                UIManager.getInstance().refreshFlow();
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                ((BasePolicyApplier) it.next()).applyPolicy();
            }
            result = 3;
        }
        return result;
    }

    /**
     * The first configuration is the incoming one, the second the previous one, which may be null.
     */
    public static void updatePolicies(KPUConfigurations kPUConfigurations, KPUConfigurations kPUConfigurations2) {
        int sameTransaction;
        KPUConstants.OWNER_MODE ownerMode = DeviceState.getOwnerMode();
        KPUConstants.OWNER_MODE kPUConstants$OWNER_MODE = KPUConstants.OWNER_MODE.PO;
        if (ownerMode == kPUConstants$OWNER_MODE) {
            int applyPoliciesForMode = applyPoliciesForMode(kPUConfigurations, kPUConfigurations2, KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
            boolean deviceOwnerOpen = isDeviceOwnerOpen();
            // Persisted so later steps know whether cross-profile policies are to be applied.
            PolicyPreferences.getInstance().editor.putBoolean("APPLY_CROSS_PROFILE_POLICIES", deviceOwnerOpen);
            PolicyPreferences.getInstance().editor.apply();
            // A missing previous configuration counts as the same transaction
            if (kPUConfigurations2 != null && (!kPUConfigurations.getProfileId().equals(kPUConfigurations2.getProfileId()) || !kPUConfigurations.getTransactionTs().equals(kPUConfigurations2.getTransactionTs()))) {
                sameTransaction = 0;
            } else {
                sameTransaction = 1;
            }
            // Only 3 counts as applied. 1 (unchanged) and 2 (no decisions) both count as nothing
            // applied.
            int policiesApplied = applyPoliciesForMode == 3 ? 1 : 0;
            // Nothing applied within the same transaction. Without the device owner open, the flow
            // ends with code 10000. Otherwise the policy is handed on.
            if (policiesApplied == 0 && sameTransaction != 0) {
                PolicyPreferences.getInstance().setFrameworkPolicyApplied(false);
                if (!deviceOwnerOpen) {
                    UIManager.getInstance().showMessage(DeviceState.getContext().getResources().getString(R.string.msg_policies_already_updated));
                    KPUUtils.handleEventWithPayload(KPUEvent.KPU_COMPLETE, new ErrorParams.Builder(PolicyConstants.POLICY_BUNDLE_KEY).code(10000).build());
                    return;
                }
                // On SDK 30 and up, or once a cross-profile response has been received, the policy
                // is sent cross-profile. Otherwise UPDATE_KES is raised.
                KPUUtils.handleEvent((KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R) || PolicyPreferences.getInstance().preferences.getBoolean("KSP_CROSS_PROFILE_RESPONSE_RECEIVED", false)) ? KPUEvent.SEND_CROSS_PROFILE_POLICY : KPUEvent.UPDATE_KES);
                return;
            }
            PolicyPreferences.getInstance().setFrameworkPolicyApplied(true);
            if (!deviceOwnerOpen) {
                sendReport();
            } else if (android.text.TextUtils.isEmpty(PolicyPreferences.getInstance().getCrossProfileReport())) {
                KPUUtils.handleEvent((KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R) || PolicyPreferences.getInstance().preferences.getBoolean("KSP_CROSS_PROFILE_RESPONSE_RECEIVED", false)) ? KPUEvent.SEND_CROSS_PROFILE_POLICY : KPUEvent.UPDATE_KES);
            }
        } else if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
            // Device-owner and app-separation policies are both run before either result is
            // checked.
            Integer doResult = Integer.valueOf(applyPoliciesForMode(kPUConfigurations, kPUConfigurations2, KPUConstants.POLICY_TARGET_MODE.DO_POLICY));
            Integer appSeparationResult = Integer.valueOf(applyPoliciesForMode(kPUConfigurations, kPUConfigurations2, KPUConstants.POLICY_TARGET_MODE.APPSEP_POLICY));
            if (kPUConfigurations2 != null && (!kPUConfigurations.getProfileId().equals(kPUConfigurations2.getProfileId()) || !kPUConfigurations.getTransactionTs().equals(kPUConfigurations2.getTransactionTs()))) {
                sameTransaction = 0;
            } else {
                sameTransaction = 1;
            }
            int doApplied = doResult.intValue() == 3 ? 1 : 0;
            int appSeparationApplied = appSeparationResult.intValue() == 3 ? 1 : 0;
            // The flow ends early only when neither set applied anything and the transaction is
            // unchanged.
            if (doApplied == 0 && appSeparationApplied == 0 && sameTransaction != 0) {
                if (PolicyPreferences.getInstance().getPolicySource() == KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                    // A device-owner result of 2 (no decisions) sends a null report.
                    KPUUtils.sendCrossProfileResponseWithPolicy(doResult.intValue() == 2 ? null : ReportManager.getInstance().updateCrossProfileReport(), false);
                } else {
                    UIManager.getInstance().showMessage(DeviceState.getContext().getResources().getString(R.string.msg_policies_already_updated));
                }
                KPUUtils.handleEventWithPayload(KPUEvent.KPU_COMPLETE, new ErrorParams.Builder(PolicyConstants.POLICY_BUNDLE_KEY).code(10000).build());
                return;
            }
            sendReport();
        }
    }

    /**
     * Returns runPolicyList's 1, 2 or 3, or 4 for an unhandled mode. Shared appliers come first
     * and mode-specific ones follow. AdvancedRestrictionPolicyApplier is always last.
     */
    public static int applyPoliciesForMode(KPUConfigurations kPUConfigurations, KPUConfigurations kPUConfigurations2, KPUConstants.POLICY_TARGET_MODE kPUConstants$POLICY_TARGET_MODE) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new FirewallPolicyApplier());
        arrayList.add(new PasswordPolicyApplier());
        arrayList.add(new PolicyApplier(10));
        arrayList.add(new OwnerPolicyApplier(0));
        arrayList.add(new PolicyApplier(7));
        arrayList.add(new ApplicationPolicyApplier());
        arrayList.add(new PolicyApplier(3));
        arrayList.add(new ReportPolicy());
        arrayList.add(new SharedPolicyApplier());
        arrayList.add(new CertificatePolicyApplier());
        arrayList.add(new AuditLogPolicyApplier());
        arrayList.add(new KeyMappingPolicyApplier());
        arrayList.add(new NPAPolicyApplier());
        arrayList.add(new VpnPolicyApplier());
        arrayList.add(new OwnerPolicyApplier(2));
        switch (kPUConstants$POLICY_TARGET_MODE) {
            case PO_POLICY: {
                // The previous policy is used even when disabled. The incoming one is replaced by
                // an empty default when missing or disabled. A disabled policy is therefore
                // compared as an empty one.
                ProfileOwnerPolicy poPolicy = (kPUConfigurations2 == null || kPUConfigurations2.getPoPolicy() == null) ? new ProfileOwnerPolicy() : kPUConfigurations2.getPoPolicy();
                ProfileOwnerPolicy poPolicy2 = (kPUConfigurations == null || kPUConfigurations.getPoPolicy() == null || !kPUConfigurations.getPoPolicy().getEnabled()) ? new ProfileOwnerPolicy() : kPUConfigurations.getPoPolicy();
                KpuLog.logInfo("PolicyManager", "@applyPOPolicies", false);
                ArrayList arrayList3 = new ArrayList();
                arrayList3.add(new PolicyApplier(5));
                arrayList3.add(new OwnerPolicyApplier(1));
                arrayList3.add(new PolicyApplier(4));
                arrayList.addAll(arrayList3);
                arrayList.add(new AdvancedRestrictionPolicyApplier());
                Iterator it2 = arrayList.iterator();
                while (it2.hasNext()) {
                    BasePolicyApplier basePolicyApplier2 = (BasePolicyApplier) it2.next();
                    // Each applier needs its mode and values before runPolicyList asks for its
                    // decisions.
                    basePolicyApplier2.setTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
                    basePolicyApplier2.applyValues(poPolicy2, poPolicy);
                }
                if (KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
                    // Unlike the profile-owner pair above, both configurations here fall back to
                    // an empty default when disabled.
                    DeviceOwnerPolicy doPolicy3 = (kPUConfigurations == null || kPUConfigurations.getDoPolicy() == null || !kPUConfigurations.getDoPolicy().getEnabled()) ? new DeviceOwnerPolicy() : kPUConfigurations.getDoPolicy();
                    DeviceOwnerPolicy doPolicy4 = (kPUConfigurations2 == null || kPUConfigurations2.getDoPolicy() == null || !kPUConfigurations2.getDoPolicy().getEnabled()) ? new DeviceOwnerPolicy() : kPUConfigurations2.getDoPolicy();
                    PasswordPolicy passwordPolicy = doPolicy3.getPasswordPolicy();
                    PasswordPolicy passwordPolicy2 = doPolicy4.getPasswordPolicy();
                    // Only reached when the incoming policy enforces a password change.
                    if (passwordPolicy != null && passwordPolicy.isPolicyEnabled() && passwordPolicy.getPasswordChangeConfig() != null && passwordPolicy.getPasswordChangeConfig().getChangeEnforce()) {
                        boolean delayApply = false;
                        // Delay when the previous policy did not also enforce a change.
                        if (passwordPolicy2 == null || !passwordPolicy2.isPolicyEnabled() || passwordPolicy2.getPasswordChangeConfig() == null || !passwordPolicy2.getPasswordChangeConfig().getChangeEnforce()) {
                            delayApply = true;
                        }
                        if (!delayApply) {
                            CategoryReport reportWithCategory = ReportManager.getInstance().getReportWithCategory("PASSWORD_CATEGORY");
                            // With enforcement unchanged, delay unless the stored report shows
                            // doPasswordChange succeeded.
                            if (reportWithCategory == null || !reportWithCategory.isPolicyAppliedSuccess("doPasswordChange")) {
                                delayApply = true;
                            } else {
                                delayApply = false;
                            }
                        }
                        if (delayApply) {
                            // Only ever set to true here. Nothing in this method clears it.
                            PolicyPreferences.getInstance().editor.putBoolean("KPU_FLOW_DELAY_POLICY_APPLY", true);
                            PolicyPreferences.getInstance().editor.apply();
                            KpuLog.logInfo("KPUUtils", "Password enforce is true and not applied successfully", false);
                        }
                    }
                }
                return runPolicyList(arrayList);
            }
            case DO_POLICY:
            case WPCOD_POLICY: {
                // Same rule as the profile-owner case: the previous policy is kept even when
                // disabled, the incoming one only when enabled.
                DeviceOwnerPolicy doPolicy = (kPUConfigurations2 == null || kPUConfigurations2.getDoPolicy() == null) ? new DeviceOwnerPolicy() : kPUConfigurations2.getDoPolicy();
                DeviceOwnerPolicy doPolicy2 = (kPUConfigurations == null || kPUConfigurations.getDoPolicy() == null || !kPUConfigurations.getDoPolicy().getEnabled()) ? new DeviceOwnerPolicy() : kPUConfigurations.getDoPolicy();
                KpuLog.logInfo("PolicyManager", "@applyDeviceSidePolicies for " + kPUConstants$POLICY_TARGET_MODE, false);
                ArrayList arrayList2 = new ArrayList();
                arrayList2.add(new BribeRexApplier());
                arrayList2.add(new DeviceSidePolicyApplier());
                arrayList2.add(new PolicyApplier(8));
                arrayList2.add(new PolicyApplier(0));
                arrayList2.add(new PolicyApplier(11));
                arrayList2.add(new NetworkModePolicyApplier());
                arrayList2.add(new PolicyApplier(9));
                arrayList2.add(new PolicyApplier(14));
                arrayList2.add(new PolicyApplier(2));
                arrayList2.add(new BatteryOptimizationPolicyApplier());
                arrayList2.add(new PolicyApplier(13));
                arrayList2.add(new PolicyApplier(6));
                arrayList2.add(new PolicyApplier(12));
                arrayList2.add(new PolicyApplier(1));
                arrayList2.add(new PeripheralPolicyApplier());
                arrayList2.add(new DeviceCustomizationPolicyApplier());
                arrayList.addAll(arrayList2);
                arrayList.add(new AdvancedRestrictionPolicyApplier());
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    BasePolicyApplier basePolicyApplier = (BasePolicyApplier) it.next();
                    // The passed mode is kept, so WPCOD shares the device-owner applier list but
                    // keeps its own target mode.
                    basePolicyApplier.setTargetMode(kPUConstants$POLICY_TARGET_MODE);
                    basePolicyApplier.applyValues(doPolicy2, doPolicy);
                }
                return runPolicyList(arrayList);
            }
            case APPSEP_POLICY: {
                AppSeparationPolicy appSeparationPolicy = (kPUConfigurations2 == null || kPUConfigurations2.getAppSeparationPolicy() == null) ? new AppSeparationPolicy() : kPUConfigurations2.getAppSeparationPolicy();
                AppSeparationPolicy appSeparationPolicy2 = (kPUConfigurations == null || kPUConfigurations.getAppSeparationPolicy() == null || !kPUConfigurations.getAppSeparationPolicy().getEnabled()) ? new AppSeparationPolicy() : kPUConfigurations.getAppSeparationPolicy();
                AppSeparationPolicyTask appSeparationTask = new AppSeparationPolicyTask();
                appSeparationTask.setTargetMode(kPUConstants$POLICY_TARGET_MODE);
                appSeparationTask.applyValues(appSeparationPolicy2, appSeparationPolicy);
                // The single task still goes through runPolicyList, so it yields the same 1, 2 or
                // 3 codes.
                return runPolicyList(Collections.singletonList(appSeparationTask));
            }
            default:
                // Callers here compare only against 3, so 4 counts as nothing applied.
                return 4;
        }
    }

    /**
     * Cross-profile application is switched off before the policies run. The outcome is one of
     * three: report when applied, SEND_REPORT when the framework policy was applied earlier, or
     * completion with code 10000.
     */
    public static void applyWpcodPolicies(KPUConfigurations kPUConfigurations, KPUConfigurations kPUConfigurations2) {
        PolicyPreferences.getInstance().editor.putBoolean("APPLY_CROSS_PROFILE_POLICIES", false);
        PolicyPreferences.getInstance().editor.apply();
        if (applyPoliciesForMode(kPUConfigurations, kPUConfigurations2, KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) == 3) {
            sendReport();
        } else if (PolicyPreferences.getInstance().preferences.getBoolean("KEY_FRAMEWORK_POLICY_APPLIED", false)) {
            KPUUtils.handleEvent(KPUEvent.SEND_REPORT);
        } else {
            KPUUtils.handleEventWithPayload(KPUEvent.KPU_COMPLETE, new ErrorParams.Builder(PolicyConstants.POLICY_BUNDLE_KEY).code(10000).build());
        }
    }

    /**
     * Lazily created under lock. The static methods never go through this instance.
     */
    public static PolicyManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new PolicyManager();
            }
            return instance;
        }
    }

    /**
     * On SDK 30 and up, only DeviceState.isFlagISet decides. Below that, the system property must
     * be true, cross-profile transfer must not be stopped, and either the device-owner policy is
     * enabled or a cross-profile policy is stored.
     */
    public static boolean isDeviceOwnerOpen() {
        if (KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
            return DeviceState.isFlagISet();
        }
        boolean deviceOwnerOpen = SemSystemProperties.getBoolean("persist.sys.knox.device_owner", false);
        KpuLog.info("PolicyManager", "Device owner is open == " + deviceOwnerOpen);
        return !PolicyPreferences.getInstance().isCrossProfileTransferStopped() && (ManagedConfigManager.getInstance().isPolicyEnabled(KPUConstants.OWNER_MODE.DO) || PolicyPreferences.getInstance().getCrossProfilePolicy() != null) && deviceOwnerOpen;
    }

    public static void sendReport() {
        Report report = ReportManager.getInstance().getReport();
        // Status is shown only when a report exists. SEND_REPORT is raised either way.
        if (report != null) {
            UIManager.getInstance().showStatus(report.getStatus());
        }
        KPUUtils.handleEvent(KPUEvent.SEND_REPORT);
    }

    public final void installKes() {
        CallbackAdapter callbackAdapter = new CallbackAdapter(14, this);
        KpuLog.logInfo("InstallManager", " Installing existing KES", false);
        new ApplicationPolicyWrapper(KPUConstants.POLICY_TARGET_MODE.PO_POLICY).installApp("com.sec.enterprise.knox.cloudmdm.smdms");
        // When a delay is required, the install continues through KESDelayWorker after 35000 ms
        // (35 s). Otherwise it continues at once via AppUpdateHandler with message 0 carrying the
        // package name.
        if (DownloadWorker.isInstallDelayRequired(DeviceState.getContext(), PolicyConstants.policyBundleVersion)) {
            WorkHandler.getInstance().scheduleWork(35000L, KPUConstants.WORK_REQUEST.KES_INSTALL_DELAY, null, KESDelayWorker.class);
        } else {
            Context context = DeviceState.getContext();
            Handler handler = new AppUpdateHandler(context, callbackAdapter);
            handler.sendMessage(Message.obtain(handler, 0, "com.sec.enterprise.knox.cloudmdm.smdms"));
        }
    }
}
