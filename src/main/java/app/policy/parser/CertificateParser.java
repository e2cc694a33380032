/*
 * Turns arrays of managed-configuration bundles into maps of certificate settings. One method
 * builds certificate install entries keyed by alias, and the other builds provisioning entries
 * keyed by key alias. Both walk each bundle's keys through a switch, pass values to setters or a
 * builder, and report unrecognised keys to the shared ManagedConfigParser instance. That
 * instance's hasError is polled before each bundle and each key, so parsing stops at the first
 * point where it reports an error. A bundle without its mandatory alias key makes the whole call
 * return null rather than a partial map.
 */
package app.policy.parser;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.activity.b_2;

import app.kpu.util.KpuLog;

import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.CertProvisionConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Holds only static parsing methods. Both parsers read errors from the shared ManagedConfigParser
 * instance, so an error recorded before the call makes them stop early.
 */
public abstract class CertificateParser {

    private static final String TAG = "CertificateParser";

    /* Build certificate configurations from the given bundles, keyed by certificate alias */
    public static HashMap<String, CertificateConfiguration> parseCertificateConfigs(Parcelable[] certificateBundleArr) {
        KpuLog.logInfo(TAG, "@extractCertificateBundleArr", false);

        // A null array yields null, while an empty array skips the loop and yields an empty map.
        if (certificateBundleArr == null) {
            return null;
        }
        HashMap<String, CertificateConfiguration> extractCertificateBundleList = new HashMap<>();

        for (Parcelable parcelable : certificateBundleArr) {

            // Checked before each bundle; when it reports an error, the map built so far is
            // returned, not null.
            if (ManagedConfigParser.getInstance().hasError())
                break;

            // Each element must be a Bundle; any other Parcelable throws ClassCastException here.
            Bundle extractCertificateBundle = (Bundle) parcelable;
            CertificateConfiguration extractCertificateObj = new CertificateConfiguration();

            Set<String> keysInCertificateBundle = extractCertificateBundle.keySet();
            HashSet<String> MANDATORY_KEYS = b_2.hashSetOf("configCertificateAlias");
            // Returning null here also drops every certificate already parsed from earlier
            // bundles, so one bundle without configCertificateAlias voids the whole array.
            if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keysInCertificateBundle, MANDATORY_KEYS)) {
                return null;
            }

            for (String key : keysInCertificateBundle) {

                // When the shared parser reports an error, the remaining keys of this bundle are
                // skipped, but the partly filled object is still stored after the loop.
                if (ManagedConfigParser.getInstance().hasError())
                    break;

                switch (key) {

                    case "configCertificateAlias":
                        // Bundle.getString returns null when the value is absent or not a String,
                        // so the alias, and with it the map key, can be null.
                        extractCertificateObj.setCertificateAlias(extractCertificateBundle.getString(key));
                        break;

                    case "configCertificateData":
                        String certificateData = extractCertificateBundle.getString(key);
                        // Every whitespace run is removed so that wrapped or spaced data becomes
                        // one string, e.g. "AB CD" followed by a newline and "EF" becomes
                        // "ABCDEF"; null and empty values are stored unchanged.
                        if(!TextUtils.isEmpty(certificateData)) {
                            certificateData = certificateData.replaceAll("\\s+", "");
                        }
                        extractCertificateObj.setCertificateData(certificateData);
                        break;

                    case "configCertificateInstallInfo":
                        Bundle certificateInstallInfoBundle = extractCertificateBundle.getBundle(key);
                        // A missing or non-Bundle install-info value is skipped, leaving usage,
                        // type and password unset.
                        if (certificateInstallInfoBundle != null) {
                            for (String certificateInstallInfoKey : certificateInstallInfoBundle.keySet()) {

                                // This break leaves only the inner key loop; the outer key loop
                                // sees the same error at its next check.
                                if (ManagedConfigParser.getInstance().hasError())
                                    break;

                                switch (certificateInstallInfoKey) {
                                    case "configCertificateInstallCertUsage":
                                        String certificateInstallUsage = certificateInstallInfoBundle.getString(certificateInstallInfoKey);
                                        // OTHERS is the fallback because valueOf needs the exact
                                        // constant name: a null value (NullPointerException) or a
                                        // name with other spelling or case
                                        // (IllegalArgumentException) is logged and stored as
                                        // OTHERS.
                                        CertificateConfiguration.CERTIFICATE_USAGE certificateUsage = CertificateConfiguration.CERTIFICATE_USAGE.OTHERS;
                                        try {
                                            certificateUsage = CertificateConfiguration.CERTIFICATE_USAGE.valueOf(certificateInstallUsage);
                                        } catch (IllegalArgumentException | NullPointerException e) {
                                            KpuLog.logError(TAG, "Unrecognized value");
                                        }
                                        extractCertificateObj.setCertificateInstallUsage(certificateUsage);
                                        break;

                                    case "configCertificateInstallCertType":
                                        String certificateInstallType = certificateInstallInfoBundle.getString(certificateInstallInfoKey);
                                        // Same fallback scheme as usage, except that the default
                                        // is CA.
                                        CertificateConfiguration.CERTIFICATE_TYPE certificateType = CertificateConfiguration.CERTIFICATE_TYPE.CA;
                                        try {
                                            certificateType = CertificateConfiguration.CERTIFICATE_TYPE.valueOf(certificateInstallType);
                                        } catch (IllegalArgumentException | NullPointerException e) {
                                            KpuLog.logError(TAG, "Unrecognized value");
                                        }
                                        extractCertificateObj.setCertificateInstallType(certificateType);
                                        break;

                                    case "configCertificateInstallPassword":
                                        extractCertificateObj.setCertificateInstallPassword(certificateInstallInfoBundle.getString(certificateInstallInfoKey));
                                        break;

                                    default:
                                        // Unknown keys inside the install info are reported under
                                        // their own name, just like top-level ones.
                                        ManagedConfigParser.getInstance().addUnknownKeyError(certificateInstallInfoKey);
                                        break;
                                }
                            }
                        }
                        break;

                    default:
                        // Any top-level key not matched above is reported to the shared parser
                        // rather than silently ignored.
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;

                }
            }

            // Runs even after the key loop stopped on an error, so the stored entry may be partly
            // filled; a later bundle with the same alias replaces an earlier one.
            extractCertificateBundleList.put(extractCertificateObj.getCertificateAlias(), extractCertificateObj);
        }

        return extractCertificateBundleList;
    }

    //extract CertificateProvisioningBundle
    public static HashMap< String, CertProvisionConfig> parseCertificateProvisionConfigs(Parcelable[] certificateBundleArr) {
        KpuLog.logInfo(TAG, "@extractCertificateProvisioningBundle", false);

        // Same contract as the certificate parser: null input gives null, and an empty array gives
        // an empty map.
        if (certificateBundleArr == null) {
            return null;
        }
        HashMap< String, CertProvisionConfig> certificateProvisioningBundleDataList = new HashMap<>();

        for (Parcelable parcelable : certificateBundleArr) {

            // Stops before the next bundle once an error is reported, returning the entries built
            // so far.
            if (ManagedConfigParser.getInstance().hasError())
                break;

            Bundle certificateProvisioningBundle = (Bundle) parcelable;
            CertProvisionConfig.Builder  certificateProvisioningBundleData = new CertProvisionConfig.Builder ();

            Set<String> keysInCertificateProvisioningBundle = certificateProvisioningBundle.keySet();
            HashSet<String> MANDATORY_KEYS = b_2.hashSetOf("configCertificateProvisioningKeyAlias");
            // A bundle without configCertificateProvisioningKeyAlias discards all earlier results,
            // and the call returns null.
            if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(keysInCertificateProvisioningBundle, MANDATORY_KEYS)) {
                return null;
            }

            for (String key : keysInCertificateProvisioningBundle) {

                if (ManagedConfigParser.getInstance().hasError())
                    break;

                switch (key) {
                    // String settings go to the builder as they are, with no trimming or
                    // validation, so null reaches the setter when the value is absent or not a
                    // String.
                    case "configCertificateProvisioningProtocolType":
                        certificateProvisioningBundleData.setProtocolType(certificateProvisioningBundle.getString(key));
                        break;

                    case "configCertificateProvisioningProtocol":
                        certificateProvisioningBundleData.setProtocol(certificateProvisioningBundle.getString(key));
                        break;

                    case "configCertificateProvisioningServerHost":
                        certificateProvisioningBundleData.setServerHost(certificateProvisioningBundle.getString(key));
                        break;

                    case "configCertificateProvisioningServerPath":
                        certificateProvisioningBundleData.setServerPath(certificateProvisioningBundle.getString(key));
                        break;

                    case "configCertificateProvisioningServerPort":
                        // The port stays a string here and, unlike the key size, is not parsed.
                        certificateProvisioningBundleData.setServerPort(certificateProvisioningBundle.getString(key));
                        break;

                    case "configCertificateProvisioningSystemKeySize":
                        int systemKeySize;
                        // Key size falls back to 2048 when the value is missing, not a String, or
                        // not a decimal int: "4096" gives 4096, while "4k", " 4096" with a leading
                        // space, or "99999999999" (beyond int range) give 2048.
                        try {
                            String systemKeySizeStr = certificateProvisioningBundle.getString(key);
                            // requireNonNull turns a null string into a NullPointerException, so
                            // the missing case shares the catch and its fallback.
                            systemKeySize = Integer.parseInt(Objects.requireNonNull(systemKeySizeStr));
                        } catch (NumberFormatException | NullPointerException e) {
                            e.printStackTrace();
                            systemKeySize = 2048;
                        }
                        certificateProvisioningBundleData.setSystemKeySize(systemKeySize);
                        break;

                    case "configCertificateProvisioningSystemKeyType":
                        certificateProvisioningBundleData.setSystemKeyType(certificateProvisioningBundle.getString(key));
                        break;

                    case "configCertificateProvisioningSystemKeyPurposes":
                        // Starts at 1 so that this value survives if parsing throws; a valid
                        // string such as "3" replaces it.
                        int systemKeyPurposes = 1;
                        try {
                            String systemKeyPurposesStr = certificateProvisioningBundle.getString(key);
                            systemKeyPurposes = Integer.parseInt(Objects.requireNonNull(systemKeyPurposesStr));
                        } catch (NumberFormatException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        certificateProvisioningBundleData.setSystemKeyPurposes(systemKeyPurposes);
                        break;

                    case "configCertificateProvisioningSubjectName":
                        certificateProvisioningBundleData.setSubjectName(certificateProvisioningBundle.getString(key));
                        break;

                    case "configCertificateProvisioningSubject":
                        certificateProvisioningBundleData.setSubject(certificateProvisioningBundle.getString(key));
                        break;

                    case "configCertificateProvisioningKeyOwner":
                        int keyOwner;
                        // Key owner uses the same parse-or-fallback scheme, defaulting to 0.
                        try {
                            String systemKeyOwnerStr = certificateProvisioningBundle.getString(key);
                            keyOwner = Integer.parseInt(Objects.requireNonNull(systemKeyOwnerStr));
                        } catch (NumberFormatException | NullPointerException e) {
                            e.printStackTrace();
                            keyOwner = 0;
                        }
                        certificateProvisioningBundleData.setKeyOwner(keyOwner);
                        break;

                    case "configCertificateProvisioningChallengePassword":
                        certificateProvisioningBundleData.setChallengePassword(certificateProvisioningBundle.getString(key));
                        break;

                    case "configCertificateProvisioningExtendedPurposes":
                        certificateProvisioningBundleData.setExtendedPurposes(certificateProvisioningBundle.getString(key));
                        break;

                    case "configCertificateProvisioningKeyProvider":
                        certificateProvisioningBundleData.setKeyProvider(certificateProvisioningBundle.getString(key));
                        break;

                    case "configCertificateProvisioningKeyAlias":
                        certificateProvisioningBundleData.setKeyAlias(certificateProvisioningBundle.getString(key));
                        break;

                    default:
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;

                }
            }

            // build runs even when the key loop stopped on an error, so a partly configured entry
            // may be stored; a later bundle with the same key alias overwrites an earlier one.
            CertProvisionConfig certProvisionConfig = certificateProvisioningBundleData.build();
            certificateProvisioningBundleDataList
                    .put(certProvisionConfig.getKeyAlias(), certProvisionConfig);
        }

        return certificateProvisioningBundleDataList;
    }
}
