/*
 * Turns the certificate part of an owner policy into keystore and Knox certificate-policy calls,
 * and records one report entry per policy key. setTargetMode must run first: it picks the "do" or
 * "po" key prefix, fills the key fields and registers them. applyValues then compares the current
 * and previous policy so that decisionMap holds an IDLE, APPLY or REVOKE operation for each key.
 * applyPolicy runs the seven key handlers in a fixed order and saves the category report. It then
 * starts, keeps or tears down the retry cycle, depending on whether the keystore refused a
 * certificate and on retryAttempt.
 */
package certificate;

import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.keystore.PermissionApplicationPrivateKey;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.appliers.certificate.CertificateManagementRetryWorker;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.AppToReadPrivateKeyConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateManagementPolicy;
import com.samsung.android.knox.kpu.agent.report.AsyncPolicyCallBackTracker;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.ui.UIManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;
import app.kpu.util2.KnoxUtils;
import app.policy2.BasePolicyApplier;

/**
 * Applies the certificate management policy: certificates to install and trusted CA certificates,
 * revocation and OCSP checks, blocking certificate removal and apps allowed to read private keys.
 * A certificate the keystore refuses is tried again twice through CertificateManagementRetryWorker
 * and PolicyBroadcastReceiver, five minutes apart.
 */
public final class CertificatePolicyApplier extends BasePolicyApplier {
    /**
     * Also used as the event name added to and removed from AsyncPolicyCallBackTracker, so both
     * calls must use this same string.
     */
    private static final String TAG = "CertificateManagementPolicyApplier";

    /**
     * Read from the owner policy objects in applyValues; null when that owner policy object is
     * absent.
     */
    public CertificateManagementPolicy currentPolicy;
    /**
     * Used to find packages that are no longer selected and, on REVOKE of the app list, the
     * packages whose checks are turned off.
     */
    public CertificateManagementPolicy previousPolicy;
    /**
     * Category-level key: applyValues drops any stale report entry under it, and applyPolicy
     * reports a permission denial under it.
     */
    public String policyKey;
    /**
     * Created on the first applyPolicy that passes the permission check, then reused by later runs
     * and retries.
     */
    public CertificateMDMUtils mdmUtils;
    // 0 first attempt, 1 second, 2 final (set by PolicyBroadcastReceiver)
    public int retryAttempt = 0;
    /**
     * Non-null only while a retry cycle is active: applyPolicy registers it once and clears it
     * when a run ends without a new refusal to retry.
     */
    public PolicyBroadcastReceiver retryReceiver;

    /**
     * The seven per-key names below are built by setTargetMode and stay null until then; each one
     * names both a decisionMap entry and a report entry.
     */
    private String installKey;
    private String trustedCaKey;
    private String enableRevokeKey;
    private String revokeAppListKey;
    private String enableOcspKey;
    private String blockRemovalKey;
    private String readPrivateKeyKey;

    public CertificatePolicyApplier() {
        categoryName = "CERTIFICATE_MANAGEMENT_CATEGORY";
        initializeReport();
        ownerPermissions.add("com.samsung.android.knox.permission.KNOX_CERTIFICATE");
    }

    @Override
    public final void setTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        // The super call comes first so that isDeviceOrWpcodTarget reflects the new mode before
        // the prefix is chosen.
        super.setTargetMode(mode);
        // Example: a device-owner or WPCOD target gives "doCertificatePolicyTrustedCA", and any
        // other target gives "poCertificatePolicyTrustedCA".
        String prefix = isDeviceOrWpcodTarget() ? "do" : "po";
        policyKey = prefix + "CertificatePolicy";
        installKey = prefix + "CertificatePolicyInstallCertificate";
        trustedCaKey = prefix + "CertificatePolicyTrustedCA";
        enableRevokeKey = prefix + "CertificatePolicyEnableRevoke";
        revokeAppListKey = prefix + "CertificatePolicyRevokeAppList";
        enableOcspKey = prefix + "CertificatePolicyEnableOCSP";
        blockRemovalKey = prefix + "CertificatePolicyBlockCertRemoval";
        readPrivateKeyKey = prefix + "CertificatePolicyToReadPrivateKeysbyApps";
        // The same seven keys go into deviceKeys or profileKeys, whichever matches the target, and
        // are also added to apiList.
        String[] keys = {installKey, trustedCaKey, enableRevokeKey, revokeAppListKey, enableOcspKey, blockRemovalKey, readPrivateKeyKey};
        if (isDeviceOrWpcodTarget()) {
            deviceKeys = keys;
        } else {
            profileKeys = keys;
        }
        Collections.addAll(apiList, keys);
    }

    @Override
    public final void applyValues(Object currentPolicyObject, Object prevPolicyObject) {
        KpuLog.logInfo(TAG, "@setPolicyData", false);
        // A null policy object becomes a null policy here, and generateDecisionMapping receives it
        // as it is.
        currentPolicy = currentPolicyObject != null ? ((BaseOwnerPolicy) currentPolicyObject).getCertificatePolicy() : null;
        previousPolicy = prevPolicyObject != null ? ((BaseOwnerPolicy) prevPolicyObject).getCertificatePolicy() : null;
        // Fills decisionMap; every handler below casts its entry to OPERATION and switches on it.
        generateDecisionMapping(currentPolicy, previousPolicy, categoryReport);
        // An entry under the category-level key is removed and the report is saved at once, so
        // only the per-key entries remain.
        if (categoryReport.getKeyReport(policyKey) != null) {
            categoryReport.removeKeyFromReport(policyKey);
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }
    }

    @Override
    public final void applyPolicy() {
        KpuLog.logInfo(TAG, "@apply", false);
        // Without the KNOX_CERTIFICATE permission, none of the handlers run and the retry state is
        // left as it was.
        if (!checkOwnerPermissions()) {
            reportPermissionDenied(policyKey, "com.samsung.android.knox.permission.KNOX_CERTIFICATE");
            return;
        }
        if (mdmUtils == null) {
            mdmUtils = new CertificateMDMUtils();
        }
        // Only the install step decides whether a retry is needed; failures in later steps are
        // reported but not retried. Revocation runs before the app list because applyRevokeAppList
        // relies on that step having already applied the new list when its decision is APPLY.
        boolean installRefused = applyInstallCertificates();
        applyTrustedCaCertificates();
        applyRevocationCheck();
        applyRevokeAppList();
        applyOcspCheck();
        applyBlockCertificateRemoval();
        applyAppsToReadPrivateKeys();
        // A single save after all seven steps covers every report entry that the handlers wrote.
        ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);

        // First refusal (attempt 0): register the receiver once and schedule the worker. Refusal
        // at attempt 1: only show the retrying state. Any other outcome, including a refusal at
        // attempt 2 or a full success, ends the cycle if a receiver exists.
        if (installRefused && retryAttempt == 0) {
            // The receiver schedules the second retry and counts the attempts
            if (retryReceiver == null) {
                retryReceiver = new PolicyBroadcastReceiver(0, this);
                LocalBroadcastManager.getInstance(DeviceState.getContext()).registerReceiver(retryReceiver,
                        new IntentFilter("com.samsung.android.knox.kpu.intent.action.RETRY_CERTIFICATE_MANAGEMENT"));
                AsyncPolicyCallBackTracker.addCallBackEventName(TAG);
            }
            // 300000 ms is the five-minute gap between attempts.
            WorkHandler.scheduleWork(300000L, KPUConstants.WORK_REQUEST.CERTIFICATE_MANAGEMENT_RETRY, null, CertificateManagementRetryWorker.class);
            // The UI moves to RETRYING_POLICIES and the flow is redrawn while a retry is pending.
            UIManager.getInstance().setState(KPUConstants.KPU_STATE.RETRYING_POLICIES);
            UIManager.getInstance().refreshFlow();
        } else if (installRefused && retryAttempt == 1) {
            // The final attempt is already scheduled
            UIManager.getInstance().setState(KPUConstants.KPU_STATE.RETRYING_POLICIES);
            UIManager.getInstance().refreshFlow();
        } else if (retryReceiver != null) {
            // The scheduled work, the receiver and the tracked callback event are cleared
            // together; retryAttempt itself is not reset here.
            WorkHandler.cancelWork(KPUConstants.WORK_REQUEST.CERTIFICATE_MANAGEMENT_RETRY);
            LocalBroadcastManager.getInstance(DeviceState.getContext()).unregisterReceiver(retryReceiver);
            retryReceiver = null;
            AsyncPolicyCallBackTracker.removeCallBackEvent(TAG);
        }
    }

    /**
     * Returns true when the keystore refused a certificate, which is worth another attempt.
     * Certificates whose data cannot be decoded are reported at once.
     */
    private boolean applyInstallCertificates() {
        // Switching on a null enum throws NullPointerException, so generateDecisionMapping must
        // have put an entry for installKey. The same holds in every handler.
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(installKey);
        KnoxUtils.logOperation(TAG, installKey, operation);
        switch (operation) {
            case IDLE:
                // Unchanged key: only the existing report entry is refreshed, nothing is installed
                // and no retry is requested.
                refreshKeyReport(installKey);
                return false;
            case APPLY: {
                List<CertificateConfiguration> certificates = currentPolicy.getInstallCertificateList();
                // The aliases of all certificates, valid or not, become the reported value.
                String aliases = getAliases(certificates);
                StringBuilder invalid = new StringBuilder();
                StringBuilder refused = new StringBuilder();
                for (CertificateConfiguration certificate : certificates) {
                    // Data that cannot be decoded is collected apart and never sent to the
                    // keystore, so it cannot lead to a retry.
                    byte[] data = decodeCertificate(certificate.getCertificateData());
                    if (data == null) {
                        appendAlias(invalid, certificate.getCertificateAlias());
                        continue;
                    }
                    int keystore;
                    // The switch map turns the usage into a keystore: case 1 is Wi-Fi, case 2 is
                    // VPN and apps, and any other case is the default keystore.
                    switch (CertificateUsageSwitchMap.CERTIFICATE_USAGE_CASES[certificate.getCertificateInstallUsage().ordinal()]) {
                        case 1:
                            keystore = CertificateProvisioning.KEYSTORE_FOR_WIFI;
                            break;
                        case 2:
                            keystore = CertificateProvisioning.KEYSTORE_FOR_VPN_AND_APPS;
                            break;
                        default:
                            keystore = CertificateProvisioning.KEYSTORE_DEFAULT;
                            break;
                    }
                    // Only the CA type is installed as a plain certificate; every other type goes
                    // in as PKCS12 with the configured password.
                    String type = certificate.getCertificateInstallType() == CertificateConfiguration.CERTIFICATE_TYPE.CA
                            ? CertificateProvisioning.TYPE_CERTIFICATE : CertificateProvisioning.TYPE_PKCS12;
                    // Starts as false, so an exception from the keystore call counts as a refusal,
                    // not as a success.
                    boolean installed = false;
                    try {
                        KpuLog.logInfo("CertificateManagementPolicyMDMUtils", "@installCertificateToKeystore - " + type + ", " + keystore, false);
                        installed = mdmUtils.certificateProvisioning.installCertificateToKeystore(type, data,
                                certificate.getCertificateAlias(), certificate.getCertificateInstallPassword(), keystore);
                        KpuLog.logInfo("CertificateManagementPolicyMDMUtils", "@installCertificateToKeystore - result -> " + installed, false);
                    } catch (Throwable e) {
                        KpuLog.errorWithTrace("CertificateManagementPolicyMDMUtils", e.getMessage(), e);
                    }
                    if (!installed) {
                        appendAlias(refused, certificate.getCertificateAlias());
                    }
                }
                if (invalid.length() == 0 && refused.length() == 0) {
                    reportSuccess(installKey, null, aliases);
                    return false;
                }
                // Both messages can appear, separated by one space. Code 31001 wins whenever any
                // data was invalid, otherwise 23000 is used. For example, one bad alias plus one
                // refused alias reports 31001 and still returns true for a retry.
                StringBuilder errors = new StringBuilder();
                if (invalid.length() > 0) {
                    errors.append(resources.getString(R.string.error_invalid_certificate_data, invalid.toString()));
                }
                if (refused.length() > 0) {
                    errors.append(errors.length() > 0 ? " " : "").append(resources.getString(R.string.error_install_certificate, refused.toString()));
                }
                reportFailureWithValue(installKey, invalid.length() > 0 ? 31001 : 23000, errors.toString(), aliases);
                // Invalid data alone returns false, because decoding the same data again would
                // fail in the same way.
                return refused.length() > 0;
            }
            case REVOKE:
                // Installed certificates stay in the keystore
                reportRevokeSuccess(installKey, null);
                return false;
            default:
                return false;
        }
    }

    private void applyTrustedCaCertificates() {
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(trustedCaKey);
        KnoxUtils.logOperation(TAG, trustedCaKey, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(trustedCaKey);
                break;
            case APPLY: {
                // Every certificate must parse as X.509 before anything changes, so a single
                // invalid one reports 31001 and leaves the current trusted list untouched.
                List<CertificateConfiguration> certificates = currentPolicy.getTrustedCACertificates();
                String aliases = getAliases(certificates);
                ArrayList<X509Certificate> caCertificates = new ArrayList<>();
                StringBuilder invalid = new StringBuilder();
                if (certificates != null) {
                    for (CertificateConfiguration certificate : certificates) {
                        // decodeCertificate and toX509Certificate both return null on bad input,
                        // so this one null check covers missing, non-Base64 and unparsable data.
                        X509Certificate caCertificate = toX509Certificate(decodeCertificate(certificate.getCertificateData()));
                        if (caCertificate == null) {
                            appendAlias(invalid, certificate.getCertificateAlias());
                        } else {
                            caCertificates.add(caCertificate);
                        }
                    }
                }
                if (invalid.length() > 0) {
                    reportFailureWithValue(trustedCaKey, 31001, resources.getString(R.string.error_invalid_certificate_data, invalid.toString()), aliases);
                    break;
                }
                // The list replaces the one set before
                mdmUtils.clearTrustedCaCertificateList();
                // Starts as false, so an exception from the add call is reported as failure 23000.
                boolean added = false;
                try {
                    // A null or empty configuration still reaches this call, after the clear, with
                    // an empty list.
                    added = mdmUtils.certificatePolicy.addTrustedCaCertificateList(caCertificates);
                    KpuLog.logInfo("CertificateManagementPolicyMDMUtils", "@addTrustedCaCertificateList - result -> " + added, false);
                } catch (Throwable e) {
                    KpuLog.errorWithTrace("CertificateManagementPolicyMDMUtils", e.getMessage(), e);
                }
                if (added) {
                    reportSuccess(trustedCaKey, null, aliases);
                } else {
                    reportFailureWithValue(trustedCaKey, 23000, null, aliases);
                }
                break;
            }
            case REVOKE:
                // REVOKE clears the whole trusted list and reports 23000 when the clear reports
                // failure.
                if (mdmUtils.clearTrustedCaCertificateList()) {
                    reportRevokeSuccess(trustedCaKey, null);
                } else {
                    reportRevokeFailure(trustedCaKey, 23000, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Revocation checking for all applications ("*"), for the selected applications only, or for
     * none.
     */
    private void applyRevocationCheck() {
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(enableRevokeKey);
        KnoxUtils.logOperation(TAG, enableRevokeKey, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(enableRevokeKey);
                break;
            case APPLY: {
                CertificateManagementPolicy.REVOKE_TYPE revokeType = currentPolicy.getCertificateEnableRevoke();
                // The reported value is the enum name, for example SELECTED_APPLICATIONS.
                String value = revokeType.name();
                // Package names are checked only for SELECTED_APPLICATIONS, because
                // getSelectedPackages is empty for any other type.
                String invalidPackages = getInvalidPackages(currentPolicy);
                if (invalidPackages != null) {
                    reportFailureWithValue(enableRevokeKey, 31001, resources.getString(R.string.error_invalid_pkg_name_list, invalidPackages), value);
                } else if (setRevocationCheck(currentPolicy) == 0) {
                    reportSuccess(enableRevokeKey, null, value);
                } else {
                    reportFailureWithValue(enableRevokeKey, 23000, null, value);
                }
                break;
            }
            case REVOKE:
                // Only the "*" setting is switched off here; per-package checks are not touched by
                // this key.
                if (mdmUtils.enableRevocationCheck("*", false) == 0) {
                    reportRevokeSuccess(enableRevokeKey, null);
                } else {
                    reportRevokeFailure(enableRevokeKey, 23000, null);
                }
                break;
            default:
                break;
        }
    }

    private void applyRevokeAppList() {
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(revokeAppListKey);
        KnoxUtils.logOperation(TAG, revokeAppListKey, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(revokeAppListKey);
                break;
            case APPLY: {
                // The raw list string is the reported value, whatever the revoke type.
                String appList = currentPolicy.getCertificateRevokeAppList();
                String invalidPackages = getInvalidPackages(currentPolicy);
                if (invalidPackages != null) {
                    reportFailureWithValue(revokeAppListKey, 31001, resources.getString(R.string.error_invalid_pkg_name_list, invalidPackages), appList);
                    break;
                }
                int result = 0;
                // Packages no longer selected lose their checks
                ArrayList<String> removed = getSelectedPackages(previousPolicy);
                removed.removeAll(getSelectedPackages(currentPolicy));
                for (String packageName : removed) {
                    // Results are OR-ed, so a non-zero result from any single call marks the key
                    // as failed.
                    result |= mdmUtils.enableRevocationCheck(packageName, false) | mdmUtils.enableOcspCheck(packageName, false);
                }
                // An unchanged revocation type leaves the new list to this key
                if (decisionMap.get(enableRevokeKey) != KPUConstants.OPERATION.APPLY) {
                    // setRevocationCheck also resets "*" from the current revoke type before it
                    // switches on each selected package.
                    result |= setRevocationCheck(currentPolicy);
                }
                // and an unchanged, enabled OCSP check follows it
                if (decisionMap.get(enableOcspKey) == KPUConstants.OPERATION.IDLE && currentPolicy.isOcspCheckEnabled()) {
                    // This runs only when the OCSP decision is IDLE. With APPLY, applyOcspCheck
                    // runs later and covers the new list itself.
                    for (String packageName : getSelectedPackages(currentPolicy)) {
                        result |= mdmUtils.enableOcspCheck(packageName, true);
                    }
                }
                if (result == 0) {
                    reportSuccess(revokeAppListKey, null, appList);
                } else {
                    reportFailureWithValue(revokeAppListKey, 23000, null, appList);
                }
                break;
            }
            case REVOKE: {
                int result = 0;
                // Both checks are switched off for every package in the previous list string as
                // written, whatever the previous revoke type was. previousPolicy must be non-null
                // here.
                for (String packageName : KnoxUtils.splitToArrayList(previousPolicy.getCertificateRevokeAppList())) {
                    result |= mdmUtils.enableRevocationCheck(packageName, false) | mdmUtils.enableOcspCheck(packageName, false);
                }
                if (result == 0) {
                    reportRevokeSuccess(revokeAppListKey, null);
                } else {
                    reportRevokeFailure(revokeAppListKey, 23000, null);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * OCSP checking follows the applications that revocation checking covers.
     */
    private void applyOcspCheck() {
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(enableOcspKey);
        KnoxUtils.logOperation(TAG, enableOcspKey, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(enableOcspKey);
                break;
            case APPLY: {
                boolean enable = currentPolicy.isOcspCheckEnabled();
                String invalidPackages = getInvalidPackages(currentPolicy);
                if (invalidPackages != null) {
                    reportFailureWithValue(enableOcspKey, 31001, resources.getString(R.string.error_invalid_pkg_name_list, invalidPackages), enable);
                    break;
                }
                int result = 0;
                ArrayList<String> packages = getSelectedPackages(currentPolicy);
                // With no selected packages, the setting goes to "*". For example, an
                // ALL_APPLICATIONS type switches OCSP for every app, while a selected list a,b
                // sets only a and b.
                if (packages.isEmpty()) {
                    packages.add("*");
                }
                for (String packageName : packages) {
                    result |= mdmUtils.enableOcspCheck(packageName, enable);
                }
                if (result == 0) {
                    reportSuccess(enableOcspKey, null, enable);
                } else {
                    reportFailureWithValue(enableOcspKey, 23000, null, enable);
                }
                break;
            }
            case REVOKE:
                // REVOKE switches OCSP off only for "*".
                if (mdmUtils.enableOcspCheck("*", false) == 0) {
                    reportRevokeSuccess(enableOcspKey, null);
                } else {
                    reportRevokeFailure(enableOcspKey, 23000, null);
                }
                break;
            default:
                break;
        }
    }

    private void applyBlockCertificateRemoval() {
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(blockRemovalKey);
        KnoxUtils.logOperation(TAG, blockRemovalKey, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(blockRemovalKey);
                break;
            case APPLY: {
                boolean blocked = currentPolicy.isRemoveCertificateBlocked();
                // The policy stores "blocked" but the call takes "allowed", so true blocked
                // becomes allowUserRemoveCertificates(false).
                if (mdmUtils.allowUserRemoveCertificates(!blocked)) {
                    reportSuccess(blockRemovalKey, null, blocked);
                } else {
                    reportFailureWithValue(blockRemovalKey, 23000, null, blocked);
                }
                break;
            }
            case REVOKE:
                // REVOKE allows removal again.
                if (mdmUtils.allowUserRemoveCertificates(true)) {
                    reportRevokeSuccess(blockRemovalKey, null);
                } else {
                    reportRevokeFailure(blockRemovalKey, 23000, null);
                }
                break;
            default:
                break;
        }
    }

    private void applyAppsToReadPrivateKeys() {
        KPUConstants.OPERATION operation = (KPUConstants.OPERATION) decisionMap.get(readPrivateKeyKey);
        KnoxUtils.logOperation(TAG, readPrivateKeyKey, operation);
        switch (operation) {
            case IDLE:
                refreshKeyReport(readPrivateKeyKey);
                break;
            case APPLY: {
                List<AppToReadPrivateKeyConfiguration> allowedApps = currentPolicy.getAppToReadPrivateConfigList();
                // The reported value is the number of entries, not their package names.
                Integer count = allowedApps.size();
                ArrayList<String> packages = new ArrayList<>();
                for (AppToReadPrivateKeyConfiguration allowedApp : allowedApps) {
                    packages.add(allowedApp.getAllowedAppsPkgName());
                }
                StringBuilder invalidPackages = new StringBuilder();
                // All package names are checked before the existing list is cleared, so one
                // invalid name leaves the current permissions in place.
                if (!KnoxUtils.validatePackageNames(packages, invalidPackages)) {
                    reportFailureWithValue(readPrivateKeyKey, 31001, resources.getString(R.string.error_invalid_pkg_name_list, invalidPackages.toString()), count);
                    break;
                }
                // The list replaces the one set before
                mdmUtils.clearPermissionApplicationPrivateKey();
                // Starts as true and uses &=, so one failed add makes the key fail while the
                // remaining entries are still added.
                boolean added = true;
                for (AppToReadPrivateKeyConfiguration allowedApp : allowedApps) {
                    // -1 is the "any port" value, used when the port string is null or not a
                    // number; "443" gives 443, while "" gives -1.
                    int port = -1;
                    try {
                        port = Integer.parseInt(allowedApp.getAllowedAppsPort());
                    } catch (NumberFormatException e) {
                        KpuLog.logInfo(TAG, "@applyAppsToReadPrivateKeys - any port for " + allowedApp.getAllowedAppsPkgName(), false);
                    }
                    added &= mdmUtils.addPermissionApplicationPrivateKey(new PermissionApplicationPrivateKey(allowedApp.getAllowedAppsPkgName(),
                            allowedApp.getAllowedAppsHost(), port, allowedApp.getAllowedAppsAlias(), allowedApp.getAllowedAppsStorageName()));
                }
                if (added) {
                    reportSuccess(readPrivateKeyKey, null, count);
                } else {
                    reportFailureWithValue(readPrivateKeyKey, 23000, null, count);
                }
                break;
            }
            case REVOKE:
                mdmUtils.clearPermissionApplicationPrivateKey();
                reportRevokeSuccess(readPrivateKeyKey, null);
                break;
            default:
                break;
        }
    }

    /**
     * Sets revocation checking for the policy's revoke type. Returns 0 on success, -2 otherwise.
     */
    private int setRevocationCheck(CertificateManagementPolicy policy) {
        // The "*" call sets the all-apps flag from the type, on only for ALL_APPLICATIONS, and
        // then each selected package is switched on. With SELECTED_APPLICATIONS and list a,b, that
        // is "*" off, a on, b on. The OR-ed result is non-zero when any call returned non-zero.
        CertificateManagementPolicy.REVOKE_TYPE revokeType = policy.getCertificateEnableRevoke();
        int result = mdmUtils.enableRevocationCheck("*", revokeType == CertificateManagementPolicy.REVOKE_TYPE.ALL_APPLICATIONS);
        for (String packageName : getSelectedPackages(policy)) {
            result |= mdmUtils.enableRevocationCheck(packageName, true);
        }
        return result;
    }

    /**
     * The applications of a SELECTED_APPLICATIONS revoke type, otherwise none.
     */
    private static ArrayList<String> getSelectedPackages(CertificateManagementPolicy policy) {
        // A fresh list is returned each time, because callers change it with removeAll or by
        // adding "*".
        if (policy == null || policy.getCertificateEnableRevoke() != CertificateManagementPolicy.REVOKE_TYPE.SELECTED_APPLICATIONS) {
            return new ArrayList<>();
        }
        return KnoxUtils.splitToArrayList(policy.getCertificateRevokeAppList());
    }

    private static String getInvalidPackages(CertificateManagementPolicy policy) {
        // validatePackageNames fills the builder with the rejected names; null here means the
        // check passed.
        StringBuilder invalidPackages = new StringBuilder();
        return KnoxUtils.validatePackageNames(getSelectedPackages(policy), invalidPackages) ? null : invalidPackages.toString();
    }

    private static String getAliases(List<CertificateConfiguration> certificates) {
        // Aliases are joined with ", ", so a and b give "a, b"; a null list gives an empty string.
        StringBuilder aliases = new StringBuilder();
        if (certificates != null) {
            for (CertificateConfiguration certificate : certificates) {
                appendAlias(aliases, certificate.getCertificateAlias());
            }
        }
        return aliases.toString();
    }

    private static void appendAlias(StringBuilder aliases, String alias) {
        // The separator goes only before the second and later aliases.
        if (aliases.length() > 0) {
            aliases.append(", ");
        }
        aliases.append(alias);
    }

    /**
     * The certificate data is Base64; null when it is missing or not Base64.
     */
    private static byte[] decodeCertificate(String data) {
        // TextUtils.isEmpty covers both null and "".
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            KpuLog.logError(TAG, "@decodeCertificate - " + e.getMessage());
            return null;
        }
    }

    private static X509Certificate toX509Certificate(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // Any parse failure, including a failed cast, is caught and becomes null.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
        } catch (Exception e) {
            KpuLog.logError(TAG, "@toX509Certificate - " + e.getMessage());
            return null;
        }
    }
}
