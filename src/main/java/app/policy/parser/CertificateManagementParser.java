/*
 * Converts certificate-management settings from a Bundle into a CertificateManagementPolicy. It
 * first checks that the control key for the chosen mode is present. It then copies top-level
 * booleans and alias strings into the model, and reads a nested revoke Bundle for OCSP, revocation
 * type and app list. Unknown keys at either level are reported to the shared ManagedConfigParser,
 * whose error flag ends the top-level loop.
 */
package app.policy.parser;

import android.os.Bundle;

import app.kpu.util.KpuLog;

import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateManagementPolicy;

import java.util.HashSet;
import java.util.Set;

public abstract class CertificateManagementParser {
    /**
     * Returns null for a null bundle or when the mode's control key is reported missing. Otherwise
     * it returns the policy, possibly only partly filled if the error flag is raised during the
     * loop.
     */
    public static CertificateManagementPolicy extractCertificateManagementPolicy(/* @Nullable */ final Bundle bundle, boolean isDO) {
        KpuLog.logInfo(TAG, "@extractCertificateManagementBundle", false);
        // check if bundle is null
        if (bundle == null) {
            KpuLog.logInfo(TAG, "@extractCertificateManagementBundle - null bundle!", false);
            return null;
        }

        // Create Model Object
        CertificateManagementPolicy certificateManagement = new CertificateManagementPolicy();

        // Exactly one key is required: "doCertificatePolicyIsControlled" when isDO is true,
        // otherwise "poCertificatePolicyIsControlled". The switch below still accepts either
        // prefix.
        HashSet<String> certificateMgmtContainer = new HashSet<>();
        //If Certificate policy is defined then add only certificateIsControlled
        if (isDO) {
            certificateMgmtContainer.add("doCertificatePolicyIsControlled");
        } else {
            certificateMgmtContainer.add("poCertificatePolicyIsControlled");
        }
        // The model object already exists at this point but is dropped when the check fails, so
        // callers see null rather than an empty policy.
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(bundle.keySet(), certificateMgmtContainer)){
            return null;
        }

        // iterate through the entries in bundle
        for (String key : bundle.keySet()) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }

            KpuLog.logInfo(TAG, "@extractCertificateManagementBundle - parsing key : " + key, false);
            switch (key) {
                case "doCertificatePolicyIsControlled":
                case "poCertificatePolicyIsControlled":
                    certificateManagement.setPolicyEnabled(bundle.getBoolean(key));
                    break;

                case "doCertificatePolicyInstallCertificate":
                case "poCertificatePolicyInstallCertificate":
                    // Alias and app lists are passed on unchanged as single strings, and are null
                    // when the value is not a string.
                    certificateManagement.setInstallCertificateAliasList(bundle.getString(key));
                    break;

                case "doCertificatePolicyRevoke":
                case "poCertificatePolicyRevoke":
                    // get the revoke Bundle
                    Bundle revokeBundle = bundle.getBundle(key);
                    // A missing or non-Bundle revoke value is skipped silently, leaving the
                    // revoke-related fields at the model's defaults.
                    if (revokeBundle != null) {
                        String temp;
                        Set<String> revokeBundleKeySet = revokeBundle.keySet();
                        // This inner loop does not consult the shared error flag, so every revoke
                        // key is read even after an error; unknown ones are still reported.
                        for (String revokeBundleKey : revokeBundleKeySet) {
                            switch (revokeBundleKey) {
                                case "doCertificatePolicyEnableOCSP":
                                case "poCertificatePolicyEnableOCSP":
                                    certificateManagement.setIsOcspCheckEnabled(revokeBundle.getBoolean(revokeBundleKey));
                                    break;

                                case "doCertificatePolicyEnableRevoke":
                                case "poCertificatePolicyEnableRevoke":
                                    temp = revokeBundle.getString(revokeBundleKey);
                                    // DISABLE is the fallback. A null string, or a name not
                                    // exactly matching a constant, makes valueOf throw; the
                                    // exception is caught and DISABLE is stored.
                                    CertificateManagementPolicy.REVOKE_TYPE revokeType = CertificateManagementPolicy.REVOKE_TYPE.DISABLE;
                                    try {
                                        revokeType = CertificateManagementPolicy.REVOKE_TYPE.valueOf(temp);
                                    } catch (IllegalArgumentException | NullPointerException exception) {
                                        KpuLog.logError(TAG, "Unrecognized value");
                                    }
                                    certificateManagement.setCertificateEnableRevoke(revokeType);
                                    break;

                                case "doCertificatePolicyRevokeAppList":
                                case "poCertificatePolicyRevokeAppList":
                                    certificateManagement.setCertificateRevokeAppList(revokeBundle.getString(revokeBundleKey));
                                    break;
                                default:
                                    // unknown key, add error to Parser
                                    ManagedConfigParser.getInstance().addUnknownKeyError(revokeBundleKey);
                            }
                        }
                    }
                    break;

                case "doCertificatePolicyTrustedCA":
                case "poCertificatePolicyTrustedCA":
                    certificateManagement.setTrustedCaCertificateAliasList(bundle.getString(key));
                    break;

                case "doCertificatePolicyToReadPrivateKeysbyApps":
                case "poCertificatePolicyToReadPrivateKeysbyApps":
                    certificateManagement.setAppToReadPrivateKeyEnabled(bundle.getBoolean(key));
                    break;

                case "doCertificatePolicyBlockCertRemoval":
                case "poCertificatePolicyBlockCertRemoval":
                    certificateManagement.setRemoveCertificateBlocked(bundle.getBoolean(key));
                    break;

                // Unknown top-level keys are reported, but the loop goes on unless the shared
                // error flag is then raised at the next check.
                default:
                    // unknown key, add error to Parser
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
            }
        }
        return certificateManagement;
    }

    private static final String TAG = "CertificateManagementParser";
}
