/*
 * Handles two broadcast actions that report the outcome of a certificate install, tracking pending
 * aliases in persisted string sets and acting when those sets drain. For a UCM install, a
 * successful alias is removed from two pending sets; once the VPN set is empty and the
 * applier-running flag is not set, the VPN policy is re-applied from the stored configurations,
 * and when both sets are empty the related keys are removed. For SCEP provisioning, a successful
 * alias moves from the pending set to a succeeded set, and the UCM category report is rewritten
 * with a sorted per-alias summary. The SCEP keys are removed once nothing is pending. Each branch
 * returns early unless its request flag is set, so broadcasts that arrive after cleanup are
 * ignored.
 */
package com.samsung.android.knox.kpu.agent.knsconfigurator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.kpu.util.KpuLog;
import app.event.KPUUtils;
import app.vpn.VpnPolicyApplier;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.report.RxBus;
import com.samsung.android.knox.kpu.agent.report.UpdateReportEvent;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps no state of its own: every decision reads from and writes back to the shared
 * PolicyPreferences store, so progress survives across separate broadcasts.
 */
public class KNSConfiguratorRequestReceiver extends BroadcastReceiver {
    private static final String TAG = "KNSConfiguratorRequestReceiver";

    /**
     * Dispatches on the intent action; any action other than the two compared below falls through
     * and nothing happens.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Both checks are needed because the action is compared with equals further down, which
        // would throw on a null action.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        KpuLog.logInfo(TAG, "@onReceive-" + intent.getAction(), false);
        // UCM branch: one broadcast arrives per installed certificate, and each one updates the
        // pending sets until they are empty.
        if (intent.getAction().equals("com.samsung.android.knox.kns.intent.action.UCM_CERT_INSTALL_REQUEST_RECEIVED")) {
            // The request flag is cleared again by the cleanup step at the end of this branch.
            // Broadcasts that arrive when no request is outstanding are therefore dropped before
            // any set is touched.
            if (!PolicyPreferences.getInstance().preferences.getBoolean("KPU_BSI_REQUEST_VPN_INSTALL_CERTIFICATE_KEY", false)) {
                KpuLog.logInfo(TAG, "getRequestInstallVpnAndAppsCertificate is FALSE", false);
                return;
            }
            // The extra may carry a path-like value; only the part after the last slash is
            // compared against the stored aliases.
            String installedVpnCertAlias = intent.getStringExtra("installed_cert_alias");
            String simpleAlias = null;
            String[] aliasArray;
            if (installedVpnCertAlias != null) {
                // For example, "user/vpn_ca" splits into ["user", "vpn_ca"], giving "vpn_ca". A
                // value with no slash is used whole, and a trailing slash leaves no empty final
                // element because split drops trailing empty strings.
                aliasArray = installedVpnCertAlias.split("/");
                simpleAlias = aliasArray[aliasArray.length - 1];
            }
            // A missing extra defaults to false, so it is handled the same way as a reported
            // installation failure.
            boolean installedCertResult = intent.getBooleanExtra("installed_cert_result", false);

            // Copies, because the sets returned by SharedPreferences must not be modified
            Set<String> ucmAliasList = new HashSet<>(PolicyPreferences.getInstance().preferences
                    .getStringSet("KPU_BSI_ALIASES_FOR_INSTALL_UCM_CERTIFICATE_KEY", new HashSet<>()));
            // The second pending set is the one that gates the VPN re-apply below; the first only
            // gates the final cleanup.
            Set<String> vpnAliasList = new HashSet<>(PolicyPreferences.getInstance().preferences
                    .getStringSet("KPU_BSI_ALIASES_FOR_SUCCEEDED_ALL_CERTIFICATE_KEY", new HashSet<>()));
            // Read once here, so a flag change made while this method runs does not affect the
            // decisions below.
            boolean isVpnPolicyRunningState = PolicyPreferences.getInstance().preferences
                    .getBoolean("KPU_BSI_REQUEST_VPN_APPLIER_IS_RUNNING_KEY", false);

            KpuLog.logInfo(TAG,
                    "installedVpnCertAlias = " + installedVpnCertAlias
                            + ", simpleAlias = " + simpleAlias
                            + ", installedCertResult = " + installedCertResult
                    , false);
            KpuLog.logInfo(TAG,
                    "Before :: ucmAliasList = " + ucmAliasList.toString()
                            + ", vpnAliasList = " + vpnAliasList.toString()
                    , false);

            // These two checks only log. An alias that is unknown or null still goes on to the
            // result handling, where it simply matches nothing.
            if(ucmAliasList.isEmpty() || !ucmAliasList.contains(simpleAlias)) {
                KpuLog.logInfo(TAG, "ucmAliasList is EMPTY or invalid alias!", false);
            }
            if(vpnAliasList.isEmpty() || !vpnAliasList.contains(simpleAlias)) {
                KpuLog.logInfo(TAG, "vpnAliasList is EMPTY or invalid alias!", false);
            }

            if(!installedCertResult) {
                // If the installation failed, the alias is not removed from the list.
                KpuLog.logInfo(TAG, "Certificate installation failed for alias: " + simpleAlias, false);
            } else if(!TextUtils.isEmpty(simpleAlias)) {
                // Each set is written back only if it actually changed. The local copies remain
                // the values used for every later decision in this method.
                if (vpnAliasList.contains(simpleAlias)) {
                    vpnAliasList.remove(simpleAlias);
                    PolicyPreferences.getInstance().editor
                            .putStringSet("KPU_BSI_ALIASES_FOR_SUCCEEDED_ALL_CERTIFICATE_KEY", vpnAliasList).apply();
                }
                if (ucmAliasList.contains(simpleAlias)) {
                    ucmAliasList.remove(simpleAlias);
                    PolicyPreferences.getInstance().editor
                            .putStringSet("KPU_BSI_ALIASES_FOR_INSTALL_UCM_CERTIFICATE_KEY", ucmAliasList).apply();
                }
                // After the removals above, the alias is absent from both sets, so this message is
                // logged whenever the running flag is set and the install succeeded.
                if (isVpnPolicyRunningState && (!vpnAliasList.contains(simpleAlias) && !ucmAliasList.contains(simpleAlias))) {
                    KpuLog.logInfo(TAG, "This certificate may have been installed by the user. Alias removed in failed cert list.", false);
                }
            }

            // Read back only for the log line; decisions below use the local copies.
            Set<String> ucmAliasListAfter = PolicyPreferences.getInstance().preferences
                    .getStringSet("KPU_BSI_ALIASES_FOR_INSTALL_UCM_CERTIFICATE_KEY", new HashSet<>());
            Set<String> vpnAliasListAfter = PolicyPreferences.getInstance().preferences
                    .getStringSet("KPU_BSI_ALIASES_FOR_SUCCEEDED_ALL_CERTIFICATE_KEY", new HashSet<>());
            KpuLog.logInfo(TAG,
                    "After :: ucmAliasList = " + ucmAliasListAfter.toString()
                            + ", vpnAliasList = " + vpnAliasListAfter.toString()
                            + ", isVpnPolicyRunningState = " + isVpnPolicyRunningState
                    , false);

            // The re-apply happens only when no applier run is flagged and the VPN set is empty.
            // That includes the broadcast that removes the last alias, and also a broadcast whose
            // alias was never in an already empty set.
            if (!isVpnPolicyRunningState && vpnAliasList.isEmpty()) {
                // Any stored value other than "DO", ignoring case, takes the profile-owner path.
                String targetMode = PolicyPreferences.getInstance().preferences.getString("KPU_TARGET_MODE_KEY", "DO");
                KpuLog.infoFormatted(TAG, "reApplyVpnApplier", "targetMode = " + targetMode);
                try {
                    KPUConfigurations newPolicy = KPUUtils.getConfigurations();
                    KPUConfigurations curPolicy = KPUUtils.getReapplyConfigurations();
                    BaseOwnerPolicy newOwnerPolicy;
                    BaseOwnerPolicy curOwnerPolicy;
                    if ("DO".equalsIgnoreCase(targetMode)) {
                        // When the re-apply configuration or its owner section is missing, an
                        // empty policy of the matching owner type is used instead.
                        newOwnerPolicy = (curPolicy != null && curPolicy.getDoPolicy() != null) ? curPolicy.getDoPolicy() : new DeviceOwnerPolicy();
                        // This value is taken from getConfigurations only when its owner section
                        // is present and enabled; otherwise an empty policy of the matching type
                        // is used. It is passed first to applyValues.
                        curOwnerPolicy = (newPolicy != null && newPolicy.getDoPolicy() != null && newPolicy.getDoPolicy().getEnabled()) ? newPolicy.getDoPolicy() : new DeviceOwnerPolicy();
                    } else {
                        newOwnerPolicy = (curPolicy != null && curPolicy.getPoPolicy() != null) ? curPolicy.getPoPolicy() : new ProfileOwnerPolicy();
                        curOwnerPolicy = (newPolicy != null && newPolicy.getPoPolicy() != null && newPolicy.getPoPolicy().getEnabled()) ? newPolicy.getPoPolicy() : new ProfileOwnerPolicy();
                    }
                    VpnPolicyApplier vpnApplier = new VpnPolicyApplier();
                    // The applier's mode follows the same "DO" test as the policy selection above,
                    // so the mode and the owner-policy types always agree.
                    vpnApplier.setTargetMode("DO".equalsIgnoreCase(targetMode) ? KPUConstants.POLICY_TARGET_MODE.DO_POLICY : KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
                    vpnApplier.applyValues(curOwnerPolicy, newOwnerPolicy);
                    KpuLog.infoAndWrite("VpnPolicyApplier", "applyVpnForBSI", "Re-apply vpn policy");
                    vpnApplier.applyPolicy();
                } catch (Throwable e) {
                    KpuLog.infoFormatted(TAG, "reApplyVpnApplier", e.getMessage());
                    e.printStackTrace();
                }
            } else {
                // This is reached either because aliases remain pending or because the running
                // flag is set with an empty VPN set; the message tells the two cases apart.
                String resultMsg = !vpnAliasList.isEmpty() ? "Wait until the remaining certificate installation is complete" : "All certificate installations are completed but vpn policy is still running.";
                KpuLog.logInfo(TAG, resultMsg, false);
            }

            // Both local sets must be empty. A failed install leaves its alias in place and blocks
            // cleanup until a later success for that alias arrives.
            if(ucmAliasList.isEmpty() && vpnAliasList.isEmpty()) {
                KpuLog.logInfo(TAG, "All certificate installations are completed", false);
                KpuLog.logInfo(TAG, "clearUcmPreferences", false);
                // Reset
                PolicyPreferences.getInstance().editor
                        .putBoolean("KPU_BSI_REQUEST_VPN_INSTALL_CERTIFICATE_KEY", false).apply();
                PolicyPreferences.getInstance().editor
                        .putStringSet("KPU_BSI_ALIASES_FOR_INSTALL_UCM_CERTIFICATE_KEY", new HashSet<>()).apply();
                // The removals accumulate on one editor object and are committed together by the
                // apply at the end of the chain. Afterwards, reads fall back to their defaults:
                // false for the flag and an empty set for the aliases.
                SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
                try {
                    editor.remove("KPU_BSI_REQUEST_VPN_INSTALL_CERTIFICATE_KEY");
                    editor.remove("KPU_BSI_ALIASES_FOR_INSTALL_UCM_CERTIFICATE_KEY");
                    editor.remove("KPU_BSI_ALIASES_FOR_SUCCEEDED_ALL_CERTIFICATE_KEY").apply();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else if (intent.getAction().equals("com.samsung.android.knox.kns.intent.action.SCEP_PROVISIONING_REQUEST_RECEIVED")) {
            if(!PolicyPreferences.getInstance().preferences.getBoolean("KPU_BSI_REQUEST_SCEP_PROVISIONING_KEY", false)) {
                KpuLog.logInfo(TAG, "getRequestScepProvisioning is FALSE", false);
                return;
            }
            String installedScepCertAlias = intent.getStringExtra("installed_cert_alias");
            // As above, a missing result extra counts as a failure.
            boolean installedCertResult = intent.getBooleanExtra("installed_cert_result", false);
            // Copy, because the set returned by SharedPreferences must not be modified
            Set<String> aliasList = new HashSet<>(PolicyPreferences.getInstance().preferences
                    .getStringSet("KPU_BSI_ALIAS_FOR_INSTALL_SCEP_CERTIFICATE_KEY", new HashSet<>()));

            KpuLog.logInfo(TAG,
                    "installedScepCertAlias = " + installedScepCertAlias
                            + ", installedCertResult = " + installedCertResult
                    , false);
            KpuLog.logInfo(TAG, "Before :: aliasList = " + aliasList.toString(), false);

            // Only an alias that is still pending is processed. Null, empty and already-handled
            // aliases skip both the report update and the cleanup.
            if(!aliasList.isEmpty() && aliasList.contains(installedScepCertAlias)) {
                if(!installedCertResult) {
                    // If the installation failed, the alias is not removed from the list.
                    KpuLog.logInfo(TAG, "Certificate installation failed for alias: " + installedScepCertAlias, false);
                } else if(!TextUtils.isEmpty(installedScepCertAlias) && !aliasList.isEmpty()) {
                    // The succeeded set is copied because the returned set must not be changed.
                    // The alias is added there before it is removed from the pending set, so the
                    // report below sees it as SUCCESS.
                    Set<String> succeededAliasSet = new HashSet<>(PolicyPreferences.getInstance().preferences
                            .getStringSet("KPU_BSI_ALIASES_FOR_SUCCEEDED_SCEP_CERTIFICATE_KEY", new HashSet<>()));
                    succeededAliasSet.add(installedScepCertAlias);
                    PolicyPreferences.getInstance().editor
                            .putStringSet("KPU_BSI_ALIASES_FOR_SUCCEEDED_SCEP_CERTIFICATE_KEY", succeededAliasSet).apply();
                    aliasList.remove(installedScepCertAlias);
                    PolicyPreferences.getInstance().editor
                            .putStringSet("KPU_BSI_ALIAS_FOR_INSTALL_SCEP_CERTIFICATE_KEY", aliasList).apply();
                }

                // The report key depends on the target mode, which defaults to "DO" and therefore
                // to the device-owner key.
                String policyKeyValue = "poUcmPolicyDevLock";
                String targetMode = PolicyPreferences.getInstance().preferences.getString("KPU_TARGET_MODE_KEY", "DO");
                if("DO".equalsIgnoreCase(targetMode)) {
                    policyKeyValue = "doUcmPolicyDevLock";
                }
                KpuLog.infoFormatted(TAG, "updateScepProvisionReport", "key = " + policyKeyValue);
                // The category report is created fresh if none is stored yet. The existing key
                // entry is removed here so it can be re-added with the new status and message at
                // the end.
                CategoryReport policyCategoryReport = ReportManager.getInstance().getReportWithCategory("UCM_CATEGORY");
                if (policyCategoryReport == null) {
                    policyCategoryReport = new CategoryReport();
                }
                KeyReport policyKeyReport = policyCategoryReport.getKeyReport(policyKeyValue);
                if (policyKeyReport != null)
                    policyCategoryReport.removeKeyFromReport(policyKeyValue);
                else
                    policyKeyReport = new KeyReport();
                // A previous results block is cut out so it does not pile up on repeated
                // broadcasts. For example, "Applied [Provisioning Results: a : SUCCESS]" becomes
                // "Applied ", and the new block is then appended to that text.
                String originalMsg = policyKeyReport.getMessage() == null ? "" : policyKeyReport.getMessage();
                if (originalMsg.contains("[Provisioning Results: ")) {
                    int start = originalMsg.indexOf("[Provisioning Results: ");
                    int end = originalMsg.indexOf("]", start + 1 );
                    String needTobeRemoved = originalMsg.substring(start, end + 1);
                    originalMsg = originalMsg.replace(needTobeRemoved, "");
                }
                KpuLog.infoFormatted(TAG, "updateScepProvisionReport", "resultMsg = " + originalMsg);
                StringBuilder sbOriginalMsg = new StringBuilder(originalMsg);
                StringBuilder sbScepResult = new StringBuilder();

                // Sorting with a TreeSet gives a stable alphabetical order in the message,
                // whatever order the hash set holds.
                Set<String> succeededAliasSet = PolicyPreferences.getInstance().preferences
                        .getStringSet("KPU_BSI_ALIASES_FOR_SUCCEEDED_SCEP_CERTIFICATE_KEY", new HashSet<>());
                TreeSet<String> succeededAlias = new TreeSet<>(succeededAliasSet);
                KpuLog.infoFormatted(TAG, "updateScepProvisionReport", "succeededAlias = " + succeededAlias.toString());
                // The first alias written opens the block and later ones are separated by a comma.
                // With succeeded {b, a} and pending {c}, the result is "[Provisioning Results: a :
                // SUCCESS, b : SUCCESS, c : FAILURE]".
                for (String alias : succeededAlias) {
                    if (!TextUtils.isEmpty(sbScepResult.toString())) {
                        KpuLog.infoFormatted(TAG, "updateScepProvisionReport", "sbScepResult is not empty, so add DELIMITER COMMA");
                        sbScepResult.append(", ");
                    } else {
                        sbScepResult.append("[Provisioning Results: ");
                        KpuLog.infoFormatted(TAG, "updateScepProvisionReport", "sbScepResult is empty");
                    }
                    sbScepResult.append(alias + " : SUCCESS");
                }
                // Aliases still pending are listed as FAILURE. This covers both reported failures
                // and certificates whose broadcast has not arrived yet.
                Set<String> requestedAliasSet = PolicyPreferences.getInstance().preferences
                        .getStringSet("KPU_BSI_ALIAS_FOR_INSTALL_SCEP_CERTIFICATE_KEY", new HashSet<>());
                TreeSet<String> failedAlias = new TreeSet<>(requestedAliasSet);
                KpuLog.infoFormatted(TAG, "updateScepProvisionReport", "requestedAlias = " + failedAlias.toString());
                for (String alias : failedAlias) {
                    if (!TextUtils.isEmpty(sbScepResult.toString())) {
                        sbScepResult.append(", ");
                    } else {
                        sbScepResult.append("[Provisioning Results: ");
                        KpuLog.infoFormatted(TAG, "updateScepProvisionReport", "sbScepResult is empty");
                    }
                    sbScepResult.append(alias + " : FAILURE");
                }
                sbScepResult.append("]");
                sbOriginalMsg.append(sbScepResult);

                // The key report gets status 1 and a true policy status only when nothing is
                // pending. Otherwise it gets status 2 and false, and the category is saved with
                // POLICY_FAILURE.
                KPUConstants.KPU_STATUS kpuStatus = KPUConstants.KPU_STATUS.POLICY_FAILURE;
                if (failedAlias.isEmpty()) {
                    policyKeyReport.setReportStatus(1);
                    policyKeyReport.setPolicyStatus(true);
                    kpuStatus = KPUConstants.KPU_STATUS.SUCCESS;
                } else {
                    policyKeyReport.setReportStatus(2);
                    policyKeyReport.setPolicyStatus(false);
                }
                policyKeyReport.setMessage(sbOriginalMsg.toString());

                // The key entry is put back under the same mode-specific key. The category is then
                // saved, the manager's status is reset, and an UpdateReportEvent is posted, in
                // that order.
                policyCategoryReport.setKeyReport(policyKeyValue, policyKeyReport);
                ReportManager.getInstance().saveReportWithCategory("UCM_CATEGORY", policyCategoryReport, kpuStatus);
                ReportManager.getInstance().resetStatus();
                RxBus.getInstance().post(new UpdateReportEvent());

                Set<String> remainingAliasSet = PolicyPreferences.getInstance().preferences
                        .getStringSet("KPU_BSI_ALIAS_FOR_INSTALL_SCEP_CERTIFICATE_KEY", new HashSet<>());
                Set<String> aliases = PolicyPreferences.getInstance().preferences
                        .getStringSet("KPU_BSI_ALIASES_FOR_SUCCEEDED_SCEP_CERTIFICATE_KEY", new HashSet<>());
                KpuLog.logInfo(TAG,
                        "After :: aliasList = " + remainingAliasSet.toString()
                                + ", succeededAlias = " + aliases.toString()
                        , false);

                // The local pending copy decides cleanup. Because the set must empty out first,
                // the report has already been written without any FAILURE entries by this point.
                if(aliasList.isEmpty()) {
                    KpuLog.logInfo(TAG, "All certificate installations are completed. Remove all SCEP related preferences.", false);
                    KpuLog.logInfo(TAG, "clearScepPreferences", false);
                    // Reset
                    PolicyPreferences.getInstance().editor
                            .putBoolean("KPU_BSI_REQUEST_SCEP_PROVISIONING_KEY", false).apply();
                    PolicyPreferences.getInstance().editor
                            .putStringSet("KPU_BSI_ALIAS_FOR_INSTALL_SCEP_CERTIFICATE_KEY", new HashSet<>()).apply();
                    PolicyPreferences.getInstance().editor
                            .putStringSet("KPU_BSI_ALIASES_FOR_SUCCEEDED_SCEP_CERTIFICATE_KEY", new HashSet<>()).apply();
                    // Same pattern as the UCM cleanup: all three removals go through one editor
                    // and are committed together by the final apply, so later broadcasts hit the
                    // early return on the request flag.
                    SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
                    try {
                        editor.remove("KPU_BSI_REQUEST_SCEP_PROVISIONING_KEY");
                        editor.remove("KPU_BSI_ALIAS_FOR_INSTALL_SCEP_CERTIFICATE_KEY");
                        editor.remove("KPU_BSI_ALIASES_FOR_SUCCEEDED_SCEP_CERTIFICATE_KEY").apply();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    KpuLog.logInfo(TAG, "Wait until the remaining certificate installation is complete.", false);
                }
            } else {
                // An alias that is not pending changes nothing; the preferences and the report are
                // left exactly as they were.
                KpuLog.logInfo(TAG, "aliasList is EMPTY or invalid alias!", false);
            }
        }
    }
}
