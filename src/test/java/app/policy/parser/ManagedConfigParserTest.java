/*
 * Checks ManagedConfigParser, which turns the console's managed configuration Bundle into the
 * KPUConfigurations model. Bundles are built from JSON by ConsoleDevice.bundleOf. On success the
 * parser returns the model and leaves errorParams null. On failure it returns null and fills
 * errorParams, and the shared singleton clears it again on the next good parse. Top-level side
 * lists are wired into whichever device-owner or profile-owner section names them by profile name.
 * Lists nothing names are dropped. The last test goes through the full OBTAIN_APP_RESTRICTION
 * event path to check that the stored policy and its masked copy are handled the same whether or
 * not parsing succeeds.
 */
package app.policy.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import androidx.enterprise.feedback.KeyedAppStatesReporter;

import app.event.KPUUtils;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnProfile;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiConfig;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.RestrictionPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnConfig;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnProfile;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.common.KPUEvent;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The console's managed configuration read into the policy model, as FlowHandler's OBTAIN_APP_RESTRICTION step
 * hands it to ManagedConfigParser.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedConfigParserTest {

    /** A device-owner profile as the console sends it: restrictions, app lists, a VPN and a Wi-Fi network. */
    private static final String DEVICE_OWNER_PROFILE = "{"
            + "\"schemaVersion\": \"12.1.0\","
            + "\"profileName\": \"Warehouse devices\","
            + "\"profileId\": \"wh-7\","
            + "\"transactionTs\": \"1767225600000\","
            + "\"verboseMode\": true,"
            + "\"doPolicies\": {"
            + "  \"doPoliciesIsControlled\": true,"
            + "  \"doRestrictions\": {"
            + "    \"doRestrictionsIsControlled\": true,"
            + "    \"doRestrictionBt\": false,"
            + "    \"doRestrictionCamera\": true,"
            + "    \"doRestrictionTethering\": {\"doRestrictionTetheringAllow\": true, \"doRestrictionTetheringAllowUsb\": false},"
            + "    \"doRestrictionUsbExceptionList\": [\"MTP\", \"AUD\"]"
            + "  },"
            + "  \"doAppMgmt\": {"
            + "    \"doAppMgmtIsControlled\": true,"
            + "    \"doAppMgmtAddApplicationsToAccessSdkControlled\": true,"
            + "    \"doAppMgmtWhitelistAppByName\": \"com.example.mail,com.example.chat\","
            + "    \"doAppMgmtBlacklistAppByName\": \"com.example.game\""
            + "  },"
            + "  \"doVpnPolicy\": {"
            + "    \"doVpnIsControlled\": true,"
            + "    \"doVpnPolicyConfig\": {\"doVpnProfileName\": \"Office VPN\"},"
            + "    \"doVpnPolicyAppControl\": {\"doVpnType\": \"0\","
            + "      \"doVpnPerAppList\": {\"doVpnPerAppDoApps\": \"com.example.mail\"}}"
            + "  },"
            + "  \"doDevControls\": {"
            + "    \"doDevControlsWifi\": {"
            + "      \"doDevControlsWifiIsControlled\": true,"
            + "      \"doDevControlWifiConfiguration\": true,"
            + "      \"doDevControlsWifiMinimumSecurity\": \"WPA\""
            + "    }"
            + "  }"
            + "},"
            + "\"profileVpnConfigurations\": ["
            + "  {\"profileVpnName\": \"Office VPN\", \"profileVpnVendor\": \"0\", \"profileVpnHost\": \"vpn.example.com\"}"
            + "],"
            + "\"profileDevControlsWifiConfigs\": ["
            + "  {\"profileDevControlsWifiConfigNetworkName\": \"Warehouse\","
            + "   \"profileDevControlsWifiConfigSecurityType\": \"WPA\","
            + "   \"profileDevControlsWifiConfigPassword\": \"correct-horse\"}"
            + "],"
            + "\"profileAppMgmtAddApplicationsToAccessSdk\": ["
            + "  {\"profileAppMgmtAddPackageNameToAccessSdk\": \"com.example.mail\","
            + "   \"profileAppMgmtAddScopeToAccessSdk\": [\"KNOX_SDK\"]}"
            + "]"
            + "}";

    /**
     * Parses the full device-owner profile and checks the top-level fields, the saved preferences
     * and each section built from it.
     */
    @Test
    @Config(shadows = ConsoleDevice.DeviceOwner.class)
    public void deviceOwnerProfileIsReadIntoTheModel() throws Exception {
        // getInstance returns the same parser in every test. Its errorParams field holds the last
        // parse's result.
        ManagedConfigParser parser = ManagedConfigParser.getInstance();
        KPUConfigurations config = parser.processBundleToInternalModel(ConsoleDevice.bundleOf(DEVICE_OWNER_PROFILE));

        // Null after a good parse. A failed parse leaves an error here and returns null.
        assertNull(parser.errorParams);
        assertNotNull(config);
        assertEquals("Warehouse devices", config.getProfilename());
        assertEquals("wh-7", config.getProfileId());
        assertTrue(config.isVerboseMode());
        // Parsing alone saves the profile name and id to PolicyPreferences under PROFILE_NAME_KEY
        // and PROFILE_ID_KEY, without any applier running.
        assertEquals("Warehouse devices", PolicyPreferences.getInstance().preferences.getString("PROFILE_NAME_KEY", null));
        assertEquals("wh-7", PolicyPreferences.getInstance().preferences.getString("PROFILE_ID_KEY", null));

        DeviceOwnerPolicy deviceOwner = config.getDoPolicy();
        RestrictionPolicy restrictions = deviceOwner.getRestrictionPolicy();
        assertTrue(restrictions.isPolicyEnabled());
        assertFalse(restrictions.isAllowBluetooth());
        assertTrue(restrictions.isAllowCamera());
        // The nested tethering object yields two separate flags: tethering allowed, USB tethering
        // not.
        assertTrue(restrictions.isAllowTethering());
        assertFalse(restrictions.isAllowUsbTethering());
        // The JSON array becomes a String[] in the same order.
        assertArrayEquals(new String[] {"MTP", "AUD"}, restrictions.getUsbExceptionList());

        ApplicationPolicy apps = deviceOwner.getApplicationPolicy();
        assertTrue(apps.isPolicyEnabled());
        // Comma-separated package lists are kept as the raw string, not split.
        assertEquals("com.example.mail,com.example.chat", apps.getAppPackagesFromWhitelist());
        assertEquals("com.example.game", apps.getAppPackagesFromBlacklist());
        // the SDK access list beside doPolicies is wired into the device owner's application policy
        assertEquals(1, apps.getAuthorizeSDKAccess().size());
        // The one SDK access entry keeps its package name, taken from the
        // profileAppMgmtAddPackageNameToAccessSdk value.
        assertEquals("com.example.mail", apps.getAuthorizeSDKAccess().get(0).packageName);

        // the VPN profile the VPN policy names is wired into it (names lose their blanks)
        VpnPolicy vpn = deviceOwner.getVpnPolicy();
        assertTrue(vpn.isPolicyEnabled());
        assertEquals("com.example.mail", vpn.getVpnAppControl().getPerAppDOApps());
        VpnConfig vpnConfig = vpn.getVpnConfig();
        // "Office VPN" is stored as "OfficeVPN", with the blank removed.
        assertEquals("OfficeVPN", vpnConfig.getProfileName());
        // Only one profile was sent, and it is the one the policy names.
        assertEquals(1, vpnConfig.getVpnProfiles().size());
        VpnProfile office = vpnConfig.getVpnProfiles().iterator().next();
        assertEquals("vpn.example.com", office.getHost());

        WifiPolicy wifi = deviceOwner.getWifiPolicy();
        assertTrue(wifi.isConfigureWifiNetwork());
        assertEquals("WPA", wifi.getMinimumSecurity());
        assertEquals(1, wifi.getWifiConfigs().size());
        WifiConfig network = wifi.getWifiConfigs().iterator().next();
        assertEquals("Warehouse", network.getWifiNetworkName());
        // The string "WPA" maps to the WPA enum constant. The lower-case "wpa" in the next test is
        // refused.
        assertEquals(WifiConfig.SECURITY_TYPE.WPA, network.getSecurityType());
        // The network password is kept verbatim in the model.
        assertEquals("correct-horse", network.getWifiPassword());
    }

    @Test
    @Config(shadows = ConsoleDevice.DeviceOwner.class)
    public void missingMandatoryKeyAndBadValueRecordTheParseError() throws Exception {
        // Used to build the expected error descriptions from the same string resources the parser
        // reports with.
        Context context = RuntimeEnvironment.getApplication();
        // One instance across all the failing parses below, so each parse must overwrite
        // errorParams with its own error.
        ManagedConfigParser parser = ManagedConfigParser.getInstance();

        // the restrictions section without its controlled flag
        assertNull(parser.processBundleToInternalModel(ConsoleDevice.bundleOf("{\"profileName\": \"Broken\","
                + "\"doPolicies\": {\"doPoliciesIsControlled\": true, \"doRestrictions\": {\"doRestrictionBt\": false}}}")));
        // A section without its controlled flag fails with code 12001 and names the missing key.
        assertError(parser.errorParams, 12001, context.getString(R.string.error_missing_critical_key, "doRestrictionsIsControlled"));

        // a certificate provisioning without its key alias
        assertNull(parser.processBundleToInternalModel(ConsoleDevice.bundleOf("{\"configCertificateProvisionings\": ["
                + "{\"configCertificateProvisioningProtocol\": \"SCEP\", \"configCertificateProvisioningServerHost\": \"ca.example.com\"}]}")));
        // Certificate provisionings are a top-level list, and each entry needs its key alias. The
        // failure again uses 12001.
        assertError(parser.errorParams, 12001, context.getString(R.string.error_missing_critical_key, "configCertificateProvisioningKeyAlias"));

        // a schema version newer than the one the app declares
        assertNull(parser.processBundleToInternalModel(ConsoleDevice.bundleOf("{\"schemaVersion\": \"13.0.0\","
                + "\"doPolicies\": {\"doPoliciesIsControlled\": true}}")));
        // A schema version above what the app declares fails with 12002. The version received goes
        // into mExtraMessage.
        assertError(parser.errorParams, 12002, context.getString(R.string.error_device_schema_version_too_low_desc));
        assertTrue(parser.errorParams.mExtraMessage.contains("13.0.0"));

        // a key the section does not know (installing apps is a profile-owner setting)
        assertNull(parser.processBundleToInternalModel(ConsoleDevice.bundleOf("{\"doPolicies\": {"
                + "\"doPoliciesIsControlled\": true, \"doAppMgmt\": {\"doAppMgmtIsControlled\": true, \"doAppMgmtInstallApp\": \"com.example.mail\"}}}")));
        // An unknown key fails with code 12003, and the description names the key.
        assertError(parser.errorParams, 12003, context.getString(R.string.unknown_keys_description, "doAppMgmtInstallApp"));

        // values the parser can't read: a DeX home alignment, a misspelt Wi-Fi security type, a firewall domain scope,
        // a firewall rule's network and port location
        assertNull(parser.processBundleToInternalModel(ConsoleDevice.bundleOf(
                "{\"profileDexCustomization\": {\"profileDexHomeAlignment\": \"left\"}}")));
        // An unreadable value is reported exactly like an unknown key: code 12003, with the key
        // name in the description.
        assertError(parser.errorParams, 12003, context.getString(R.string.unknown_keys_description, "profileDexHomeAlignment"));
        assertNull(parser.processBundleToInternalModel(ConsoleDevice.bundleOf("{\"profileDevControlsWifiConfigs\": ["
                + "{\"profileDevControlsWifiConfigNetworkName\": \"Warehouse\", \"profileDevControlsWifiConfigSecurityType\": \"wpa\"}]}")));
        // The lower-case "wpa" fails, while "WPA" parses, so the security type match is
        // case-sensitive.
        assertError(parser.errorParams, 12003, context.getString(R.string.unknown_keys_description, "profileDevControlsWifiConfigSecurityType"));
        // A domain filter with the scope value "all" is refused, and the scope key is the one
        // named.
        assertNull(parser.processBundleToInternalModel(ConsoleDevice.bundleOf("{\"profileFirewall\": {\"profileFirewallDomainFilters\": ["
                + "{\"profileFirewallDomainsBlocked\": \"ads.example.com\", \"profileFirewallDomainScope\": \"all\"}]}}")));
        assertError(parser.errorParams, 12003, context.getString(R.string.unknown_keys_description, "profileFirewallDomainScope"));
        // A rule's network value "wifi" is refused.
        assertNull(parser.processBundleToInternalModel(ConsoleDevice.bundleOf("{\"profileFirewall\": {\"profileFirewallAllowRules\": ["
                + "{\"profileFirewallAllowRuleIp\": \"mail.example.com\", \"profileFirewallAllowRuleNetwork\": \"wifi\"}]}}")));
        assertError(parser.errorParams, 12003, context.getString(R.string.unknown_keys_description, "profileFirewallAllowRuleNetwork"));
        // A deny rule's port location value "local" is refused.
        assertNull(parser.processBundleToInternalModel(ConsoleDevice.bundleOf("{\"profileFirewall\": {\"profileFirewallDenyRules\": ["
                + "{\"profileFirewallDenyRuleIp\": \"mail.example.com\", \"profileFirewallDenyRulePortLocation\": \"local\"}]}}")));
        assertError(parser.errorParams, 12003, context.getString(R.string.unknown_keys_description, "profileFirewallDenyRulePortLocation"));

        // the next parse starts clean
        assertNotNull(parser.processBundleToInternalModel(ConsoleDevice.bundleOf(DEVICE_OWNER_PROFILE)));
        // The good parse after six failures leaves no error behind.
        assertNull(parser.errorParams);
    }

    /**
     * Checks that a later configuration without a device-owner section does not change the
     * device-owner policy built from an earlier one.
     */
    @Test
    @Config(shadows = ConsoleDevice.DeviceOwner.class)
    public void configurationWithoutDeviceOwnerSectionLeavesTheEarlierPolicyAlone() throws Exception {
        ManagedConfigParser parser = ManagedConfigParser.getInstance();
        // Keeps the earlier model's device-owner policy to check it after the second parse.
        DeviceOwnerPolicy earlier = parser.processBundleToInternalModel(ConsoleDevice.bundleOf(DEVICE_OWNER_PROFILE)).getDoPolicy();

        // the next configuration brings only a Wi-Fi network: it has no device owner to go to
        KPUConfigurations later = parser.processBundleToInternalModel(ConsoleDevice.bundleOf("{\"profileDevControlsWifiConfigs\": ["
                + "{\"profileDevControlsWifiConfigNetworkName\": \"Guest\", \"profileDevControlsWifiConfigSecurityType\": \"NONE\"}]}"));
        // With no doPolicies block, the model has no device-owner policy, and the Wi-Fi list has
        // nowhere to go.
        assertNull(later.getDoPolicy());
        // The earlier object still holds the "Warehouse" network. The second parse, with its
        // "Guest" network, did not touch it.
        assertEquals("Warehouse", earlier.getWifiPolicy().getWifiConfigs().iterator().next().getWifiNetworkName());
    }

    /**
     * Checks that the NPA client is read while its named data points profile is not turned into a
     * profile.
     */
    @Test
    @Config(shadows = ConsoleDevice.DeviceOwner.class)
    public void npaDataPointsThatAreNotASectionGiveNoProfile() throws Exception {
        ManagedConfigParser parser = ManagedConfigParser.getInstance();
        // The NPA section names the data points profile "Traffic", and a top-level object of that
        // name is supplied.
        KPUConfigurations config = parser.processBundleToInternalModel(ConsoleDevice.bundleOf("{"
                + "\"doPolicies\": {\"doPoliciesIsControlled\": true, \"doNPA\": {\"doNPAIsControlled\": true,"
                + "  \"doNPAClient\": \"com.example.npa\", \"doNPADataPointsProfile\": \"Traffic\"}},"
                + "\"profileNPADataPointsConfiguration\": {\"profileNPADataPointsName\": \"Traffic\", \"profileNPADataPoints\": \"all\"}"
                + "}"));

        // Not wiring the profile is not an error: errorParams stays null.
        assertNull(parser.errorParams);
        assertEquals("com.example.npa", config.getDoPolicy().getNPAPolicy().getNPAClient());
        // The client is kept, but no NPA profile is built from the data points object.
        assertNull(config.getDoPolicy().getNPAPolicy().getNPAProfile());
    }

    /**
     * Checks that each side list reaches only the section that names it: VPN, firewall, static
     * proxy, APN and a Wi-Fi network's CA certificate.
     */
    @Test
    @Config(shadows = ConsoleDevice.DeviceOwner.class)
    public void sideListsReachTheSectionThatNamesThem() throws Exception {
        // Three VPN profiles, two APNs and one certificate are sent. The policy sections name only
        // some of them.
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf("{"
                + "\"doPolicies\": {"
                + "  \"doPoliciesIsControlled\": true,"
                + "  \"doVpnPolicy\": {\"doVpnIsControlled\": true, \"doVpnPolicyConfig\": {\"doVpnProfileName\": \"Office VPN\","
                + "    \"doVpnIsChaining\": true, \"doVpnProfile2Name\": \"Lab VPN\"}},"
                + "  \"doFirewallPolicy\": {\"doFirewallIsControlled\": true, \"doFirewallConfigName\": \"Branch\","
                + "    \"doFirewallProxy\": \"STATIC\"},"
                + "  \"doDevControls\": {"
                + "    \"doDevControlsApnPolicy\": {\"doDevControlsApnIsControlled\": true, \"doDevControlsApnConfigNames\": \"Carrier A\"},"
                + "    \"doDevControlsWifi\": {\"doDevControlsWifiIsControlled\": true, \"doDevControlWifiConfiguration\": true}"
                + "  }"
                + "},"
                + "\"profileVpnConfigurations\": ["
                + "  {\"profileVpnName\": \"Office VPN\", \"profileVpnVendor\": \"0\", \"profileVpnHost\": \"vpn.example.com\"},"
                + "  {\"profileVpnName\": \"Lab VPN\", \"profileVpnVendor\": \"0\", \"profileVpnHost\": \"lab.example.com\"},"
                + "  {\"profileVpnName\": \"Old VPN\", \"profileVpnVendor\": \"0\", \"profileVpnHost\": \"old.example.com\"}"
                + "],"
                + "\"profileFirewall\": {\"profileFirewallConfigurationName\": \"Branch\","
                + "  \"profileFirewallDenyRules\": [{\"profileFirewallDenyRuleIp\": \"203.0.113.7\", \"profileFirewallDenyRulePort\": \"443\"}]},"
                + "\"configStaticProxy\": {\"configStaticProxyServer\": \"proxy.example.com\", \"configStaticProxyPort\": \"8080\"},"
                + "\"configApns\": [{\"configApnName\": \"Carrier A\", \"configApnApn\": \"internet.a\"},"
                + "  {\"configApnName\": \"Carrier B\", \"configApnApn\": \"internet.b\"}],"
                + "\"configCertificates\": [{\"configCertificateAlias\": \"corp-ca\", \"configCertificateData\": \"MIIB Q0FD\"}],"
                + "\"profileDevControlsWifiConfigs\": [{\"profileDevControlsWifiConfigNetworkName\": \"Corp\","
                + "  \"profileDevControlsWifiConfigSecurityType\": \"EAP\","
                + "  \"profileDevControlsWifiConfigEnterprise\": {\"profileDevControlsWifiConfigEnterpriseEAP\": \"TLS\","
                + "    \"profileDevControlsWifiConfigCACertAlias\": \"corp-ca\"}}]"
                + "}"));
        // Every later assertion reads from this device-owner policy.
        DeviceOwnerPolicy deviceOwner = config.getDoPolicy();

        // the primary and the chained VPN profile, not the third one
        Set<String> hosts = new HashSet<>();
        // Hosts go into a set, so the comparison does not depend on the order the profiles are
        // kept in.
        for (VpnProfile profile : deviceOwner.getVpnPolicy().getVpnConfig().getVpnProfiles()) {
            hosts.add(profile.getHost());
        }
        // "Old VPN" is named by neither doVpnProfileName nor doVpnProfile2Name, so it is dropped.
        assertEquals(new HashSet<>(Arrays.asList("vpn.example.com", "lab.example.com")), hosts);

        // the firewall profile of the configured name, and the static proxy of the proxy type
        FirewallPolicy firewall = deviceOwner.getFirewallPolicy();
        // The single deny rule comes from the firewall profile named "Branch".
        assertEquals(1, firewall.getFirewallRules().size());
        // The static proxy object is attached because doFirewallProxy is "STATIC". Server and port
        // are kept as strings.
        assertEquals("proxy.example.com", firewall.getStaticProxyConfiguration().getServer());
        assertEquals("8080", firewall.getStaticProxyConfiguration().getPort());

        // the APN profiles the APN policy names
        List<ApnProfile> apns = deviceOwner.getApnSettingsPolicy().getApnProfiles();
        // Only "Carrier A" is named, so "Carrier B" is left out.
        assertEquals(1, apns.size());
        assertEquals("internet.a", apns.get(0).getConfigApnApn());

        // the Wi-Fi network gets the data of the CA certificate its alias names
        WifiConfig corp = deviceOwner.getWifiPolicy().getWifiConfigs().iterator().next();
        // EAP "TLS" maps to the TLS enum constant.
        assertEquals(WifiConfig.EAP_TYPE.TLS, corp.getEapType());
        // The data from the "corp-ca" certificate is copied in with its blank removed: "MIIB Q0FD"
        // becomes "MIIBQ0FD".
        assertEquals("MIIBQ0FD", corp.getCaCert());
    }

    /**
     * Checks that on a profile-owner device the side lists go to the profile-owner sections, while
     * the device-owner section is still parsed.
     */
    @Test
    @Config(shadows = ConsoleDevice.ProfileOwner.class)
    public void profileOwnerGetsTheSideListsTheDeviceOwnerSectionDoesNot() throws Exception {
        // Both doPolicies and poPolicies are present, and both name the same VPN profile.
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf("{"
                + "\"profileName\": \"Work profile\","
                + "\"doPolicies\": {\"doPoliciesIsControlled\": true,"
                + "  \"doVpnPolicy\": {\"doVpnIsControlled\": true, \"doVpnPolicyConfig\": {\"doVpnProfileName\": \"Office VPN\"}}},"
                + "\"poPolicies\": {\"poPoliciesIsControlled\": true,"
                + "  \"poRestrictions\": {\"poRestrictionsIsControlled\": true, \"poRestrictionCamera\": false},"
                + "  \"poAppMgmt\": {\"poAppMgmtIsControlled\": true, \"poAppMgmtInstallApp\": \"com.example.mail\"},"
                + "  \"poVpnPolicy\": {\"poVpnIsControlled\": true, \"poVpnPolicyConfig\": {\"poVpnProfileName\": \"Office VPN\"},"
                + "    \"poVpnPolicyAppControl\": {\"poVpnPerAppPoApps\": \"com.example.mail\"}}},"
                + "\"profileVpnConfigurations\": ["
                + "  {\"profileVpnName\": \"Office VPN\", \"profileVpnVendor\": \"0\", \"profileVpnHost\": \"vpn.example.com\"}],"
                + "\"profileAppMgmtAddApplicationsToAccessSdk\": ["
                + "  {\"profileAppMgmtAddPackageNameToAccessSdk\": \"com.example.mail\","
                + "   \"profileAppMgmtAddScopeToAccessSdk\": [\"KNOX_SDK\"]}]"
                + "}"));

        ProfileOwnerPolicy profileOwner = config.getPoPolicy();
        assertFalse(profileOwner.getRestrictionPolicy().isAllowCamera());
        // poAppMgmtInstallApp is accepted in a profile-owner section, unlike doAppMgmtInstallApp,
        // which the error test rejects with 12003.
        assertEquals("com.example.mail", profileOwner.getApplicationPolicy().getInstallApp());
        // The SDK access list goes to the profile owner's application policy.
        assertEquals(1, profileOwner.getApplicationPolicy().getAuthorizeSDKAccess().size());
        assertEquals("com.example.mail", profileOwner.getVpnPolicy().getVpnAppControl().getPerAppPOApps());
        // The single VPN profile is wired into the profile owner's VPN configuration.
        assertEquals(1, profileOwner.getVpnPolicy().getVpnConfig().getVpnProfiles().size());
        // on a profile-owner device the device-owner section is read but gets no side list
        assertNull(config.getDoPolicy().getVpnPolicy().getVpnConfig().getVpnProfiles());
    }

    /**
     * Checks that the saved policy keeps the partner key while its masked copy hides it, both
     * after a good parse and after a failed one.
     */
    @Test
    @Config(shadows = ConsoleDevice.DeviceOwner.class)
    public void storedMaskedPolicyHidesThePartnerKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A test key and the masked form the stored copy is expected to contain.
        String partnerKey = "KPE-PARTNER-0123456789ABCDEFGHIJKLMNOPQRSTUV";
        String masked = "KPE-PARTNER-*****-*****-CDEFGHIJKLM";
        // SENT_STATES is static and shared across tests. It is cleared so the final assertion sees
        // only states sent here.
        KeyedAppStatesReporter.SENT_STATES.clear();

        // a configuration that parses: the stored model keeps the key, its masked copy does not
        obtainRestrictions(app, "{\"kpePartnerLicenseKey\": \"" + partnerKey + "\","
                + "\"doPolicies\": {\"doPoliciesIsControlled\": true,"
                + "  \"doRestrictions\": {\"doRestrictionsIsControlled\": true, \"doRestrictionBt\": false}}}");
        // The current policy is stored with the full key.
        assertTrue(PolicyPreferences.getInstance().getCurrentPolicy().contains(partnerKey));
        assertTrue(PolicyPreferences.getInstance().getMaskedCurrentPolicy().contains(masked));
        assertFalse(PolicyPreferences.getInstance().getMaskedCurrentPolicy().contains(partnerKey));

        // one that does not: the received bundle is stored, masked the same way, and the console gets the parse error
        obtainRestrictions(app, "{\"kpePartnerLicenseKey\": \"" + partnerKey + "\","
                + "\"doPolicies\": {\"doPoliciesIsControlled\": true, \"doRestrictions\": {\"doRestrictionBt\": false}}}");
        // The bundle received is still stored in full and masked, even though no model was built.
        assertTrue(PolicyPreferences.getInstance().getCurrentPolicy().contains(partnerKey));
        assertTrue(PolicyPreferences.getInstance().getMaskedCurrentPolicy().contains(masked));
        assertFalse(PolicyPreferences.getInstance().getMaskedCurrentPolicy().contains(partnerKey));
        // The parse error is sent to the console as a keyed app state under "profileName". Its
        // data is the code as the string "12001".
        assertEquals("12001", KeyedAppStatesReporter.SENT_STATES.get("profileName").getData());
    }

    /** The console's configuration, read by FlowHandler's OBTAIN_APP_RESTRICTION step (the event after the licence). */
    private static void obtainRestrictions(Application app, String json) throws Exception {
        Bundle restrictions = ConsoleDevice.bundleOf(json);
        // Puts the bundle in the shadow RestrictionsManager, where the OBTAIN_APP_RESTRICTION step
        // reads it.
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        KPUUtils.handleEvent(KPUEvent.OBTAIN_APP_RESTRICTION);
        // ConsoleDevice.run is given five minutes and thirty seconds. The assertions after
        // obtainRestrictions read what the event handling stored.
        ConsoleDevice.run(app, Duration.ofMinutes(5), Duration.ofSeconds(30));
    }

    /**
     * Every parse error in these tests is filed under the key "profileName", whichever key
     * actually failed. Only the code and description tell them apart.
     */
    private static void assertError(ErrorParams error, int code, String description) {
        assertNotNull(error);
        assertEquals("profileName", error.mKey);
        assertEquals(code, error.mCode);
        assertEquals(description, error.mDescription);
    }
}
