/*
 * Turns an array of VPN profile Bundles from managed configuration into a set of VpnProfile
 * objects. Each Bundle must hold a name and a vendor. Its top-level keys are then dispatched one
 * by one: plain fields are set on the profile directly, while nested vendor sections are collected
 * into one VPNParameters.Builder, and proxy and USB tethering sections become their own objects.
 * Unknown keys at any level go to the shared ManagedConfigParser singleton, whose hasError flag is
 * checked before each key and each profile so that parsing stops early. The parameters and
 * tethering are attached to the profile only after all of its keys have been read.
 */
package parser;

import android.os.Bundle;
import android.os.Parcelable;

import com.samsung.android.knox.kpu.agent.policy.model.vpn.VPNParameters;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnProfile;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnProxy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnTethering;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.policy.parser.ManagedConfigParser;
import app.kpu.util.KpuLog;

/**
 * VpnProfileParser is an abstract class for parsing VPN profiles from a Parcelable array.
 */
public abstract class VpnProfileParser {

    /**
     * Log tag passed to KpuLog for this parser's messages.
     */
    private static final String TAG = "VpnConfigurationParser";

    /**
     * Parses a Parcelable array containing Bundles into a set of {@link VpnProfile}.
     * This method iterates through each bundle, validates mandatory fields, and populates
     * the VPN profile with corresponding data.
     *
     * @param vpnProfilesBundleArr an array of Parcelable objects, each representing a VPN profile bundle.
     * @return a {@link Set} of {@link VpnProfile} objects, or {@code null} if the array is null or a mandatory key is missing.
     */
    public static HashSet<VpnProfile> parseVpnProfiles(Parcelable[] vpnProfilesBundleArr) {
        // A null array yields null, while an empty array yields an empty set.
        if (vpnProfilesBundleArr == null) return null;

        KpuLog.logInfo(TAG, "@extractVpnProfilesBundleArr", false);
        // Because this is a HashSet, whether two parsed profiles count as duplicates depends on
        // VpnProfile's own equals and hashCode.
        HashSet<VpnProfile> vpnProfilesSet = new HashSet<>();

        for (Parcelable vpnProfileObj : vpnProfilesBundleArr) {
            // Once the shared parser reports an error, no further profiles are read, but the
            // profiles gathered so far are still returned.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }

            // Each element is expected to be a Bundle; any other Parcelable makes this cast throw
            // ClassCastException.
            Bundle vpnProfileBundle = (Bundle) vpnProfileObj;
            VpnProfile vpnProfile = new VpnProfile();

            Set<String> managedConfigKeySet = vpnProfileBundle.keySet();
            // Both the name and the vendor must be present in every profile Bundle.
            Set<String> mandatoryKeysSet = new HashSet<>(Arrays.asList("profileVpnName", "profileVpnVendor"));
            // A missing mandatory key returns null for the whole call, which also discards the
            // profiles already parsed from earlier elements.
            if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(managedConfigKeySet, mandatoryKeysSet))
                return null;

            // One builder per profile: each vendor section found below passes its values to it,
            // and it is built only once, after all keys have been read.
            VPNParameters.Builder vpnParametersBuilder = new VPNParameters.Builder();
            // Stays null unless a USB tethering Bundle is present, and then decides whether
            // tethering is attached to the profile.
            VpnTethering vpnTethering = null;

            // Keys come from the Bundle's key set in no order the code relies on, so each case has
            // to work on its own.
            for (String key : managedConfigKeySet) {
                if (ManagedConfigParser.getInstance().hasError()) {
                    // Breaking here only stops reading this profile's keys; the partly filled
                    // profile is still built and added below.
                    break;
                }
                switch (key) {
                    case "profileVpnVendor":
                        // Bundle.getString returns null when the key holds no String, so a wrongly
                        // typed value leaves the vendor null.
                        vpnProfile.setVendor(vpnProfileBundle.getString(key));
                        break;
                    case "profileVpnName":
                        vpnProfile.setProfileName(vpnProfileBundle.getString(key));
                        break;
                    case "profileVpnVpntype":
                        vpnProfile.setConnectionType(vpnProfileBundle.getString(key));
                        break;
                    case "profileVpnHost":
                        vpnProfile.setHost(vpnProfileBundle.getString(key));
                        break;
                    case "profileVpnAddUidpid":
                        // Bundle.getBoolean returns false when the value is absent or is not a
                        // boolean.
                        vpnProfile.setAddUidPid(vpnProfileBundle.getBoolean(key));
                        break;
                    case "profileVpnBuiltin": {
                        // getBundle returns null for a missing or non-Bundle value, and in that
                        // case the builder is left untouched for this section.
                        Bundle builtinParamsBundle = vpnProfileBundle.getBundle(key);
                        if (builtinParamsBundle != null) {
                            // Sub-keys that are not present stay null and are passed to the
                            // builder as null.
                            String authType = null;
                            String autoRetry = null;
                            String identifier = null;
                            String remoteIdentifier = null;
                            String psk = null;
                            String userCert = null;
                            String caCert = null;
                            String serverCert = null;
                            String ocspUrl = null;

                            // The same loop shape repeats in each vendor section: read the known
                            // sub-keys into locals, report every other sub-key as unknown, then
                            // pass all locals to the builder at once.
                            for (String builtinParamsKey : builtinParamsBundle.keySet()) {
                                if (ManagedConfigParser.getInstance().hasError())
                                    break;
                                switch (builtinParamsKey) {
                                    case "profileVpnBuiltinAuthType":
                                        authType = builtinParamsBundle.getString(builtinParamsKey);
                                        break;
                                    case "profileVpnBuiltinAutoRetry":
                                        autoRetry = builtinParamsBundle.getString(builtinParamsKey);
                                        break;
                                    case "profileVpnBuiltinIdentifier":
                                        identifier = builtinParamsBundle.getString(builtinParamsKey);
                                        break;
                                    case "profileVpnBuiltinRemoteIdentifier":
                                        remoteIdentifier = builtinParamsBundle.getString(builtinParamsKey);
                                        break;
                                    case "profileVpnBuiltinPsk":
                                        psk = builtinParamsBundle.getString(builtinParamsKey);
                                        break;
                                    case "profileVpnBuiltinUserCert":
                                        userCert = builtinParamsBundle.getString(builtinParamsKey);
                                        break;
                                    case "profileVpnBuiltinCaCert":
                                        caCert = builtinParamsBundle.getString(builtinParamsKey);
                                        break;
                                    case "profileVpnBuiltinServerCert":
                                        serverCert = builtinParamsBundle.getString(builtinParamsKey);
                                        break;
                                    case "profileVpnBuiltinOcspUrl":
                                        ocspUrl = builtinParamsBundle.getString(builtinParamsKey);
                                        break;
                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(builtinParamsKey);
                                        break;
                                }
                            }
                            // The nine values are passed by position, so their order here must
                            // match the parameter order of BuiltinVPNParameters.
                            vpnParametersBuilder.BuiltinVPNParameters(authType, autoRetry, identifier, remoteIdentifier,
                                    psk, userCert, caCert, serverCert, ocspUrl);
                        }
                        break;
                    }
                    case "profileVpnSectraMobile": {
                        Bundle sectraVpnParamsBundle = vpnProfileBundle.getBundle(key);
                        if (sectraVpnParamsBundle != null) {
                            String baseUrl = null;
                            String mtuSize = null;
                            String diffService = null;
                            // Unlike the other flags in this method, the DTLS tunnel defaults to
                            // true, so it is off only when the key holds false. For example, with
                            // no DTLS key, true is passed; with the key set to false, false is
                            // passed.
                            Boolean dtlsTunnel = true;
                            String tcpKeepAliveSettings = null;
                            String dtlsInactivityTimeout = null;

                            for (String sectraParamsKey : sectraVpnParamsBundle.keySet()) {
                                if (ManagedConfigParser.getInstance().hasError())
                                    break;
                                switch (sectraParamsKey) {
                                    case "profileVpnSectraMobileBaseUrl":
                                        baseUrl = sectraVpnParamsBundle.getString(sectraParamsKey);
                                        break;
                                    case "profileVpnSectraMobileMTUSize":
                                        mtuSize = sectraVpnParamsBundle.getString(sectraParamsKey);
                                        break;
                                    case "profileVpnSectraMobileDiffService":
                                        diffService = sectraVpnParamsBundle.getString(sectraParamsKey);
                                        break;
                                    case "profileVpnSectraMobileDTLSTunnel":
                                        dtlsTunnel = sectraVpnParamsBundle.getBoolean(sectraParamsKey);
                                        break;
                                    case "profileVpnSectraMobileTCPKeepAlive":
                                        tcpKeepAliveSettings = sectraVpnParamsBundle.getString(sectraParamsKey);
                                        break;
                                    case "profileVpnSectraMobileDTLSInactivityTimeout":
                                        dtlsInactivityTimeout = sectraVpnParamsBundle.getString(sectraParamsKey);
                                        break;
                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(sectraParamsKey);
                                        break;
                                }
                            }
                            vpnParametersBuilder.SectraVPNParameters(baseUrl, mtuSize, diffService, dtlsTunnel,
                                    tcpKeepAliveSettings, dtlsInactivityTimeout);
                        }
                        break;
                    }
                    case "profileVpnProxy": {
                        Bundle vpnProxyBundle = vpnProfileBundle.getBundle(key);
                        // The proxy is read only when its enabled flag is true. A proxy Bundle
                        // without that flag reads as false through getBoolean and ends up cleared
                        // just below.
                        if (vpnProxyBundle != null && vpnProxyBundle.getBoolean("profileVpnProxyIsEnabled")) {
                            VpnProxy.Builder vpnProxyBuilder = new VpnProxy.Builder();

                            for (String proxyKey : vpnProxyBundle.keySet()) {
                                if (ManagedConfigParser.getInstance().hasError())
                                    break;
                                switch (proxyKey) {
                                    // The enabled flag was already read above, so it is accepted
                                    // here and not reported as unknown.
                                    case "profileVpnProxyIsEnabled":
                                        break;
                                    case "profileVpnProxyAuthtype":
                                        vpnProxyBuilder.authType(vpnProxyBundle.getString(proxyKey));
                                        break;
                                    case "profileVpnProxyPac":
                                        vpnProxyBuilder.pacConfig(vpnProxyBundle.getString(proxyKey));
                                        break;
                                    case "profileVpnProxyPort":
                                    // Port and server share one call that reads both keys
                                    // directly, so their order does not matter. With server "p"
                                    // and port "8080", each of the two keys calls serverInfo("p",
                                    // "8080"); with only the port set, the server argument is
                                    // null.
                                    case "profileVpnProxyServer":
                                        vpnProxyBuilder.serverInfo(vpnProxyBundle.getString("profileVpnProxyServer"),
                                                vpnProxyBundle.getString("profileVpnProxyPort"));
                                        break;
                                    case "profileVpnProxyPassword":
                                    case "profileVpnProxyUsername":
                                        // Like server and port, username and password each trigger
                                        // the same credentials call, which reads both values
                                        // directly.
                                        vpnProxyBuilder.credentials(vpnProxyBundle.getString("profileVpnProxyUsername"),
                                                vpnProxyBundle.getString("profileVpnProxyPassword"));
                                        break;
                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(proxyKey);
                                        break;
                                }
                            }
                            vpnProfile.setVpnProxy(vpnProxyBuilder.build());
                            // Moves on to the next top-level key so that the proxy just built is
                            // not overwritten by the null assignment below.
                            continue;
                        }
                        // A missing or disabled proxy section leaves the profile without a proxy.
                        vpnProfile.setVpnProxy(null);
                        break;
                    }
                    case "profileVpnCiscoParams": {
                        Bundle ciscoVpnParamsBundle = vpnProfileBundle.getBundle(key);
                        if (ciscoVpnParamsBundle != null) {
                            String auth = null;
                            String ikeIdentity = null;
                            String certAlias = null;
                            // Holds the value of the profileVpnCiscoUsergroup sub-key.
                            String useGroup = null;

                            for (String ciscoParamsKey : ciscoVpnParamsBundle.keySet()) {
                                if (ManagedConfigParser.getInstance().hasError())
                                    break;
                                switch (ciscoParamsKey) {
                                    case "profileVpnCiscoAuth":
                                        auth = ciscoVpnParamsBundle.getString(ciscoParamsKey);
                                        break;
                                    case "profileVpnCiscoCertAlias":
                                        certAlias = ciscoVpnParamsBundle.getString(ciscoParamsKey);
                                        break;
                                    case "profileVpnCiscoIkeIdentity":
                                        ikeIdentity = ciscoVpnParamsBundle.getString(ciscoParamsKey);
                                        break;
                                    case "profileVpnCiscoUsergroup":
                                        useGroup = ciscoVpnParamsBundle.getString(ciscoParamsKey);
                                        break;
                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(ciscoParamsKey);
                                        break;
                                }
                            }
                            // These arguments follow a different order from the case labels above:
                            // ikeIdentity comes second and certAlias third.
                            vpnParametersBuilder.CiscoVPNParameters(auth, ikeIdentity, certAlias, useGroup);
                        }
                        break;
                    }
                    case "profileVpnNetMotion": {
                        Bundle netMotionParamsBundle = vpnProfileBundle.getBundle(key);
                        if (netMotionParamsBundle != null) {
                            String userName = null;
                            String password = null;
                            String domain = null;
                            // Server validation is off unless the section sets it to true.
                            Boolean validateServer = false;
                            String certAlias = null;
                            String devCertAlias = null;
                            String serverSuffix = null;
                            String deviceName = null;

                            for (String netMotionParamsKey : netMotionParamsBundle.keySet()) {
                                if (ManagedConfigParser.getInstance().hasError())
                                    break;
                                switch (netMotionParamsKey) {
                                    case "profileVpnNetMotionUserName":
                                        userName = netMotionParamsBundle.getString(netMotionParamsKey);
                                        break;
                                    case "profileVpnNetMotionPassword":
                                        password = netMotionParamsBundle.getString(netMotionParamsKey);
                                        break;
                                    case "profileVpnNetMotionDomain":
                                        domain = netMotionParamsBundle.getString(netMotionParamsKey);
                                        break;
                                    case "profileVpnNetMotionValidateServer":
                                        validateServer = netMotionParamsBundle.getBoolean(netMotionParamsKey);
                                        break;
                                    case "profileVpnNetMotionCertAlias":
                                        certAlias = netMotionParamsBundle.getString(netMotionParamsKey);
                                        break;
                                    case "profileVpnNetMotionDevCertAlias":
                                        devCertAlias = netMotionParamsBundle.getString(netMotionParamsKey);
                                        break;
                                    case "profileVpnNetMotionServerSuffix":
                                        serverSuffix = netMotionParamsBundle.getString(netMotionParamsKey);
                                        break;
                                    case "profileVpnNetMotionDeviceName":
                                        deviceName = netMotionParamsBundle.getString(netMotionParamsKey);
                                        break;
                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(netMotionParamsKey);
                                        break;
                                }
                            }
                            vpnParametersBuilder.NetMotionVPNParameters(userName, password, domain, validateServer,
                                    certAlias, devCertAlias, serverSuffix, deviceName);
                        }
                        break;
                    }
                    case "profileVpnPulseSec": {
                        Bundle pulseSecParamsBundle = vpnProfileBundle.getBundle(key);
                        if (pulseSecParamsBundle != null) {
                            String realm = null;
                            String role = null;
                            String certAlias = null;
                            String rsaSToken = null;
                            String snetSToken = null;
                            // Both flags are primitive booleans that stay false unless set.
                            boolean retry = false;
                            boolean silentAuth = false;

                            for (String pulseSecParamsKey : pulseSecParamsBundle.keySet()) {
                                if (ManagedConfigParser.getInstance().hasError())
                                    break;
                                switch (pulseSecParamsKey) {
                                    case "profileVpnPulseSecRealm":
                                        realm = pulseSecParamsBundle.getString(pulseSecParamsKey);
                                        break;
                                    case "profileVpnPulseSecRole":
                                        role = pulseSecParamsBundle.getString(pulseSecParamsKey);
                                        break;
                                    case "profileVpnPulseSecCertAlias":
                                        certAlias = pulseSecParamsBundle.getString(pulseSecParamsKey);
                                        break;
                                    case "profileVpnPulseSecRsaSToken":
                                        rsaSToken = pulseSecParamsBundle.getString(pulseSecParamsKey);
                                        break;
                                    case "profileVpnPulseSecSnetSToken":
                                        snetSToken = pulseSecParamsBundle.getString(pulseSecParamsKey);
                                        break;
                                    case "profileVpnPulseSecRetry":
                                        retry = pulseSecParamsBundle.getBoolean(pulseSecParamsKey);
                                        break;
                                    case "profileVpnPulseSecSilentAuth":
                                        silentAuth = pulseSecParamsBundle.getBoolean(pulseSecParamsKey);
                                        break;
                                    default:
                                        ManagedConfigParser.getInstance().addUnknownKeyError(pulseSecParamsKey);
                                        break;
                                }
                            }
                            vpnParametersBuilder.PulseSecVPNParameters(realm, role, certAlias,
                                    rsaSToken, snetSToken, retry, silentAuth);
                        }
                        break;
                    }
                    case "profileVpnUSBTethering": {
                        Bundle vpnTetheringBundle = vpnProfileBundle.getBundle(key);
                        if (vpnTetheringBundle != null) {
                            // A tethering object is created whenever the section exists, even if
                            // tethering is disabled, so the profile still records the disabled
                            // state.
                            vpnTethering = new VpnTethering();
                            vpnTethering.setEnabled(vpnTetheringBundle.getBoolean("profileVpnUSBTetheringIsEnabled"));

                            // Certificate keys are read only for enabled tethering; when it is
                            // disabled, the other keys, including unknown ones, are not looked at.
                            if (vpnTethering.isEnabled()) {
                                for (String usbTetheringKey : vpnTetheringBundle.keySet()) {
                                    if (ManagedConfigParser.getInstance().hasError())
                                        break;
                                    switch (usbTetheringKey) {
                                        case "profileVpnUSBTetheringIsEnabled":
                                            break;
                                        case "profileVpnUSBTetheringWhitelist":
                                            // The whitelist key is accepted so it is not reported
                                            // as unknown, but its value is not stored.
                                            break;
                                        case "profileVpnUSBTetheringUserCert":
                                            vpnTethering.setUserCert(vpnTetheringBundle.getString(usbTetheringKey));
                                            break;
                                        case "profileVpnUSBTetheringUserCertPwd":
                                            vpnTethering.setUserCertPwd(vpnTetheringBundle.getString(usbTetheringKey));
                                            break;
                                        case "profileVpnUSBTetheringCACert":
                                            vpnTethering.setCaCert(vpnTetheringBundle.getString(usbTetheringKey));
                                            break;
                                        default:
                                            ManagedConfigParser.getInstance().addUnknownKeyError(usbTetheringKey);
                                            break;
                                    }
                                }
                            }
                            // Leaves the switch with the tethering object kept, skipping the reset
                            // below; that reset applies only when the section is absent or not a
                            // Bundle.
                            break;
                        }
                        vpnTethering = null;
                        break;
                    }
                    default:
                        // Unknown top-level keys are reported; the profile keeps whatever fields
                        // were set from the other keys.
                        ManagedConfigParser.getInstance().addUnknownKeyError(key);
                        break;
                }
            }
            // Built once after every key has been seen, so vendor sections take effect whatever
            // order the keys come in.
            vpnProfile.setVPNParameters(vpnParametersBuilder.build());
            if (vpnTethering != null) {
                // The name is copied after the loop because the tethering section may be read
                // before profileVpnName; the name itself is one of the mandatory keys.
                vpnTethering.setProfileName(vpnProfile.getProfileName());
                vpnProfile.setVpnUsbTethering(vpnTethering);
            }
            vpnProfilesSet.add(vpnProfile);
        }
        // Returns the profiles read, which may be fewer than the array holds if an error stopped
        // the loop.
        return vpnProfilesSet;
    }
}
