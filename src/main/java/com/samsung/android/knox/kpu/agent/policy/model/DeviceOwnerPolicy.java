/*
 * Holds the device-owner part of a policy configuration as one mutable object, with a nullable
 * field for each policy area. Setters fill the fields, and the getters declared by IOwnerModel
 * read them back. A field left unset reads back as null, so callers must treat null as "this area
 * is not configured". The CMFA, container configuration and RCP getters return null
 * unconditionally here, and the enabled flag is mapped from null to false. maskFields gathers the
 * listed policy objects, drops the absent ones and asks each present one to mask itself, so one
 * call masks every present listed area; what gets replaced inside an area is decided by that
 * area's own maskFields.
 */
package com.samsung.android.knox.kpu.agent.policy.model;

import com.samsung.android.knox.kpu.agent.policy.model.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.auditlog.AuditLogPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateManagementPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.clientcertificate.ClientCertificateManagementPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.cmfa.CMFAPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.containerconfiguration.ContainerConfigurationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.datetime.DateTimePolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnSettingsPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.BannerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.BatteryOptimizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.NetworkModePolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.NfcPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.RoamingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.deviceaccount.DeviceAccountPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.deviceadmin.DeviceAdminWhitelistPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceCustomizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicesettings.SettingsPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.dex.BribeRex;
import com.samsung.android.knox.kpu.agent.policy.model.dualdar.DualDARPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firmware.FirmwareUpgradePolicy;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.password.PasswordPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PeripheralPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.rcp.RcpPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.AdvancedRestrictionPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.CallMsgPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.RestrictionPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ucm.UcmPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.ztna.ZTNAPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

/**
 * Implements Maskable, so an enclosing object can mask it through the same interface this class
 * uses on each child policy; KPUConfigurations does exactly that through its doPolicy field.
 */
public class DeviceOwnerPolicy extends BaseOwnerPolicy implements IOwnerModel, Maskable {

    /**
     * Public string constants that share the "do" prefix, most of them one per policy area. The
     * value is the exact string any user of the constant matches, so changing a value changes what
     * that code looks for.
     */
    public static final String DA_WHITELISTING_POLICY_BUNDLE_KEY = "doDeviceAdminPolicies";
    public static final String APPLICATION_POLICY_BUNDLE_KEY = "doAppMgmt";
    public static final String DEX_POLICY_BUNDLE_KEY = "doDexPolicies";
    public static final String DO_AUDIT_LOG_KEY = "doAuditLog";
    public static final String DO_CERTIFICATE_POLICY_BUNDLE_KEY = "doCertificatePolicy";
    public static final String DO_CLIENT_CERTIFICATE_POLICY_BUNDLE_KEY = "doClientCertificatePolicy";
    public static final String DO_DATE_TIME_BUNDLE_KEY = "doDateTimeChange";
    public static final String DO_DEVICE_ACCOUNT_POLICY_BUNDLE_KEY = "doDeviceAccountPolicy";
    public static final String DO_DEVICE_CUSTOM_BUNDLE_KEY = "doDeviceCustomizationControls";
    public static final String DO_DUALDAR_KEY = "doDualDar";
    public static final String DO_KEY_MAPPING_BUNDLE_KEY = "doDevControlKeyMapping";
    public static final String DO_NPA_POLICY_BUNDLE_KEY = "doNPA";
    public static final String DO_PERIPHERAL_CONFIG_BUNDLE_KEY = "doPeripheralConfigurationPolicy";
    public static final String DO_UCM_POLICY_BUNDLE_KEY = "doUcmPolicy";
    public static final String DO_ZTNA_CONFIG_BUNDLE_KEY = "doZTNAPolicy";
    public static final String FIREWALL_POLICY_BUNDLE_KEY = "doFirewallPolicy";
    public static final String FOTA_UPDATE_POLICY_BUNDLE_KEY = "doFotaUpdate";
    public static final String PASSWORD_POLICY_BUNDLE_KEY = "doPasswordPolicy";
    public static final String RESTRICTION_POLICY_BUNDLE_KEY = "doRestrictions";
    public static final String ADV_RESTRICTION_POLICY_BUNDLE_KEY  = "doAdvancedRestrictions";
    public static final String VPN_POLICY_BUNDLE_KEY = "doVpnPolicy";
    public static final String CALL_MSG_POLICY_BUNDLE_KEY = "doCallAndMsgControls";
    public static final String DO_DEVICE_CONTROLS_BUNDLE_KEY = "doDevControls";
    public static final String DO_WIFI_BUNDLE_KEY = "doDevControlsWifi";
    public static final String DO_BLUETOOTH_BUNDLE_KEY = "doDevControlsBt";
    public static final String DO_NETWORK_MODE_BUNDLE_KEY = "doDevControlsNetworkMode";
    public static final String DO_NFC_BUNDLE_KEY = "doDevControlsNfc";
    public static final String DO_APN_SETTINGS_BUNDLE_KEY = "doDevControlsApnPolicy";
    public static final String DO_BANNER_BUNDLE_KEY = "doDevControlsBanner";
    public static final String DO_ADVANCED_WIFI_BUNDLE_KEY = "doDevControlsAdvancedWifi";
    public static final String DO_DATA_ROAMING_BUNDLE_KEY = "doDevControlsDataRoaming";
    public static final String DO_BATTERY_OPTIMIZATION_BUNDLE_KEY = "doDevControlBatteryOptimization";
    public static final String DO_POLICIES_ISCONTROLLED_KEY = "doPoliciesIsControlled";
    public static final String DO_DEVICE_SETTINGS_BUNDLE_KEY = "doSettings";

    /**
     * Boxed so that "never set" can stay null instead of defaulting to false.
     */
    private Boolean isEnabled;
    private BribeRex bribeRex;
    /**
     * Each policy field stays null until its setter runs, because no constructor or initializer
     * creates a default object.
     */
    private VpnPolicy vpnPolicy;
    private FirewallPolicy firewallPolicy;
    private CallMsgPolicy messagingPolicy;
    private RestrictionPolicy restrictionPolicy;
    private AdvancedRestrictionPolicy advancedRestrictionPolicy;
    private PasswordPolicy passwordPolicy;
    private FirmwareUpgradePolicy firmwareUpgradePolicy;
    private DeviceAdminWhitelistPolicy deviceAdminWhitelistPolicy;
    private ApplicationPolicy applicationPolicy;
    private DeviceCustomizationPolicy deviceCustomizationPolicy;
    private BluetoothPolicy bluetoothPolicy;
    private RoamingPolicy roamingPolicy;
    private ApnSettingsPolicy apnSettingsPolicy;
    private NetworkModePolicy networkModePolicy;
    private NfcPolicy nfcPolicy;
    private WifiPolicy wifiPolicy;
    private UcmPolicy ucmPolicy;
    private DualDARPolicy dualDARPolicy;
    private CertificateManagementPolicy certificatePolicy;
    private ClientCertificateManagementPolicy clientCertificateManagementPolicy;
    private BannerPolicy bannerPolicy;
    private AdvancedWifiPolicy advancedWifiPolicy;
    private NPAPolicy npaPolicy;
    private AuditLogPolicy auditLogPolicy;
    private DateTimePolicy dateTimePolicy;
    private DeviceAccountPolicy deviceAccountPolicy;
    private PeripheralPolicy peripheralPolicy;
    private KeyMappingPolicy keyMappingPolicy;
    private ZTNAPolicy ztnaPolicy;
    private BatteryOptimizationPolicy batteryOptimizationPolicy;
    private SettingsPolicy settingsPolicy;

    /**
     * Used as the stream filter in maskFields so that null entries, meaning areas never set or set
     * to null, are dropped before maskFields is called on them. Without it, the first unset area
     * in the list would throw NullPointerException.
     */
    private static boolean isPolicyPresent(Maskable policy) {
        return policy != null;
    }

    /**
     * The getters return the stored reference itself, not a copy, so changing a returned policy
     * changes this object's state too. maskFields works on those same shared objects.
     */
    @Override
    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy() {
        return advancedRestrictionPolicy;
    }

    @Override
    public AdvancedWifiPolicy getAdvancedWifiPolicy() {
        return advancedWifiPolicy;
    }

    @Override
    public ApnSettingsPolicy getApnSettingsPolicy() {
        return apnSettingsPolicy;
    }

    @Override
    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    @Override
    public AuditLogPolicy getAuditLogPolicy() {
        return auditLogPolicy;
    }

    @Override
    public BannerPolicy getBannerPolicy() {
        return bannerPolicy;
    }

    @Override
    public BatteryOptimizationPolicy getBatteryOptimizationPolicy() {
        return batteryOptimizationPolicy;
    }

    @Override
    public BluetoothPolicy getBluetoothPolicy() {
        return bluetoothPolicy;
    }

    @Override
    public CertificateManagementPolicy getCertificatePolicy() {
        return certificatePolicy;
    }

    /**
     * Always null, because this class has no CMFA field, so a device-owner object never exposes
     * this policy through this getter.
     */
    @Override
    public CMFAPolicy getCMFAPolicy() {
        return null;
    }

    @Override
    public ClientCertificateManagementPolicy getClientCertificateManagementPolicy() {
        return clientCertificateManagementPolicy;
    }

    /**
     * Always null for the same reason as getCMFAPolicy: no container configuration field exists
     * here.
     */
    @Override
    public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return null;
    }

    @Override
    public DateTimePolicy getDateTimePolicy() {
        return dateTimePolicy;
    }

    @Override
    public DeviceAccountPolicy getDeviceAccountPolicy() {
        return deviceAccountPolicy;
    }

    @Override
    public DeviceAdminWhitelistPolicy getDeviceAdminWhitelistPolicy() {
        return deviceAdminWhitelistPolicy;
    }

    @Override
    public DeviceCustomizationPolicy getDeviceCustomizationPolicy() {
        return deviceCustomizationPolicy;
    }

    @Override
    public BribeRex getBribeRex() {
        return bribeRex;
    }

    @Override
    public DualDARPolicy getDualDARPolicy() {
        return dualDARPolicy;
    }

    /**
     * Returns false both when setEnabled was never called and when it was called with null; only
     * Boolean.TRUE yields true.
     */
    @Override
    public boolean getEnabled() {
        return Optional.ofNullable(isEnabled)
                .orElse(false);
    }

    @Override
    public FirewallPolicy getFirewallPolicy() {
        return firewallPolicy;
    }

    @Override
    public FirmwareUpgradePolicy getFirmwareUpgradePolicy() {
        return firmwareUpgradePolicy;
    }

    @Override
    public KeyMappingPolicy getKeyMappingPolicy() {
        return keyMappingPolicy;
    }

    @Override
    public CallMsgPolicy getMessagingPolicy() {
        return messagingPolicy;
    }

    @Override
    public NPAPolicy getNPAPolicy() {
        return npaPolicy;
    }

    @Override
    public NetworkModePolicy getNetworkModePolicy() {
        return networkModePolicy;
    }

    @Override
    public NfcPolicy getNfcPolicy() {
        return nfcPolicy;
    }

    @Override
    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    @Override
    public PeripheralPolicy getPeripheralPolicy() {
        return peripheralPolicy;
    }

    /**
     * Always null, since this class keeps no RCP field.
     */
    @Override
    public RcpPolicy getRCPPolicy() {
        return null;
    }

    @Override
    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    @Override
    public RoamingPolicy getRoamingPolicy() {
        return roamingPolicy;
    }

    @Override
    public SettingsPolicy getSettingsPolicy() {
        return settingsPolicy;
    }

    @Override
    public UcmPolicy getUcmPolicy() {
        return ucmPolicy;
    }

    @Override
    public VpnPolicy getVpnPolicy() {
        return vpnPolicy;
    }

    @Override
    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }

    @Override
    public ZTNAPolicy getZTNAPolicy() {
        return ztnaPolicy;
    }

    /**
     * Builds a fresh list on every call, so it always sees the current field references, including
     * nulls, which ArrayList accepts. Masking happens in place on the child objects, so anyone
     * else holding the same child references sees the masked values afterwards. Calling it again
     * runs each child's maskFields again.
     */
    @Override
    public void maskFields() {
        Collection<Maskable> policies = new ArrayList<>();
        // Collections.addAll copies the references as they are at this moment, so a policy
        // assigned by a setter after this call returns is not masked by it.
        Collections.addAll(policies, bribeRex, vpnPolicy, firewallPolicy, messagingPolicy,
                restrictionPolicy, advancedRestrictionPolicy, passwordPolicy,
                firmwareUpgradePolicy, deviceAdminWhitelistPolicy, applicationPolicy,
                deviceCustomizationPolicy, apnSettingsPolicy, networkModePolicy, nfcPolicy, ucmPolicy,
                dualDARPolicy, certificatePolicy, clientCertificateManagementPolicy, wifiPolicy, bannerPolicy,
                npaPolicy, auditLogPolicy, dateTimePolicy, deviceAccountPolicy, advancedWifiPolicy, batteryOptimizationPolicy,keyMappingPolicy,
                settingsPolicy,peripheralPolicy,ztnaPolicy);
        // Example: if only passwordPolicy and vpnPolicy were set, the filter keeps those two
        // entries and each gets exactly one maskFields call, while every null entry is skipped.
        policies.stream()
                .filter(DeviceOwnerPolicy::isPolicyPresent)
                .forEach(DeviceOwnerPolicy::applyMaskFields);
    }

    /**
     * Static adapter so that maskFields can use a method reference. It assumes a non-null
     * argument, which the isPolicyPresent filter ahead of it guarantees.
     */
    private static void applyMaskFields(Maskable policy) {
        policy.maskFields();
    }

    /**
     * Like every setter below, this stores the reference as given, with no copy and no null check.
     * Passing null clears the area, so its getter returns null and maskFields skips it.
     */
    public void setAdvancedRestrictionPolicy(AdvancedRestrictionPolicy advancedRestrictionPolicy) {
        this.advancedRestrictionPolicy = advancedRestrictionPolicy;
    }

    public void setAdvancedWifiPolicy(AdvancedWifiPolicy advancedWifiPolicy) {
        this.advancedWifiPolicy = advancedWifiPolicy;
    }

    public void setApnSettingsPolicy(ApnSettingsPolicy apnSettingsPolicy) {
        this.apnSettingsPolicy = apnSettingsPolicy;
    }

    public void setApplicationPolicy(ApplicationPolicy applicationPolicy) {
        this.applicationPolicy = applicationPolicy;
    }

    /**
     * The parameter name differs from the field, but the value goes into auditLogPolicy, which
     * getAuditLogPolicy returns.
     */
    public void setAuditLogPolicy(AuditLogPolicy logPolicy) {
        this.auditLogPolicy = logPolicy;
    }

    public void setBannerPolicy(BannerPolicy bannerPolicy) {
        this.bannerPolicy = bannerPolicy;
    }

    public void setBatteryOptimizationPolicy(BatteryOptimizationPolicy batteryOptimizationPolicy) {
        this.batteryOptimizationPolicy = batteryOptimizationPolicy;
    }

    public void setBluetoothPolicy(BluetoothPolicy bluetoothPolicy) {
        this.bluetoothPolicy = bluetoothPolicy;
    }

    public void setCertificatePolicy(CertificateManagementPolicy certificatePolicy) {
        this.certificatePolicy = certificatePolicy;
    }

    /**
     * Despite its name, this sets only clientCertificateManagementPolicy, the value
     * getClientCertificateManagementPolicy returns. certificatePolicy is changed only through
     * setCertificatePolicy.
     */
    public void setClientCertificateManagementPolicyCertificatePolicy(ClientCertificateManagementPolicy
                                                                              clientCertificateManagementPolicy) {
        this.clientCertificateManagementPolicy = clientCertificateManagementPolicy;
    }

    public void setDateTimePolicy(DateTimePolicy dateTimePolicy) {
        this.dateTimePolicy = dateTimePolicy;
    }

    public void setDeviceAccountPolicy(DeviceAccountPolicy deviceAccountPolicy) {
        this.deviceAccountPolicy = deviceAccountPolicy;
    }

    public void setDeviceAdminWhitelistPolicy(DeviceAdminWhitelistPolicy deviceAdminWhitelistPolicy) {
        this.deviceAdminWhitelistPolicy = deviceAdminWhitelistPolicy;
    }

    public void setDeviceCustomizationPolicy(DeviceCustomizationPolicy deviceCustomizationPolicy) {
        this.deviceCustomizationPolicy = deviceCustomizationPolicy;
    }

    public void setBribeRex(BribeRex bribeRex) {
        this.bribeRex = bribeRex;
    }

    public void setDualDARPolicy(DualDARPolicy dualDARPolicy) {
        this.dualDARPolicy = dualDARPolicy;
    }

    /**
     * Accepts null. A null value, like one never set, reads back as false through getEnabled.
     */
    public void setEnabled(Boolean enabled) {
        isEnabled = enabled;
    }

    public void setFirewallPolicy(FirewallPolicy firewallPolicy) {
        this.firewallPolicy = firewallPolicy;
    }

    public void setFirmwareUpgradePolicy(FirmwareUpgradePolicy firmwareUpgradePolicy) {
        this.firmwareUpgradePolicy = firmwareUpgradePolicy;
    }

    public void setKeyMappingPolicy(KeyMappingPolicy keyMappingPolicy) {
        this.keyMappingPolicy = keyMappingPolicy;
    }

    public void setMessagingPolicy(CallMsgPolicy messagingPolicy) {
        this.messagingPolicy = messagingPolicy;
    }

    /**
     * Stores the value returned by getNPAPolicy.
     */
    public void setNPAPolicy(NPAPolicy npaPolicy) {
        this.npaPolicy = npaPolicy;
    }

    public void setNetworkModePolicy(NetworkModePolicy networkModePolicy) {
        this.networkModePolicy = networkModePolicy;
    }

    public void setNfcPolicy(NfcPolicy nfcPolicy) {
        this.nfcPolicy = nfcPolicy;
    }

    public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
        this.passwordPolicy = passwordPolicy;
    }

    public void setPeripheralPolicy(PeripheralPolicy peripheralPolicy) {
        this.peripheralPolicy = peripheralPolicy;
    }

    public void setRestrictionPolicy(RestrictionPolicy restrictionPolicy) {
        this.restrictionPolicy = restrictionPolicy;
    }

    public void setRoamingPolicy(RoamingPolicy roamingPolicy) {
        this.roamingPolicy = roamingPolicy;
    }

    public void setSettingsPolicy(SettingsPolicy settingsPolicy) {
        this.settingsPolicy = settingsPolicy;
    }

    public void setUcmPolicy(UcmPolicy ucmPolicy) {
        this.ucmPolicy = ucmPolicy;
    }

    public void setVpnPolicy(VpnPolicy vpnPolicy) {
        this.vpnPolicy = vpnPolicy;
    }

    public void setWifiPolicy(WifiPolicy wifiPolicy) {
        this.wifiPolicy = wifiPolicy;
    }

    /**
     * Stores the value returned by getZTNAPolicy; the setter and getter spell the acronym
     * differently.
     */
    public void setZtnaPolicy(ZTNAPolicy ztnaPolicy) {
        this.ztnaPolicy = ztnaPolicy;
    }
}
