/*
 * Holds a profile-owner policy model: an enabled flag plus one object per policy category, each
 * filled by its setter and read back through an overridden getter. Categories with no field here
 * have getters that always return null, so code walking the shared getters receives null for them.
 * maskFields passes masking on to the child policies it lists and skips any that are unset, so it
 * only affects categories whose setters have already run. Every field starts null, and no other
 * call order is required.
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

/**
 * Implements Maskable so a whole model can be masked with one call; the child policies must be
 * Maskable too, since maskFields puts them into a Collection<Maskable>.
 */
public class ProfileOwnerPolicy extends BaseOwnerPolicy implements IOwnerModel, Maskable {
    /**
     * String keys naming the entries of this model; nothing in this class reads them, so changing
     * a value changes only the key text seen by code that uses the constant.
     */
    public static final String PO_POLICIES_ISCONTROLLED_KEY = "poPoliciesIsControlled";
    public static final String PO_WORK_PROFILE_CONFIGURATION_KEY = "poPoliciesWpConfig";
    public static final String APPLICATION_POLICY_BUNDLE_KEY = "poAppMgmt";
    public static final String FIREWALL_POLICY_BUNDLE_KEY = "poFirewallPolicy";
    public static final String VPN_POLICY_BUNDLE_KEY = "poVpnPolicy";
    public static final String PASSWORD_POLICY_BUNDLE_KEY = "poPasswordPolicy";
    public static final String DA_WHITELISTING_POLICY_BUNDLE_KEY = "poDeviceAdminPolicies";
    public static final String RESTRICTION_POLICY_BUNDLE_KEY = "poRestrictions";
    public static final String ADV_RESTRICTION_POLICY_BUNDLE_KEY = "poAdvancedRestrictions";
    public static final String PO_RCP_POLICY_BUNDLE_KEY = "poRCPPolicy";
    public static final String PO_UCM_POLICY_BUNDLE_KEY = "poUcmPolicy";
    public static final String PO_DUALDAR_KEY = "poDualDar";
    public static final String PO_CERTIFICATE_POLICY_BUNDLE_KEY = "poCertificatePolicy";
    public static final String PO_CLIENT_CERTIFICATE_POLICY_BUNDLE_KEY = "poClientCertificatePolicy";
    public static final String PO_NPA_POLICY_BUNDLE_KEY = "poNPA";
    public static final String PO_CMFA_KEY = "poCMFA";
    public static final String PO_AUDIT_LOG_KEY = "poAuditLog";
    public static final String PO_DEVICE_ACCOUNT_POLICY_BUNDLE_KEY = "poDeviceAccountPolicy";
    public static final String PO_KEY_MAPPING_BUNDLE_KEY = "poDevControlKeyMapping";
    public static final String PO_ZTNA_CONFIG_BUNDLE_KEY = "poZTNAPolicy";

    /**
     * Whether PO policies are enabled
     */
    private Boolean isEnabled;

    /**
     * Container Configuration Policy
     */
    private ContainerConfigurationPolicy containerConfigurationPolicy;


    /**
     * Firewall policies Bundle
     */
    private FirewallPolicy firewallPolicy;

    /**
     * vpn policy Bundle
     */
    private VpnPolicy vpnPolicy;

    /**
     * Application Policies Bundle
     */
    private ApplicationPolicy applicationPolicy;

    /**
     * Restriction policies Bundle
     */
    private RestrictionPolicy restrictionPolicy;

    /**
     * Advanced Restriction policies Bundle
     */
    private AdvancedRestrictionPolicy advancedRestrictionPolicy;

    /**
     * Password Policies Bundle
     */
    private PasswordPolicy passwordPolicy;

    /**
     * Device Admin whitelisting policies Bundle
     */
    private DeviceAdminWhitelistPolicy deviceAdminWhitelistPolicy;

    /**
     * RCP Policy Bundle
     */
    private RcpPolicy rcpPolicy;

    /**
     * These category fields, like the documented ones above, stay null until their setter runs;
     * getters return them unchanged, so null means the category was never supplied.
     */
    private UcmPolicy ucmPolicy;
    private DualDARPolicy dualDARPolicy;
    private CertificateManagementPolicy certificatePolicy;
    private ClientCertificateManagementPolicy clientCertificateManagementPolicy;
    private NPAPolicy npaPolicy;
    private ZTNAPolicy ztnaPolicy;
    private CMFAPolicy cmfaPolicy;
    private AuditLogPolicy auditLogPolicy;
    private DeviceAccountPolicy deviceAccountPolicy;
    private KeyMappingPolicy keyMappingPolicy;

    /**
     * Unboxes the nullable flag with null mapped to false, so an unset flag, or one cleared with
     * setEnabled(null), reads as disabled instead of throwing a NullPointerException during
     * unboxing.
     */
    @Override
    public boolean getEnabled() {
        return this.isEnabled == null ? false : this.isEnabled;
    }

    /**
     * Takes a boxed Boolean so null can be stored; getEnabled then reports false for it.
     */
    public void setEnabled(Boolean enabled) {
        this.isEnabled = enabled;
    }

    /**
     * Like the other field-backed getters, returns the stored reference itself, so changes made
     * through the returned object affect this model and what a later maskFields call works on.
     */
    @Override
    public ContainerConfigurationPolicy getContainerConfigurationPolicy() {
        return containerConfigurationPolicy;
    }

    public void setContainerConfigurationPolicy(ContainerConfigurationPolicy containerConfigurationPolicy) {
        this.containerConfigurationPolicy = containerConfigurationPolicy;
    }

    @Override
    public UcmPolicy getUcmPolicy() {
        return ucmPolicy;
    }

    @Override
    public DualDARPolicy getDualDARPolicy() {
        return dualDARPolicy;
    }

    @Override
    public CertificateManagementPolicy getCertificatePolicy() {
        return certificatePolicy;
    }

    @Override
    public ClientCertificateManagementPolicy getClientCertificateManagementPolicy() {
        return clientCertificateManagementPolicy;
    }

    @Override
    public NPAPolicy getNPAPolicy() {
        return npaPolicy;
    }

    @Override
    public ZTNAPolicy getZTNAPolicy() {
        return ztnaPolicy;
    }

    @Override
    public CMFAPolicy getCMFAPolicy() {
        return cmfaPolicy;
    }

    @Override
    public AuditLogPolicy getAuditLogPolicy() {
        return auditLogPolicy;
    }

    @Override
    public DeviceAccountPolicy getDeviceAccountPolicy() {
        return this.deviceAccountPolicy;
    }

    @Override
    public FirewallPolicy getFirewallPolicy(){
        return this.firewallPolicy;
    }


    @Override
    public KeyMappingPolicy getKeyMappingPolicy() {
        return keyMappingPolicy;
    }

    @Override
    public VpnPolicy getVpnPolicy(){
        return this.vpnPolicy;
    }

    @Override
    public ApplicationPolicy getApplicationPolicy() {
        return this.applicationPolicy;
    }

    @Override
    public RestrictionPolicy getRestrictionPolicy() {
        return this.restrictionPolicy;
    }

    @Override
    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy() {
        return this.advancedRestrictionPolicy;
    }

    /**
     * NFC has no field in this model, so this getter always returns null; the other constant-null
     * getters below behave the same way, and callers going through the shared getters need to
     * handle null for these categories.
     */
    @Override
    public NfcPolicy getNfcPolicy() {
        return null;
    }

    @Override
    public PeripheralPolicy getPeripheralPolicy() {
        return null;
    }

    @Override
    public ApnSettingsPolicy getApnSettingsPolicy() {
        return null;
    }

    @Override
    public PasswordPolicy getPasswordPolicy() {
        return this.passwordPolicy;
    }

    @Override
    public DeviceAdminWhitelistPolicy getDeviceAdminWhitelistPolicy() {
        return this.deviceAdminWhitelistPolicy;
    }

    @Override
    public BatteryOptimizationPolicy getBatteryOptimizationPolicy() {
        return null;
    }

    @Override
    public BluetoothPolicy getBluetoothPolicy() {
        return null;
    }

    @Override
    public RoamingPolicy getRoamingPolicy() {
        return null;
    }

    @Override
    public BannerPolicy getBannerPolicy() {
        return null;
    }

    @Override
    public NetworkModePolicy getNetworkModePolicy() {
        return null;
    }

    @Override
    public DeviceCustomizationPolicy getDeviceCustomizationPolicy() {
        return null;
    }

    /**
     * Field-backed, unlike the constant-null getters around it; the matching setter is
     * setRCPPolicy and the field is rcpPolicy.
     */
    @Override
    public RcpPolicy getRCPPolicy() { return rcpPolicy; }

    @Override
    public SettingsPolicy getSettingsPolicy() { return null; }

    @Override
    public AdvancedWifiPolicy getAdvancedWifiPolicy() {
        return null;
    }

    @Override
    public WifiPolicy getWifiPolicy() {
        return null;
    }

    @Override
    public DateTimePolicy getDateTimePolicy() {
        return null;
    }

    /**
     * BribeRex is one of the constant-null categories; no object of that type is stored in this
     * model.
     */
    @Override
    public BribeRex getBribeRex() {
        return null;
    }

    @Override
    public CallMsgPolicy getMessagingPolicy() { return null; }

    @Override
    public FirmwareUpgradePolicy getFirmwareUpgradePolicy() {
        return null;
    }

    /**
     * Masks each child policy named in the list below, in list order, by calling that child's own
     * maskFields; the enabled flag is left untouched.
     */
    @Override
    public void maskFields() {
        // An ArrayList is used because it accepts null elements; unset category fields go in as
        // null and are dropped at the filter step rather than rejected here.
        Collection<Maskable> maskableList = new ArrayList<>();
        // Collections.addAll copies the references the fields hold at this moment; a category
        // field that should take part in masking has to be added to this argument list.
        Collections.addAll(maskableList,
                this.vpnPolicy, this.firewallPolicy, this.restrictionPolicy,
                this.advancedRestrictionPolicy, this.passwordPolicy,
                this.deviceAdminWhitelistPolicy, this.applicationPolicy,
                this.rcpPolicy, this.containerConfigurationPolicy,
                this.ucmPolicy, this.dualDARPolicy, this.certificatePolicy,
                this.clientCertificateManagementPolicy, this.npaPolicy,
                this.auditLogPolicy, this.deviceAccountPolicy,
                this.keyMappingPolicy, this.ztnaPolicy);
        // The null filter is needed: without it the first unset category would throw a
        // NullPointerException and the remaining children would not be masked. Example: with only
        // vpnPolicy and passwordPolicy set, exactly those two have maskFields called, the VPN
        // policy first because it is first in the list.
        maskableList.stream()
                .filter(maskable -> maskable != null)
                .forEach(maskable -> maskable.maskFields());
    }

    /**
     * Setters store the given reference directly, with no copy or validation; passing null clears
     * the category, after which its getter returns null and maskFields skips it.
     */
    public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
        this.passwordPolicy = passwordPolicy;
    }

    public void setDeviceAdminWhitelistPolicy(DeviceAdminWhitelistPolicy deviceAdminWhitelistPolicy) {
        this.deviceAdminWhitelistPolicy = deviceAdminWhitelistPolicy;
    }

    /**
     * Replaces the whole restriction category at once; there is no merging with a previously
     * stored object.
     */
    public void setRestrictionPolicy(RestrictionPolicy restrictionPolicy) {
        this.restrictionPolicy = restrictionPolicy;
    }

    public void setAdvancedRestrictionPolicy(AdvancedRestrictionPolicy advancedRestrictionPolicy) {
        this.advancedRestrictionPolicy = advancedRestrictionPolicy;
    }

    /**
     * The stored VPN policy is masked first by maskFields, since it heads that method's list.
     */
    public void setVpnPolicy(VpnPolicy vpnPolicy) {
        this.vpnPolicy = vpnPolicy;
    }

    public void setFirewallPolicy(FirewallPolicy firewallPolicy) {
        this.firewallPolicy = firewallPolicy;
    }

    public void setApplicationPolicy(ApplicationPolicy applicationPolicy) {
        this.applicationPolicy = applicationPolicy;
    }

    public void setUcmPolicy(UcmPolicy ucmPolicy) {
        this.ucmPolicy = ucmPolicy;
    }

    public void setDualDARPolicy(DualDARPolicy dualDARPolicy) {
        this.dualDARPolicy = dualDARPolicy;
    }

    /**
     * Pairs with getRCPPolicy; the object stored here is also masked by maskFields.
     */
    public void setRCPPolicy(RcpPolicy rcpPolicy) {
        this.rcpPolicy = rcpPolicy;
    }

    public void setCertificatePolicy(CertificateManagementPolicy certificatePolicy) {
        this.certificatePolicy = certificatePolicy;
    }

    public void setClientCertificateManagementPolicy(ClientCertificateManagementPolicy clientCertificateManagementPolicy) {
        this.clientCertificateManagementPolicy = clientCertificateManagementPolicy;
    }

    /**
     * Stores the NPA category read back by getNPAPolicy; a null argument makes maskFields skip it.
     */
    public void setNPAPolicy(NPAPolicy npaPolicy) {
        this.npaPolicy = npaPolicy;
    }

    public void setZtnaPolicy(ZTNAPolicy ztnaPolicy) {
        this.ztnaPolicy = ztnaPolicy;
    }

    public void setCMFAPolicy(CMFAPolicy cmfaPolicy) {
        this.cmfaPolicy = cmfaPolicy;
    }

    /**
     * Stores the audit-log category; it is returned unchanged by getAuditLogPolicy and included in
     * maskFields.
     */
    public void setAuditLogPolicy(AuditLogPolicy auditLogPolicy) {
        this.auditLogPolicy = auditLogPolicy;
    }

    /**
     * Stores the device-account category read by getDeviceAccountPolicy; passing null clears it.
     */
    public void setDeviceAccountPolicy(DeviceAccountPolicy deviceAccountPolicy) {
        this.deviceAccountPolicy = deviceAccountPolicy;
    }

    /**
     * Stores the key-mapping category; it is read back by getKeyMappingPolicy and is among the
     * children masked by maskFields.
     */
    public void setKeyMappingPolicy(KeyMappingPolicy keyMappingPolicy) {
        this.keyMappingPolicy = keyMappingPolicy;
    }
}
