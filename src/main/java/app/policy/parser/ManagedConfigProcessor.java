/*
 * Completes parsed owner policies by attaching the side data that the managed configuration
 * carries separately: VPN, APN, NPA and DeX profiles, firewall profiles and proxies, UCM plugin
 * configurations, certificates, Wi-Fi, advanced Wi-Fi, key mapping, peripheral, account,
 * permission, SDK-access, USB and RCP data. Each setter picks the device-owner or profile-owner
 * model, through isDo or fixed by the setter, finds the policy area and writes into it in place,
 * so callers see the result through the policy objects they passed in. Certificates are looked up
 * by alias through findCertificate, and comma-separated alias lists are split by splitAliases.
 */
package app.policy.parser;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.application.AuthorizeSDKAccess;
import com.samsung.android.knox.kpu.agent.policy.model.application.SpecialPermission;
import com.samsung.android.knox.kpu.agent.policy.model.application.UsbDeviceConfigLocal;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.AppToReadPrivateKeyConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateManagementPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnProfile;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnSettingsPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountAdditionConfig;
import com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.dex.BribeRex;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexCustomizationProfile;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.DynamicProxyConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.StaticProxyConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAProfile;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PeripheralPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PluginProfile;
import com.samsung.android.knox.kpu.agent.policy.model.rcp.RcpDataSyncProfile;
import com.samsung.android.knox.kpu.agent.policy.model.rcp.RcpPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.CertProvisionConfig;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPluginConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnConfig;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnProfile;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnTethering;

import app.kpu.util.KpuLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wires the profiles and configurations that the managed configuration carries beside the owner
 * policies (profile*, config* keys) into the owner policies that name or enable them. Each setter
 * leaves the owner model alone when the owner, its policy area or the side list is missing.
 */
public final class ManagedConfigProcessor {

    /**
     * One tag for every log line of this class.
     */
    private static final String TAG = "ManagedConfigProcessor";

    /**
     * Either owner may be null; every setter checks the owner it uses before touching it.
     */
    private final DeviceOwnerPolicy deviceOwnerPolicy;
    private final ProfileOwnerPolicy profileOwnerPolicy;

    public ManagedConfigProcessor(DeviceOwnerPolicy deviceOwnerPolicy, ProfileOwnerPolicy profileOwnerPolicy) {
        this.deviceOwnerPolicy = deviceOwnerPolicy;
        this.profileOwnerPolicy = profileOwnerPolicy;
    }

    /**
     * true gives the device owner and false the profile owner; the result may be null.
     */
    private BaseOwnerPolicy getOwnerPolicy(boolean isDo) {
        return isDo ? deviceOwnerPolicy : profileOwnerPolicy;
    }

    /**
     * The DeX customization profile belongs to the device owner's DeX policy.
     */
    public void setDexCustomizationProfile(DexCustomizationProfile dexCustomizationProfile) {
        KpuLog.logInfo(TAG, "@setDexCustomizationProfile", false);
        if (deviceOwnerPolicy == null || dexCustomizationProfile == null) {
            return;
        }
        // With no BribeRex the profile is dropped without being stored anywhere.
        BribeRex bribeRex = deviceOwnerPolicy.getBribeRex();
        if (bribeRex != null) {
            // the profile is in force while doDexIsCustomized is set
            dexCustomizationProfile.setPolicyEnabled(bribeRex.isDexCustomizationEnabled());
            // A profile attached while DeX customization is off is still stored, only with its
            // enabled flag false.
            bribeRex.setDexCustomProfile(dexCustomizationProfile);
        }
    }

    /**
     * Gives the VPN policy the profiles its configuration names (primary and chained), and the USB
     * tethering settings of those profiles. A tethering certificate that names a configured
     * certificate alias is replaced by that certificate's data.
     */
    public void setVpnProfiles(Set<VpnProfile> vpnProfiles, Map<String, CertificateConfiguration> certificates,
                               boolean isDo) {
        KpuLog.logInfo(TAG, "@setVpnProfiles - isDo : " + isDo, false);
        BaseOwnerPolicy ownerPolicy = getOwnerPolicy(isDo);
        // An empty profile set is not an early return: it goes on to store an empty profile set
        // and a null tethering set.
        if (ownerPolicy == null || ownerPolicy.getVpnPolicy() == null || vpnProfiles == null) {
            return;
        }
        VpnPolicy vpnPolicy = ownerPolicy.getVpnPolicy();
        VpnConfig vpnConfig = vpnPolicy.getVpnConfig();
        // A VPN policy without a configuration keeps its profiles and tethering untouched.
        if (vpnConfig == null) {
            return;
        }
        Set<VpnProfile> selectedProfiles = new HashSet<>();
        Set<VpnTethering> vpnTethering = new HashSet<>();
        for (VpnProfile vpnProfile : vpnProfiles) {
            String profileName = vpnProfile.getProfileName();
            // A profile is kept only when its name equals the primary or the chained profile name.
            // Example: names "A" and "B" with profiles A, B and C keep A and B and drop C.
            if (TextUtils.isEmpty(profileName) || !(profileName.equals(vpnConfig.getProfileName())
                    || profileName.equals(vpnConfig.getProfile2Name()))) {
                continue;
            }
            selectedProfiles.add(vpnProfile);
            // Tethering is taken only from profiles that passed the name filter.
            VpnTethering tethering = vpnProfile.getVpnUsbTethering();
            if (tethering != null) {
                // The caCert field holds an alias on input; when the alias names a known
                // certificate it is overwritten in place with that certificate's data, and
                // otherwise it is left as it is.
                CertificateConfiguration caCert = findCertificate(certificates, tethering.getCaCert());
                if (caCert != null) {
                    tethering.setCaCert(caCert.getCertificateData());
                }
                CertificateConfiguration userCert = findCertificate(certificates, tethering.getUserCert());
                if (userCert != null) {
                    tethering.setUserCert(userCert.getCertificateData());
                    // A password already in the tethering settings wins; the certificate's install
                    // password fills it only when it is empty.
                    if (TextUtils.isEmpty(tethering.getUserCertPwd())) {
                        tethering.setUserCertPwd(userCert.getCertificateInstallPassword());
                    }
                }
                // The tethering settings are kept even when neither alias matched a certificate.
                vpnTethering.add(tethering);
            }
        }
        KpuLog.logInfo(TAG, "@setVpnProfiles - profiles : " + selectedProfiles.size(), false);
        vpnConfig.setVpnProfiles(selectedProfiles);
        // No tethering gives null rather than an empty set.
        vpnPolicy.setVpnTethering(vpnTethering.isEmpty() ? null : vpnTethering);
    }

    /**
     * Gives the firewall policy the rules, domain filters and domain filter priority of the
     * firewall profile it names, and the proxy configuration of its proxy type.
     */
    public void setFirewallProfiles(FirewallPolicy firewallProfile, StaticProxyConfiguration staticProxyConfiguration,
                                    DynamicProxyConfiguration dynamicProxyConfiguration, boolean isDo) {
        KpuLog.logInfo(TAG, "@setFirewallProfiles - isDo : " + isDo, false);
        BaseOwnerPolicy ownerPolicy = getOwnerPolicy(isDo);
        // There is no null check on the side data here: a null firewall profile skips the copy
        // below, and a null proxy configuration is stored as null.
        if (ownerPolicy == null || ownerPolicy.getFirewallPolicy() == null) {
            return;
        }
        FirewallPolicy firewallPolicy = ownerPolicy.getFirewallPolicy();
        // The profile's rules are copied only when the policy's configuration name is non-empty
        // and equals the profile's getConfiguration2Name value; otherwise the policy keeps its own
        // rules and only the proxy step runs.
        if (firewallProfile != null && !TextUtils.isEmpty(firewallPolicy.getConfigurationName())
                && firewallPolicy.getConfigurationName().equals(firewallProfile.getConfiguration2Name())) {
            firewallPolicy.setConfiguration2Name(firewallProfile.getConfiguration2Name());
            firewallPolicy.setFirewallRules(firewallProfile.getFirewallRules());
            firewallPolicy.setDomainFilterRules(firewallProfile.getDomainFilterRules());
            // A missing priority value stays null; a value that is not a Boolean throws
            // ClassCastException.
            firewallPolicy.setDomainFilterPriority((Boolean) firewallProfile.getAPIValue(FirewallPolicy.FIREWALL_DOMAIN_FILTER_PRIORITY_KEY));
        }
        // Only the configuration that matches the proxy type is set and the other is left alone;
        // any other type sets neither, and a null proxy type throws NullPointerException.
        switch (firewallPolicy.getProxy()) {
            case STATIC:
                firewallPolicy.setStaticProxyConfiguration(staticProxyConfiguration);
                break;
            case DYNAMIC:
                firewallPolicy.setDynamicProxyConfiguration(dynamicProxyConfiguration);
                break;
            default:
                break;
        }
    }

    /**
     * Gives the device owner's APN policy the APN profiles it names.
     */
    public void setApnProfiles(List<ApnProfile> apnProfiles) {
        KpuLog.logInfo(TAG, "@setApnProfiles", false);
        if (deviceOwnerPolicy == null || deviceOwnerPolicy.getApnSettingsPolicy() == null || apnProfiles == null) {
            return;
        }
        ApnSettingsPolicy apnSettingsPolicy = deviceOwnerPolicy.getApnSettingsPolicy();
        // Matching is by APN name against the policy's config names. Example: names ["internet"]
        // with profiles internet and mms keep only internet.
        List<String> configNames = apnSettingsPolicy.getConfigNames();
        List<ApnProfile> selectedProfiles = new ArrayList<>();
        for (ApnProfile apnProfile : apnProfiles) {
            // With no config names nothing matches, and the empty result still replaces the
            // policy's profiles below.
            if (configNames != null && configNames.contains(apnProfile.getApnName())) {
                selectedProfiles.add(apnProfile);
            }
        }
        // Stored even when empty, so a pass that matches nothing clears the previous profiles.
        apnSettingsPolicy.setApnProfiles(selectedProfiles);
    }

    /**
     * Gives the UCM policy the plugin configurations it names (plugin and device lock), each with
     * the certificates and certificate provisionings its alias lists name.
     */
    public void setUcmPluginConfigurations(Map<String, UcmPluginConfiguration> ucmPluginConfigurations,
                                           Map<String, CertificateConfiguration> certificates,
                                           Map<String, CertProvisionConfig> certificateProvisionings, boolean isDo) {
        KpuLog.logInfo(TAG, "@setUcmPluginConfigurations - isDo : " + isDo, false);
        BaseOwnerPolicy ownerPolicy = getOwnerPolicy(isDo);
        if (ownerPolicy == null || ownerPolicy.getUcmPolicy() == null || ucmPluginConfigurations == null) {
            return;
        }
        UcmPolicy ucmPolicy = ownerPolicy.getUcmPolicy();
        // The plugin and device-lock configurations are resolved independently; a missing name or
        // map entry leaves that slot untouched.
        if (!TextUtils.isEmpty(ucmPolicy.getConfigName())) {
            // If both names point at the same entry, the same object is attached to both slots and
            // ends with the device-lock enabled flag, because that block runs second.
            UcmPluginConfiguration pluginConfiguration = ucmPluginConfigurations.get(ucmPolicy.getConfigName());
            if (pluginConfiguration != null) {
                setUcmCertificates(pluginConfiguration, certificates, certificateProvisionings);
                pluginConfiguration.setIsEnabled(ucmPolicy.isPluginEnabled());
                ucmPolicy.setPluginConfiguration(pluginConfiguration);
            }
        }
        if (!TextUtils.isEmpty(ucmPolicy.getDevLockConfigName())) {
            UcmPluginConfiguration devLockConfiguration = ucmPluginConfigurations.get(ucmPolicy.getDevLockConfigName());
            if (devLockConfiguration != null) {
                setUcmCertificates(devLockConfiguration, certificates, certificateProvisionings);
                devLockConfiguration.setIsEnabled(ucmPolicy.isDevLockEnabled());
                // Only the device-lock configuration gets the show-lock-setting value.
                devLockConfiguration.setCredStorageShowLockSetting(ucmPolicy.getDevLockShowSetting());
                ucmPolicy.setPluginConfigurationDevLock(devLockConfiguration);
            }
        }
    }

    private static void setUcmCertificates(UcmPluginConfiguration pluginConfiguration,
                                           Map<String, CertificateConfiguration> certificates,
                                           Map<String, CertProvisionConfig> certificateProvisionings) {
        List<CertificateConfiguration> pluginCertificates = new ArrayList<>();
        // Example: an alias list "a, ,b" is looked at as "a" and "b"; if only "a" is found, the
        // plugin gets [a] and "b" is logged as missing.
        for (String alias : splitAliases(pluginConfiguration.getCertAliasList())) {
            CertificateConfiguration certificate = findCertificate(certificates, alias);
            if (certificate != null) {
                pluginCertificates.add(certificate);
            } else {
                KpuLog.logInfo(TAG, "@setUcmPluginConfigurations - no certificate for alias " + alias, false);
            }
        }
        // Lists are replaced only when something matched, so an empty result keeps whatever the
        // configuration already held.
        if (!pluginCertificates.isEmpty()) {
            pluginConfiguration.setCertificates(pluginCertificates);
        }
        List<CertProvisionConfig> provisionings = new ArrayList<>();
        for (String alias : splitAliases(pluginConfiguration.getCertProvisionAliasList())) {
            // A null provisioning map makes every alias count as missing.
            CertProvisionConfig provisioning = certificateProvisionings == null ? null
                    : certificateProvisionings.get(alias);
            if (provisioning != null) {
                provisionings.add(provisioning);
            } else {
                KpuLog.logInfo(TAG, "@setUcmPluginConfigurations - no provisioning for alias " + alias, false);
            }
        }
        if (!provisionings.isEmpty()) {
            pluginConfiguration.setCertProvisionConfig(provisionings);
        }
    }

    /**
     * Gives the certificate policy the certificates to install and the trusted CA certificates
     * that its alias lists name.
     */
    public void setCertificatePolicyCertificates(Map<String, CertificateConfiguration> certificates, boolean isDo) {
        KpuLog.logInfo(TAG, "@setCertificatePolicyCertificates - isDo : " + isDo, false);
        BaseOwnerPolicy ownerPolicy = getOwnerPolicy(isDo);
        // An empty certificate map passes this check but matches no alias, so nothing is set.
        if (ownerPolicy == null || ownerPolicy.getCertificatePolicy() == null || certificates == null) {
            return;
        }
        CertificateManagementPolicy certificatePolicy = ownerPolicy.getCertificatePolicy();
        LinkedList<CertificateConfiguration> installCertificates = new LinkedList<>();
        // The list follows the alias order, and an alias listed twice is added twice.
        for (String alias : splitAliases(certificatePolicy.getInstallCertificateAliasList())) {
            CertificateConfiguration certificate = findCertificate(certificates, alias);
            if (certificate != null) {
                installCertificates.add(certificate);
            }
        }
        // Set only when non-empty; otherwise the policy keeps its earlier list.
        if (!installCertificates.isEmpty()) {
            certificatePolicy.setInstallCertificateList(installCertificates);
        }
        List<CertificateConfiguration> trustedCaCertificates = new ArrayList<>();
        for (String alias : splitAliases(certificatePolicy.getTrustedCaCertificateAliasList())) {
            CertificateConfiguration certificate = findCertificate(certificates, alias);
            if (certificate != null) {
                trustedCaCertificates.add(certificate);
            }
        }
        if (!trustedCaCertificates.isEmpty()) {
            certificatePolicy.setTrustedCACertificates(trustedCaCertificates);
        }
    }

    /**
     * The client certificate policy holds only the packages exempted from the client certificate
     * manager, so there is no certificate to give it; this only logs what it was handed.
     */
    public void setClientCertificates(Map<String, CertificateConfiguration> certificates, boolean isDo) {
        BaseOwnerPolicy ownerPolicy = getOwnerPolicy(isDo);
        // Writes nothing; a null certificate map is logged as 0.
        KpuLog.logInfo(TAG, "@setClientCertificates - isDo : " + isDo + ", policy : "
                + (ownerPolicy != null && ownerPolicy.getClientCertificateManagementPolicy() != null)
                + ", certificates : " + (certificates == null ? 0 : certificates.size()), false);
    }

    /**
     * Gives the certificate policy the apps allowed to read private keys, when it enables them.
     */
    public void setAllowedAppsToReadPrivateKeys(List<AppToReadPrivateKeyConfiguration> allowedApps, boolean isDo) {
        KpuLog.logInfo(TAG, "@setAllowedAppsToReadPrivateKeys - isDo : " + isDo, false);
        BaseOwnerPolicy ownerPolicy = getOwnerPolicy(isDo);
        if (ownerPolicy == null || ownerPolicy.getCertificatePolicy() == null || allowedApps == null) {
            return;
        }
        CertificateManagementPolicy certificatePolicy = ownerPolicy.getCertificatePolicy();
        // When reading private keys is not enabled the list is discarded and the policy keeps what
        // it had; an empty list is accepted and stored.
        if (certificatePolicy.isAppToReadPrivateKeyEnabled()) {
            certificatePolicy.setAppToReadPrivateConfigList(allowedApps);
        }
    }

    /**
     * Gives the NPA policy the data point profile of the name it gives.
     */
    public void setNpaProfile(NPAProfile npaProfile, boolean isDo) {
        KpuLog.logInfo(TAG, "@setNpaProfile - isDo : " + isDo, false);
        BaseOwnerPolicy ownerPolicy = getOwnerPolicy(isDo);
        if (ownerPolicy == null || ownerPolicy.getNPAPolicy() == null || npaProfile == null) {
            return;
        }
        NPAPolicy npaPolicy = ownerPolicy.getNPAPolicy();
        // The match is an exact, case-sensitive comparison with the profile's mProfileName field.
        if (!TextUtils.isEmpty(npaPolicy.getProfileName()) && npaPolicy.getProfileName().equals(npaProfile.mProfileName)) {
            npaPolicy.setNPAProfile(npaProfile);
        }
    }

    /**
     * Gives the application policy the USB devices each app may access by default.
     */
    public void setAllowedUsbDevices(Map<String, HashSet<UsbDeviceConfigLocal>> usbDevices, boolean isDo) {
        KpuLog.logInfo(TAG, "@setAllowedUsbDevices - isDo : " + isDo, false);
        BaseOwnerPolicy ownerPolicy = getOwnerPolicy(isDo);
        // An empty map returns early, so this setter cannot clear an earlier USB access map.
        if (ownerPolicy == null || ownerPolicy.getApplicationPolicy() == null || usbDevices == null
                || usbDevices.isEmpty()) {
            return;
        }
        ownerPolicy.getApplicationPolicy().setAppUsbDeviceAccessConfigMap(usbDevices);
    }

    public void setAdvancedWifiConfigurations(Map<String, AdvancedWifiConfig> advancedWifiConfigurations) {
        KpuLog.logInfo(TAG, "@setAdvancedWifiConfigurations", false);
        // As with USB access, an empty map returns early and cannot clear earlier configurations.
        if (deviceOwnerPolicy == null || advancedWifiConfigurations == null || advancedWifiConfigurations.isEmpty()) {
            return;
        }
        AdvancedWifiPolicy advancedWifiPolicy = deviceOwnerPolicy.getAdvancedWifiPolicy();
        if (advancedWifiPolicy != null) {
            advancedWifiPolicy.setAdvancedWifiConfigMap(advancedWifiConfigurations);
        }
    }

    public void setKeyMappingConfigurations(List<KeyMappingConfiguration> keyMappingConfigurations) {
        KpuLog.logInfo(TAG, "@setKeyMappingConfigurations", false);
        // An empty list returns early and leaves any earlier key mappings in place.
        if (deviceOwnerPolicy == null || keyMappingConfigurations == null || keyMappingConfigurations.isEmpty()) {
            return;
        }
        KeyMappingPolicy keyMappingPolicy = deviceOwnerPolicy.getKeyMappingPolicy();
        if (keyMappingPolicy != null) {
            keyMappingPolicy.setKeyMappingConfigs(keyMappingConfigurations);
        }
    }

    public void setDeviceAccountConfigurations(Set<DeviceAccountAdditionConfig> deviceAccountConfigurations,
                                               boolean isDo) {
        KpuLog.logInfo(TAG, "@setDeviceAccountConfigurations - isDo : " + isDo, false);
        BaseOwnerPolicy ownerPolicy = getOwnerPolicy(isDo);
        // An empty set returns early; the account policy itself is checked only afterwards.
        if (ownerPolicy == null || deviceAccountConfigurations == null || deviceAccountConfigurations.isEmpty()) {
            return;
        }
        DeviceAccountPolicy deviceAccountPolicy = ownerPolicy.getDeviceAccountPolicy();
        if (deviceAccountPolicy != null) {
            deviceAccountPolicy.setDeviceAccountAdditionConfigs(deviceAccountConfigurations);
        }
    }

    /**
     * Gives the device owner's Wi-Fi policy the network configurations, with the CA and user
     * certificates their aliases name.
     */
    public void setWifiConfigurations(Set<WifiConfig> wifiConfigurations,
                                      Map<String, CertificateConfiguration> certificates) {
        KpuLog.logInfo(TAG, "@setWifiConfigurations", false);
        // An empty set returns early, so earlier Wi-Fi configurations cannot be cleared through
        // this setter.
        if (deviceOwnerPolicy == null || wifiConfigurations == null || wifiConfigurations.isEmpty()) {
            return;
        }
        WifiPolicy wifiPolicy = deviceOwnerPolicy.getWifiPolicy();
        if (wifiPolicy == null) {
            return;
        }
        // Each configuration is changed in place; with a null certificate map every lookup misses
        // and the networks are stored without certificate data.
        for (WifiConfig wifiConfig : wifiConfigurations) {
            CertificateConfiguration caCert = findCertificate(certificates, wifiConfig.getCaCertAlias());
            if (caCert != null) {
                wifiConfig.setCaCert(caCert.getCertificateData());
            }
            CertificateConfiguration userCert = findCertificate(certificates, wifiConfig.getUserCertAlias());
            if (userCert != null) {
                wifiConfig.setUserCert(userCert.getCertificateData());
                // Unlike VPN tethering, the user certificate's install password always overwrites
                // the network's password.
                wifiConfig.setUserCertPwd(userCert.getCertificateInstallPassword());
            }
        }
        // The same set that was passed in is stored, with the certificate data already filled into
        // its members.
        wifiPolicy.setWifiConfigs(wifiConfigurations);
    }

    public void setPeripheralConfigurations(Map<String, PluginProfile> peripheralConfigurations) {
        KpuLog.logInfo(TAG, "@setPeripheralConfigurations", false);
        if (deviceOwnerPolicy == null || peripheralConfigurations == null || peripheralConfigurations.isEmpty()) {
            return;
        }
        PeripheralPolicy peripheralPolicy = deviceOwnerPolicy.getPeripheralPolicy();
        if (peripheralPolicy != null) {
            peripheralPolicy.setPeripheralConfigs(peripheralConfigurations);
        }
    }

    public void setPermissionControlList(List<SpecialPermission> permissionControlList) {
        KpuLog.logInfo(TAG, "@setPermissionControlList", false);
        // Device owner only; an empty list is not rejected and replaces the earlier one.
        if (deviceOwnerPolicy == null || permissionControlList == null) {
            return;
        }
        ApplicationPolicy applicationPolicy = deviceOwnerPolicy.getApplicationPolicy();
        if (applicationPolicy != null) {
            applicationPolicy.setSpecialPermissionList(permissionControlList);
        }
    }

    public void setSdkAccessApplications(List<AuthorizeSDKAccess> sdkAccessApplications, boolean isDo) {
        KpuLog.logInfo(TAG, "@setSdkAccessApplications - isDo : " + isDo, false);
        BaseOwnerPolicy ownerPolicy = getOwnerPolicy(isDo);
        // An empty list is accepted and replaces the earlier SDK-access list.
        if (ownerPolicy == null || ownerPolicy.getApplicationPolicy() == null || sdkAccessApplications == null) {
            return;
        }
        ownerPolicy.getApplicationPolicy().setAuthorizeSdkAccess(sdkAccessApplications);
    }

    public void setRcpDataSyncConfigurations(List<RcpDataSyncProfile> rcpDataSyncConfigurations) {
        KpuLog.logInfo(TAG, "@setRcpDataSyncConfigurations", false);
        // Always the profile owner's RCP policy, whatever owner the caller has in mind.
        if (profileOwnerPolicy == null || rcpDataSyncConfigurations == null) {
            return;
        }
        RcpPolicy rcpPolicy = profileOwnerPolicy.getRCPPolicy();
        if (rcpPolicy != null) {
            rcpPolicy.setRcpProfiles(rcpDataSyncConfigurations);
        }
    }

    /**
     * The lookup uses the alias as given with no trimming, so callers passing raw aliases must
     * match the map keys exactly.
     */
    private static CertificateConfiguration findCertificate(Map<String, CertificateConfiguration> certificates,
                                                            String alias) {
        if (certificates == null || TextUtils.isEmpty(alias)) {
            return null;
        }
        return certificates.get(alias);
    }

    /**
     * Splits a comma-separated alias list, dropping blanks. Null gives an empty list.
     */
    private static List<String> splitAliases(String aliasList) {
        List<String> aliases = new ArrayList<>();
        if (TextUtils.isEmpty(aliasList)) {
            return aliases;
        }
        // Example: "a, b,,c " gives ["a", "b", "c"]; blank pieces are dropped and every kept piece
        // is trimmed.
        for (String alias : aliasList.split(",")) {
            if (!alias.trim().isEmpty()) {
                aliases.add(alias.trim());
            }
        }
        return aliases;
    }
}
