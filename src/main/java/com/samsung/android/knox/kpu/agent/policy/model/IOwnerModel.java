/*
 * Declares the read side of an owner model: one getter per policy area plus the owner's own
 * enabled flag, so that code holding either owner model can reach any area through this one type.
 * Each area getter hands back a concrete model object or null, so every caller must check for null
 * before reading from an area.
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

/**
 * The policy areas an owner (device owner or profile owner) model carries. A getter returns null
 * for an area that was not configured or that the owner does not have.
 */
public interface IOwnerModel {
    /**
     * The advanced restriction area is its own model, apart from the one getRestrictionPolicy
     * returns, though both types come from the restriction package.
     */
    AdvancedRestrictionPolicy getAdvancedRestrictionPolicy();

    AdvancedWifiPolicy getAdvancedWifiPolicy();

    ApnSettingsPolicy getApnSettingsPolicy();

    ApplicationPolicy getApplicationPolicy();

    AuditLogPolicy getAuditLogPolicy();

    BannerPolicy getBannerPolicy();

    BatteryOptimizationPolicy getBatteryOptimizationPolicy();

    BluetoothPolicy getBluetoothPolicy();

    /**
     * Returns a BribeRex, the model type imported from the dex package.
     */
    BribeRex getBribeRex();

    CMFAPolicy getCMFAPolicy();

    /**
     * Typed CertificateManagementPolicy; the client certificate area is a separate model with its
     * own getter below.
     */
    CertificateManagementPolicy getCertificatePolicy();

    ClientCertificateManagementPolicy getClientCertificateManagementPolicy();

    ContainerConfigurationPolicy getContainerConfigurationPolicy();

    DateTimePolicy getDateTimePolicy();

    DeviceAccountPolicy getDeviceAccountPolicy();

    DeviceAdminWhitelistPolicy getDeviceAdminWhitelistPolicy();

    DeviceCustomizationPolicy getDeviceCustomizationPolicy();

    DualDARPolicy getDualDARPolicy();

    /**
     * Unlike the area getters this returns a primitive, so it cannot be null, and an
     * implementation must answer true or false even when nothing was configured.
     */
    boolean getEnabled();

    FirewallPolicy getFirewallPolicy();

    FirmwareUpgradePolicy getFirmwareUpgradePolicy();

    KeyMappingPolicy getKeyMappingPolicy();

    /**
     * The messaging getter returns CallMsgPolicy, a type from the restriction package rather than
     * a messaging package.
     */
    CallMsgPolicy getMessagingPolicy();

    NPAPolicy getNPAPolicy();

    /**
     * The network mode, NFC, roaming, APN, banner and battery optimization areas all use model
     * types from the device package.
     */
    NetworkModePolicy getNetworkModePolicy();

    NfcPolicy getNfcPolicy();

    PasswordPolicy getPasswordPolicy();

    PeripheralPolicy getPeripheralPolicy();

    /**
     * Returns RcpPolicy, though the getter spells the name in capitals.
     */
    RcpPolicy getRCPPolicy();

    RestrictionPolicy getRestrictionPolicy();

    RoamingPolicy getRoamingPolicy();

    SettingsPolicy getSettingsPolicy();

    UcmPolicy getUcmPolicy();

    VpnPolicy getVpnPolicy();

    WifiPolicy getWifiPolicy();

    /**
     * Every concrete class that implements this interface must provide each of these getters, so
     * adding an area means adding a getter here and in every such owner model.
     */
    ZTNAPolicy getZTNAPolicy();
}
