/*
 * Chooses and runs the policy appliers for the device's owner mode, then decides which report or
 * event follows. updatePolicies and applyWpcodPolicies call applyPoliciesForMode, which builds an
 * ordered applier list, gives each applier the current and previous policy for one target mode,
 * and passes the list to runPolicyList. The resulting code is 1, 2 or 3, or 4 for an unhandled
 * mode. Callers turn it into a report, a cross-profile event or a completion event with code
 * 10000. Flags kept in PolicyPreferences carry state between these steps. installKes separately
 * installs a package and then either delays or starts an update handler.
 */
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

public final class PolicyManager {
    public static PolicyManager instance;
    public static final Object lock = new Object();

    // Returns 2 when nothing has decisions, 1 when nothing changed, 3 when policies were applied
    public static int runPolicyList(List<? extends BasePolicyApplier> list) {
        int result;
        ArrayList arrayList = new ArrayList();
        boolean hasChanges = false;
        boolean hasDecisions = false;
        for (BasePolicyApplier basePolicyApplier : list) {
            // An applier whose decisions are all skips only has processSkippedDecisions called and
            // never counts toward the result.
            if (basePolicyApplier.hasNonSkipDecisions()) {
                hasDecisions = true;
                // Appliers are collected here but not applied yet, so every applier's change check
                // runs before any policy is applied.
                if (basePolicyApplier.isApplyRequired()) {
                    KpuLog.logInfo("PolicyManager", "Policy has changed for " + basePolicyApplier.getClass().getName(), false);
                    arrayList.add(basePolicyApplier);
                    hasChanges = true;
                }
            } else {
                basePolicyApplier.processSkippedDecisions();
            }
        }
        // The no-decisions case is checked first. For example, three appliers that are all
        // skip-only give 2, even though none of them changed.
        if (!hasDecisions) {
            result = 2;
        } else if (!hasChanges) {
            result = 1;
        } else {
            // The UI is put into the applying state before the first applyPolicy call. The flow
            // refresh is left out when the policy came from the cross-profile source.
            UIManager.getInstance().setState(KPUConstants.KPU_STATE.APPLYING_POLICIES);
            if (PolicyPreferences.getInstance().getPolicySource() != KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                UIManager.getInstance().refreshFlow();
            }
            // Changed appliers run in the order they were collected. That is the order
            // applyPoliciesForMode built them in.
            Iterator applierIterator = arrayList.iterator();
            while (applierIterator.hasNext()) {
                ((BasePolicyApplier) applierIterator.next()).applyPolicy();
            }
            result = 3;
        }
        return result;
    }

    public static void updatePolicies(KPUConfigurations currentConfig, KPUConfigurations previousConfig) {
        int sameTransaction;
        KPUConstants.OWNER_MODE ownerMode = DeviceState.getOwnerMode();
        KPUConstants.OWNER_MODE poMode = KPUConstants.OWNER_MODE.PO;
        if (ownerMode == poMode) {
            // The profile-owner path applies only PO-mode policies. The device-owner status is
            // stored as APPLY_CROSS_PROFILE_POLICIES for later steps.
            int applyPoliciesForMode = applyPoliciesForMode(currentConfig, previousConfig, KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
            boolean deviceOwnerOpen = isDeviceOwnerOpen();
            PolicyPreferences.getInstance().editor.putBoolean("APPLY_CROSS_PROFILE_POLICIES", deviceOwnerOpen);
            PolicyPreferences.getInstance().editor.apply();
            // A missing previous configuration counts as the same transaction
            if (previousConfig != null && (!currentConfig.getProfileId().equals(previousConfig.getProfileId()) || !currentConfig.getTransactionTs().equals(previousConfig.getTransactionTs()))) {
                sameTransaction = 0;
            } else {
                sameTransaction = 1;
            }
            // Only 3 counts as applied. Both 1 (no change) and 2 (no decisions) lead to the
            // "nothing new" handling below.
            int policiesApplied = applyPoliciesForMode == 3 ? 1 : 0;
            // Nothing applied within the same transaction: the framework flag is cleared. The flow
            // either ends with code 10000 or goes on to the cross-profile step when the device
            // owner is open.
            if (policiesApplied == 0 && sameTransaction != 0) {
                PolicyPreferences.getInstance().setFrameworkPolicyApplied(false);
                if (!deviceOwnerOpen) {
                    UIManager.getInstance().showMessage(DeviceState.getContext().getResources().getString(R.string.msg_policies_already_updated));
                    KPUUtils.handleEventWithPayload(KPUEvent.KPU_COMPLETE, new ErrorParams.Builder(PolicyConstants.POLICY_BUNDLE_KEY).code(10000).build());
                    return;
                }
                // SEND_CROSS_PROFILE_POLICY is chosen on SDK R or later, or once a cross-profile
                // response has been recorded. Otherwise the flow falls back to UPDATE_KES.
                KPUUtils.handleEvent((KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R) || PolicyPreferences.getInstance().preferences.getBoolean("KSP_CROSS_PROFILE_RESPONSE_RECEIVED", false)) ? KPUEvent.SEND_CROSS_PROFILE_POLICY : KPUEvent.UPDATE_KES);
                return;
            }
            // Reached when policies were applied or the profile id or transaction timestamp
            // differs from the previous config.
            PolicyPreferences.getInstance().setFrameworkPolicyApplied(true);
            if (!deviceOwnerOpen) {
                sendReport();
            } else if (android.text.TextUtils.isEmpty(PolicyPreferences.getInstance().getCrossProfileReport())) {
                KPUUtils.handleEvent((KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R) || PolicyPreferences.getInstance().preferences.getBoolean("KSP_CROSS_PROFILE_RESPONSE_RECEIVED", false)) ? KPUEvent.SEND_CROSS_PROFILE_POLICY : KPUEvent.UPDATE_KES);
            }
        } else if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
            // Both the DO and app-separation sets are always applied, one after the other. Each
            // gets its own result code.
            Integer doResult = Integer.valueOf(applyPoliciesForMode(currentConfig, previousConfig, KPUConstants.POLICY_TARGET_MODE.DO_POLICY));
            Integer appSeparationResult = Integer.valueOf(applyPoliciesForMode(currentConfig, previousConfig, KPUConstants.POLICY_TARGET_MODE.APPSEP_POLICY));
            // The transaction counts as the same when profile id and transaction timestamp both
            // match, or when there is no previous config.
            if (previousConfig != null && (!currentConfig.getProfileId().equals(previousConfig.getProfileId()) || !currentConfig.getTransactionTs().equals(previousConfig.getTransactionTs()))) {
                sameTransaction = 0;
            } else {
                sameTransaction = 1;
            }
            int doApplied = doResult.intValue() == 3 ? 1 : 0;
            int appSeparationApplied = appSeparationResult.intValue() == 3 ? 1 : 0;
            // The "already updated" path needs both results other than 3 and the same transaction.
            // A change in either set leads to sendReport.
            if (doApplied == 0 && appSeparationApplied == 0 && sameTransaction != 0) {
                if (PolicyPreferences.getInstance().getPolicySource() == KPUConstants.POLICY_SOURCE.CROSS_PROFILE) {
                    // For a cross-profile source, a DO result of 2 (no decisions) sends no report.
                    // Any other result sends a freshly updated cross-profile report.
                    KPUUtils.sendCrossProfileResponseWithPolicy(doResult.intValue() == 2 ? null : ReportManager.getInstance().updateCrossProfileReport(), false);
                } else {
                    UIManager.getInstance().showMessage(DeviceState.getContext().getResources().getString(R.string.msg_policies_already_updated));
                }
                KPUUtils.handleEventWithPayload(KPUEvent.KPU_COMPLETE, new ErrorParams.Builder(PolicyConstants.POLICY_BUNDLE_KEY).code(10000).build());
                return;
            }
            // Owner modes other than PO and DO fall through both branches and do nothing.
            sendReport();
        }
    }

    public static int applyPoliciesForMode(KPUConfigurations currentConfig, KPUConfigurations previousConfig, KPUConstants.POLICY_TARGET_MODE targetMode) {
        // These common appliers come first in every device-side list. Mode-specific appliers are
        // appended after them, and AdvancedRestrictionPolicyApplier always goes last.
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
        switch (targetMode) {
            case PO_POLICY: {
                // The previous PO policy is used whenever present. The current one is replaced by
                // an empty policy if it is missing or disabled, so disabling a policy compares an
                // empty policy against the old one.
                ProfileOwnerPolicy previousPoPolicy = (previousConfig == null || previousConfig.getPoPolicy() == null) ? new ProfileOwnerPolicy() : previousConfig.getPoPolicy();
                ProfileOwnerPolicy currentPoPolicy = (currentConfig == null || currentConfig.getPoPolicy() == null || !currentConfig.getPoPolicy().getEnabled()) ? new ProfileOwnerPolicy() : currentConfig.getPoPolicy();
                KpuLog.logInfo("PolicyManager", "@applyPOPolicies", false);
                ArrayList poAppliers = new ArrayList();
                poAppliers.add(new PolicyApplier(5));
                poAppliers.add(new OwnerPolicyApplier(1));
                poAppliers.add(new PolicyApplier(4));
                arrayList.addAll(poAppliers);
                arrayList.add(new AdvancedRestrictionPolicyApplier());
                Iterator applierIterator = arrayList.iterator();
                while (applierIterator.hasNext()) {
                    BasePolicyApplier basePolicyApplier = (BasePolicyApplier) applierIterator.next();
                    // The target mode is set before applyValues on every applier, since the values
                    // are given to each applier in that mode.
                    basePolicyApplier.setTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
                    basePolicyApplier.applyValues(currentPoPolicy, previousPoPolicy);
                }
                // On SDK R or later, the DO password policy is checked even in PO mode, to decide
                // whether the flow must delay applying policies.
                if (KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
                    DeviceOwnerPolicy currentDoPolicy = (currentConfig == null || currentConfig.getDoPolicy() == null || !currentConfig.getDoPolicy().getEnabled()) ? new DeviceOwnerPolicy() : currentConfig.getDoPolicy();
                    // Unlike the DO branch, the previous DO policy here counts only when it is
                    // enabled.
                    DeviceOwnerPolicy previousDoPolicy = (previousConfig == null || previousConfig.getDoPolicy() == null || !previousConfig.getDoPolicy().getEnabled()) ? new DeviceOwnerPolicy() : previousConfig.getDoPolicy();
                    PasswordPolicy currentPasswordPolicy = currentDoPolicy.getPasswordPolicy();
                    PasswordPolicy previousPasswordPolicy = previousDoPolicy.getPasswordPolicy();
                    if (currentPasswordPolicy != null && currentPasswordPolicy.isPolicyEnabled() && currentPasswordPolicy.getPasswordChangeConfig() != null && currentPasswordPolicy.getPasswordChangeConfig().getChangeEnforce()) {
                        boolean delayApply = false;
                        // A delay is needed when the current policy enforces a password change and
                        // the previous one did not, for example because it is newly enabled or has
                        // no change config.
                        if (previousPasswordPolicy == null || !previousPasswordPolicy.isPolicyEnabled() || previousPasswordPolicy.getPasswordChangeConfig() == null || !previousPasswordPolicy.getPasswordChangeConfig().getChangeEnforce()) {
                            delayApply = true;
                        }
                        if (!delayApply) {
                            CategoryReport reportWithCategory = ReportManager.getInstance().getReportWithCategory("PASSWORD_CATEGORY");
                            // If both enforce, the delay is still needed unless the
                            // PASSWORD_CATEGORY report records doPasswordChange as successfully
                            // applied. A missing report means delay.
                            if (reportWithCategory == null || !reportWithCategory.isPolicyAppliedSuccess("doPasswordChange")) {
                                delayApply = true;
                            } else {
                                delayApply = false;
                            }
                        }
                        if (delayApply) {
                            // Only sets the flag. Nothing in this method clears it.
                            PolicyPreferences.getInstance().editor.putBoolean("KPU_FLOW_DELAY_POLICY_APPLY", true);
                            PolicyPreferences.getInstance().editor.apply();
                            KpuLog.logInfo("KPUUtils", "Password enforce is true and not applied successfully", false);
                        }
                    }
                }
                return runPolicyList(arrayList);
            }
            // DO and WPCOD share one applier set. The actual targetMode is passed to each applier,
            // so the appliers can tell the two modes apart.
            case DO_POLICY:
            case WPCOD_POLICY: {
                // As in the PO branch, only the current policy is replaced when disabled. The
                // previous one is used as stored.
                DeviceOwnerPolicy previousDoPolicy = (previousConfig == null || previousConfig.getDoPolicy() == null) ? new DeviceOwnerPolicy() : previousConfig.getDoPolicy();
                DeviceOwnerPolicy currentDoPolicy = (currentConfig == null || currentConfig.getDoPolicy() == null || !currentConfig.getDoPolicy().getEnabled()) ? new DeviceOwnerPolicy() : currentConfig.getDoPolicy();
                KpuLog.logInfo("PolicyManager", "@applyDeviceSidePolicies for " + targetMode, false);
                ArrayList deviceAppliers = new ArrayList();
                deviceAppliers.add(new BribeRexApplier());
                deviceAppliers.add(new DeviceSidePolicyApplier());
                deviceAppliers.add(new PolicyApplier(8));
                deviceAppliers.add(new PolicyApplier(0));
                deviceAppliers.add(new PolicyApplier(11));
                deviceAppliers.add(new NetworkModePolicyApplier());
                deviceAppliers.add(new PolicyApplier(9));
                deviceAppliers.add(new PolicyApplier(14));
                deviceAppliers.add(new PolicyApplier(2));
                deviceAppliers.add(new BatteryOptimizationPolicyApplier());
                deviceAppliers.add(new PolicyApplier(13));
                deviceAppliers.add(new PolicyApplier(6));
                deviceAppliers.add(new PolicyApplier(12));
                deviceAppliers.add(new PolicyApplier(1));
                deviceAppliers.add(new PeripheralPolicyApplier());
                deviceAppliers.add(new DeviceCustomizationPolicyApplier());
                arrayList.addAll(deviceAppliers);
                arrayList.add(new AdvancedRestrictionPolicyApplier());
                Iterator applierIterator = arrayList.iterator();
                while (applierIterator.hasNext()) {
                    BasePolicyApplier basePolicyApplier = (BasePolicyApplier) applierIterator.next();
                    basePolicyApplier.setTargetMode(targetMode);
                    basePolicyApplier.applyValues(currentDoPolicy, previousDoPolicy);
                }
                return runPolicyList(arrayList);
            }
            // App separation uses a single task instead of the applier list, and runs it through
            // runPolicyList on its own.
            case APPSEP_POLICY: {
                AppSeparationPolicy previousAppSeparationPolicy = (previousConfig == null || previousConfig.getAppSeparationPolicy() == null) ? new AppSeparationPolicy() : previousConfig.getAppSeparationPolicy();
                AppSeparationPolicy currentAppSeparationPolicy = (currentConfig == null || currentConfig.getAppSeparationPolicy() == null || !currentConfig.getAppSeparationPolicy().getEnabled()) ? new AppSeparationPolicy() : currentConfig.getAppSeparationPolicy();
                AppSeparationPolicyTask appSeparationTask = new AppSeparationPolicyTask();
                appSeparationTask.setTargetMode(targetMode);
                appSeparationTask.applyValues(currentAppSeparationPolicy, previousAppSeparationPolicy);
                return runPolicyList(Collections.singletonList(appSeparationTask));
            }
            default:
                // 4 is never 3, so updatePolicies treats an unhandled mode as "nothing applied".
                return 4;
        }
    }

    public static void applyWpcodPolicies(KPUConfigurations currentConfig, KPUConfigurations previousConfig) {
        // The cross-profile flag is cleared before applying, so WPCOD runs never leave it set.
        PolicyPreferences.getInstance().editor.putBoolean("APPLY_CROSS_PROFILE_POLICIES", false);
        PolicyPreferences.getInstance().editor.apply();
        // Applied changes show the report status and send it. Otherwise a report is still sent,
        // without status, if framework policies were applied earlier. Failing that, the flow
        // completes with code 10000.
        if (applyPoliciesForMode(currentConfig, previousConfig, KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY) == 3) {
            sendReport();
        } else if (PolicyPreferences.getInstance().preferences.getBoolean("KEY_FRAMEWORK_POLICY_APPLIED", false)) {
            KPUUtils.handleEvent(KPUEvent.SEND_REPORT);
        } else {
            KPUUtils.handleEventWithPayload(KPUEvent.KPU_COMPLETE, new ErrorParams.Builder(PolicyConstants.POLICY_BUNDLE_KEY).code(10000).build());
        }
    }

    public static PolicyManager getInstance() {
        // The lock makes lazy creation happen once even when several threads call at the same
        // time.
        synchronized (lock) {
            if (instance == null) {
                instance = new PolicyManager();
            }
            return instance;
        }
    }

    public static boolean isDeviceOwnerOpen() {
        // From SDK R onward, the answer comes only from DeviceState's flag, without the property
        // or preference checks below.
        if (KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
            return DeviceState.isFlagISet();
        }
        boolean deviceOwnerOpen = SemSystemProperties.getBoolean("persist.sys.knox.device_owner", false);
        KpuLog.info("PolicyManager", "Device owner is open == " + deviceOwnerOpen);
        // All three must hold: cross-profile transfer is not stopped, a DO policy is enabled or a
        // cross-profile policy is stored, and the system property is true. The log above shows
        // only the property.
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
        // The install request is issued first. Then either a work request is scheduled 35000 ms
        // later, or the same package is posted at once to AppUpdateHandler.
        new ApplicationPolicyWrapper(KPUConstants.POLICY_TARGET_MODE.PO_POLICY).installApp("com.sec.enterprise.knox.cloudmdm.smdms");
        if (DownloadWorker.isInstallDelayRequired(DeviceState.getContext(), PolicyConstants.policyBundleVersion)) {
            WorkHandler.getInstance().scheduleWork(35000L, KPUConstants.WORK_REQUEST.KES_INSTALL_DELAY, null, KESDelayWorker.class);
        } else {
            Context context = DeviceState.getContext();
            Handler handler = new AppUpdateHandler(context, callbackAdapter);
            // Message what is 0 and its obj is the package name. The handler reports back through
            // callbackAdapter, which is used only on this path.
            handler.sendMessage(Message.obtain(handler, 0, "com.sec.enterprise.knox.cloudmdm.smdms"));
        }
    }
}
