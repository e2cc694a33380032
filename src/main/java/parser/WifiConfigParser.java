/*
 * Turns an array of Wi-Fi configuration Bundles from managed configuration into a set of
 * WifiConfig objects. Each Bundle's top-level keys set the network name, password, MAC
 * randomization and security type, and a nested enterprise Bundle sets the EAP fields. Enum values
 * are parsed by exact constant name and fall back to fixed defaults when they cannot be parsed.
 * Like the VPN parser, it checks the shared ManagedConfigParser error flag before each Bundle and
 * each key, and reports unknown top-level keys to it.
 */
package parser;

import android.os.Bundle;
import android.os.Parcelable;

import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiConfig;

import java.util.HashSet;
import java.util.Set;

import app.policy.parser.ManagedConfigParser;
import app.kpu.util.KpuLog;

/**
 * WifiConfigParser is an abstract class that provides a method for parsing Wi-Fi configurations from a Parcelable array
 * and converting them into a set of WifiConfig objects.
 */
public abstract class WifiConfigParser {

    /**
     * Log tag passed to KpuLog for this parser's messages.
     */
    private static final String TAG = "WifiConfigParser";

    /**
     * Parses a Parcelable array containing Bundles of Wi-Fi configurations into a set of WifiConfig objects.
     * Each Bundle represents a Wi-Fi configuration with various attributes.
     *
     * @param wifiConfigBundleArr an array of Parcelable objects, specifically Bundles containing Wi-Fi configurations
     * @return a {@link HashSet} of WifiConfig objects, or null if the array or one of its bundles is null,
     * or a mandatory key is missing
     */
    public static HashSet<WifiConfig> parseWifiConfigs(Parcelable[] wifiConfigBundleArr) {

        // Logged before the null check, so the entry message appears even when the input is null.
        KpuLog.logInfo(TAG, "@extractDeviceControlsWifiConfigBundleArray", false);
        // A null array yields null, while an empty array yields an empty set.
        if (wifiConfigBundleArr == null) return null;

        HashSet<WifiConfig> wifiConfigsSet = new HashSet<WifiConfig>();
        for (Parcelable wifiConfigBundleObj : wifiConfigBundleArr
        ) {
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            // Each element is expected to be a Bundle; a null element is handled below, but any
            // other type makes this cast throw.
            Bundle wifiConfigBundle = (Bundle) wifiConfigBundleObj;
            if (wifiConfigBundle != null) {
                WifiConfig wifiConfig = new WifiConfig();
                Set<String> managedConfigKeySet = wifiConfigBundle.keySet();
                // No top-level key is required here, so an empty set is passed to the shared
                // check.
                HashSet<String> mandatoryKeysSet = new HashSet<>();
                if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(managedConfigKeySet,
                        mandatoryKeysSet)) return null;
                for (String key : managedConfigKeySet) {
                    if (ManagedConfigParser.getInstance().hasError()) {
                        break;
                    }
                    // Each key is logged by name before it is dispatched.
                    KpuLog.logInfo(TAG, "@extractDeviceControlsWifiConfigBundleArray - parsing key : " + key,
                            false);
                    switch (key) {
                        case "profileDevControlsWifiConfigEnterprise":
                            // A missing or non-Bundle enterprise value is skipped without setting
                            // any enterprise field.
                            Bundle enterpriseBundle = wifiConfigBundle.getBundle(key);
                            if (enterpriseBundle != null) {
                                for (String enterprisePhaseKey : enterpriseBundle.keySet()) {
                                    if (ManagedConfigParser.getInstance().hasError()) {
                                        break;
                                    }
                                    // Unknown enterprise keys are ignored without reporting an error.
                                    switch (enterprisePhaseKey) {
                                        case "profileDevControlsWifiConfigDomainName":
                                            wifiConfig.setDomain(enterpriseBundle
                                                    .getString(enterprisePhaseKey));
                                            break;
                                        case "profileDevControlsWifiConfigEnterpriseEAP":
                                            // The EAP type starts as PEAP and keeps that value
                                            // unless the string exactly matches a constant name. A
                                            // wrong value throws IllegalArgumentException and a
                                            // missing one makes valueOf throw
                                            // NullPointerException; both are only logged, and no
                                            // parser error is reported.
                                            WifiConfig
                                                    .EAP_TYPE eapType = WifiConfig.EAP_TYPE.PEAP;
                                            try {
                                                eapType = WifiConfig.EAP_TYPE
                                                        .valueOf(
                                                                enterpriseBundle
                                                                        .getString(enterprisePhaseKey)
                                                        );
                                            } catch (IllegalArgumentException | NullPointerException e) {
                                                e.printStackTrace();
                                                KpuLog.logError(TAG, e.getMessage());
                                            }
                                            // Set even when parsing failed, so an enterprise
                                            // section with a bad EAP value ends up with PEAP.
                                            wifiConfig.setEapType(eapType);
                                            break;
                                        case "profileDevControlsWifiConfigEnterpriseIdentity":
                                            wifiConfig.setIdentity(enterpriseBundle
                                                    .getString(enterprisePhaseKey));
                                            break;
                                        case "profileDevControlsWifiConfigCACertAlias":
                                            wifiConfig.setCaCertAlias(enterpriseBundle
                                                    .getString(enterprisePhaseKey));
                                            break;
                                        case "profileDevControlsWifiConfigPhase2Auth":
                                            // Phase 2 authentication is handled the same way as
                                            // the EAP type: it defaults to MSCHAPV2, and bad or
                                            // missing values are logged without reporting an
                                            // error.
                                            WifiConfig.PHASE_2_AUTH_TYPE phase2AuthtType
                                                    = WifiConfig.PHASE_2_AUTH_TYPE.MSCHAPV2;
                                            try {
                                                phase2AuthtType = WifiConfig.PHASE_2_AUTH_TYPE
                                                        .valueOf(enterpriseBundle
                                                                .getString(enterprisePhaseKey));
                                            } catch (IllegalArgumentException | NullPointerException e) {
                                                e.printStackTrace();
                                                KpuLog.logError(TAG, e.getMessage());
                                            }
                                            wifiConfig.setPhase2Auth(phase2AuthtType);
                                            break;
                                        case "profileDevControlsWifiConfigUserCertAlias":
                                            wifiConfig.setUserCertAlias(enterpriseBundle
                                                    .getString(enterprisePhaseKey));
                                            break;
                                    }

                                }
                            }
                            break;
                        case "profileDevControlsWifiConfigNetworkName":
                            wifiConfig.setWifiNetworkName(wifiConfigBundle.getString(key));
                            break;
                        case "profileDevControlsWifiConfigPassword":
                            wifiConfig.setWifiPassword(wifiConfigBundle.getString(key));
                            break;
                        case "profileDevControlsWifiConfigSkipRandomization":
                            // A missing or non-boolean value is read as false by getBoolean.
                            wifiConfig.setSkipMacRandomization(wifiConfigBundle.getBoolean(key));
                            break;
                        case "profileDevControlsWifiConfigSecurityType":
                            // The security type falls back to NONE when the value is missing. A
                            // value that does not exactly match a constant name is logged and
                            // reported as a parser error.
                            WifiConfig.SECURITY_TYPE securityType = WifiConfig.SECURITY_TYPE.NONE;
                            try {
                                securityType = WifiConfig.SECURITY_TYPE.valueOf(wifiConfigBundle.getString(key));
                            } catch (IllegalArgumentException | NullPointerException e) {
                                e.printStackTrace();
                                KpuLog.logError(TAG, e.getMessage());
                                if (e instanceof IllegalArgumentException) {
                                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
                                }
                            }
                            wifiConfig.setSecurityType(securityType);
                            break;
                        default:
                            // Unknown top-level keys are reported, and the config is still added
                            // with the fields parsed so far.
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                            break;
                    }

                }
                // When an error stopped the key loop, the partly filled config is still added
                // here.
                wifiConfigsSet.add(wifiConfig);
            } else {
                KpuLog.logInfo(TAG,
                        "@extractDeviceControlsWifiConfigBundleArray - null bundle!", false);
                // A null element returns null for the whole call, which discards the configs
                // already parsed from earlier elements.
                return null;
            }
        }
        // Returns the configs read, which may be fewer than the array holds if an error stopped
        // the loop.
        return wifiConfigsSet;
    }
}
