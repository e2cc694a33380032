/*
 * Applies the UCM policy for a device-owner or profile-owner target, handling two keys in turn:
 * the credential storage plugin and the plugin enforced as the device lock. setTargetMode must run
 * first to choose the key names. applyValues then turns the current and previous policies into a
 * decision per key, and applyPolicy acts on each key as IDLE, APPLY or REVOKE before saving one
 * category report. Applying finds and manages the plugin's storage, allows apps and aliases, and
 * installs and provisions certificates; for the device lock it also enforces the plugin with PIN
 * properties. Revoking or disabling lifts that enforcement and unmanages the storage.
 */
package app.ucm.cert;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.util.Base64;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.CertProvisionConfig;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPluginConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.ucm.configurator.CredentialStorage;
import com.samsung.android.knox.ucm.core.UniversalCredentialUtil;
import com.samsung.android.knox.zt.KnoxZtManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import app.event.KPUUtils;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy.ApplicationPolicyWrapper;
import app.policy2.BasePolicyApplier;

/**
 * Applies the UCM policy: the credential storage plugin and the plugin used as the device lock.
 * For each, the plugin's storage is managed, the apps allowed to use it and its certificate
 * aliases are set, its certificates are installed and its certificates provisioned (for the
 * device lock plugin by the KNS configurator); the device lock plugin is also enforced as the lock
 * type with its PIN properties. A plugin not installed yet is applied again once it is
 * (POLICY_TYPE.UCM_CATEGORY).
 */
public final class ReportPolicy extends BasePolicyApplier {
    private static final String TAG = "UCMPolicyApplier";

    /**
     * Set by applyValues; null when the policy object is null. APPLY reads currentPolicy and
     * REVOKE reads previousPolicy.
     */
    public UcmPolicy currentPolicy;
    public UcmPolicy previousPolicy;
    /**
     * The three key names are null until setTargetMode runs, so it has to be called before
     * applyValues and applyPolicy.
     */
    public String policyKey;
    public String pluginKey;
    public String devLockKey;
    // Report code of the last configureStorage error
    private int failureCode;

    /**
     * The permission added here is what checkOwnerPermissions tests at the start of applyPolicy.
     */
    public ReportPolicy() {
        categoryName = "UCM_CATEGORY";
        initializeReport();
        ownerPermissions.add("com.samsung.android.knox.permission.KNOX_UCM_MGMT");
    }

    /**
     * A device-owner or WPCOD target uses the do* keys and fills deviceKeys; any other target uses
     * the po* keys and fills profileKeys. Both plugin keys are added to apiList either way.
     */
    @Override
    public final void setTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        super.setTargetMode(mode);
        if (isDeviceOrWpcodTarget()) {
            policyKey = "doUcmPolicy";
            pluginKey = UcmPolicy.DO_UCM_PLUGIN_BUNDLE_KEY;
            devLockKey = UcmPolicy.DO_UCM_DEV_LOCK_BUNDLE_KEY;
            deviceKeys = new String[]{pluginKey, devLockKey};
        } else {
            policyKey = "poUcmPolicy";
            pluginKey = UcmPolicy.PO_UCM_PLUGIN_BUNDLE_KEY;
            devLockKey = UcmPolicy.PO_UCM_DEV_LOCK_BUNDLE_KEY;
            profileKeys = new String[]{pluginKey, devLockKey};
        }
        Collections.addAll(apiList, pluginKey, devLockKey);
    }

    @Override
    public final void applyValues(Object currentPolicyObject, Object prevPolicyObject) {
        KpuLog.logInfo(TAG, "@setPolicyData", false);
        currentPolicy = currentPolicyObject != null ? ((BaseOwnerPolicy) currentPolicyObject).getUcmPolicy() : null;
        previousPolicy = prevPolicyObject != null ? ((BaseOwnerPolicy) prevPolicyObject).getUcmPolicy() : null;
        // Fills decisionMap with an operation for each key by comparing the two policies, which
        // applyPlugin reads later.
        generateDecisionMapping(currentPolicy, previousPolicy, categoryReport);
        // An entry under the whole-policy key (doUcmPolicy or poUcmPolicy) is removed and the
        // report saved at once, so that entry is not carried into the saved report.
        if (categoryReport.getKeyReport(policyKey) != null) {
            categoryReport.removeKeyFromReport(policyKey);
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
    }

    /**
     * Without the UCM permission no plugin is touched and the denial is reported under the
     * whole-policy key.
     */
    @Override
    public final void applyPolicy() {
        KpuLog.logInfo(TAG, "@apply", false);
        if (!checkOwnerPermissions()) {
            reportPermissionDenied(policyKey, "com.samsung.android.knox.permission.KNOX_UCM_MGMT");
            return;
        }
        // The storage plugin is handled before the device lock plugin, and the report is saved
        // once after both have added their results.
        applyPlugin(pluginKey, false);
        applyPlugin(devLockKey, true);
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
    }

    /**
     * Applies the plugins again once a package they waited for is installed
     * (KPUAppListenerService, POLICY_TYPE.UCM_CATEGORY and UCM_BSI_CATEGORY).
     */
    public final void reapply() {
        // Forces APPLY for each key that has a value in an enabled current policy, so a policy
        // whose decision was IDLE is pushed again. Keys without a value keep their earlier
        // decision.
        for (String key : new String[]{pluginKey, devLockKey}) {
            if (currentPolicy != null && currentPolicy.isPolicyEnabled() && currentPolicy.getAPIValue(key) != null) {
                decisionMap.put(key, KPUConstants.OPERATION.APPLY);
            }
        }
        applyPolicy();
    }

    /**
     * Runs one key's decision and records exactly one report result for it. devLock picks the
     * device lock configuration and switches on lock enforcement.
     */
    private void applyPlugin(String key, boolean devLock) {
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(key);
        KnoxUtils.logOperation(TAG, key, operation);
        // IDLE only refreshes the key's existing report, APPLY works from currentPolicy, and
        // REVOKE works from previousPolicy.
        switch (operation) {
            case IDLE:
                refreshKeyReport(key);
                break;
            case APPLY: {
                UcmPluginConfiguration configuration = devLock ? currentPolicy.getPluginConfigurationDevLock() : currentPolicy.getPluginConfiguration();
                boolean enabled = devLock ? currentPolicy.isDevLockEnabled() : currentPolicy.isPluginEnabled();
                String value = configuration.getConfigName();
                String packageName = configuration.getPackageName();
                // A plugin that is not installed yet is reported with the package error for code
                // -5. An install listener is registered for it, and nothing else is done for this
                // key.
                if (!KnoxUtils.isPackageInstalled(packageName)) {
                    // Applied again by KPUAppListenerService once the plugin is installed
                    KPUUtils.handleAppInstallListener(KPUConstants.POLICY_TYPE.UCM_CATEGORY, new String[]{packageName});
                    reportFailureWithValue(key, (Integer) ApplicationPolicyWrapper.ERROR_CODE_MAP.get(-5),
                            resources.getString(R.string.package_error_report_message, packageName, ApplicationPolicyWrapper.ERROR_MESSAGES.get(-5)), value);
                    break;
                }
                // May block for up to 10 seconds while the plugins are refreshed; a storage still
                // missing after that is reported with the -13 error name.
                CredentialStorage storage = findStorage(packageName);
                if (storage == null) {
                    reportFailureWithValue(key, 23000, UcmPolicyUtils.errorNames.get(-13), value);
                    break;
                }
                // A plugin disabled in the current policy is undone rather than configured: for
                // the device lock the enforcement is lifted first, then the storage is unmanaged.
                if (!enabled) {
                    // The ordinary plugin starts from result 0 and goes straight to manageStorage;
                    // a failed lift skips unmanaging, and its code picks the error name.
                    int result = devLock ? enforceLockType(null, null) : 0;
                    if (result == 0) {
                        result = UcmPolicyUtils.manageStorage(storage, false);
                    }
                    if (result == 0) {
                        reportSuccess(key, null, value);
                    } else {
                        reportFailureWithValue(key, 23000, UcmPolicyUtils.errorNames.get(result), value);
                    }
                    break;
                }
                // Reset before each configureStorage call, because that method only ever sets
                // 31001; without the reset a later, unrelated error would be reported under a code
                // left over from an earlier call.
                failureCode = 23000;
                String error = configureStorage(storage, configuration, devLock);
                if (error == null) {
                    reportSuccess(key, null, value);
                } else {
                    reportFailureWithValue(key, failureCode, error, value);
                }
                break;
            }
            case REVOKE: {
                // The previous policy is read because the current one may no longer carry this
                // plugin.
                UcmPluginConfiguration configuration = devLock ? previousPolicy.getPluginConfigurationDevLock() : previousPolicy.getPluginConfiguration();
                CredentialStorage storage = UcmPolicyUtils.findCredentialStorage(configuration.getPackageName());
                // A plugin that is gone has nothing left to revoke
                int result = 0;
                // The order matters: the lock enforcement is lifted before the storage is
                // unmanaged, and a failed lift leaves the storage managed and reports its code.
                if (storage != null) {
                    if (devLock) {
                        result = enforceLockType(null, null);
                    }
                    if (result == 0) {
                        result = UcmPolicyUtils.manageStorage(storage, false);
                    }
                }
                if (result == 0) {
                    reportRevokeSuccess(key, null);
                } else {
                    reportRevokeFailure(key, 23000, UcmPolicyUtils.errorNames.get(result));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The storage of the plugin package. A plugin installed a moment ago may not be registered
     * yet: the plugins are then refreshed and the storage looked up once more.
     */
    private static CredentialStorage findStorage(String packageName) {
        CredentialStorage storage = UcmPolicyUtils.findCredentialStorage(packageName);
        if (storage != null) {
            return storage;
        }
        // The receiver is registered before the refresh is requested, so a done broadcast sent
        // quickly cannot be missed.
        ConditionVariable refreshed = new ConditionVariable();
        ConditionOpenReceiver receiver = new ConditionOpenReceiver(refreshed);
        Context context = DeviceState.getContext();
        context.registerReceiver(receiver, new IntentFilter("com.samsung.android.knox.intent.action.UCM_REFRESH_AGENT_DONE"));
        try {
            UniversalCredentialUtil.getInstance().refreshUCMPlugin();
            // block returns false after 10000 ms without the done broadcast. That outcome is only
            // logged, and the lookup below runs either way.
            KpuLog.logInfo(TAG, "@findStorage - plugin refreshed : " + refreshed.block(10000L), false);
        } finally {
            // Unregistered in finally so the receiver does not stay registered when the refresh
            // call throws.
            context.unregisterReceiver(receiver);
        }
        return UcmPolicyUtils.findCredentialStorage(packageName);
    }

    /**
     * Returns null when every step succeeds, else the error (an invalid package name sets
     * failureCode 31001).
     */
    private String configureStorage(CredentialStorage storage, UcmPluginConfiguration configuration, boolean devLock) {
        // By default every app ("*") may use the storage with no signature check. SELECTED_APPS
        // replaces this with the listed apps, and with signatures only when some are given.
        LinkedList<String> packages = new LinkedList<>(Collections.singletonList("*"));
        LinkedList<String> signatures = null;
        if (configuration.getAccessType() == UcmPluginConfiguration.ACCESS_TYPE.SELECTED_APPS) {
            packages = new LinkedList<>(KnoxUtils.splitToArrayList(configuration.getWhitelistApps()));
            if (!TextUtils.isEmpty(configuration.getAllowlistAppSignatures())) {
                signatures = new LinkedList<>(KnoxUtils.splitToArrayList(configuration.getAllowlistAppSignatures()));
            }
        }
        // Package names are checked before the storage is changed, so an invalid list fails with
        // 31001 and leaves the storage as it was.
        String invalidPackages = getInvalidPackages(packages);
        if (invalidPackages != null) {
            failureCode = 31001;
            return resources.getString(R.string.error_invalid_pkg_name_list, invalidPackages);
        }
        // A result of -10 counts as success, so a storage that is already managed is configured
        // again instead of failing.
        int result = UcmPolicyUtils.manageStorage(storage, true);
        // -10: the storage is managed already
        if (result != 0 && result != -10) {
            return UcmPolicyUtils.errorNames.get(result);
        }
        // The allowlist and certificate calls below need the plugin bound, so a plugin that never
        // binds stops the configuration here.
        if (!UcmPolicyUtils.waitForUcmBound(storage)) {
            return "ERROR_UCM_PLUGIN_NOT_BINDING";
        }
        // A null alias sets the allowlist for the whole storage; the alias loop below passes each
        // alias instead.
        result = UcmPolicyUtils.whitelistPackages(storage, packages, signatures, null);
        if (result != 0) {
            return UcmPolicyUtils.errorNames.get(result);
        }

        // Apps allowed to use each listed certificate alias
        if (!TextUtils.isEmpty(configuration.getCertAllowlistAliases())) {
            // The alias apps are validated the same way as the storage apps. Every alias then gets
            // the same apps and signatures, so two aliases mean two whitelistPackages calls,
            // stopping at the first nonzero result.
            LinkedList<String> aliasApps = new LinkedList<>(KnoxUtils.splitToArrayList(configuration.getCertAllowlistApps()));
            invalidPackages = getInvalidPackages(aliasApps);
            if (invalidPackages != null) {
                failureCode = 31001;
            return resources.getString(R.string.error_invalid_pkg_name_list, invalidPackages);
            }
            LinkedList<String> aliasSignatures = TextUtils.isEmpty(configuration.getCertAllowlistSignatures()) ? null
                    : new LinkedList<>(KnoxUtils.splitToArrayList(configuration.getCertAllowlistSignatures()));
            for (String alias : KnoxUtils.splitToArrayList(configuration.getCertAllowlistAliases())) {
                result = UcmPolicyUtils.whitelistPackages(storage, aliasApps, aliasSignatures, alias);
                if (result != 0) {
                    return UcmPolicyUtils.errorNames.get(result);
                }
            }
        }

        // Certificates are installed in list order, and the first failure returns at once, leaving
        // the ones before it installed.
        if (configuration.getCertificates() != null) {
            for (CertificateConfiguration certificate : configuration.getCertificates()) {
                result = installCertificate(storage, certificate);
                if (result != 0) {
                    return UcmPolicyUtils.errorNames.get(result);
                }
            }
        }

        // For the device lock, provisioning is handed to the KNS configurator by broadcast, and
        // null there means only that the requests were sent. Other plugins provision each config
        // here and wait up to 60 seconds for each.
        if (configuration.getCertProvisionConfig() != null && devLock) {
            String provisionError = requestKnsProvisioning(configuration.getCertProvisionConfig());
            if (provisionError != null) {
                return provisionError;
            }
        } else if (configuration.getCertProvisionConfig() != null) {
            for (CertProvisionConfig provisionConfig : configuration.getCertProvisionConfig()) {
                String provisionError = provisionCertificate(provisionConfig, configuration.getPackageName());
                if (provisionError != null) {
                    return provisionError;
                }
            }
        }

        // Lock enforcement comes last, once the storage, allowlists and certificates are in place.
        // The PIN properties are stored only when enforcement returns 0.
        if (devLock) {
            result = enforceLockType(storage, getPinProperties(configuration));
            if (result != 0) {
                return UcmPolicyUtils.errorNames.get(result);
            }
            storePinProperties(configuration);
        }
        return null;
    }

    /**
     * A list that is exactly ["*"] skips validation and returns null. Any other list returns null
     * when every name is valid, or else the text validatePackageNames put into the builder.
     */
    private static String getInvalidPackages(LinkedList<String> packages) {
        if (packages.size() == 1 && "*".equals(packages.get(0))) {
            return null;
        }
        StringBuilder invalidPackages = new StringBuilder();
        return KnoxUtils.validatePackageNames(new ArrayList<>(packages), invalidPackages) ? null : invalidPackages.toString();
    }

    /**
     * The certificate data is Base64; data that is not gives ERROR_UCM_INVALID_CERTIFICATE.
     */
    private static int installCertificate(CredentialStorage storage, CertificateConfiguration certificate) {
        // An empty alias fails with -16 before the data is decoded. Data that is null or not
        // Base64 gives -25, and a SecurityException from the manager gives -1.
        if (TextUtils.isEmpty(certificate.getCertificateAlias())) {
            return -16;
        }
        byte[] data;
        try {
            data = Base64.decode(certificate.getCertificateData(), Base64.DEFAULT);
        } catch (IllegalArgumentException | NullPointerException e) {
            KpuLog.logError("UCMPolicyMDMUtils", "@installCertificate - " + e.getMessage());
            return -25;
        }
        try {
            // Any other result from the manager, zero or an error, is returned unchanged for the
            // caller to look up in errorNames.
            int result = UcmPolicyUtils.ucmManager.installCertificate(storage, data, certificate.getCertificateAlias(),
                    certificate.getCertificateInstallPassword(), null);
            KpuLog.logInfo("UCMPolicyMDMUtils", "@installCertificate - result : " + result, false);
            return result;
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "UCMPolicyMDMUtils");
            return -1;
        }
    }

    /**
     * Waits up to a minute for the provisioning callback. Returns null on success, else the
     * callback's log.
     */
    private static String provisionCertificate(CertProvisionConfig provisionConfig, String packageName) {
        StringBuilder log = new StringBuilder();
        // A one-element array lets the callback hand back its result; until the callback sets it,
        // the result reads -1, which counts as failure.
        int[] result = {-1};
        ConditionVariable done = new ConditionVariable();
        try {
            KnoxZtManager.getInstance(DeviceState.getContext()).provisionCert(
                    UcmPolicyUtils.constructCertProvisionProfile(provisionConfig, packageName),
                    new CertProvisionCallback(log, result, done));
        } catch (Throwable e) {
            KpuLog.errorWithTrace("UCMPolicyMDMUtils", e.getMessage(), e);
            return "Provision Cert failed";
        }
        // block returns false once 60000 ms pass without the callback opening the condition, so
        // the call is reported as timed out.
        if (!done.block(60000L)) {
            return "Provision Cert timed out";
        }
        // A result of 0 means success; anything else returns whatever text the callback put into
        // the log.
        return result[0] == 0 ? null : log.toString();
    }

    /**
     * The device lock plugin's certificates are provisioned by the KNS configurator. Its answers
     * (KNSConfiguratorRequestReceiver) add the results to this key's report; without the
     * configurator the policy is applied again once it is installed (POLICY_TYPE.UCM_BSI_CATEGORY).
     */
    private String requestKnsProvisioning(List<CertProvisionConfig> provisionConfigs) {
        // Without the configurator the key fails now, and an install listener for UCM_BSI_CATEGORY
        // applies the policy again once it is installed.
        String knsConfigurator = "com.samsung.android.ucm.knsconfigurator";
        if (!KnoxUtils.isPackageInstalled(knsConfigurator)) {
            KPUUtils.handleAppInstallListener(KPUConstants.POLICY_TYPE.UCM_BSI_CATEGORY, new String[]{knsConfigurator});
            return "ERROR_UCM_BSI_NO_KNS_CONFIGURATOR";
        }
        // The aliases go into a set, so two configs with the same key alias count as one expected
        // certificate.
        HashSet<String> aliases = new HashSet<>();
        for (CertProvisionConfig provisionConfig : provisionConfigs) {
            aliases.add(provisionConfig.getKeyAlias());
        }
        // The target mode, the pending-request flag, the expected aliases and an emptied set of
        // succeeded aliases are all saved before the first request is broadcast.
        PolicyPreferences.getInstance().editor
                .putString("KPU_TARGET_MODE_KEY", isDeviceOrWpcodTarget() ? "DO" : "PO")
                .putBoolean("KPU_BSI_REQUEST_SCEP_PROVISIONING_KEY", true)
                .putStringSet("KPU_BSI_ALIAS_FOR_INSTALL_SCEP_CERTIFICATE_KEY", aliases)
                .putStringSet("KPU_BSI_ALIASES_FOR_SUCCEEDED_SCEP_CERTIFICATE_KEY", new HashSet<>())
                .apply();
        // Each config is sent as its own broadcast carrying all of its fields as extras. Success
        // here means only that every request was sent.
        for (CertProvisionConfig provisionConfig : provisionConfigs) {
            Intent intent = new Intent("com.samsung.android.knox.kns.intent.action.SCEP_PROVISIONING_REQUEST");
            intent.putExtra(CertProvisionConfig.CERT_PROVISIONING_CONFIG_PROTOCOL_KEY, provisionConfig.getProtocol());
            intent.putExtra(CertProvisionConfig.CERT_PROVISIONING_CONFIG_PROTOCOL_TYPE_KEY, provisionConfig.getProtocolType());
            intent.putExtra(CertProvisionConfig.CERT_PROVISIONING_CONFIG_KEY_PROVIDER_KEY, provisionConfig.getKeyProvider());
            intent.putExtra(CertProvisionConfig.CERT_PROVISIONING_CONFIG_KEY_OWNER_KEY, provisionConfig.getKeyOwner());
            intent.putExtra(CertProvisionConfig.CERT_PROVISIONING_CONFIG_KEY_ALIAS_KEY, provisionConfig.getKeyAlias());
            intent.putExtra(CertProvisionConfig.CERT_PROVISIONING_CONFIG_SUBJECT_KEY, provisionConfig.getSubject());
            intent.putExtra(CertProvisionConfig.CERT_PROVISIONING_CONFIG_SUBJECT_NAME_KEY, provisionConfig.getSubjectName());
            intent.putExtra(CertProvisionConfig.CERT_PROVISIONING_CONFIG_SERVER_HOST_KEY, provisionConfig.getServerHost());
            intent.putExtra(CertProvisionConfig.CERT_PROVISIONING_CONFIG_SERVER_PORT_KEY, provisionConfig.getServerPort());
            intent.putExtra(CertProvisionConfig.CERT_PROVISIONING_CONFIG_SERVER_PATH_KEY, provisionConfig.getServerPath());
            intent.putExtra(CertProvisionConfig.CERT_PROVISIONING_CONFIG_EXTENDED_PURPOSES_KEY, provisionConfig.getExtendedPurposes());
            intent.putExtra(CertProvisionConfig.CERT_PROVISIONING_CONFIG_CHALLENGE_PASSWORD_KEY, provisionConfig.getChallengePassword());
            intent.putExtra(CertProvisionConfig.CERT_PROVISIONING_CONFIG_SYSTEM_KEY_TYPE_KEY, provisionConfig.getSystemKeyType());
            intent.putExtra(CertProvisionConfig.CERT_PROVISIONING_CONFIG_SYSTEM_KEY_PURPOSES_KEY, provisionConfig.getSystemKeyPurposes());
            intent.putExtra(CertProvisionConfig.CERT_PROVISIONING_CONFIG_SYSTEM_KEY_SIZE_KEY, provisionConfig.getSystemKeySize());
            UcmPolicyUtils.sendKnsBroadcast(intent);
        }
        return null;
    }

    /**
     * Empty or non-positive values are left out of the bundle, while show_lock_setting is always
     * put. For example, min 4, max 0 and retries 5 give min_pin_length 4, max_failed_attempts 5
     * and show_lock_setting, with no max_pin_length key.
     */
    private static Bundle getPinProperties(UcmPluginConfiguration configuration) {
        Bundle pinProperties = new Bundle();
        if (!TextUtils.isEmpty(configuration.getPinInitialValue())) {
            pinProperties.putString("init_pin", configuration.getPinInitialValue());
        }
        if (configuration.getPinMinimumLen() > 0) {
            pinProperties.putInt("min_pin_length", configuration.getPinMinimumLen());
        }
        if (configuration.getPinMaximumLen() > 0) {
            pinProperties.putInt("max_pin_length", configuration.getPinMaximumLen());
        }
        if (configuration.getPinMaxRetryCount() > 0) {
            pinProperties.putInt("max_failed_attempts", configuration.getPinMaxRetryCount());
        }
        pinProperties.putBoolean("show_lock_setting", configuration.getCredStorageShowLockSetting());
        return pinProperties;
    }

    /**
     * Keeps the PIN lengths in force and marks the PIN properties applied.
     */
    private static void storePinProperties(UcmPluginConfiguration configuration) {
        // Device-protected storage can be read before the user unlocks. Both lengths are stored
        // exactly as configured, 0 included.
        Context context = DeviceState.getContext().createDeviceProtectedStorageContext();
        context.getSharedPreferences("UcmPreferences", Context.MODE_PRIVATE).edit()
                .putInt("CURRENT_VALID_UCM_PIN_MIN_LENGTH", configuration.getPinMinimumLen())
                .putInt("CURRENT_VALID_UCM_PIN_MAX_LENGTH", configuration.getPinMaximumLen())
                .apply();
        // Each flag is set only for a property that was actually put into the bundle. For example,
        // min 4 and retries 5 with no initial PIN and max 0 give FLAG_MINIMUM_LEN_DONE |
        // FLAG_MAX_RETRY_COUNT_DONE.
        int flags = 0;
        if (!TextUtils.isEmpty(configuration.getPinInitialValue())) {
            flags |= UcmPolicy.FLAG_INIT_PIN_DONE;
        }
        if (configuration.getPinMaxRetryCount() > 0) {
            flags |= UcmPolicy.FLAG_MAX_RETRY_COUNT_DONE;
        }
        if (configuration.getPinMaximumLen() > 0) {
            flags |= UcmPolicy.FLAG_MAXIMUM_LEN_DONE;
        }
        if (configuration.getPinMinimumLen() > 0) {
            flags |= UcmPolicy.FLAG_MINIMUM_LEN_DONE;
        }
        UcmPolicyUtils.markPinPolicyDone(flags);
    }

    /**
     * A null storage lifts the enforcement.
     */
    private static int enforceLockType(CredentialStorage storage, Bundle pinProperties) {
        try {
            // Both arguments are null when the enforcement is lifted. The manager's result is
            // returned as is, or -1 when it throws a SecurityException.
            int result = UcmPolicyUtils.ucmManager.enforceCredentialStorageAsLockType(storage, pinProperties);
            KpuLog.logInfo("UCMPolicyMDMUtils", "@enforceCredentialStorageAsLockType - result : " + result, false);
            return result;
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException: ", e, "UCMPolicyMDMUtils");
            return -1;
        }
    }
}
