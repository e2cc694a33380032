/*
 * Configures device or work-profile VPN from a managed policy through the Knox GenericVpnPolicy
 * API. It validates the configured profiles and app lists, grants certificate key access, binds to
 * whichever known VPN client packages are installed, creates and activates profiles, routes
 * packages, sets up USB tethering and controls whether the VPN notification can be dismissed.
 * applyValues stores the new and old policy and builds the decision map; applyPolicy then takes
 * one path depending on which of the config, app-control and tethering keys needs an apply or
 * revoke, and handles the notification key only when config and app control are idle. Most profile
 * steps share errorCode: they return early once it is non-zero, so the first failure decides the
 * outcome. finishVpnPolicy turns errorCode into report entries, cancels the retry work,
 * unregisters the receivers and clears the running flag that applyPolicy set.
 */
package app.vpn;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.PermissionApplicationPrivateKey;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.appliers.vpn.VpnRetryWorker;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VPNParameters;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnAppControl;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnConfig;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnProfile;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnTethering;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.Basic;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.Ipsec;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.Knox;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.KnoxVpnParameters;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.ProfileAttribute;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.Ssl;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.Vendor;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.VpnProfileJson;
import com.samsung.android.knox.kpu.agent.report.AsyncPolicyCallBackTracker;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.ui.UIManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

import kpu.task.MdmPolicyWrapper;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.WorkHandler;
import app.kpu.util2.KnoxUtils;
import app.policy2.BasePolicyApplier;
import app.receiver.ActionReceiver;
import app.vpn.vendor.VendorProcessor;
import certificate.CertificateMDMUtils;

import com.google.gson.JsonParser;

import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import textutil.StringBuilderHelper;

/**
 * One instance holds the state of a single apply run in mutable public fields. The steps are
 * spread over broadcast receivers and an async certificate check, so a run is not confined to one
 * method call.
 */
public final class VpnPolicyApplier extends BasePolicyApplier {

    /**
     * Report and decision-map keys. They stay null until setTargetMode picks the device-owner (do)
     * or profile-owner (po) set, so setTargetMode must run before applyValues or applyPolicy.
     */
    public String policyKey = null;
    public String configKey = null;
    public String appControlKey = null;
    public String tetheringKey = null;
    public String notificationKey = null;
    /**
     * Comma-joined invalid package names from the last validatePackages call. getErrorMessage puts
     * them into the message for error code 2.
     */
    public String invalidPackages = null;
    /**
     * Android user id of this process, captured once in the constructor and passed when a vendor
     * GenericVpnPolicy is requested.
     */
    public int userId = 0;
    /**
     * Created lazily by applyPolicy or addRemovePackages; knoxUtils supplies the manager used to
     * bind vendor policies.
     */
    public KnoxVpnPolicyMDMUtils knoxUtils;
    public CertificateMDMUtils certificateManager;
    /**
     * Created lazily on pre-Android-12 devices only, to add or remove the certificate exemption
     * for the VPN client names.
     */
    public MdmPolicyWrapper ccmVpnClient;
    /**
     * currentPolicy is the VPN part of the new owner policy and previousPolicy that of the old
     * one; either may be null.
     */
    public VpnPolicy currentPolicy;
    public VpnPolicy previousPolicy;
    /**
     * Sub-objects of currentPolicy. applyValues refreshes them only when a new policy exists, so
     * after a null policy they still hold earlier values.
     */
    public VpnConfig vpnConfig;
    public VpnAppControl vpnAppControl;
    public Set vpnTethering;
    public PackageManager packageManager;
    /**
     * Fixed list of client package names that checkVendorBinding probes. Only the installed ones
     * are bound.
     */
    public List vpnClientPackages;
    /**
     * Progress flags. checkingVendors tells applyPolicy whether binding already started in this
     * call. The three applying/adding flags tell finishVpnPolicy which report keys to write.
     */
    public boolean vendorBound = true;
    public boolean checkingVendors = false;
    public boolean applyingVpnPolicy = false;
    public boolean addingPackages = false;
    public boolean applyingTethering = false;
    public boolean applyingNotification = false;
    /**
     * The value 2 means do not retry. With it, checkVendorBinding finishes at once when no client
     * is installed instead of putting the UI into the retrying state.
     */
    public int retryCount = 0;
    /**
     * Shared step result: 0 ok, 1 wrong profile config, 2 invalid package names, 3 certificate not
     * installed, 4 bind failure, 5 profile creation failure, 6 package add/remove failure, 7
     * activation failure, 8 tethering failure, -1 unsupported config.
     */
    public int errorCode = 0;
    /**
     * Receivers built once in the constructor and reused across every register/unregister cycle.
     */
    public VpnPolicyReceiver retryReceiver = null;
    public ActionReceiver bindResultReceiver = null;
    /**
     * Non-fatal tethering warnings. On success, finishVpnPolicy joins them with ", " into the
     * report text.
     */
    public ArrayList tetheringMessages;
    /**
     * Maps a client package name to its bound GenericVpnPolicy. checkVendorBinding fills it;
     * getVendorPolicy and revertExistingProfiles read it.
     */
    public final HashMap vendorPolicies = new HashMap();
    /**
     * Keys are the installed client package names found by the last binding check, each stored
     * with Boolean.FALSE. The key set drives the binding loop.
     */
    public final HashMap installedClients = new HashMap();
    /**
     * Profiles from vpnConfig whose names match the configured primary and second profile names,
     * looked up by findVpnProfile. chainedProfile is used only when chaining is on.
     */
    public VpnProfile primaryProfile = null;
    public VpnProfile chainedProfile = null;

    /**
     * The receivers are created here rather than per run so the same instances can be unregistered
     * in finishVpnPolicy. userId comes from the calling process's user.
     */
    public VpnPolicyApplier() {
        this.retryReceiver = new VpnPolicyReceiver(0, this);
        this.bindResultReceiver = new ActionReceiver(this);
        this.userId = UserHandle.myUserId();
        PackageManager packageManager = DeviceState.getContext().getPackageManager();
        this.packageManager = packageManager;
        this.vpnClientPackages = Arrays.asList("com.samsung.sVpn", "net.pulsesecure.pulsesecure", "com.nmwco.mobility.client", "com.cisco.anyconnect.vpn.android.avf", "com.digisafe.androidVpn", "com.sectra.mobilevpn");
        this.tetheringMessages = new ArrayList();
        this.categoryName = "KNOX_VPN_CATEGORY";
        initializeReport();
        // Callers must hold this permission; applyPolicy stops with a permission-denied report
        // otherwise.
        this.ownerPermissions.add("com.samsung.android.knox.permission.KNOX_VPN_GENERIC");
    }

    /**
     * Strips every Unicode space-separator character (\p{Z}), then splits on commas. Example: "
     * a.b , c.d," becomes ["a.b","c.d"], because String.split drops trailing empty strings. Inner
     * gaps stay: "a,,b" gives ["a","","b"]. Null or empty input gives an empty array.
     */
    public static String[] splitPackageList(String packages) {
        String[] packageArray = new String[0];
        try {
            return !TextUtils.isEmpty(packages) ? packages.replaceAll("\\p{Z}", "").split(",") : packageArray;
        } catch (Exception e) {
            KpuLog.logError("VpnPolicyApplier", e.toString());
            e.printStackTrace();
            return packageArray;
        }
    }

    /**
     * Appends one key-access grant for this app's package and the profile host for every non-empty
     * certificate alias that the profile's vendor processor reports. A null profile, such as a
     * missing chained profile, adds nothing.
     */
    public static void addCertificatesToList(VpnProfile vpnProfile, ArrayList keyList) {
        KpuLog.infoAndWrite("VpnPolicyApplier", "getPermissionApplicationPrivateKey", "");
        if (vpnProfile == null) {
            return;
        }
        ArrayList certAliases = getVendor(vpnProfile.getVendor()).certAliases(vpnProfile.getVPNParameters());
        int size = certAliases.size();
        for (int i = 0; i < size; i++) {
            if (!TextUtils.isEmpty((CharSequence) certAliases.get(i))) {
                keyList.add(new PermissionApplicationPrivateKey(DeviceState.getContext().getPackageName(), vpnProfile.getHost(), -1, (String) certAliases.get(i), ""));
            }
        }
    }

    /**
     * Two steps: vendor code to index, then index to VendorProcessor type. The codes "0" to "5"
     * map to types 2, 4, 0, 3, 6 and 5; for example, "1" gives type 4 and "2" gives type 0. Any
     * other string falls through to type 1, which validateConfigs logs as not supported. A null
     * code throws NullPointerException from the String switch.
     */
    public static VendorProcessor getVendor(String vendorCode) {
        int vendorIndex = -1;
        switch (vendorCode) {
            case "0":
                vendorIndex = 0;
                break;
            case "1":
                vendorIndex = 1;
                break;
            case "2":
                vendorIndex = 2;
                break;
            case "3":
                vendorIndex = 3;
                break;
            case "4":
                vendorIndex = 4;
                break;
            case "5":
                vendorIndex = 5;
                break;
        }
        switch (vendorIndex) {
            case 0:
                return new VendorProcessor(2);
            case 1:
                return new VendorProcessor(4);
            case 2:
                return new VendorProcessor(0);
            case 3:
                return new VendorProcessor(3);
            case 4:
                return new VendorProcessor(6);
            case 5:
                return new VendorProcessor(5);
            default:
                return new VendorProcessor(1);
        }
    }

    @Override // app.policy2.BasePolicyApplier
    public final boolean isApplyRequired() {
        boolean isApplyRequired = super.isApplyRequired();
        // The config report is looked up by the policy key chosen from the owner mode, not by
        // configKey, because finishVpnPolicy writes the unsupported message under the policy key.
        String reportKey = DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.DO ? "doVpnPolicy" : "poVpnPolicy";
        if (this.decisionMap.get(this.configKey) == KPUConstants.OPERATION.IDLE && KnoxUtils.isApiLevelAtLeast(37)) {
            KeyReport keyReport = this.categoryReport.getKeyReport(reportKey);
            if (keyReport != null && !TextUtils.isEmpty(keyReport.getMessage()) && keyReport.getMessage().toLowerCase().contains("not support")) {
                KpuLog.logInfo("VpnPolicyApplier", "Applying policy for VPN configuration from previous not supported", true);
                this.decisionMap.put(this.configKey, KPUConstants.OPERATION.APPLY);
                isApplyRequired = true;
            }
        }
        // If the notification check matches, it returns true at once, after the config check has
        // already had its chance to update the map.
        if (this.decisionMap.get(this.notificationKey) == KPUConstants.OPERATION.IDLE && KnoxUtils.isApiLevelAtLeast(38)) {
            KeyReport keyReport = this.categoryReport.getKeyReport(this.notificationKey);
            if (keyReport != null && !TextUtils.isEmpty(keyReport.getMessage()) && keyReport.getMessage().toLowerCase().contains("not support")) {
                KpuLog.logInfo("VpnPolicyApplier", "Applying policy for vpn show notification from previous not supported", true);
                this.decisionMap.put(this.notificationKey, KPUConstants.OPERATION.APPLY);
                return true;
            }
        }
        return isApplyRequired;
    }

    @Override // app.policy2.BasePolicyApplier
    public final void setTargetMode(KPUConstants.POLICY_TARGET_MODE mode) {
        super.setTargetMode(mode);
        if (this.isDeviceTarget) {
            this.policyKey = "doVpnPolicy";
            this.configKey = "doVpnPolicyConfig";
            this.appControlKey = "doVpnPolicyAppControl";
            this.tetheringKey = "doVpnPolicyUsbTethering";
            this.notificationKey = "doVpnShowNotification";
            this.deviceKeys = new String[]{"doVpnShowNotification", "doVpnPolicyConfig", "doVpnPolicyAppControl", "doVpnPolicyUsbTethering"};
        } else {
            this.policyKey = "poVpnPolicy";
            this.configKey = "poVpnPolicyConfig";
            this.appControlKey = "poVpnPolicyAppControl";
            this.tetheringKey = "poVpnPolicyUsbTethering";
            this.notificationKey = "poVpnShowNotification";
            this.profileKeys = new String[]{"poVpnShowNotification", "poVpnPolicyConfig", "poVpnPolicyAppControl", "poVpnPolicyUsbTethering"};
        }
        Collections.addAll(this.apiList, this.isDeviceTarget ? this.deviceKeys : this.profileKeys);
    }

    @Override // app.policy2.BasePolicyApplier
    public final void applyValues(Object newPolicy, Object oldPolicy) {
        KpuLog.logInfo("VpnPolicyApplier", "@setPolicyData", false);
        this.currentPolicy = newPolicy != null ? ((BaseOwnerPolicy) newPolicy).getVpnPolicy() : null;
        this.previousPolicy = oldPolicy != null ? ((BaseOwnerPolicy) oldPolicy).getVpnPolicy() : null;
        VpnPolicy vpnPolicy = this.currentPolicy;
        if (vpnPolicy != null) {
            this.vpnConfig = vpnPolicy.getVpnConfig();
            this.vpnAppControl = this.currentPolicy.getVpnAppControl();
            this.vpnTethering = this.currentPolicy.getVpnTethering();
        }
        generateDecisionMapping(this.currentPolicy, this.previousPolicy, this.categoryReport);
        KpuLog.logInfo("VpnPolicyApplier", "@setPolicyData - set", false);
    }

    /**
     * Skipped when an earlier step failed, so the chain in configureVpnProfile stops at the first
     * error. On failure it records 7 and rolls back by deactivating and removing the profile, so
     * no half-configured profile stays behind.
     */
    public final boolean activateProfile(GenericVpnPolicy genericVpnPolicy, String profileName, boolean activate) {
        boolean activated;
        if (this.errorCode != 0) {
            return false;
        }
        KpuLog.infoAndWrite("VpnPolicyApplier", "activateVpnProfile", activate ? "activate" : "deactivate");
        activated = true;
        if (!KnoxVpnPolicyMDMUtils.activateVpnProfile(genericVpnPolicy, profileName, activate)) {
            KpuLog.infoAndWrite("VpnPolicyApplier", "activateVpnProfile", "failed");
            this.errorCode = 7;
            KnoxVpnPolicyMDMUtils.activateVpnProfile(genericVpnPolicy, profileName, false);
            KnoxVpnPolicyMDMUtils.removeVpnProfile(genericVpnPolicy, profileName);
            activated = false;
        }
        return activated;
    }

    /**
     * Decides which apps use the profile. With a vendorCode, only that vendor's own client
     * packages are added: at device level outside PO mode, or into the container in PO mode.
     * Without one, the vpnType from app control chooses between all apps minus blacklists,
     * container only, and explicit per-app lists. Any failure records 6 and removes the profile.
     */
    public final boolean addPackagesToProfile(GenericVpnPolicy genericVpnPolicy, String profileName, String vendorCode) {
        boolean success;
        if (this.errorCode != 0) {
            return false;
        }
        String packages = "";
        KpuLog.infoAndWrite("VpnPolicyApplier", "addPackagesToVpnProfile", "");
        // -1 means there is no container; every container step below is skipped in that case.
        int containerId = KnoxVpnPolicyMDMUtils.getContainerId();
        if (vendorCode != null) {
            VendorProcessor vendor = getVendor(vendorCode);
            if (DeviceState.getOwnerMode() != KPUConstants.OWNER_MODE.PO) {
                String[] vendorPackages = splitPackageList(vendor.getPackageName());
                success = KnoxVpnPolicyMDMUtils.addPackages(genericVpnPolicy, vendorPackages, profileName);
            } else {
                String[] vendorPackages = splitPackageList(vendor.getPackageName());
                success = KnoxVpnPolicyMDMUtils.addContainerPackages(genericVpnPolicy, containerId, vendorPackages, profileName);
            }
        } else {
            // A null type would throw from the String switch. applyPolicy rejects an empty type
            // before profiles are created on that path.
            String vpnType = this.vpnAppControl.getVpnType();
            int typeIndex = -1;
            switch (vpnType) {
                case "0":
                    typeIndex = 0;
                    break;
                case "1":
                    typeIndex = 1;
                    break;
                case "2":
                    typeIndex = 2;
                    break;
            }
            // Types 0 and 1, and type 2 without per-app lists, also route all container apps except the blacklist
            boolean addContainerApps = false;
            switch (typeIndex) {
                case 0: {
                    boolean allAdded = false;
                    try {
                        KpuLog.logInfo("KnoxVpnPolicyMDMUtils", "@addAllPackagesToVpn", false);
                        // A result of 0 from the Knox call means success; any other value or a
                        // thrown error leaves allAdded false.
                        if (genericVpnPolicy.addAllPackagesToVpn(profileName) == 0) {
                            allAdded = true;
                        }
                    } catch (Throwable e) {
                        KpuLog.errorWithTrace("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
                    }
                    // Success needs both the add-all and the removal of the device-owner
                    // blacklist. && skips the removal when add-all failed.
                    success = allAdded && KnoxVpnPolicyMDMUtils.removePackages(genericVpnPolicy, splitPackageList(this.vpnAppControl.getBlackListDOApps()), profileName);
                    addContainerApps = true;
                    break;
                }
                case 1:
                    // Type 1 adds nothing at device level; it relies on the container step below.
                    success = true;
                    addContainerApps = true;
                    break;
                case 2:
                    // Type 2 with both per-app lists empty behaves like type 0 outside PO mode,
                    // and like type 1 in PO mode.
                    if (TextUtils.isEmpty(this.vpnAppControl.getPerAppDOApps()) && TextUtils.isEmpty(this.vpnAppControl.getPerAppPOApps())) {
                        if (DeviceState.getOwnerMode() != KPUConstants.OWNER_MODE.PO) {
                            boolean allAdded = false;
                            try {
                                KpuLog.logInfo("KnoxVpnPolicyMDMUtils", "@addAllPackagesToVpn", false);
                                if (genericVpnPolicy.addAllPackagesToVpn(profileName) == 0) {
                                    allAdded = true;
                                }
                            } catch (Throwable e) {
                                KpuLog.errorWithTrace("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
                            }
                            success = allAdded && KnoxVpnPolicyMDMUtils.removePackages(genericVpnPolicy, splitPackageList(this.vpnAppControl.getBlackListDOApps()), profileName);
                        } else {
                            success = true;
                        }
                        addContainerApps = true;
                    } else {
                        // For vendor code "3", that client's package plus a comma is put in front
                        // of the list so it is routed through its own profile. Example: per-app
                        // "a.b,c.d" becomes "<client>,a.b,c.d". This dereferences primaryProfile,
                        // so it must be set.
                        if (Objects.equals(this.primaryProfile.getVendor(), "3")) {
                            packages = "com.nmwco.mobility.client,";
                        }
                        String containerPackages;
                        if (DeviceState.getOwnerMode() != KPUConstants.OWNER_MODE.PO) {
                            if (!TextUtils.isEmpty(this.vpnAppControl.getPerAppDOApps())) {
                                packages = StringBuilderHelper.newBuilder(packages).append(this.vpnAppControl.getPerAppDOApps()).toString();
                            }
                            containerPackages = this.vpnAppControl.getPerAppPOApps();
                        } else {
                            if (!TextUtils.isEmpty(this.vpnAppControl.getPerAppPOApps())) {
                                packages = StringBuilderHelper.newBuilder(packages).append(this.vpnAppControl.getPerAppPOApps()).toString();
                            }
                            containerPackages = packages;
                            packages = null;
                        }
                        if (DeviceState.getOwnerMode() != KPUConstants.OWNER_MODE.PO) {
                            success = KnoxVpnPolicyMDMUtils.addPackages(genericVpnPolicy, splitPackageList(packages), profileName);
                        } else {
                            success = true;
                        }
                        // The non-short-circuit & makes the container add run even when the
                        // device-level add failed, while still reporting failure overall.
                        if (containerId != -1) {
                            success = KnoxVpnPolicyMDMUtils.addContainerPackages(genericVpnPolicy, containerId, splitPackageList(containerPackages), profileName) & success;
                        }
                    }
                    break;
                default:
                    success = true;
                    break;
            }
            // After add-all for the container, the work-profile blacklist is removed. && skips
            // that removal if the container add-all failed, and &= keeps any earlier failure.
            if (addContainerApps && containerId != -1) {
                boolean containerAdded = false;
                try {
                    KpuLog.logInfo("KnoxVpnPolicyMDMUtils", "@addAllContainerPackagesToVpn", false);
                    if (genericVpnPolicy.addAllContainerPackagesToVpn(containerId, profileName) == 0) {
                        containerAdded = true;
                    }
                } catch (Throwable e) {
                    KpuLog.errorWithTrace("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
                }
                success &= containerAdded && KnoxVpnPolicyMDMUtils.removeContainerPackages(genericVpnPolicy, containerId, splitPackageList(this.vpnAppControl.getBlackListPOApps()), profileName);
            }
        }
        // Rollback mirrors activateProfile: deactivate, then remove, so a profile whose package
        // set is wrong is not left active.
        if (!success) {
            KpuLog.infoAndWrite("VpnPolicyApplier", "addPackagesToVpnProfile", "failed");
            this.errorCode = 6;
            KnoxVpnPolicyMDMUtils.activateVpnProfile(genericVpnPolicy, profileName, false);
            KnoxVpnPolicyMDMUtils.removeVpnProfile(genericVpnPolicy, profileName);
        }
        return success;
    }

    /**
     * Resets tethering for the profile, then enables it only as configured. If tethering is
     * currently on (status 1), it is first switched off. The tethering entry with the same profile
     * name supplies the Base64 CA and user certificates and the password. Finding no entry, or an
     * empty tethering set, leaves tethering off without an error. Below API level 31, a requested
     * enable only adds a warning message and is not an error. A non-zero result from the enable
     * call records error 8.
     */
    public final void allowUsbTethering(GenericVpnPolicy genericVpnPolicy, VpnProfile vpnProfile) {
        boolean tetheringEnabled;
        if (this.errorCode != 0) {
            return;
        }
        KpuLog.infoAndWrite("VpnPolicyApplier", "allowUsbTetheringOverVpn", "");
        String profileName = vpnProfile.getProfileName();
        boolean allowed = false;
        try {
            // Any throwable while reading the status is treated as disabled, so the reset call is
            // skipped.
            tetheringEnabled = genericVpnPolicy.isUsbTetheringOverVpnEnabled(profileName) == 1;
        } catch (Throwable e) {
            KpuLog.errorWithTrace("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            tetheringEnabled = false;
        }
        if (tetheringEnabled) {
            try {
                KpuLog.infoAndWrite("KnoxVpnPolicyMDMUtils", "allowUsbTetheringOverVpn", "");
                genericVpnPolicy.allowUsbTetheringOverVpn(profileName, false, null);
            } catch (Throwable e) {
                KpuLog.errorWithTrace("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            }
        }
        Set set = this.vpnTethering;
        if (set != null && !set.isEmpty()) {
            Iterator tetheringIterator = this.vpnTethering.iterator();
            VpnTethering vpnTethering = null;
            while (true) {
                if (!tetheringIterator.hasNext()) {
                    break;
                }
                VpnTethering candidate = (VpnTethering) tetheringIterator.next();
                if (Objects.equals(candidate.getProfileName(), vpnProfile.getProfileName())) {
                    vpnTethering = candidate;
                    break;
                }
            }
            if (vpnTethering == null) {
                return;
            }
            Bundle bundle = new Bundle();
            if (!TextUtils.isEmpty(vpnTethering.getCaCert())) {
                String caCert = vpnTethering.getCaCert();
                // Base64.getDecoder() rejects malformed input with IllegalArgumentException, which
                // is not caught in this method.
                bundle.putByteArray("key-tether-ca-certificate", Base64.getDecoder().decode(caCert.getBytes(StandardCharsets.UTF_8)));
            }
            if (!TextUtils.isEmpty(vpnTethering.getUserCert())) {
                String userCert = vpnTethering.getUserCert();
                bundle.putByteArray("key-tether-user-certificate", Base64.getDecoder().decode(userCert.getBytes(StandardCharsets.UTF_8)));
                // The password is sent only with a user certificate; an absent password becomes an
                // empty string rather than null.
                bundle.putString("key-tether-user-cert-password", !TextUtils.isEmpty(vpnTethering.getUserCertPwd()) ? vpnTethering.getUserCertPwd() : "");
            }
            // The bundle is already built, but below API level 31 nothing is sent. A warning is
            // queued only when tethering was actually asked for.
            if (EnterpriseDeviceManager.getAPILevel() < 31) {
                if (vpnTethering.isEnabled()) {
                    this.tetheringMessages.add("Vpn tethering feature is supported for devices with Knox 3.5 and above");
                }
                KpuLog.infoFormatted("VpnPolicyApplier", "allowUsbTetheringOverVpn", "Device does not support vpn tethering");
                return;
            }
            boolean isEnabled = vpnTethering.isEnabled();
            try {
                KpuLog.infoAndWrite("KnoxVpnPolicyMDMUtils", "allowUsbTetheringOverVpn", "");
                if (genericVpnPolicy.allowUsbTetheringOverVpn(profileName, isEnabled, bundle) == 0) {
                    allowed = true;
                }
            } catch (Throwable e) {
                KpuLog.errorWithTrace("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            }
            if (!allowed) {
                KpuLog.infoAndWrite("VpnPolicyApplier", "allowUsbTetheringOverVpn", "failed");
                this.errorCode = 8;
            }
        }
    }

    /**
     * grant=true adds and grant=false removes key access for each certificate alias of the primary
     * profile, and of the chained profile when chaining. The grant happens before the certificate
     * check in applyPolicy; finishVpnPolicy revokes it. Removal failures with SecurityException
     * are only logged.
     */
    public final void applyCertificatePolicies(boolean grant) {
        KpuLog.infoAndWrite("VpnPolicyApplier", "applyCertificatePolicies", " - " + grant);
        ArrayList keyList = new ArrayList();
        addCertificatesToList(this.primaryProfile, keyList);
        // vpnConfig must be non-null here; both callers reach this only with a config present or
        // an enabled policy.
        if (this.vpnConfig.isChaining()) {
            addCertificatesToList(this.chainedProfile, keyList);
        }
        if (keyList.isEmpty()) {
            return;
        }
        Iterator keyIterator = keyList.iterator();
        while (keyIterator.hasNext()) {
            PermissionApplicationPrivateKey permissionApplicationPrivateKey = (PermissionApplicationPrivateKey) keyIterator.next();
            CertificateMDMUtils certificateMDMUtils = this.certificateManager;
            if (grant) {
                certificateMDMUtils.addPermissionApplicationPrivateKey(permissionApplicationPrivateKey);
            } else {
                try {
                    KpuLog.logInfo("CertificateManagementPolicyMDMUtils", "@removePermissionApplicationPrivateKey", false);
                    KpuLog.logInfo("CertificateManagementPolicyMDMUtils", "@removePermissionApplicationPrivateKey - result -> " + certificateMDMUtils.certificatePolicy.removePermissionApplicationPrivateKey(permissionApplicationPrivateKey), false);
                } catch (SecurityException e) {
                    androidx.activity.b_2.logErrorMessage(e, new StringBuilder("@removePermissionApplicationPrivateKey - exception : "), "CertificateManagementPolicyMDMUtils");
                }
            }
        }
    }

    /**
     * Gathers certificate aliases for the primary profile and, when chaining, the chained one. It
     * hands both lists to VpnCertificateCheckTask. Without chaining the second list is empty, not
     * null. Needs primaryProfile set, which applyPolicy does before calling.
     */
    public final void checkCertificates() {
        KpuLog.infoAndWrite("VpnPolicyApplier", "checkIfCertInstalled", "");
        ArrayList certAliases = getVendor(this.primaryProfile.getVendor()).certAliases(this.primaryProfile.getVPNParameters());
        ArrayList chainedAliases = new ArrayList();
        if (this.vpnConfig.isChaining()) {
            chainedAliases = getVendor(this.chainedProfile.getVendor()).certAliases(this.chainedProfile.getVPNParameters());
        }
        new VpnCertificateCheckTask(this).execute(certAliases, chainedAliases);
    }

    @Override // app.policy2.BasePolicyApplier
    public final void applyPolicy() {
        KpuLog.logInfo("VpnPolicyApplier", "@apply", false);
        if (!checkOwnerPermissions()) {
            reportPermissionDenied(this.policyKey, "com.samsung.android.knox.permission.KNOX_VPN_GENERIC");
            return;
        }
        // Created only once per instance, so repeated runs reuse the same helpers.
        if (this.knoxUtils == null) {
            this.knoxUtils = new KnoxVpnPolicyMDMUtils();
        }
        if (this.certificateManager == null) {
            this.certificateManager = new CertificateMDMUtils();
        }
        // The running flag is set before any work; finishVpnPolicy clears it. The succeeded-alias
        // set is reset to empty so aliases from an earlier run are not counted.
        SharedPreferences.Editor runningEditor = PolicyPreferences.getInstance().editor;
        runningEditor.putBoolean("KPU_BSI_REQUEST_VPN_APPLIER_IS_RUNNING_KEY", true);
        runningEditor.apply();
        PolicyPreferences preferences = PolicyPreferences.getInstance();
        HashSet<String> aliases = new HashSet<>();
        SharedPreferences.Editor aliasEditor = preferences.editor;
        aliasEditor.putStringSet("KPU_BSI_ALIASES_FOR_SUCCEEDED_ALL_CERTIFICATE_KEY", aliases);
        aliasEditor.apply();
        // VPN is not applied in WP-C mode. A disabled or absent policy is reported as revoked, an
        // enabled one as unsupported with code 90022.
        if (isWpcodPolicy()) {
            KpuLog.infoFormatted("VpnPolicyApplier", "applyVpnPolicy", "not supported in WP-C mode");
            if (this.currentPolicy == null || !this.currentPolicy.isPolicyEnabled()) {
                reportRevokeSuccess(this.policyKey, null);
            } else {
                reportUnsupportedValue(this.policyKey, 90022, null, "****");
            }
        } else {
            // Reset so the notification block below can tell whether the current call already
            // started binding.
            this.checkingVendors = false;
            if (isApplyOrRevokeFor(this.configKey)) {
                KpuLog.logInfo("VpnPolicyApplier", "Apply/Revoke vpn policy", true);
                this.applyingVpnPolicy = true;
                registerReceivers();
                AsyncPolicyCallBackTracker.addCallBackEventName("VpnPolicyApplier");
                // Any stale policy-key report is removed and saved before async work starts, so an
                // old result is not shown while the new one is pending.
                if (this.categoryReport.getKeyReport(this.policyKey) != null) {
                    this.categoryReport.removeKeyFromReport(this.policyKey);
                    ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
                }
                // Before Android 12, both client names are added to or removed from the
                // certificate exemption of the MdmPolicyWrapper, following whether the policy is
                // enabled.
                if (KnoxUtils.isPreAndroid12()) {
                    KpuLog.infoAndWrite("VpnPolicyApplier", "applyCCMPolicyToVpnClient", "");
                    if (this.ccmVpnClient == null) {
                        this.ccmVpnClient = new MdmPolicyWrapper(4);
                    }
                    ArrayList clients = new ArrayList();
                    clients.add("system_server");
                    clients.add("/system/bin/charon");
                    Iterator clientIterator = clients.iterator();
                    while (clientIterator.hasNext()) {
                        String client = (String) clientIterator.next();
                        VpnPolicy vpnPolicy = this.currentPolicy;
                        if (vpnPolicy != null && vpnPolicy.isPolicyEnabled()) {
                            this.ccmVpnClient.addCertExemptPackage(client);
                        } else {
                            this.ccmVpnClient.removeCertExemptPackage(client);
                        }
                    }
                }
                KpuLog.logInfo("VpnPolicyApplier", "1st attempt to apply vpn policy", true);
                VpnPolicy vpnPolicy = this.currentPolicy;
                // An enabled policy is validated first. A disabled policy goes straight to
                // binding, so the bound clients can be processed for the revocation.
                if (vpnPolicy != null && vpnPolicy.isPolicyEnabled()) {
                    KpuLog.infoAndWrite("VpnPolicyApplier", "checkVpnProfileConfig", "");
                    int configResult;
                    VpnConfig vpnConfig = this.vpnConfig;
                    // configResult uses errorCode's meanings: 0 valid, 1 wrong profile config, 2
                    // invalid package list, -1 unsupported (from validateConfigs).
                    if (vpnConfig != null && this.vpnAppControl != null) {
                        if (TextUtils.isEmpty(this.vpnAppControl.getVpnType())) {
                            KpuLog.infoAndWrite("VpnPolicyApplier", "checkVpnProfileConfig", "vpn type is null or empty");
                            configResult = 1;
                        } else {
                            this.primaryProfile = findVpnProfile(false);
                            this.chainedProfile = findVpnProfile(true);
                            VpnProfile vpnProfile = this.primaryProfile;
                            // A chained profile is required only when chaining is on; a missing
                            // primary profile is always code 1.
                            if (vpnProfile != null && (!vpnConfig.isChaining() || this.chainedProfile != null)) {
                                KpuLog.infoAndWrite("VpnPolicyApplier", "checkVpnProfileConfigInternal", "");
                                String profileName = this.primaryProfile.getProfileName();
                                if (TextUtils.isEmpty(profileName)) {
                                    KpuLog.infoAndWrite("VpnPolicyApplier", "checkVpnProfileConfigInternal", "vpn profile name is null or empty");
                                    configResult = 1;
                                } else {
                                    configResult = validateConfigs(vpnProfile, false);
                                    if (configResult == 0) {
                                        KpuLog.infoAndWrite("VpnPolicyApplier", "processVpnType", "");
                                        String vpnType = this.vpnAppControl.getVpnType();
                                        int typeIndex = -1;
                                        switch (vpnType) {
                                            case "0":
                                                typeIndex = 0;
                                                break;
                                            case "1":
                                                typeIndex = 1;
                                                break;
                                            case "2":
                                                typeIndex = 2;
                                                break;
                                        }
                                        // Type 0 is valid only in DO mode, with both blacklists
                                        // valid. Type 1 needs only the work-profile blacklist.
                                        // Type 2 checks the device list only in DO mode and always
                                        // checks the work-profile list. Any other type gives 2.
                                        // Because validatePackages resets invalidPackages on each
                                        // call and && stops at the first failure, the message
                                        // names the list that failed. In PO mode, type 0 gives 2
                                        // without checking any list.
                                        switch (typeIndex) {
                                            case 0:
                                                if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.DO && validatePackages(this.vpnAppControl.getBlackListDOApps()) && validatePackages(this.vpnAppControl.getBlackListPOApps())) {
                                                    configResult = 0;
                                                    break;
                                                }
                                                configResult = 2;
                                                break;
                                            case 1:
                                                if (validatePackages(this.vpnAppControl.getBlackListPOApps())) {
                                                    configResult = 0;
                                                    break;
                                                }
                                                configResult = 2;
                                                break;
                                            case 2:
                                                if ((DeviceState.getOwnerMode() != KPUConstants.OWNER_MODE.DO || validatePackages(this.vpnAppControl.getPerAppDOApps())) && validatePackages(this.vpnAppControl.getPerAppPOApps())) {
                                                    configResult = 0;
                                                    break;
                                                }
                                                configResult = 2;
                                                break;
                                            default:
                                                configResult = 2;
                                                break;
                                        }
                                        // The chained profile must have a non-empty name, a name
                                        // different from the primary, and a different vendor code;
                                        // otherwise it is 1. Only then are its own fields
                                        // validated as chained.
                                        if (configResult == 0 && vpnConfig.isChaining()) {
                                            String chainedProfileName = this.chainedProfile.getProfileName();
                                            if (TextUtils.isEmpty(chainedProfileName) || Objects.equals(profileName, chainedProfileName) || Objects.equals(this.primaryProfile.getVendor(), this.chainedProfile.getVendor())) {
                                                configResult = 1;
                                            } else {
                                                configResult = validateConfigs(this.chainedProfile, true);
                                            }
                                        }
                                    }
                                }
                            } else {
                                KpuLog.infoAndWrite("VpnPolicyApplier", "checkVpnProfileConfig", "vpn profile is null");
                                configResult = 1;
                            }
                        }
                    } else {
                        KpuLog.infoAndWrite("VpnPolicyApplier", "checkVpnProfileConfig", "mConfig or mAppCtrl is null");
                        configResult = 1;
                    }
                    // A config error ends the run at once with no retry. Success grants
                    // certificate access, then starts the async certificate check, which continues
                    // the run.
                    this.errorCode = configResult;
                    if (configResult != 0) {
                        this.retryCount = 2;
                        finishVpnPolicy();
                    } else {
                        applyCertificatePolicies(true);
                        checkCertificates();
                    }
                } else {
                    checkVendorBinding();
                }
                WorkHandler.getInstance();
                // A retry is scheduled 60000 ms later for the config path; finishVpnPolicy cancels
                // it.
                WorkHandler.scheduleWork(60000L, KPUConstants.WORK_REQUEST.VPN_RETRY, null, VpnRetryWorker.class);
            } else if (isApplyOrRevokeFor(this.appControlKey)) {
                addRemovePackages();
            } else if (isApplyOrRevokeFor(this.tetheringKey)) {
                // The tethering path also goes through vendor binding, with retries disabled by
                // retryCount 2.
                KpuLog.logInfo("VpnPolicyApplier", "Apply usb tethering over vpn feature", true);
                this.applyingTethering = true;
                registerReceivers();
                this.retryCount = 2;
                checkVendorBinding();
            }
            // The notification key is handled only when config and app control are both IDLE.
            // Those paths create profiles or change packages, and that must finish before the
            // profile's notification is changed.
            KPUConstants.OPERATION configOperation = (KPUConstants.OPERATION) this.decisionMap.get(this.configKey);
            KPUConstants.OPERATION idle = KPUConstants.OPERATION.IDLE;
            if (configOperation == idle && ((KPUConstants.OPERATION) this.decisionMap.get(this.appControlKey)) == idle) {
                String notificationKey = this.notificationKey;
                KpuLog.infoAndWrite("VpnPolicyApplier", "applyShowNotification", "");
                KPUConstants.OPERATION notificationOperation = (KPUConstants.OPERATION) this.decisionMap.get(notificationKey);
                KnoxUtils.logOperation("VpnPolicyApplier", "applyShowNotification", notificationOperation);
                switch (notificationOperation) {
                    case IDLE:
                        refreshKeyReport(notificationKey);
                        break;
                    case APPLY:
                    case REVOKE:
                        KpuLog.infoAndWrite("VpnPolicyApplier", "applyShowNotification", "Apply show vpn notification feature");
                        this.applyingNotification = true;
                        this.retryCount = 2;
                        // If no binding has started in this call, binding is started here and the
                        // notification is applied later. If the tethering path already started
                        // binding, checkingVendors is true and the notification is set
                        // synchronously now.
                        if (!this.checkingVendors) {
                            registerReceivers();
                            checkVendorBinding();
                            break;
                        }
                        showNotificationInternal(notificationOperation == KPUConstants.OPERATION.REVOKE);
                        break;
                    default:
                        break;
                }
            }
        }
        // Saved after every path so the report reflects any synchronous failure and any removed
        // stale entries.
        ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
    }

    /**
     * Finds installed clients and binds a GenericVpnPolicy for each. Any exception from
     * getApplicationInfo, such as NameNotFoundException, counts as not installed. The maps are
     * cleared first, so each call starts fresh. This method only caches the bound policies; it
     * does not create profiles.
     */
    public final void checkVendorBinding() {
        KpuLog.infoAndWrite("VpnPolicyApplier", "checkVpnVendorBinding", "");
        this.checkingVendors = true;
        this.installedClients.clear();
        this.vendorPolicies.clear();
        Iterator packageIterator = this.vpnClientPackages.iterator();
        while (packageIterator.hasNext()) {
            String clientPackage = (String) packageIterator.next();
            boolean installed;
            try {
                this.packageManager.getApplicationInfo(clientPackage, 0);
                installed = true;
            } catch (Exception e) {
                installed = false;
            }
            if (installed) {
                KpuLog.logInfo("VpnPolicyApplier", "vpn client " + clientPackage + " is installed", true);
                this.installedClients.put(clientPackage, Boolean.FALSE);
            } else {
                KpuLog.logInfo("VpnPolicyApplier", "vpn client " + clientPackage + " is not installed", true);
            }
        }
        // With no client installed, an existing error code is kept and error 4 is used only if
        // none was set. Example: a prior 3 stays 3.
        int bindErrorCode = 4;
        if (this.installedClients.isEmpty()) {
            KpuLog.infoAndWrite("VpnPolicyApplier", "checkVpnVendorBinding", "No Vpn client is installed");
            int currentError = this.errorCode;
            if (currentError != 0) {
                bindErrorCode = currentError;
            }
            this.errorCode = bindErrorCode;
            VpnPolicy vpnPolicy = this.currentPolicy;
            // Revoking with no client installed is not an error: the code is cleared and the run
            // finishes.
            if (vpnPolicy == null || !vpnPolicy.isPolicyEnabled()) {
                this.errorCode = 0;
                this.retryCount = 2;
            }
            // With retries left, the UI is put into the retrying state; the run stays open instead
            // of finishing.
            if (this.retryCount == 2) {
                finishVpnPolicy();
                return;
            } else {
                UIManager.getInstance().setState(KPUConstants.KPU_STATE.RETRYING_POLICIES);
                UIManager.getInstance().refreshFlow();
                return;
            }
        }
        Iterator clientIterator = this.installedClients.keySet().iterator();
        while (clientIterator.hasNext()) {
            String clientPackage = (String) clientIterator.next();
            KpuLog.logInfo("VpnPolicyApplier", "Bind to vpn client : " + clientPackage + " for user " + this.userId, true);
            this.vendorBound = false;
            // A null policy for an installed package ends the whole run with bind error 4, even if
            // other clients bound.
            GenericVpnPolicy genericVpnPolicy = this.knoxUtils.knoxManager.getGenericVpnPolicy(clientPackage, this.userId);
            if (genericVpnPolicy == null) {
                KpuLog.logInfo("VpnPolicyApplier", "vendorService is null, invalid vpn client is installed", true);
                this.vendorBound = true;
                this.errorCode = 4;
                this.retryCount = 2;
                finishVpnPolicy();
                return;
            }
            this.vendorPolicies.put(clientPackage, genericVpnPolicy);
        }
    }

    /**
     * Builds the profile JSON from the profile, its proxy settings and the vendor processor, then
     * asks the client to create it. On success it applies optional auto-retry, adds packages and
     * activates. A result of 0 from createVpnProfile means created; any other value records 5 and
     * returns false without removing anything. The package and activation steps run in order, and
     * && skips activation when packages fail.
     */
    public final boolean configureVpnProfile(GenericVpnPolicy genericVpnPolicy, VpnProfile vpnProfile, String profileName, String connectionMode, int chainingEnabled, String vendorCode) {
        boolean created;
        KpuLog.infoAndWrite("VpnPolicyApplier", "configureVpnProfile", "");
        if (genericVpnPolicy == null) {
            KpuLog.infoAndWrite("VpnPolicyApplier", "configureVpnProfile", "vpn vendor binding error");
            this.errorCode = 4;
            return false;
        }
        KpuLog.infoAndWrite("VpnPolicyApplier", "createVpnProfile", "");
        KpuLog.infoAndWrite("VpnPolicyApplier", "getProfileInfo", "");
        String profileJson = null;
        try {
            ProfileAttribute profileAttribute = new ProfileAttribute(vpnProfile.getProfileName(), vpnProfile.getHost(), Boolean.TRUE, vpnProfile.getConnectionType(), 1);
            Knox.Builder builder = new Knox.Builder();
            // The UID/PID flag is encoded as 1 or 0, and chainingEnabled is passed through as
            // given.
            builder.knoxConfig(connectionMode, vpnProfile.getAddUidPid() ? 1 : 0, Integer.valueOf(chainingEnabled));
            if (vpnProfile.getVpnProxy() != null) {
                builder.proxyConfig(vpnProfile.getVpnProxy().getServer(), vpnProfile.getVpnProxy().getPort(), vpnProfile.getVpnProxy().getPacConfig(), vpnProfile.getVpnProxy().getAuthType(), vpnProfile.getVpnProxy().getUserName(), vpnProfile.getVpnProxy().getPassword());
            }
            Knox build = builder.build();
            VendorProcessor vendor = getVendor(vpnProfile.getVendor());
            Basic basic;
            // Only vendor type 4 gets a Basic section, built with 1. Type 1 is logged as
            // unsupported, and all others send no Basic.
            switch (vendor.vendorType) {
                case 1:
                    KpuLog.infoFormatted(vendor.processorName, "validate", "not supported vendor");
                    basic = null;
                    break;
                case 4:
                    basic = new Basic(1);
                    break;
                default:
                    basic = null;
                    break;
            }
            Vendor buildVendor = vendor.buildVendor(vpnProfile);
            Ssl ssl = null;
            Ipsec ipsec = null;
            // The connection type decides the section: exactly "ssl" gives an Ssl section, and any
            // other value gives an Ipsec section.
            if (Objects.equals(vpnProfile.getConnectionType(), "ssl")) {
                ssl = new Ssl(basic, null);
            } else {
                ipsec = new Ipsec(basic, null);
            }
            VpnProfileJson vpnProfileJson = new VpnProfileJson(new KnoxVpnParameters(profileAttribute, ssl, ipsec, build, buildVendor));
            GsonBuilder gsonBuilder = new GsonBuilder();
            // HTML escaping is off so characters such as '=' or '&' in hosts and parameters reach
            // the client literally; the result is pretty-printed.
            gsonBuilder.disableHtmlEscaping();
            gsonBuilder.setPrettyPrinting();
            profileJson = gsonBuilder.create().toJson(vpnProfileJson);
            KpuLog.logSensitive("VpnPolicyApplier", "Vpn profile Info Json \n" + profileJson, true);
        } catch (Exception e) {
            KpuLog.logError("VpnPolicyApplier", e.toString());
            e.printStackTrace();
        }
        try {
            KpuLog.logInfo("KnoxVpnPolicyMDMUtils", "@createVpnProfile", false);
            created = genericVpnPolicy.createVpnProfile(profileJson) == 0;
        } catch (Throwable e) {
            KpuLog.errorWithTrace("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            created = false;
        }
        if (!created) {
            KpuLog.infoAndWrite("VpnPolicyApplier", "createVpnProfile", "failed");
            this.errorCode = 5;
            return false;
        }
        // Auto-retry on connection error applies only to vendor code "1" when its parameters ask
        // for it. Its failure is logged and ignored, so profile setup continues.
        if (vpnProfile.getVendor().equals("1") && vpnProfile.getVPNParameters() != null && vpnProfile.getVPNParameters().getPulseSecRetry()) {
            String retryProfileName = vpnProfile.getProfileName();
            KpuLog.infoAndWrite("VpnPolicyApplier", "setAutoRetryOnConnectionError", "");
            boolean autoRetrySet = false;
            try {
                autoRetrySet = genericVpnPolicy.setAutoRetryOnConnectionError(retryProfileName, true);
            } catch (Throwable e) {
                KpuLog.errorWithTrace("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            }
            if (!autoRetrySet) {
                KpuLog.infoAndWrite("VpnPolicyApplier", "setAutoRetryOnConnectionError", "failed");
                KpuLog.infoAndWrite("VpnPolicyApplier", "createVpnProfile", "success, but other API get failed. Ignore to apply autoretry");
            }
        }
        return addPackagesToProfile(genericVpnPolicy, profileName, vendorCode) && activateProfile(genericVpnPolicy, profileName, true);
    }

    /**
     * Used when only app control changed. It sets the adding-packages flag, registers receivers,
     * disables retry and drops the stale policy report, then binds clients. The package changes
     * happen after binding.
     */
    public final void addRemovePackages() {
        KpuLog.logInfo("VpnPolicyApplier", "Add/Remove packages to exist vpn profile", true);
        if (this.knoxUtils == null) {
            this.knoxUtils = new KnoxVpnPolicyMDMUtils();
        }
        this.addingPackages = true;
        registerReceivers();
        this.retryCount = 2;
        if (this.categoryReport.getKeyReport(this.policyKey) != null) {
            this.categoryReport.removeKeyFromReport(this.policyKey);
            ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
        }
        checkVendorBinding();
    }

    /**
     * Ends a run, whatever the outcome. It cancels the retry work, revokes certificate key access
     * and writes reports. Codes 1, 2 and -1 come from validation before access was granted, so
     * nothing is revoked for them. Every other code, success included, revokes, so access is held
     * only during setup.
     */
    public final void finishVpnPolicy() {
        WorkHandler.getInstance();
        WorkHandler.cancelWork(KPUConstants.WORK_REQUEST.VPN_RETRY);
        VpnPolicy vpnPolicy = this.currentPolicy;
        if (vpnPolicy != null && vpnPolicy.isPolicyEnabled() && this.errorCode != 1 && this.errorCode != 2 && this.errorCode != -1) {
            applyCertificatePolicies(false);
        }
        // Reports are written only when one of the three main paths ran; a notification-only run
        // reports in showNotificationInternal.
        if (this.applyingVpnPolicy || this.addingPackages || this.applyingTethering) {
            KpuLog.infoAndWrite("VpnPolicyApplier", "saveVpnReport", "");
            int error = this.errorCode;
            if (error == 0) {
                // Tethering warnings are joined with ", ", e.g. ["m1","m2"] gives "m1, m2", and
                // the text is attached to all four success entries.
                StringBuilder sb = new StringBuilder();
                if (!this.tetheringMessages.isEmpty()) {
                    Iterator messageIterator = this.tetheringMessages.iterator();
                    while (messageIterator.hasNext()) {
                        String message = (String) messageIterator.next();
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(message);
                    }
                }
                reportSuccess(this.policyKey, sb.toString(), "****");
                reportSuccessWarning(this.configKey, 0, sb.toString(), "****");
                reportSuccessWarning(this.appControlKey, 0, sb.toString(), "****");
                reportSuccessWarning(this.tetheringKey, 0, sb.toString(), "****");
            } else {
                Resources resources = this.resources;
                // An unsupported config is reported as 90000 on all four keys and leaves existing
                // profiles alone.
                if (error == -1) {
                    reportUnsupportedValue(this.policyKey, 90000, resources.getString(R.string.error_vpn_not_supported_config), "****");
                    reportUnsupportedWarning(this.configKey, 90000, resources.getString(R.string.error_vpn_not_supported_config), "****");
                    reportUnsupportedWarning(this.appControlKey, 90000, resources.getString(R.string.error_vpn_not_supported_config), "****");
                    reportUnsupportedWarning(this.tetheringKey, 90000, resources.getString(R.string.error_vpn_not_supported_config), "****");
                } else if (error != 8) {
                    // For real failures, every profile of every bound client is removed before the
                    // mapped code and message are reported.
                    revertExistingProfiles();
                    int reportErrorCode = getReportErrorCode();
                    String errorMessage = getErrorMessage();
                    reportFailureWithValue(this.policyKey, reportErrorCode, errorMessage.toString(), "****");
                    reportFailureWarning(this.configKey, reportErrorCode, errorMessage, "****");
                    reportFailureWarning(this.appControlKey, reportErrorCode, errorMessage, "****");
                    reportFailureWarning(this.tetheringKey, reportErrorCode, errorMessage, "****");
                } else {
                    reportFailureWithValue(this.policyKey, 26002, resources.getString(R.string.error_vpn_allow_vpn_tethering), "****");
                    reportFailureWarning(this.tetheringKey, 26002, resources.getString(R.string.error_vpn_allow_vpn_tethering), "****");
                    if (this.applyingVpnPolicy || this.addingPackages) {
                        reportSuccessWarning(this.configKey, 26002, resources.getString(R.string.error_vpn_allow_vpn_tethering), "****");
                        reportSuccessWarning(this.appControlKey, 26002, resources.getString(R.string.error_vpn_allow_vpn_tethering), "****");
                    } else {
                        refreshKeyReport(this.configKey);
                        refreshKeyReport(this.appControlKey);
                    }
                }
            }
        }
        ReportManager.getInstance().saveReportWithCategory(this.categoryName, this.categoryReport, this.status);
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when finish runs twice; that is only logged.
        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(DeviceState.getContext()).unregisterReceiver(this.retryReceiver);
            DeviceState.getContext().unregisterReceiver(this.bindResultReceiver);
        } catch (IllegalArgumentException e) {
            KpuLog.logError("VpnPolicyApplier", e.getMessage());
        }
        AsyncPolicyCallBackTracker.removeCallBackEvent("VpnPolicyApplier");
        // Clears the flag set at the start of applyPolicy so other components see the applier as
        // idle.
        SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
        editor.putBoolean("KPU_BSI_REQUEST_VPN_APPLIER_IS_RUNNING_KEY", false);
        editor.apply();
    }

    /**
     * Maps errorCode to a report code: 1, 4 and 5 give 25002, 2 gives 31001, 3 gives 52000, and
     * any other code, including 6, 7 and 8, gives 26002.
     */
    public final int getReportErrorCode() {
        switch (this.errorCode) {
            case 1:
                return 25002;
            case 2:
                return 31001;
            case 3:
                return 52000;
            case 4:
            case 5:
                return 25002;
            default:
                return 26002;
        }
    }

    /**
     * Localized message for codes 1 to 7. Code 2 includes invalidPackages. 0, -1, 8 and unknown
     * codes return null, so callers on those paths build their own text.
     */
    public final String getErrorMessage() {
        Resources resources = this.resources;
        switch (this.errorCode) {
            case 1:
                return resources.getString(R.string.error_vpn_wrong_profile_config);
            case 2:
                return resources.getString(R.string.error_invalid_pkg_name_list, this.invalidPackages);
            case 3:
                return resources.getString(R.string.error_vpn_cert_not_installed);
            case 4:
                return resources.getString(R.string.error_vpn_bind_fail);
            case 5:
                return resources.getString(R.string.error_vpn_create_vpn_profile);
            case 6:
                return resources.getString(R.string.error_vpn_add_remove_packages_to_vpn_profile);
            case 7:
                return resources.getString(R.string.error_vpn_activate_vpn_profile);
            default:
                return null;
        }
    }

    /**
     * Returns the cached bound policy for the vendor's client package, or binds a new one if the
     * package was not cached. An empty package name gives null, which setNotificationDismissible
     * reports as a binding error.
     */
    public final GenericVpnPolicy getVendorPolicy(String vendorCode) {
        GenericVpnPolicy genericVpnPolicy;
        String packageName = getVendor(vendorCode).getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        if (this.vendorPolicies.get(packageName) == null) {
            genericVpnPolicy = this.knoxUtils.knoxManager.getGenericVpnPolicy(packageName, this.userId);
        } else {
            genericVpnPolicy = (GenericVpnPolicy) this.vendorPolicies.get(packageName);
        }
        return genericVpnPolicy;
    }

    /**
     * Returns the first profile in vpnConfig whose name equals the primary name (chained=false) or
     * the second name (chained=true). Returns null when none matches, or when anything throws,
     * such as a null config or profile list.
     */
    public final VpnProfile findVpnProfile(boolean chained) {
        KpuLog.infoAndWrite("VpnPolicyApplier", "getVpnProfile", "");
        try {
            for (VpnProfile vpnProfile : this.vpnConfig.getVpnProfiles()) {
                if (Objects.equals(vpnProfile.getProfileName(), this.vpnConfig.getProfileName()) && !chained) {
                    return vpnProfile;
                }
                if (Objects.equals(vpnProfile.getProfileName(), this.vpnConfig.getProfile2Name()) && chained) {
                    return vpnProfile;
                }
            }
        } catch (Throwable e) {
            KpuLog.logError("VpnPolicyApplier", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The retry action goes through the in-process LocalBroadcastManager. The bind-result action
     * is registered on the app Context as exported, so broadcasts from other processes are
     * delivered.
     */
    public final void registerReceivers() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(DeviceState.getContext()).registerReceiver(this.retryReceiver, new IntentFilter("com.samsung.android.knox.kpu.intent.action.RETRY_VPN"));
        DeviceState.getContext().registerReceiver(this.bindResultReceiver, new IntentFilter("com.samsung.android.knox.intent.action.VPN_BIND_RESULT"), Context.RECEIVER_EXPORTED);
    }

    /**
     * Mirror of addPackagesToProfile: clears every app from the profile. Device-level removal is
     * skipped in PO mode and the container step is skipped without a container. Both must return
     * 0; otherwise it records 6 and removes the profile. Like the other steps, it does nothing
     * once errorCode is set.
     */
    public final boolean removeAllPackages(GenericVpnPolicy genericVpnPolicy, String profileName) {
        boolean containerPackagesRemoved;
        boolean packagesRemoved;
        if (this.errorCode != 0) {
            return false;
        }
        KpuLog.infoAndWrite("VpnPolicyApplier", "removeAllPackagesFromVpnProfile", "");
        int containerId = KnoxVpnPolicyMDMUtils.getContainerId();
        if (DeviceState.getOwnerMode() != KPUConstants.OWNER_MODE.PO) {
            packagesRemoved = false;
            try {
                KpuLog.logInfo("KnoxVpnPolicyMDMUtils", "@removeAllPackagesFromVpn", false);
                if (genericVpnPolicy.removeAllPackagesFromVpn(profileName) == 0) {
                    packagesRemoved = true;
                }
            } catch (Throwable e) {
                KpuLog.errorWithTrace("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            }
        } else {
            packagesRemoved = true;
        }
        if (containerId != -1) {
            containerPackagesRemoved = false;
            try {
                KpuLog.logInfo("KnoxVpnPolicyMDMUtils", "@removeAllContainerPackagesFromVpn", false);
                if (genericVpnPolicy.removeAllContainerPackagesFromVpn(containerId, profileName) == 0) {
                    containerPackagesRemoved = true;
                }
            } catch (Throwable e) {
                KpuLog.errorWithTrace("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            }
            packagesRemoved &= containerPackagesRemoved;
        }
        if (!packagesRemoved) {
            KpuLog.infoAndWrite("VpnPolicyApplier", "removeAllPackagesFromVpnProfile", "failed");
            this.errorCode = 6;
            KnoxVpnPolicyMDMUtils.activateVpnProfile(genericVpnPolicy, profileName, false);
            KnoxVpnPolicyMDMUtils.removeVpnProfile(genericVpnPolicy, profileName);
        }
        return packagesRemoved;
    }

    /**
     * Removes every profile that each bound client reports, not only those this run created. Each
     * profile JSON is read at KNOX_VPN_PARAMETERS.profile_attribute.profileName.
     * JsonElement.toString keeps the quotes, so they are stripped: "\"corp\"" becomes corp. A
     * parse failure leaves the name null, and the deactivate and remove calls are still made with
     * it.
     */
    public final void revertExistingProfiles() {
        String profileName;
        KpuLog.infoFormatted("VpnPolicyApplier", "revertExistingProfiles", "");
        Iterator vendorIterator = this.vendorPolicies.values().iterator();
        while (vendorIterator.hasNext()) {
            GenericVpnPolicy genericVpnPolicy = (GenericVpnPolicy) vendorIterator.next();
            List profiles = null;
            try {
                profiles = genericVpnPolicy.getAllVpnProfiles();
            } catch (Throwable e) {
                KpuLog.errorWithTrace("KnoxVpnPolicyMDMUtils", e.getMessage(), e);
            }
            if (profiles != null) {
                Iterator profileIterator = profiles.iterator();
                while (profileIterator.hasNext()) {
                    String profileJson = (String) profileIterator.next();
                    try {
                        profileName = JsonParser.parseString(profileJson).getAsJsonObject().get("KNOX_VPN_PARAMETERS").getAsJsonObject().get("profile_attribute").getAsJsonObject().get("profileName").toString().replaceAll("\"", "");
                    } catch (Exception e) {
                        KpuLog.logError("VpnPolicyApplier", e.toString());
                        e.printStackTrace();
                        profileName = null;
                    }
                    KpuLog.infoFormatted("VpnPolicyApplier", "revertExistingProfiles", "revert existing vpn profile : " + profileName);
                    KnoxVpnPolicyMDMUtils.activateVpnProfile(genericVpnPolicy, profileName, false);
                    KnoxVpnPolicyMDMUtils.removeVpnProfile(genericVpnPolicy, profileName);
                }
            }
        }
    }

    /**
     * Returns -3 below API level 38 and 4 when no vendor policy is bound; otherwise it returns the
     * helper's result, where 0 is success. The policy's show-notification flag is sent as 1 or 0.
     */
    public final int setNotificationDismissible(GenericVpnPolicy genericVpnPolicy, VpnProfile vpnProfile) {
        KpuLog.infoAndWrite("VpnPolicyApplier", "setNotificationDismissible", "");
        if (!KnoxUtils.isApiLevelAtLeast(38)) {
            KpuLog.infoAndWrite("VpnPolicyApplier", "setNotificationDismissible", "Show persistent vpn notification feature is not supported by this knox version");
            return -3;
        }
        if (genericVpnPolicy == null) {
            KpuLog.infoAndWrite("VpnPolicyApplier", "setNotificationDismissible", "vpn vendor binding error");
            return 4;
        }
        String profileName = vpnProfile.getProfileName();
        boolean showNotification = this.currentPolicy.getShowNotification();
        return KnoxVpnPolicyMDMUtils.setNotificationDismissible(showNotification ? 1 : 0, genericVpnPolicy, profileName);
    }

    /**
     * Applies or revokes the notification setting on the primary profile and, when chaining, on
     * the chained profile. It reports under the notification key only. An earlier errorCode
     * becomes a failure report without calling the API. -3 counts as unsupported on apply and as
     * success on revoke. Any other non-zero result is reported as 26002 with the name from
     * errorCodeNames. currentPolicy is dereferenced first, even on revoke.
     */
    public final void showNotificationInternal(boolean revoke) {
        KpuLog.infoAndWrite("VpnPolicyApplier", "showNotificationInternal", "");
        String reportKey = this.notificationKey;
        VpnPolicy vpnPolicy = this.currentPolicy;
        boolean showNotification = vpnPolicy.getShowNotification();
        if (this.errorCode != 0) {
            if (revoke) {
                reportRevokeFailure(reportKey, getReportErrorCode(), getErrorMessage());
                return;
            } else {
                reportFailureWithValue(reportKey, getReportErrorCode(), getErrorMessage(), showNotification);
                return;
            }
        }
        // Profiles are looked up again because this path can run without the config path having
        // set them.
        this.primaryProfile = findVpnProfile(false);
        this.chainedProfile = findVpnProfile(true);
        int notificationDismissible = setNotificationDismissible(getVendorPolicy(this.primaryProfile.getVendor()), this.primaryProfile);
        if (notificationDismissible == -3) {
            if (revoke) {
                reportRevokeSuccess(reportKey, null);
                return;
            } else {
                reportUnsupportedValue(reportKey, 90010, null, showNotification);
                return;
            }
        }
        if (notificationDismissible != 0) {
            if (revoke) {
                reportRevokeFailure(reportKey, 26002, KnoxVpnPolicyMDMUtils.errorCodeNames.get(notificationDismissible));
                return;
            } else {
                reportFailureWithValue(reportKey, 26002, KnoxVpnPolicyMDMUtils.errorCodeNames.get(notificationDismissible), showNotification);
                return;
            }
        }
        // The chained call cannot return -3 once the primary call passed the same API level check,
        // so its non-zero results are all treated as failures.
        if (this.vpnConfig.isChaining()) {
            int chainedResult = setNotificationDismissible(getVendorPolicy(this.chainedProfile.getVendor()), this.chainedProfile);
            if (chainedResult != 0) {
                if (revoke) {
                    reportRevokeFailure(reportKey, 26002, KnoxVpnPolicyMDMUtils.errorCodeNames.get(chainedResult));
                    return;
                } else {
                    reportFailureWithValue(reportKey, 26002, KnoxVpnPolicyMDMUtils.errorCodeNames.get(chainedResult), showNotification);
                    return;
                }
            }
        }
        if (revoke) {
            reportRevokeSuccess(reportKey, null);
        } else {
            reportSuccess(reportKey, null, "****");
        }
    }

    /**
     * Returns 0 for valid, 1 for a wrong or conflicting config, or -1 for a config this Knox level
     * does not support. Profile name, vendor, connection type and host must all be non-empty. The
     * vendor processor type then chooses the field checks, and type 2 also gets a version support
     * check. Last, USB tethering on the primary profile may not be combined with chaining,
     * on-demand or UID/PID mode.
     */
    public final int validateConfigs(VpnProfile vpnProfile, boolean isChainedProfile) {
        KpuLog.infoAndWrite("VpnPolicyApplier", "validateConfigs", "");
        String failReason;
        if (!TextUtils.isEmpty(vpnProfile.getProfileName()) && !TextUtils.isEmpty(vpnProfile.getVendor())
                && !TextUtils.isEmpty(vpnProfile.getConnectionType()) && !TextUtils.isEmpty(vpnProfile.getHost())) {
            VendorProcessor vendor = getVendor(vpnProfile.getVendor());
            vendor.targetMode = this.targetMode;
            String tag = vendor.processorName;
            int vendorType = vendor.vendorType;
            boolean valid = false;
            switch (vendorType) {
                // Vendor type 0 needs parameters with a non-empty auth type for that vendor; type
                // 2 needs a non-empty built-in auth type.
                case 0: {
                    VPNParameters vpnParameters = vpnProfile.getVPNParameters();
                    String message = "vpn parameter is null";
                    if (vpnParameters != null) {
                        if (!TextUtils.isEmpty(vpnParameters.getCiscoAuthType())) {
                            valid = true;
                            break;
                        }
                        message = "Cisco auth type is null or empty";
                    }
                    KpuLog.infoAndWrite(tag, "validate", message);
                    break;
                }
                case 1:
                    KpuLog.infoFormatted(tag, "validate", "not supported vendor");
                    break;
                case 2: {
                    VPNParameters vpnParameters = vpnProfile.getVPNParameters();
                    String message = "vpn parameter is null";
                    if (vpnParameters != null) {
                        if (!TextUtils.isEmpty(vpnParameters.getBuiltinAuthType())) {
                            valid = true;
                            break;
                        }
                        message = "builtin auth type is null or empty";
                    }
                    KpuLog.infoAndWrite(tag, "validate", message);
                    break;
                }
                case 5: {
                    // Vendor type 5 takes a comma-separated host list. Each entry, with spaces
                    // removed, must end in a colon and digits preceded by a non-colon character.
                    // Example: "vpn1:443" passes, while "vpn1", "vpn1:" and "h::443" fail. The
                    // first bad entry stops the loop.
                    String[] servers = vpnProfile.getHost().split(",");
                    String message = null;
                    for (String server : servers) {
                        String trimmedServer = server.replaceAll("\\p{Z}", "");
                        KpuLog.logSensitive(tag, "server : " + trimmedServer, false);
                        if (!trimmedServer.matches(".*[^:]:\\d+")) {
                            message = "Input sectra server is not matched with [Host:Port] format. please configure server with right format";
                            break;
                        }
                    }
                    if (message == null) {
                        // The count is checked after the format check, so seven well-formed
                        // entries fail here.
                        if (servers.length > 6) {
                            message = "Do not input more than 6 sectra servers";
                        } else if (!Objects.equals(vpnProfile.getConnectionType(), "ssl")) {
                            message = "Sectra mobile supports ssl type only, please configure ssl as connection type";
                        } else {
                            VPNParameters vpnParameters = vpnProfile.getVPNParameters();
                            if (vpnParameters == null) {
                                KpuLog.infoAndWrite(tag, "validate", "vpn parameter is null");
                                break;
                            }
                            if (!TextUtils.isEmpty(vpnParameters.getSectraBaseUrl())
                                    && !TextUtils.isEmpty(vpnParameters.getSectraDiffService())
                                    && !TextUtils.isEmpty(vpnParameters.getSectraDtlsInactivityTimeout())
                                    && !TextUtils.isEmpty(vpnParameters.getSectraMtuSize())
                                    && !TextUtils.isEmpty(vpnParameters.getSectraTcpKeepAlive())) {
                                if (URLUtil.isHttpsUrl(vpnParameters.getSectraBaseUrl())
                                        || URLUtil.isHttpUrl(vpnParameters.getSectraBaseUrl())) {
                                    try {
                                        String rangeError = null;
                                        // Inclusive ranges: diff service 0 to 63, inactivity
                                        // timeout 1 to 300, MTU 576 to 1500, keep-alive 1 to
                                        // 18000. Example: MTU "1400" passes, "1501" fails. A
                                        // non-numeric value throws NumberFormatException and
                                        // leaves valid false.
                                        if (Integer.parseInt(vpnParameters.getSectraDiffService()) < 0
                                                || Integer.parseInt(vpnParameters.getSectraDiffService()) > 63) {
                                            rangeError = "Invalid value - sectra diff service, please input num within range 0 ~ 63";
                                        } else if (Integer.parseInt(vpnParameters.getSectraDtlsInactivityTimeout()) < 1
                                                || Integer.parseInt(vpnParameters.getSectraDtlsInactivityTimeout()) > 300) {
                                            rangeError = "Invalid value - sectra dlts inactivity timeout, please input num within range 1 ~ 300";
                                        } else if (Integer.parseInt(vpnParameters.getSectraMtuSize()) < 576
                                                || Integer.parseInt(vpnParameters.getSectraMtuSize()) > 1500) {
                                            rangeError = "Invalid value - sectra mtu size, please input num within range 576 ~ 1500";
                                        } else if (Integer.parseInt(vpnParameters.getSectraTcpKeepAlive()) < 1
                                                || Integer.parseInt(vpnParameters.getSectraTcpKeepAlive()) > 18000) {
                                            rangeError = "Invalid value - sectra tcp keep alive, please input num within range 1 ~ 18000";
                                        }
                                        if (rangeError == null) {
                                            valid = true;
                                        } else {
                                            KpuLog.infoFormatted(tag, "validate", rangeError);
                                        }
                                    } catch (NumberFormatException e) {
                                        KpuLog.logError(tag, "Could not parse string");
                                    }
                                    // This break leaves the type 5 case, so the generic message
                                    // log below is skipped; range errors were logged already.
                                    break;
                                }
                                message = "Invalid format - sectra base url, please configure with http or https format";
                            } else {
                                message = "Some fields of Sectra param is null or empty, please add values";
                            }
                        }
                    }
                    KpuLog.infoFormatted(tag, "validate", message);
                    break;
                }
                default:
                    valid = true;
                    break;
            }
            if (!valid) {
                failReason = "vpn profile validation fail";
            } else {
                boolean supported;
                switch (vendorType) {
                    case 2: {
                        supported = false;
                        KPUConstants.POLICY_TARGET_MODE vendorMode = vendor.targetMode;
                        // Vendor type 2 is supported in DO mode. For other modes the whole
                        // remaining condition must hold: not WPCOD, API level not below 32, at
                        // least 38, the middle 35/38 clause, and built-in VPN available. Example:
                        // PO mode at level 37 is unsupported.
                        if (!(vendorMode == KPUConstants.POLICY_TARGET_MODE.DO_POLICY
                                || vendorMode != KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY && !KnoxUtils.isApiLevelBelow(32)
                                && (!KnoxUtils.isApiLevelAtLeast(35) || !KnoxUtils.isApiLevelBelow(38))
                                && KnoxUtils.isApiLevelAtLeast(38) && DeviceState.isBuiltinVpnAvailable())) {
                            KpuLog.infoFormatted(tag, "isSupported", "Knox built-in vendor is not supported with this knox version");
                            break;
                        }
                        VPNParameters vpnParameters = vpnProfile.getVPNParameters();
                        String authType;
                        if (vpnParameters == null) {
                            // Missing parameters map to the string "invalid", which falls to the
                            // default branch and is unsupported.
                            authType = "invalid";
                        } else {
                            authType = vpnParameters.getBuiltinAuthType();
                        }
                        int authIndex;
                        switch (authType) {
                            case "ipsec_xauth_psk":
                                authIndex = 0;
                                break;
                            case "ipsec_xauth_rsa":
                                authIndex = 1;
                                break;
                            case "ipsec_hybrid_rsa":
                                authIndex = 2;
                                break;
                            case "ipsec_ike2_psk":
                                authIndex = 3;
                                break;
                            case "ipsec_ike2_rsa":
                                authIndex = 4;
                                break;
                            case "ipsec_ike2_eap_tls":
                                authIndex = 5;
                                break;
                            default:
                                authIndex = -1;
                                break;
                        }
                        boolean authSupported;
                        // XAUTH and hybrid types are allowed only below API level 35. IKEv2 PSK
                        // and RSA are always allowed. IKEv2 EAP-TLS needs level 37 or more.
                        switch (authIndex) {
                            case 0:
                            case 1:
                            case 2:
                                authSupported = !KnoxUtils.isApiLevelAtLeast(35);
                                break;
                            case 3:
                            case 4:
                                authSupported = true;
                                break;
                            case 5:
                                authSupported = !KnoxUtils.isApiLevelBelow(37);
                                break;
                            default:
                                authSupported = false;
                                break;
                        }
                        String unsupportedReason;
                        if (!authSupported) {
                            unsupportedReason = "Vpn auth type is not supported by this knox version";
                        } else {
                            boolean paramsSupported;
                            if (vpnParameters != null) {
                                // A remote identifier needs level 38. From level 38 in PO mode,
                                // non-PSK auth may only reference certificates that are empty or
                                // contain "ucmkeychain"; this applies to both the user and the
                                // server certificate.
                                if (!TextUtils.isEmpty(vpnParameters.getBuiltinRemoteIdentifier())
                                        && !KnoxUtils.isApiLevelAtLeast(38)) {
                                    KpuLog.logInfo(tag, "@isVpnParamSupported - built-in remote identifier not supported with this knox version", true);
                                    paramsSupported = false;
                                } else {
                                    String builtinAuthType = vpnParameters.getBuiltinAuthType();
                                    if (vendor.targetMode != KPUConstants.POLICY_TARGET_MODE.PO_POLICY || !KnoxUtils.isApiLevelAtLeast(38)
                                            || builtinAuthType.contains("psk")) {
                                        paramsSupported = true;
                                    } else {
                                        // Certificates for a work profile must come from the UCM keychain
                                        String builtinUserCert = vpnParameters.getBuiltinUserCert();
                                        if (TextUtils.isEmpty(builtinUserCert) || builtinUserCert.contains("ucmkeychain")) {
                                            String builtinServerCert = vpnParameters.getBuiltinServerCert();
                                            paramsSupported = TextUtils.isEmpty(builtinServerCert) || builtinServerCert.contains("ucmkeychain");
                                        } else {
                                            paramsSupported = false;
                                        }
                                    }
                                }
                            } else {
                                paramsSupported = true;
                            }
                            if (paramsSupported) {
                                supported = true;
                                break;
                            }
                            unsupportedReason = "One ore more vpn parameters are not supported by this knox version";
                        }
                        KpuLog.infoAndWrite(tag, "isSupported", unsupportedReason);
                        break;
                    }
                    default:
                        supported = true;
                        break;
                }
                // Unsupported maps to -1, which finishVpnPolicy reports as 90000 without removing
                // profiles.
                if (!supported) {
                    KpuLog.logInfo("VpnPolicyApplier", "Not supported config", true);
                    return -1;
                }
                // The tethering conflict is checked only for the primary profile and only when its
                // tethering is enabled. Example: tethering on with on-demand on returns 1.
                if (isChainedProfile || vpnProfile.getVpnUsbTethering() == null || !vpnProfile.getVpnUsbTethering().isEnabled()
                        || !this.vpnConfig.isChaining() && !this.vpnConfig.isOnDemand() && !vpnProfile.getAddUidPid()) {
                    return 0;
                }
                failReason = "VPN tethering feature is not supported with chaining, on demand, uid-pid";
            }
        } else {
            failReason = "Wrong necessary config field for vpn connection";
        }
        KpuLog.logInfo("VpnPolicyApplier", failReason, true);
        return 1;
    }

    /**
     * Returns true when the list is empty or every name passes KnoxUtils.isValidPackageName.
     * Otherwise it stores the rejected names joined with ", " in invalidPackages for the error
     * message and returns false. invalidPackages is cleared first, so it only ever describes the
     * latest list. Spaces are stripped and commas split as in splitPackageList, but inner empty
     * entries like "a,,b" are checked too.
     */
    public final boolean validatePackages(String packages) {
        KpuLog.infoAndWrite("VpnPolicyApplier", "validateVpnPackages", "");
        this.invalidPackages = null;
        if (TextUtils.isEmpty(packages)) {
            return true;
        }
        String[] split = packages.replaceAll("\\p{Z}", "").split(",");
        StringBuilder sb = new StringBuilder();
        for (String packageName : split) {
            if (!KnoxUtils.isValidPackageName(packageName)) {
                KpuLog.logInfo("VpnPolicyApplier", "Invalid package name".concat(packageName), true);
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append(packageName);
            }
        }
        if (sb.length() > 0) {
            this.invalidPackages = sb.toString();
            return false;
        }
        return true;
    }

    @Override // app.policy2.BasePolicyApplier
    public final String toString() {
        return VpnPolicyApplier.class.toString();
    }
}
