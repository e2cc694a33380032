/*
 * Turns a managed-configuration Bundle into a KPUConfigurations model by walking each top-level
 * key, descending into the device-owner and profile-owner sub-bundles, and filling one policy
 * object per recognised section. One shared instance holds the state of a run: the received schema
 * version, the last parsed owner policies and errorParams. errorParams is set on a missing
 * mandatory key, an unknown nested key or a schema that is too new. Many nested loops stop once it
 * is set, and the entry method returns null if it is still set after the walk. Side collections
 * then go to ManagedConfigProcessor according to the owner mode, and the result is logged with its
 * license key masked.
 */
package app.policy.parser;

import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.AppSeparationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.AppToReadPrivateKeyConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.cmfa.CMFAPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.containerconfiguration.ContainerConfigurationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.datetime.DateTimeNTPServerConfig;
import com.samsung.android.knox.kpu.agent.policy.model.datetime.DateTimePolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnProfile;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnSettingsPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.BannerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.BatteryOptimizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.NetworkModePolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.NfcPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.RoamingPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi.AdvancedWifiPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiApSetting;
import com.samsung.android.knox.kpu.agent.policy.model.device.wifi.WifiPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceCustomizationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicesettings.InputMethod;
import com.samsung.android.knox.kpu.agent.policy.model.devicesettings.PowerSaving;
import com.samsung.android.knox.kpu.agent.policy.model.devicesettings.SettingsPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.devicesettings.SystemLocale;
import com.samsung.android.knox.kpu.agent.policy.model.dex.DexCustomizationProfile;
import com.samsung.android.knox.kpu.agent.policy.model.dex.BribeRex;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.DynamicProxyConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.FirewallPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.firewall.StaticProxyConfiguration;
import com.samsung.android.knox.kpu.agent.policy.model.firmware.FirmwareUpgradePolicy;
import com.samsung.android.knox.kpu.agent.policy.model.npa.NPAProfile;
import com.samsung.android.knox.kpu.agent.policy.model.peripherals.PeripheralPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.rcp.RcpPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.CallMsgPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.restriction.PhoneRestrictionConfiguration;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.event.KPUUtils;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.GsonProvider;
import app.kpu.util2.KnoxUtils;
import parser.DeviceAccountConfigParser;
import parser.DexCustomizationParser;
import parser.DynamicProxyConfigParser;
import parser.FirewallProfileParser;
import parser.UcmPluginConfigParser;
import parser.VpnProfileParser;
import parser.WifiConfigParser;
import policyutil.ReflectionUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Callers reach the class through getInstance(). The nested parsing calls hasError,
 * addUnknownKeyError and isMandatoryKeyMissing through getInstance(), so those calls act on the
 * errorParams of the shared instance. That is the same object as this whenever this is the
 * instance getInstance() handed out, which keeps the error checks in the entry method consistent
 * with what nested steps record.
 */
public final class ManagedConfigParser {

    private static final String TAG = "ManagedConfigParser";
    /**
     * Created lazily on the first getInstance call and then returned to every later caller that
     * goes through getInstance.
     */
    public static ManagedConfigParser instance;
    /**
     * Monitor held around the null check and creation in getInstance, so two threads calling it at
     * once cannot each construct an instance. It guards only creation, not the parse fields below.
     */
    public static final Object lock = new Object();
    /**
     * Result of the last doPolicies parse. It is cleared at the start of each
     * processBundleToInternalModel call and read after the key loop to decide whether the
     * device-owner side collections are handed on. It is null when the bundle lacked doPolicies,
     * the section was disabled, or an error was recorded while parsing it.
     */
    public DeviceOwnerPolicy deviceOwnerPolicy;
    /**
     * Written once by the poPolicies case after its enabled and error checks, and tested after the
     * key loop to decide whether the profile-owner side collections are handed on. It is null when
     * poPolicies was absent, disabled, incomplete or produced an error.
     */
    public ProfileOwnerPolicy profileOwnerPolicy;
    /**
     * Schema version string from the most recent bundle. It is stored before the key loop so that
     * parseDevControlsBundle can gate doDevControlKeyMapping on it. It may be null when the bundle
     * has no schemaVersion entry.
     */
    public String schemaVersion;
    /**
     * Error slot for the current parse, where null means no error. isMandatoryKeyMissing sets it
     * with code 12001, the schema check with 12002 and addUnknownKeyError with 12003. Each new
     * error replaces the previous one, so only the last recorded error survives to the caller.
     */
    public ErrorParams errorParams = null;

    /**
     * Every call takes lock, even after creation, so the object returned is the one stored in
     * instance at that moment.
     */
    public static ManagedConfigParser getInstance() {

        synchronized (lock) {
            if (instance == null) {
                instance = new ManagedConfigParser();
            }
            return instance;
        }
    }

    /**
     * Serialises the whole configuration to JSON with the shared Gson from GsonProvider and writes
     * it to the sensitive log. Any exception thrown while serialising is caught and logged here,
     * so a model that Gson cannot handle does not stop the caller, which runs this as its last
     * step before returning.
     */
    public static void printConfigToLog(KPUConfigurations kpuConfig) {

        KpuLog.logInfo(TAG, "@printConfigToLog - kpu config : ", false);

        try {
            Gson converter = GsonProvider.gson;
            String jsonPrint = converter.toJson(kpuConfig);
            // When maskLicenseKey yields null or an empty string, the else branch logs the JSON
            // unchanged instead of building a masked copy.
            String licMaskedKey = KnoxUtils.maskLicenseKey(kpuConfig.getKpePartnerLicenseKey());
            String maskedJsonPrint;
            if (!TextUtils.isEmpty(licMaskedKey)) {
                // The JSON is parsed back into a fresh KPUConfigurations, and the masked key is
                // set on that copy. kpuConfig itself keeps its real key for the caller that goes
                // on to use the returned model.
                KPUConfigurations kpuConfigurations = converter.fromJson(jsonPrint, KPUConfigurations.class);
                kpuConfigurations.setKpePartnerLicenseKey(licMaskedKey);
                maskedJsonPrint = converter.toJson(kpuConfigurations);
            } else {
                maskedJsonPrint = jsonPrint;
            }
            // only the configuration with the masked license key is written to the log
            KpuLog.logSensitive(TAG, maskedJsonPrint, false);
        } catch (Exception e) {
            KpuLog.logInfo(TAG, "@printConfigToLog - exception in serializing : " + e.getMessage(), false);
            e.printStackTrace();
        }
    }

    /**
     * Returns null on any failure: the schema is newer than the app's, a mandatory key is missing,
     * or any nested step recorded an error. Otherwise it returns the filled model. The steps are:
     * reset state, read schemaVersion, compare it with the manifest restriction, parse every key
     * into the model or a local side collection, store the profile name, id and timestamp, stop on
     * error, then pass the side collections to ManagedConfigProcessor for the active owner mode.
     */
    public final KPUConfigurations processBundleToInternalModel(Bundle managedConfig) {

        KpuLog.logInfo(TAG, "@processBundleToInternalModel", false);

        KPUConfigurations kpuConfigurations = new KPUConfigurations();
        // These six start as empty collections, while the ones declared after the schema check
        // start as null. A bundle without the matching key therefore hands the processor an empty
        // collection for these six but null for the others, unless a case below replaces the empty
        // value with null.
        HashMap usbDevicesConfigurations = new HashMap<>();
        HashMap advancedWifiConfiguration = new HashMap<>();
        ArrayList keyMappingConfigurations = new ArrayList<>();
        HashSet deviceAccountPolicies = new HashSet<>();
        HashSet wifiProfiles = new HashSet<>();
        HashMap peripheralConfigMap = new HashMap<>();

        KPUUtils.removeKeysFromCategoryReport(new String[]{"profileName"});
        // Clearing the three fields first keeps an error or policy left over from an earlier call
        // out of this one. Every hasError check during this parse reads errorParams, and the owner
        // branches after the loop read the two policy fields.
        errorParams = null;
        deviceOwnerPolicy = null;
        profileOwnerPolicy = null;

        Set<String> keys = managedConfig.keySet();
        // The mandatory set here is empty, so isMandatoryKeyMissing returns false at its empty-set
        // check and this branch is never taken. At the top level, no key is required to be
        // present.
        if (isMandatoryKeyMissing(keys, new HashSet<String>())) {
            return null;
        }

        // Read before the key loop because parseDevControlsBundle, reached through doPolicies,
        // compares this field with 12.1.0. The loop visits keys in no guaranteed order, so reading
        // it in the loop could leave that check on the previous run's value.
        schemaVersion = managedConfig.getString("schemaVersion");
        kpuConfigurations.setSchemaVersion(schemaVersion);

        // schema version declared in the app's own manifest restrictions
        KpuLog.logDebug("CommonUtils", "getKPUAppSchemaVersion()", false);
        // getManifestRestrictions lists the RestrictionEntry items the app declares for its own
        // package, fetched through the restrictions system service. The loop below takes the
        // selected string of the first entry keyed schemaVersion. If no such entry exists,
        // appSchemaVersion stays null and is passed to compareVersions as it is.
        RestrictionEntry[] manifestRestrictions = ((RestrictionsManager) DeviceState.getContext().getSystemService("restrictions"))
                .getManifestRestrictions(DeviceState.getContext().getPackageName()).toArray(new RestrictionEntry[0]);
        KpuLog.logDebug("CommonUtils", "retrieveSchemaVersion()", false);
        String appSchemaVersion = null;
        if (manifestRestrictions != null && manifestRestrictions.length > 0) {
            // The break stops at the first matching entry, so a duplicate schemaVersion
            // restriction later in the array is ignored.
            for (RestrictionEntry entry : manifestRestrictions) {
                if (entry.getKey().equals("schemaVersion")) {
                    appSchemaVersion = entry.getSelectedString();
                    KpuLog.logDebug("CommonUtils", "App schema version = " + appSchemaVersion, false);
                    break;
                }
            }
        }

        // An empty or missing received schema skips the comparison entirely and lets the profile
        // through. A result of 1 from compareVersions is treated as the received schema being
        // ahead of the app's own, as the error log states. The profile is then rejected with error
        // 12002 before any key is parsed.
        if (!TextUtils.isEmpty(schemaVersion)
                && KnoxUtils.compareVersions(schemaVersion, appSchemaVersion) == 1) {
            KpuLog.logError(TAG, "Higher schema version received");
            String errorDesc = DeviceState.getContext().getResources().
                    getString(R.string.error_device_schema_version_too_low_desc);
            // The extra message is formatted with the app version, the app's schema version and
            // the received schema version, in that order.
            String errorMessage = DeviceState.getContext().getResources().
                    getString(R.string.error_device_schema_version_too_low_messge, DeviceState.getAppVersion(),
                            appSchemaVersion, schemaVersion);
            errorParams = new ErrorParams.Builder("profileName", errorDesc)
                    .code(12002)
                    .extraMessage(errorMessage)
                    .build();
            // Before returning null, KPU_APPLY_MANAGED_CONFIG_APP_UPDATE is stored as true in the
            // shared policy preferences, so that state outlives this call.
            SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
            editor.putBoolean("KPU_APPLY_MANAGED_CONFIG_APP_UPDATE", true);
            // apply() queues the preference write asynchronously, so the method returns without
            // waiting for the disk.
            editor.apply();
            return null;
        }

        // Side collections for sections that sit outside the owner-policy bundles. They are filled
        // in the key loop and passed to the owner policies only after the loop, once it is known
        // which owner policy was produced. A key that never appears leaves its variable null.
        HashMap ucmPluginConfigs = null;
        ArrayList rcpDataSyncConfigurations = null;
        ArrayList permissionControlList = null;
        ArrayList sdkAccessApplications = null;
        DexCustomizationProfile dexCustomizationProfile = null;
        HashMap certificateProvisioning = null;
        ArrayList allowedAppsToReadPrivateKeys = null;
        NPAProfile npaProfile = null;
        DynamicProxyConfiguration dynamicProxyConfiguration = null;
        DeviceCustomizationPolicy deviceCustomizationPolicy = null;
        HashMap certificates = null;
        ArrayList apnProfiles = null;
        StaticProxyConfiguration staticProxyConfiguration = null;
        FirewallPolicy firewallPolicy = null;
        HashSet vpnProfiles = null;

        // Bundle key order is not defined, so no case may rely on another top-level key having
        // been parsed first. The outer loop does not stop on hasError. Later keys are still
        // visited after an error, though nested loops that check hasError at their head stop at
        // once, and any new error replaces the earlier one.
        for (String key : keys) {
            androidx.activity.b_2.logInfoValue("@processBundleToInternalModel - parsing key : ", key, TAG, false);
            switch (key) {
                case "kpePartnerLicenseKey":
                    // The partner key is kept only on API level 33 (TIRAMISU) or higher. On older
                    // releases the field is set to null even when the bundle carries a value.
                    kpuConfigurations.setKpePartnerLicenseKey(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                            managedConfig.getString(key) : null);
                    break;

                case "kpePremiumLicenseKey":
                    kpuConfigurations.setKpePremiumLicenseKey(managedConfig.getString(key));
                    break;

                case "verboseMode":
                    kpuConfigurations.setVerboseMode(managedConfig.getBoolean(key));
                    break;
                case "profileName":
                case "schemaVersion":
                case "profileId":
                case "transactionTs":
                    // ignore as those are handled separately
                    break;

                // Each array element must be a Bundle, since the cast throws ClassCastException
                // for any other Parcelable. Every element yields one
                // AppToReadPrivateKeyConfiguration, even one with no recognised keys, until an
                // error stops the outer loop. Alias, storage name, package, port and host are all
                // stored as strings.
                case "profileAllowedApps4ReadingPrivateKeysConfigurations": {
                    Parcelable[] allowedAppsBundleArray = managedConfig.getParcelableArray(key);
                    KpuLog.logInfo("CertificateParser", "@extractAllowedAppsBundleArr", false);
                    // A null array leaves the list null rather than empty, so
                    // setAllowedAppsToReadPrivateKeys may receive null.
                    if (allowedAppsBundleArray == null) {
                        allowedAppsToReadPrivateKeys = null;
                        break;
                    }
                    allowedAppsToReadPrivateKeys = new ArrayList<>();
                    for (Parcelable parcelable : allowedAppsBundleArray) {
                        // The error check comes before each element. An unknown key in element 2
                        // therefore stops elements 3 onward from being added, while element 2 is
                        // still appended with the fields it had set before the error.
                        if (getInstance().hasError()) {
                            break;
                        }
                        Bundle appBundle = (Bundle) parcelable;
                        AppToReadPrivateKeyConfiguration configuration = new AppToReadPrivateKeyConfiguration();
                        for (String appKey : appBundle.keySet()) {
                            if (getInstance().hasError()) {
                                break;
                            }
                            switch (appKey) {
                                case "profileAllowedAppsAlias":
                                    configuration.setAllowedAppsAlias(appBundle.getString(appKey));
                                    break;
                                case "profileAllowedAppsStorageName":
                                    configuration.setAllowedAppsStorageName(appBundle.getString(appKey));
                                    break;
                                case "profileAllowedAppsPackageName":
                                    configuration.setAllowedAppsPkgName(appBundle.getString(appKey));
                                    break;
                                case "profileAllowedAppsPort":
                                    configuration.setAllowedAppsPort(appBundle.getString(appKey));
                                    break;
                                case "profileAllowedAppsHost":
                                    configuration.setAllowedAppsHost(appBundle.getString(appKey));
                                    break;
                                default:
                                    getInstance().addUnknownKeyError(appKey);
                                    break;
                            }
                        }
                        // Reached even after the inner loop broke on an error, so a partly filled
                        // configuration is added. The whole parse then returns null at the later
                        // hasError check.
                        allowedAppsToReadPrivateKeys.add(configuration);
                    }
                    break;
                }

                // extractDeviceOwnerPolicy returns null for a null bundle, a missing
                // doPoliciesIsControlled, any recorded error or a disabled policy. The field
                // assigned here is what the device-owner branch after the loop tests.
                case "doPolicies":
                    Bundle doPolicyBundle = managedConfig.getBundle(key);
                    deviceOwnerPolicy = extractDeviceOwnerPolicy(doPolicyBundle);
                    kpuConfigurations.setDoPolicy(deviceOwnerPolicy);
                    break;

                // The firewall result is held locally and reaches a policy only through
                // setFirewallProfiles after the loop, together with the static and PAC proxy
                // configurations.
                case "profileFirewall":
                    Bundle firewallBundle = managedConfig.getBundle(key);
                    firewallPolicy = FirewallProfileParser.extractFirewallPolicy(firewallBundle);
                    break;

                case "profileAppMgmtAddApplicationsToAccessSdk":
                    Parcelable[] appsToAccessSdkArray = managedConfig.getParcelableArray(key);
                    sdkAccessApplications = ApplicationPolicyParser.extractAuthorizeScopeList(appsToAccessSdkArray);
                    break;

                // A policy object is built only when appSepPoliciesIsControlled is present. When
                // it is missing, error 12001 is recorded and null is stored. Unlike the owner
                // sections, the enabled flag is not checked here, so a flag that is present but
                // false still yields a policy object.
                case "appSepPolicies": {
                    Bundle appSeparationBundle = managedConfig.getBundle(key);
                    KpuLog.logInfo("AppSeparationParser", "@extractAppSeparationPolicy", false);
                    AppSeparationPolicy appSeparationPolicy;
                    if (appSeparationBundle == null) {
                        KpuLog.logInfo("AppSeparationParser", "@extractAppSeparationPolicy - null bundle!", false);
                        appSeparationPolicy = null;
                    } else {
                        appSeparationPolicy = new AppSeparationPolicy();
                        Set<String> appSepKeys = appSeparationBundle.keySet();
                        HashSet appSepMandatoryKeys = androidx.activity.b_2.hashSetOf("appSepPoliciesIsControlled");
                        // When the mandatory key is missing, isMandatoryKeyMissing has already
                        // recorded error 12001, so beyond storing null here the whole parse will
                        // return null.
                        if (!getInstance().isMandatoryKeyMissing(appSepKeys, appSepMandatoryKeys)) {
                            for (String appSepKey : appSepKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                KpuLog.logInfo("AppSeparationParser",
                                        "@extractAppSeparationPolicy - parsing key : " + appSepKey, false);
                                // A null allow-listing bundle is only logged. The policy then
                                // keeps no apps list and no separation type, and no error is
                                // raised. When the bundle exists, appSepAllowListingAppsLocation
                                // is mandatory inside it.
                                if (appSepKey.equals("appSepAllowListingPolicies")) {
                                    Bundle allowListingBundle = appSeparationBundle.getBundle(appSepKey);
                                    if (allowListingBundle != null) {
                                        Set<String> allowListingKeys = allowListingBundle.keySet();
                                        HashSet allowListingMandatoryKeys =
                                                androidx.activity.b_2.hashSetOf("appSepAllowListingAppsLocation");
                                        if (!getInstance().isMandatoryKeyMissing(allowListingKeys, allowListingMandatoryKeys)) {
                                            for (String allowListingKey : allowListingKeys) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                KpuLog.logInfo("AppSeparationParser",
                                                        "@extractWhitelistBundle control bundle - parsing key : "
                                                                + allowListingKey, false);
                                                if (allowListingKey.equals("appSepAllowListingAppsList")) {
                                                    appSeparationPolicy.setAppsList(allowListingBundle.getString(allowListingKey));
                                                } else if (allowListingKey.equals("appSepAllowListingAppsLocation")) {
                                                    // valueOf needs an exact enum constant name. A null
                                                    // or unrecognised string is logged and the type
                                                    // falls back to OUTSIDE, so an invalid location
                                                    // never raises a parse error.
                                                    String location = allowListingBundle.getString(allowListingKey);
                                                    AppSeparationPolicy.APP_SEP_TYPE type = AppSeparationPolicy.APP_SEP_TYPE.OUTSIDE;
                                                    try {
                                                        type = AppSeparationPolicy.APP_SEP_TYPE.valueOf(location);
                                                    } catch (IllegalArgumentException | NullPointerException e) {
                                                        KpuLog.logError("AppSeparationParser", "Unrecognized value");
                                                    }
                                                    appSeparationPolicy.setAppSeparationType(type);
                                                } else {
                                                    getInstance().addUnknownKeyError(allowListingKey);
                                                }
                                            }
                                        }
                                    } else {
                                        KpuLog.logInfo("AppSeparationParser",
                                                "@extractWhitelistBundle - controlBundle is null", false);
                                    }
                                } else if (appSepKey.equals("appSepPoliciesIsControlled")) {
                                    // Stored as given. A false value still leaves a non-null
                                    // AppSeparationPolicy in the model.
                                    appSeparationPolicy.setEnabled(appSeparationBundle.getBoolean(appSepKey));
                                } else {
                                    getInstance().addUnknownKeyError(appSepKey);
                                }
                            }
                        } else {
                            appSeparationPolicy = null;
                        }
                    }
                    // Set on the model directly inside the loop, unlike the side collections,
                    // which wait for the owner-mode branches after the loop.
                    kpuConfigurations.setAppSeparationPolicy(appSeparationPolicy);
                    break;
                }

                case "profileDeviceAccountPolicyConfigurations":
                    Parcelable[] deviceAccountBundleArray = managedConfig.getParcelableArray(key);
                    deviceAccountPolicies = DeviceAccountConfigParser.parseDeviceAccountConfigs(deviceAccountBundleArray);
                    break;
                case "profileDexCustomization":
                    Bundle dexBundle = managedConfig.getBundle(key);
                    dexCustomizationProfile = DexCustomizationParser.extractDexCustomProfile(dexBundle);
                    break;
                case "profileVpnConfigurations":
                    Parcelable[] vpnBundleArray = managedConfig.getParcelableArray(key);
                    vpnProfiles = VpnProfileParser.parseVpnProfiles(vpnBundleArray);
                    break;
                // The key check is all or nothing: containsAll is true only when every key in the
                // bundle is one of the six known names. Keys {configStaticProxyServer,
                // configStaticProxyPort} pass and build a configuration. Keys
                // {configStaticProxyServer, x} fail: x is reported through addUnknownKeyError, and
                // no configuration is built even though a server was given.
                case "configStaticProxy": {
                    Bundle staticProxyBundle = managedConfig.getBundle(key);
                    KpuLog.logInfo("StaticProxyConfigParser", "@extractStaticProxyConfigurationBundle", false);
                    StaticProxyConfiguration parsedStaticProxy = null;
                    if (staticProxyBundle == null) {
                        KpuLog.logInfo("StaticProxyConfigParser",
                                "@extractStaticProxyConfigurationBundle - null bundle!", false);
                    } else {
                        Set<String> proxyKeys = staticProxyBundle.keySet();
                        String[] knownProxyKeys = {"configStaticProxyServer", "configStaticProxyPort",
                                "configStaticProxyUsername", "configStaticProxyPassword",
                                "configStaticProxyExcludeIPs", "configStaticProxyExcludeDomains"};
                        // An empty bundle also passes, since an empty key set is contained in any
                        // list. The server is then null and parsedStaticProxy stays null without
                        // any error.
                        if (Arrays.asList(knownProxyKeys).containsAll(proxyKeys)) {
                            String server = staticProxyBundle.getString(knownProxyKeys[0]);
                            String port = staticProxyBundle.getString(knownProxyKeys[1]);
                            String username = staticProxyBundle.getString(knownProxyKeys[2]);
                            String password = staticProxyBundle.getString(knownProxyKeys[3]);
                            String excludeIPs = staticProxyBundle.getString(knownProxyKeys[4]);
                            String excludeDomains = staticProxyBundle.getString(knownProxyKeys[5]);
                            // A configuration is built only when a server is present. Port,
                            // credentials and exclusions without a server produce nothing, and no
                            // error is raised.
                            if (!TextUtils.isEmpty(server)) {
                                KpuLog.logInfo("StaticProxyConfigParser",
                                        "@extractStaticProxyConfigurationBundle - server" + server, false);
                                StaticProxyConfiguration.Builder builder = new StaticProxyConfiguration.Builder();
                                builder.setStaticProxy(server, port, username, password, excludeIPs, excludeDomains);
                                parsedStaticProxy = builder.build();
                            }
                        } else {
                            // Runs only when some key is outside the known six. Known keys are
                            // skipped silently and each unknown one is reported, without a
                            // hasError break.
                            for (String proxyKey : proxyKeys) {
                                switch (proxyKey) {
                                    case "configStaticProxyServer":
                                    case "configStaticProxyExcludeIPs":
                                    case "configStaticProxyExcludeDomains":
                                    case "configStaticProxyUsername":
                                    case "configStaticProxyPort":
                                    case "configStaticProxyPassword":
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(proxyKey);
                                        break;
                                }
                            }
                        }
                    }
                    // Assigned even when null, so a repeated or failed configStaticProxy key
                    // clears any value held earlier in the loop.
                    staticProxyConfiguration = parsedStaticProxy;
                    break;
                }
                // apnProfiles is reset to null on entry, so a null array yields null rather than
                // an empty list.
                case "configApns": {
                    Parcelable[] apnsBundleArray = managedConfig.getParcelableArray(key);
                    KpuLog.logInfo("ApnSettingsPolicyParser", "@extractApnSettingsProfileArray", false);
                    apnProfiles = null;
                    if (apnsBundleArray != null) {
                        apnProfiles = new ArrayList<>();
                        for (Parcelable parcelable : apnsBundleArray) {
                            if (getInstance().hasError()) {
                                break;
                            }
                            // Each element must be a Bundle; any other Parcelable type makes the
                            // cast throw ClassCastException out of the method.
                            Bundle apnBundle = (Bundle) parcelable;
                            // a missing or incomplete APN entry discards the whole list
                            if (apnBundle == null) {
                                KpuLog.logInfo("ApnSettingsPolicyParser", "@extractApnSettingsProfile - null bundle!",
                                        false);
                                apnProfiles = null;
                                break;
                            }
                            ApnProfile apnProfile = new ApnProfile();
                            Set<String> apnKeys = apnBundle.keySet();
                            HashSet apnMandatoryKeys = androidx.activity.b_2.hashSetOf("configApnName");
                            // A missing configApnName also records error 12001 through
                            // isMandatoryKeyMissing. Besides dropping the list, it makes the whole
                            // parse return null after the loop.
                            if (getInstance().isMandatoryKeyMissing(apnKeys, apnMandatoryKeys)) {
                                apnProfiles = null;
                                break;
                            }
                            for (String apnKey : apnKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                androidx.activity.b_2.logInfoValue("@extractApnSettingsProfile - parsing key : ", apnKey,
                                        "ApnSettingsPolicyParser", false);
                                switch (apnKey) {
                                    case "configApnPreferred":
                                        apnProfile.setApnPreferred(apnBundle.getBoolean(apnKey));
                                        break;
                                    // The MVNO, advanced and MMS sub-bundles are optional, and a
                                    // null sub-bundle sets nothing. Their key loops report unknown
                                    // keys but have no hasError break of their own, so every
                                    // sub-key is visited.
                                    case "configApnMvno": {
                                        Bundle mvnoBundle = apnBundle.getBundle(apnKey);
                                        if (mvnoBundle != null) {
                                            for (String mvnoKey : mvnoBundle.keySet()) {
                                                if (mvnoKey.equals("configApnMvnoType")) {
                                                    apnProfile.setMvnoType(mvnoBundle.getString(mvnoKey));
                                                } else if (mvnoKey.equals("configApnMvnoValue")) {
                                                    apnProfile.setMvnoValue(mvnoBundle.getString(mvnoKey));
                                                } else {
                                                    getInstance().addUnknownKeyError(mvnoKey);
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    case "configApnName":
                                        apnProfile.setApnName(apnBundle.getString(apnKey));
                                        break;
                                    case "configApnType":
                                        apnProfile.setConfigApnType(apnBundle.getString(apnKey));
                                        break;
                                    case "configApnProtocol":
                                        apnProfile.setConfigApnProtocol(apnBundle.getString(apnKey));
                                        break;
                                    // Advanced port, proxy, user name, server and password are all
                                    // read as strings, so numeric values must be sent as strings
                                    // to be kept.
                                    case "configApnAdvanced": {
                                        Bundle advancedBundle = apnBundle.getBundle(apnKey);
                                        if (advancedBundle != null) {
                                            for (String advancedKey : advancedBundle.keySet()) {
                                                switch (advancedKey) {
                                                    case "configApnAdvancedPort":
                                                        apnProfile.setConfigAdvPort(advancedBundle.getString(advancedKey));
                                                        break;
                                                    case "configApnAdvancedProxy":
                                                        apnProfile.setConfigAdvProxy(advancedBundle.getString(advancedKey));
                                                        break;
                                                    case "configApnAdvancedUname":
                                                        apnProfile.setConfigAdvUname(advancedBundle.getString(advancedKey));
                                                        break;
                                                    case "configApnAdvancedServer":
                                                        apnProfile.setConfigAdvServer(advancedBundle.getString(advancedKey));
                                                        break;
                                                    case "configApnAdvancedPassword":
                                                        apnProfile.setConfigAdvPassword(advancedBundle.getString(advancedKey));
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(advancedKey);
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    case "configApnApn":
                                        apnProfile.setConfigApnApn(apnBundle.getString(apnKey));
                                        break;
                                    case "configApnMcc":
                                        apnProfile.setConfigApnMcc(apnBundle.getString(apnKey));
                                        break;
                                    case "configApnMms": {
                                        Bundle mmsBundle = apnBundle.getBundle(apnKey);
                                        if (mmsBundle != null) {
                                            for (String mmsKey : mmsBundle.keySet()) {
                                                switch (mmsKey) {
                                                    case "configApnMmsPort":
                                                        apnProfile.setConfigMmsPort(mmsBundle.getString(mmsKey));
                                                        break;
                                                    case "configApnMmsc":
                                                        apnProfile.setConfigApnMmsc(mmsBundle.getString(mmsKey));
                                                        break;
                                                    case "configApnMmsProxy":
                                                        apnProfile.setConfigMmsProxy(mmsBundle.getString(mmsKey));
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(mmsKey);
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    case "configApnMnc":
                                        apnProfile.setConfigApnMnc(apnBundle.getString(apnKey));
                                        break;
                                    case "configApnRoamingProtocol":
                                        apnProfile.setConfigRoamingProtocol(apnBundle.getString(apnKey));
                                        break;
                                    case "configApnAuthType":
                                        apnProfile.setConfigAuthType(apnBundle.getString(apnKey));
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(apnKey);
                                        break;
                                }
                            }
                            // Added even after the inner loop broke on an error, so the partly
                            // filled profile joins the list. The outer hasError check then stops
                            // further entries, and the parse returns null later.
                            apnProfiles.add(apnProfile);
                        }
                    }
                    break;
                }
                case "profileDevControlsWifiConfigs":
                    Parcelable[] wifiConfigsBundleArray = managedConfig.getParcelableArray(key);
                    wifiProfiles = WifiConfigParser.parseWifiConfigs(wifiConfigsBundleArray);
                    break;
                case "profileDevControlsAdvancedWifiConfigurations":
                    Parcelable[] advancedWifiBundleArray = managedConfig.getParcelableArray(key);
                    advancedWifiConfiguration = ReflectionUtils.extractAdvancedWifiConfigurations(advancedWifiBundleArray);
                    break;
                case "profilePermissionControl":
                    Parcelable[] permissionsCtrlBundleArray = managedConfig.getParcelableArray(key);
                    permissionControlList = ApplicationPolicyParser.extractSpecialPermissionList(permissionsCtrlBundleArray);
                    break;
                case "configUcmPlugins":
                    Parcelable[] ucmPluginsBundleArray = managedConfig.getParcelableArray(key);
                    ucmPluginConfigs = UcmPluginConfigParser.extractUcmPluginConfigs(ucmPluginsBundleArray);
                    break;
                // Parsed inline into a local variable that shadows the field. The field is written
                // only after the enabled and error checks, so it ends up null when the section is
                // disabled, incomplete or produced an error.
                case "poPolicies": {
                    Bundle poPolicyBundle = managedConfig.getBundle(key);
                    KpuLog.logInfo(TAG, "@extractProfileOwnerPolicy", false);
                    ProfileOwnerPolicy profileOwnerPolicy;
                    if (poPolicyBundle == null) {
                        KpuLog.logInfo(TAG, "@extractProfileOwnerPolicy - null bundle!", false);
                        profileOwnerPolicy = null;
                    } else {
                        profileOwnerPolicy = new ProfileOwnerPolicy();
                        Set<String> poKeys = poPolicyBundle.keySet();
                        HashSet<String> poMandatoryKeys = new HashSet<>();
                        poMandatoryKeys.add("poPoliciesIsControlled");
                        if (!isMandatoryKeyMissing(poKeys, poMandatoryKeys)) {
                            // Unlike most nested loops, this one has no hasError check, so every
                            // profile-owner key is visited even after an error. The result is
                            // still discarded by the check after the loop.
                            for (String poKey : poKeys) {
                                androidx.activity.b_2.logInfoValue("@extractProfileOwnerPolicy - parsing key : ", poKey, TAG, false);
                                switch (poKey) {
                                    // The sub-parsers in this switch receive false as their last
                                    // argument, while the device-owner calls for the same sections
                                    // in extractDeviceOwnerPolicy pass true.
                                    case "poCertificatePolicy":
                                        Bundle poCertificateBundle = poPolicyBundle.getBundle(poKey);
                                        profileOwnerPolicy.setCertificatePolicy(
                                                CertificateManagementParser.
                                                extractCertificateManagementPolicy(poCertificateBundle, false));
                                        break;
                                    case "poDeviceAccountPolicy":
                                        Bundle deviceAccountBundle = poPolicyBundle.getBundle(poKey);
                                        // Here and for poAuditLog, the parser is skipped for a
                                        // null sub-bundle, which leaves that policy field unset.
                                        // The other delegated sections pass the bundle to their
                                        // parser whether it is null or not.
                                        if (deviceAccountBundle != null) {
                                            profileOwnerPolicy.setDeviceAccountPolicy(
                                                    ReflectionUtils.extractDeviceAccountPolicy(deviceAccountBundle));
                                        }
                                        break;
                                    case "poPoliciesIsControlled":
                                        profileOwnerPolicy.setEnabled(poPolicyBundle.getBoolean(poKey));
                                        break;
                                    case "poRestrictions":
                                        Bundle poRestrictionsBundle = poPolicyBundle.getBundle(poKey);
                                        profileOwnerPolicy.setRestrictionPolicy(
                                                ReflectionUtils.extractRestrictionPolicy(
                                                        poRestrictionsBundle, false));
                                        break;
                                    case "poDeviceAdminPolicies":
                                        Bundle poDeviceAdminBundle = poPolicyBundle.getBundle(poKey);
                                        profileOwnerPolicy.setDeviceAdminWhitelistPolicy(
                                                ReflectionUtils.extractDeviceAdminPolicy(
                                                        poDeviceAdminBundle, false));
                                        break;
                                    case "poPasswordPolicy":
                                        Bundle poPasswordPolicyBundle = poPolicyBundle.getBundle(poKey);
                                        profileOwnerPolicy.setPasswordPolicy(
                                                ReflectionUtils.extractPasswordPolicy(
                                                        poPasswordPolicyBundle, false));
                                        break;
                                    case "poAppMgmt":
                                        Bundle poAppMgmtBundle = poPolicyBundle.getBundle(poKey);
                                        profileOwnerPolicy.setApplicationPolicy(
                                                ApplicationPolicyParser.
                                                extractApplicationPolicy(poAppMgmtBundle, false));
                                        break;
                                    case "poDualDar":
                                        Bundle poDualDarBundle = poPolicyBundle.getBundle(poKey);
                                        profileOwnerPolicy.setDualDARPolicy(
                                                DualDARPolicyParser.
                                                parseDualDARPolicy(poDualDarBundle, false));
                                        break;
                                    // Same shape as the other inline sections. A null bundle gives
                                    // null. A missing poCMFAIsControlled gives null plus error
                                    // 12001. Otherwise the method string and enabled flag are
                                    // copied, and any other key is an error.
                                    case "poCMFA": {
                                        Bundle cmfaBundle = poPolicyBundle.getBundle(poKey);
                                        KpuLog.logInfo("CMFAPolicyParser", "@extractCMFAPolicyBundle", false);
                                        CMFAPolicy cmfaPolicy;
                                        if (cmfaBundle == null) {
                                            KpuLog.logInfo("CMFAPolicyParser",
                                                    "@extractCMFAPolicyBundle - null bundle!", false);
                                            cmfaPolicy = null;
                                        } else {
                                            cmfaPolicy = new CMFAPolicy();
                                            Set<String> cmfaKeys = cmfaBundle.keySet();
                                            HashSet cmfaMandatoryKeys = androidx.activity.b_2.hashSetOf("poCMFAIsControlled");
                                            if (!getInstance().isMandatoryKeyMissing(cmfaKeys, cmfaMandatoryKeys)) {
                                                for (String cmfaKey : cmfaKeys) {
                                                    if (getInstance().hasError()) {
                                                        break;
                                                    }
                                                    KpuLog.logInfo("CMFAPolicyParser",
                                                            "@extractCMFAPolicyBundle - parsing key : " + cmfaKey,
                                                            false);
                                                    if (cmfaKey.equals("poCMFAMethod")) {
                                                        cmfaPolicy.setCMFAMethod(cmfaBundle.getString(cmfaKey));
                                                    } else if (cmfaKey.equals("poCMFAIsControlled")) {
                                                        cmfaPolicy.setIsEnabled(cmfaBundle.getBoolean(cmfaKey));
                                                    } else {
                                                        getInstance().addUnknownKeyError(cmfaKey);
                                                    }
                                                }
                                            } else {
                                                cmfaPolicy = null;
                                            }
                                        }
                                        profileOwnerPolicy.setCMFAPolicy(cmfaPolicy);
                                        break;
                                    }
                                    // The five boolean switches map one to one onto RcpPolicy
                                    // setters. Keys absent from the bundle leave their setters
                                    // uncalled, so those fields keep whatever RcpPolicy starts
                                    // with. poRCPIsControlled is mandatory.
                                    case "poRCPPolicy": {
                                        Bundle rcpBundle = poPolicyBundle.getBundle(poKey);
                                        KpuLog.logInfo("RcpPolicyParser", "@extractRcpBundle", false);
                                        RcpPolicy rcpPolicy;
                                        if (rcpBundle == null) {
                                            KpuLog.logInfo("RcpPolicyParser", "@extractRcpBundle - null bundle!",
                                                    false);
                                            rcpPolicy = null;
                                        } else {
                                            rcpPolicy = new RcpPolicy();
                                            Set<String> rcpKeys = rcpBundle.keySet();
                                            HashSet rcpMandatoryKeys = androidx.activity.b_2.hashSetOf("poRCPIsControlled");
                                            if (!getInstance().isMandatoryKeyMissing(rcpKeys, rcpMandatoryKeys)) {
                                                for (String rcpKey : rcpKeys) {
                                                    if (getInstance().hasError()) {
                                                        break;
                                                    }
                                                    androidx.activity.b_2.logInfoValue("@extractRcpBundle - parsing key : ",
                                                            rcpKey, "RcpPolicyParser", false);
                                                    switch (rcpKey) {
                                                        case "poRCPShareClipboardToData":
                                                            rcpPolicy.setAllowShareClipboardToDataOwner(rcpBundle.getBoolean(rcpKey));
                                                            break;
                                                        case "poRCPIsControlled":
                                                            rcpPolicy.setEnabled(rcpBundle.getBoolean(rcpKey));
                                                            break;
                                                        case "poRCPMoveFilesFromPersonalToWorkProfile":
                                                            rcpPolicy.setAllowMoveFilesFromPersonalToWork(rcpBundle.getBoolean(rcpKey));
                                                            break;
                                                        case "poRCPDataSyncPolicy":
                                                            rcpPolicy.setDataSyncEnabled(rcpBundle.getBoolean(rcpKey));
                                                            break;
                                                        case "poRCPMoveFilesFromWorkProfileToPersonal":
                                                            rcpPolicy.setAllowMoveFilesFromWorkToPersonal(rcpBundle.getBoolean(rcpKey));
                                                            break;
                                                        default:
                                                            getInstance().addUnknownKeyError(rcpKey);
                                                            break;
                                                    }
                                                }
                                            } else {
                                                rcpPolicy = null;
                                            }
                                        }
                                        profileOwnerPolicy.setRCPPolicy(rcpPolicy);
                                        break;
                                    }
                                    case "poClientCertificatePolicy":
                                        Bundle poClientCertBundle = poPolicyBundle.getBundle(poKey);
                                        profileOwnerPolicy.setClientCertificateManagementPolicy(
                                                ReflectionUtils.extractClientCertificatePolicy(
                                                        poClientCertBundle, false));
                                        break;
                                    case "poFirewallPolicy":
                                        Bundle poFirewallBundle = poPolicyBundle.getBundle(poKey);
                                        profileOwnerPolicy.setFirewallPolicy(
                                                FirewallPolicyParser.parseFirewallPolicy(poFirewallBundle, false));
                                        break;
                                    case "poUcmPolicy":
                                        Bundle ucmPolicyBundle = poPolicyBundle.getBundle(poKey);
                                        profileOwnerPolicy.setUcmPolicy(
                                                ReflectionUtils.extractUcmPolicy(
                                                        ucmPolicyBundle, false));
                                        break;
                                    case "poDevControlKeyMapping":
                                        Bundle poDevControlKeyMappingBundle = poPolicyBundle.getBundle(poKey);
                                        profileOwnerPolicy.setKeyMappingPolicy(
                                                ReflectionUtils.extractKeyMappingPolicy(poDevControlKeyMappingBundle, false));
                                        break;
                                    case "poNPA":
                                        Bundle poNPABundle = poPolicyBundle.getBundle(poKey);
                                        profileOwnerPolicy.setNPAPolicy(
                                                NPAPolicyParser.
                                                extractNPAPolicy(poNPABundle, false));
                                        break;
                                    case "poVpnPolicy":
                                        Bundle vpnPolBundle = poPolicyBundle.getBundle(poKey);
                                        profileOwnerPolicy.setVpnPolicy(
                                                ReflectionUtils.extractVpnPolicy(vpnPolBundle, false));
                                        break;
                                    // poPoliciesWpConfigIsControlled is mandatory. The work
                                    // profile name and personal name are strings, while move-apps
                                    // and storage path are read as booleans.
                                    case "poPoliciesWpConfig": {
                                        Bundle containerConf = poPolicyBundle.getBundle(poKey);
                                        KpuLog.logInfo("ContainerConfigurationPolicyParser",
                                                "@extractContainerConfigurationPolicyBundle", false);
                                        ContainerConfigurationPolicy containerConfigurationPolicy;
                                        if (containerConf == null) {
                                            KpuLog.logInfo("ContainerConfigurationPolicyParser",
                                                    "@extractContainerConfigurationPolicyBundle - null bundle!",
                                                    false);
                                            containerConfigurationPolicy = null;
                                        } else {
                                            containerConfigurationPolicy = new ContainerConfigurationPolicy();
                                            Set<String> containerKeys = containerConf.keySet();
                                            HashSet containerMandatoryKeys =
                                                    androidx.activity.b_2.hashSetOf("poPoliciesWpConfigIsControlled");
                                            if (!getInstance().isMandatoryKeyMissing(containerKeys, containerMandatoryKeys)) {
                                                for (String containerKey : containerKeys) {
                                                    if (getInstance().hasError()) {
                                                        break;
                                                    }
                                                    androidx.activity.b_2.logInfoValue("@extractContainerConfigurationPolicyBundle - parsing key : ",
                                                            containerKey, "ContainerConfigurationPolicyParser", false);
                                                    switch (containerKey) {
                                                        case "poPoliciesWpConfigMoveApps":
                                                            containerConfigurationPolicy.setAllowMoveApps(containerConf.getBoolean(containerKey));
                                                            break;
                                                        case "poPoliciesWpConfigWpName":
                                                            containerConfigurationPolicy.setWorkProfileName(containerConf.getString(containerKey));
                                                            break;
                                                        case "poPoliciesWpConfigStoragePath":
                                                            // Read with getBoolean, so the entry must be sent as
                                                            // a boolean. Bundle.getBoolean returns false when
                                                            // the stored value has another type.
                                                            containerConfigurationPolicy.setStoragePath(containerConf.getBoolean(containerKey));
                                                            break;
                                                        case "poPoliciesWpConfigIsControlled":
                                                            containerConfigurationPolicy.setIsEnabled(containerConf.getBoolean(containerKey));
                                                            break;
                                                        case "poPoliciesWpConfigPersonalName":
                                                            containerConfigurationPolicy.setPersonalName(containerConf.getString(containerKey));
                                                            break;
                                                        default:
                                                            getInstance().addUnknownKeyError(containerKey);
                                                            break;
                                                    }
                                                }
                                            } else {
                                                containerConfigurationPolicy = null;
                                            }
                                        }
                                        profileOwnerPolicy.setContainerConfigurationPolicy(containerConfigurationPolicy);
                                        break;
                                    }
                                    case "poZTNAPolicy":
                                        Bundle poZTNAPolicyBundle = poPolicyBundle.getBundle(poKey);
                                        profileOwnerPolicy.setZtnaPolicy(
                                                ZTNAPolicyParser.
                                                extractZTNAPolicy(poZTNAPolicyBundle, false));
                                        break;
                                    case "poAuditLog":
                                        Bundle poAuditLogBundle = poPolicyBundle.getBundle(poKey);
                                        if (poAuditLogBundle != null) {
                                            profileOwnerPolicy.setAuditLogPolicy(
                                                    AuditLogPolicyParser.
                                                    extractAuditLogPolicy(poAuditLogBundle));
                                        }
                                        break;
                                    case "poAdvancedRestrictions":
                                        Bundle poAdvanceRestrictionBundle = poPolicyBundle.getBundle(poKey);
                                        profileOwnerPolicy.setAdvancedRestrictionPolicy(
                                                AdvancedRestrictionPolicyParser.
                                                extractAdvRestrictionPolicy(poAdvanceRestrictionBundle, false));
                                        break;
                                    default:
                                        addUnknownKeyError(poKey);
                                        break;
                                }
                            }
                            // A section that parsed cleanly but is disabled is dropped, so a
                            // poPolicies bundle with its flag false behaves like an absent one.
                            // Any error recorded earlier in the run, even under another top-level
                            // key, also drops it.
                            if (hasError() || !profileOwnerPolicy.getEnabled()) {
                                profileOwnerPolicy = null;
                            }
                        } else {
                            profileOwnerPolicy = null;
                        }
                    }
                    // The field and the model get the same reference. The field is what the
                    // profile-owner branch after the loop checks.
                    this.profileOwnerPolicy = profileOwnerPolicy;
                    kpuConfigurations.setPoPolicy(profileOwnerPolicy);
                    break;
                }
                case "configCertificateProvisionings":
                    Parcelable[] certProvBundleArray = managedConfig.getParcelableArray(key);
                    certificateProvisioning = CertificateParser.parseCertificateProvisionConfigs(certProvBundleArray);
                    break;
                // Either package-name key spelling goes to the same setter. When both appear,
                // whichever comes later in the bundle's key order wins.
                case "profileDevControlKeyMappingConfigurations": {
                    Parcelable[] keyMappingConfigsBundleArray = managedConfig.getParcelableArray(key);
                    KpuLog.logInfo("KeyMappingConfigurationParser", "@extractKeyMappingConfigsBundleArr", false);
                    if (keyMappingConfigsBundleArray != null) {
                        keyMappingConfigurations = new ArrayList<>();
                        for (Parcelable parcelable : keyMappingConfigsBundleArray) {
                            if (getInstance().hasError()) {
                                break;
                            }
                            Bundle keyMappingBundle = (Bundle) parcelable;
                            KeyMappingConfiguration keyMappingConfiguration = new KeyMappingConfiguration();
                            for (String keyMappingKey : keyMappingBundle.keySet()) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                switch (keyMappingKey) {
                                    case "doDevControlKeyMappingPackageName":
                                    case "profileDevControlKeyMappingPackageName":
                                        keyMappingConfiguration.setPackageName(keyMappingBundle.getString(keyMappingKey));
                                        break;
                                    case "profileDevControlKeyMapping": {
                                        KeyMappingConfiguration.KEY_EVENT keyEvent;
                                        try {
                                            // valueOf requires an exact KEY_EVENT constant name. A
                                            // null or unmatched value is logged and stored as null
                                            // instead of raising a parse error.
                                            keyEvent = KeyMappingConfiguration.KEY_EVENT.valueOf(
                                                    keyMappingBundle.getString(keyMappingKey));
                                        } catch (IllegalArgumentException | NullPointerException e) {
                                            e.printStackTrace();
                                            KpuLog.logError("KeyMappingConfigurationParser", e.getMessage());
                                            keyEvent = null;
                                        }
                                        keyMappingConfiguration.setKeyEvent(keyEvent);
                                        break;
                                    }
                                    default:
                                        getInstance().addUnknownKeyError(keyMappingKey);
                                        break;
                                }
                            }
                            keyMappingConfigurations.add(keyMappingConfiguration);
                        }
                    } else {
                        // A null array replaces the empty list created at the top with null, so
                        // setKeyMappingConfigurations may receive null.
                        keyMappingConfigurations = null;
                    }
                    break;
                }
                // The PAC proxy configuration is held locally and reaches the processor only in
                // the device-owner branch. The profile-owner branch passes null in its place.
                case "configPacProxy":
                    Bundle dynamicProxyBundle = managedConfig.getBundle(key);
                    dynamicProxyConfiguration =
                            DynamicProxyConfigParser.extractDynamicProxyConfiguration(dynamicProxyBundle);
                    break;
                case "profilePeripheralConfigs":
                    Parcelable[] peripheralBundleArray = managedConfig.getParcelableArray(key);
                    peripheralConfigMap = ReflectionUtils.extractPeripheralConfigurations(peripheralBundleArray);
                    break;
                case "profileRCPDataSyncConfigurations":
                    Parcelable[] rcpDataSyncBundleArray = managedConfig.getParcelableArray(key);
                    rcpDataSyncConfigurations =
                            ReflectionUtils.extractRcpDataSyncConfigurations(rcpDataSyncBundleArray);
                    break;
                case "configCertificates":
                    Parcelable[] certificatesBundleArray = managedConfig.getParcelableArray(key);
                    certificates = CertificateParser.parseCertificateConfigs(certificatesBundleArray);
                    break;
                case "profileAllowedUSBDevicesForAppsConfigurations":
                    Parcelable[] usbPolicyBundleArray = managedConfig.getParcelableArray(key);
                    usbDevicesConfigurations =
                            ReflectionUtils.extractAllowedUsbDevicesConfigurations(usbPolicyBundleArray);
                    break;
                case "profileNPADataPointsConfiguration":
                    Bundle npaBundle = managedConfig.getBundle(key);
                    npaProfile = NPAPolicyParser.extractNPAProfile(npaBundle);
                    break;
                case "profileDeviceCustomization":
                    Bundle deviceCusomizationBundle = managedConfig.getBundle(key);
                    deviceCustomizationPolicy =
                            DeviceCustomizationPolicyParser.extractDeviceCustomizationProfile(deviceCusomizationBundle);
                    break;
                // The flag is stored only when EnterpriseDeviceManager.getAPILevel() is above 33.
                // Otherwise the key is ignored and ON_PREMISE_KEY keeps its previous value.
                // getBoolean with a false default also covers a value of another type.
                case "isOnPremiseOnly":
                    if (EnterpriseDeviceManager.getAPILevel() > 33) {
                        boolean isOnPremiseKey;
                        isOnPremiseKey = managedConfig.getBoolean(key, false);
                        KpuLog.logInfo(TAG, "Storing on premise key status" + isOnPremiseKey, false);
                        SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
                        editor.putBoolean("ON_PREMISE_KEY", isOnPremiseKey);
                        editor.apply();
                    }
                    break;
                // Unknown top-level keys are only logged, not reported as errors. Unknown keys
                // inside any nested bundle do record error 12003 and make the whole parse return
                // null.
                default:
                    KpuLog.logInfo(TAG, "Found unknown key".concat(key), false);
                    break;
            }
        }
        String profileName;
        // An empty or missing profile name falls back to the default value that ReportManager
        // holds for the profileName restriction. Either way the name is stored in the model and in
        // PolicyPreferences.
        if (TextUtils.isEmpty(managedConfig.getString("profileName"))) {
            profileName = (String) ReportManager.getInstance().getAppRestrictionsDefaultValue("profileName");
        } else {
            profileName = managedConfig.getString("profileName");
        }
        kpuConfigurations.setProfileName(profileName);
        PolicyPreferences.getInstance().setProfileName(profileName);

        String profileId;
        // A missing id or timestamp becomes an empty string, never null, before being saved under
        // PROFILE_ID_KEY or TRANSACTION_TS_KEY.
        if (TextUtils.isEmpty(managedConfig.getString("profileId"))) {
            profileId = "";
        } else {
            profileId = managedConfig.getString("profileId");
        }
        kpuConfigurations.setProfileId(profileId);
        SharedPreferences.Editor profileIdEditor = PolicyPreferences.getInstance().editor;
        profileIdEditor.putString("PROFILE_ID_KEY", profileId);
        profileIdEditor.apply();

        String transactionTs;
        if (TextUtils.isEmpty(managedConfig.getString("transactionTs"))) {
            transactionTs = "";
        } else {
            transactionTs = managedConfig.getString("transactionTs");
        }
        kpuConfigurations.setTransactionTs(transactionTs);
        SharedPreferences.Editor transactionTsEditor = PolicyPreferences.getInstance().editor;
        transactionTsEditor.putString("TRANSACTION_TS_KEY", transactionTs);
        transactionTsEditor.apply();

        // Checked only after the name, id and timestamp were persisted, so a rejected profile
        // still updates those preferences. When an error was recorded, the side collections never
        // reach ManagedConfigProcessor.
        if (hasError()) {
            return null;
        }

        KpuLog.logInfo(TAG, "@processBundleToInternalModel - setting outside profiles to inner objects", false);
        // The processor receives both owner policies. The two branches below decide which side
        // collections are handed to it and with which trailing flag.
        ManagedConfigProcessor configProcessor = new ManagedConfigProcessor(deviceOwnerPolicy, profileOwnerPolicy);
        // Device-owner side data is applied when a device-owner policy exists and the device is in
        // DO mode or isFlagISet() returns true. Both branches run together only when the mode is
        // PO, isFlagISet() is true and both policies were parsed.
        if ((deviceOwnerPolicy != null)
                && (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.DO || DeviceState.isFlagISet())) {
            configProcessor.setDexCustomizationProfile(dexCustomizationProfile);
            // Calls in this branch pass true as their last flag, while the matching calls in the
            // profile-owner branch pass false.
            configProcessor.setVpnProfiles(vpnProfiles, certificates, true);
            configProcessor.setFirewallProfiles(firewallPolicy,
                            staticProxyConfiguration,
                            dynamicProxyConfiguration,
                            true);
            // The top-level profileDeviceCustomization profile is attached only when doPolicies
            // also produced a DeviceCustomizationPolicy, which needs doDeviceCustomizationControls
            // with its mandatory key. Otherwise the profile is dropped without any error.
            if (deviceCustomizationPolicy != null) {
                DeviceCustomizationPolicy doDeviceCustomizationPolicy = deviceOwnerPolicy.getDeviceCustomizationPolicy();
                if (doDeviceCustomizationPolicy != null) {
                    KpuLog.logInfo("ManagedConfigProcessor",
                            "@processBundleToInternalModel - setting the devCustomProfiles for DO", false);
                    doDeviceCustomizationPolicy.setDeviceCustomProfile(deviceCustomizationPolicy);
                }
            }
            // APN profiles, advanced Wi-Fi, key mapping, Wi-Fi, peripheral and permission-control
            // lists, plus the dex profile and both proxy configurations, are applied only in this
            // branch.
            configProcessor.setApnProfiles(apnProfiles);
            configProcessor.setUcmPluginConfigurations(ucmPluginConfigs,
                            certificates,
                            certificateProvisioning,
                            true);
            configProcessor.setCertificatePolicyCertificates(certificates, true);
            configProcessor.setClientCertificates(certificates, true);
            configProcessor.setAllowedAppsToReadPrivateKeys(allowedAppsToReadPrivateKeys, true);
            configProcessor.setNpaProfile(npaProfile, true);
            configProcessor.setAllowedUsbDevices(usbDevicesConfigurations, true);
            configProcessor.setAdvancedWifiConfigurations(advancedWifiConfiguration);
            configProcessor.setKeyMappingConfigurations(keyMappingConfigurations);
            configProcessor.setDeviceAccountConfigurations(deviceAccountPolicies, true);
            configProcessor.setWifiConfigurations(wifiProfiles, certificates);
            configProcessor.setPeripheralConfigurations(peripheralConfigMap);
            configProcessor.setPermissionControlList(permissionControlList);
            configProcessor.setSdkAccessApplications(sdkAccessApplications, true);
        }
        // Uses the field, which the poPolicies case set to the checked result, and requires PO
        // mode exactly; isFlagISet plays no part here. Proxies are passed as null, so static and
        // PAC proxy settings never reach a profile-owner policy. RCP data sync configurations are
        // applied only in this branch.
        if ((this.profileOwnerPolicy != null) && (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO)) {
            configProcessor.setVpnProfiles(vpnProfiles, certificates, false);
            configProcessor.setFirewallProfiles(firewallPolicy, null, null, false);
            configProcessor.setUcmPluginConfigurations(ucmPluginConfigs,
                                certificates,
                                certificateProvisioning,
                                false);
            configProcessor.setCertificatePolicyCertificates(certificates, false);
            configProcessor.setClientCertificates(certificates, false);
            configProcessor.setAllowedAppsToReadPrivateKeys(allowedAppsToReadPrivateKeys, false);
            configProcessor.setNpaProfile(npaProfile, false);
            configProcessor.setRcpDataSyncConfigurations(rcpDataSyncConfigurations);
            configProcessor.setAllowedUsbDevices(usbDevicesConfigurations, false);
            configProcessor.setDeviceAccountConfigurations(deviceAccountPolicies, false);
            configProcessor.setSdkAccessApplications(sdkAccessApplications, false);
        }
        KpuLog.logInfo(TAG, "@processBundleToInternalModel - done", false);
        // Reached only on success; every null return above skips this log.
        printConfigToLog(kpuConfigurations);

        return kpuConfigurations;
    }

    /**
     * True once any of the three error paths has filled errorParams. It stays true until
     * processBundleToInternalModel clears the field at its start.
     */
    public final boolean hasError() {

        return (this.errorParams != null);
    }

    /**
     * Checks mandatoryKeys against refSet and stops at the first absent key, recording error 12001
     * with that key's name. Only one missing key is reported: with mandatory {A, B} and neither
     * present, the message names whichever one HashSet iteration yields first. It writes
     * this.errorParams, while most callers reach it through getInstance().
     */
    public final boolean isMandatoryKeyMissing(Set<String> refSet, Set<String> mandatoryKeys) {
        KpuLog.logInfo(TAG, "@isMandatoryKeyMissing", false);
        // An empty mandatory set means nothing can be missing, so the method returns false without
        // touching errorParams.
        if (mandatoryKeys.isEmpty()) {
            KpuLog.logInfo(TAG, "@isMandatoryKeyMissing - no mandatory keys", false);
            return false;
        }
        for (String mandatoryKey : mandatoryKeys) {
            KpuLog.logInfo(TAG, "@isMandatoryKeyMissing, mandatory key : " + mandatoryKey, false);
            // refSet is a Bundle key set, so a key that is present with a null value still counts
            // as present.
            if (!refSet.contains(mandatoryKey)) {
                String errorDesc = DeviceState.getContext().getResources().
                        getString(R.string.error_missing_critical_key, mandatoryKey);
                this.errorParams = new ErrorParams.Builder("profileName", errorDesc)
                        .code(12001)
                        .build();
                KpuLog.logInfo(TAG, "@isMandatoryKeyMissing, -> " + mandatoryKey, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null bundle, a missing doPoliciesIsControlled, an error recorded while
     * parsing its keys, or a false enabled flag; otherwise it returns the filled policy.
     * errorParams is not cleared here, so an error from an earlier top-level key also makes it
     * return null.
     */
    public final DeviceOwnerPolicy extractDeviceOwnerPolicy(Bundle doPolicyBundle) {

        KpuLog.logInfo(TAG, "@extractDeviceOwnerPolicy", false);

        if (doPolicyBundle == null) {
            KpuLog.logInfo(TAG, "@extractDeviceOwnerPolicy - null bundle!", false);
            return null;
        }

        DeviceOwnerPolicy deviceOwnerPolicy = new DeviceOwnerPolicy();
        Set<String> keys = doPolicyBundle.keySet();
        HashSet<String> mandatoryKeys = new HashSet<>();
        mandatoryKeys.add("doPoliciesIsControlled");
        // A missing doPoliciesIsControlled records error 12001 and returns null before any key is
        // parsed, which also makes processBundleToInternalModel return null after its loop.
        if (isMandatoryKeyMissing(keys, mandatoryKeys)) {
            return null;
        }

        // This loop has no hasError check at its head, so every device-owner key is visited after
        // an error, though inner loops with their own check stop early.
        for (String key : keys) {
            KpuLog.logInfo(TAG, "@extractDeviceOwnerPolicy - parsing key : " + key, false);
            switch (key) {
                // A null doDateTimeChange bundle leaves the date-time policy unset rather than
                // explicitly null. A missing doDateTimeChangePolicyIsControlled sets it to null
                // and records error 12001.
                case "doDateTimeChange": {
                    Bundle doDateTimeBundle = doPolicyBundle.getBundle(key);
                    if (doDateTimeBundle != null) {
                        KpuLog.logInfo("DateTimePolicyParser", "@extractDateTimePolicyBundle", false);
                        DateTimePolicy dateTimePolicy = new DateTimePolicy();
                        Set<String> dateTimeKeys = doDateTimeBundle.keySet();
                        HashSet dateTimeMandatoryKeys = androidx.activity.b_2.hashSetOf("doDateTimeChangePolicyIsControlled");
                        if (!getInstance().isMandatoryKeyMissing(dateTimeKeys, dateTimeMandatoryKeys)) {
                            for (String dateTimeKey : dateTimeKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                KpuLog.logInfo("DateTimePolicyParser",
                                        "@extractDateTimePolicyBundle - parsing key : " + dateTimeKey, false);
                                switch (dateTimeKey) {
                                    case "doDateTimeChangePolicyIsControlled":
                                        dateTimePolicy.setPolicyEnabled(doDateTimeBundle.getBoolean(dateTimeKey));
                                        break;
                                    case "doDateTimeNTPServer": {
                                        Bundle ntpServerBundle = doDateTimeBundle.getBundle(dateTimeKey);
                                        KpuLog.logInfo("DateTimePolicyParser", "@extractDateTimeNTPServerConfig", false);
                                        DateTimeNTPServerConfig ntpServerConfig;
                                        // A null NTP sub-bundle stores null, which replaces any
                                        // NTP configuration set earlier in this policy.
                                        if (ntpServerBundle != null) {
                                            ntpServerConfig = new DateTimeNTPServerConfig();
                                            for (String ntpKey : ntpServerBundle.keySet()) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                androidx.activity.b_2.logInfoValue("@extractDateTimeNTPServerConfig - parsing key : ",
                                                        ntpKey, "DateTimePolicyParser", false);
                                                switch (ntpKey) {
                                                    case "doDateTimeNTPServerTimeout":
                                                        // Timeout, both polling intervals and max attempts
                                                        // are read with getInt, which returns 0 when the key
                                                        // holds a value of another type.
                                                        ntpServerConfig.setNTPServerTimeout(ntpServerBundle.getInt(ntpKey));
                                                        break;
                                                    case "doDateTimeNTPServerPollingIntervalShorter":
                                                        ntpServerConfig.setNTPServerPollingIntervalShorter(ntpServerBundle.getInt(ntpKey));
                                                        break;
                                                    case "doDateTimeNTPServerPollingInterval":
                                                        ntpServerConfig.setNTPServerPollingInterval(ntpServerBundle.getInt(ntpKey));
                                                        break;
                                                    case "doDateTimeNTPServerURL":
                                                        ntpServerConfig.setNTPServerURL(ntpServerBundle.getString(ntpKey));
                                                        break;
                                                    case "doDateTimeNTPServerMaxAttempts":
                                                        ntpServerConfig.setNTPServerMaxAttempts(ntpServerBundle.getInt(ntpKey));
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(ntpKey);
                                                        break;
                                                }
                                            }
                                            // an NTP configuration without a server URL is dropped
                                            if (TextUtils.isEmpty(ntpServerConfig.getNTPServerURL())) {
                                                ntpServerConfig = null;
                                            }
                                        } else {
                                            KpuLog.logInfo("DateTimePolicyParser",
                                                    "@extractDateTimeNTPServerConfig - null bundle!", false);
                                            ntpServerConfig = null;
                                        }
                                        dateTimePolicy.setNTPServerConfig(ntpServerConfig);
                                        break;
                                    }
                                    case "doDateTimeChangeIsAllowed":
                                        dateTimePolicy.setAllowDateTimeChange(doDateTimeBundle.getBoolean(dateTimeKey));
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(dateTimeKey);
                                        break;
                                }
                            }
                        } else {
                            dateTimePolicy = null;
                        }
                        // Inside the non-null branch, so this setter runs only when the
                        // doDateTimeChange bundle exists.
                        deviceOwnerPolicy.setDateTimePolicy(dateTimePolicy);
                    }
                    break;
                }

                // Dev controls are parsed straight into deviceOwnerPolicy by
                // parseDevControlsBundle. A null sub-bundle is logged and adds nothing.
                case "doDevControls":
                    Bundle doDevControlsBundle = doPolicyBundle.getBundle(key);
                    if ( doDevControlsBundle != null) {
                        parseDevControlsBundle(doDevControlsBundle, deviceOwnerPolicy);
                    } else {
                        KpuLog.logInfo(TAG,
                                        "@extractDeviceOwnerPolicy - doDevControlsBundle is null", false);
                    }
                    break;
                // doMsgIsControlled is required even when only call controls are sent, because
                // call and message controls share this bundle.
                case "doCallAndMsgControls": {
                    Bundle callMsgBundle = doPolicyBundle.getBundle(key);
                    KpuLog.logInfo("CallMsgPolicyParser", "@extractCallMsgBundle", false);
                    CallMsgPolicy callMsgPolicy;
                    if (callMsgBundle == null) {
                        KpuLog.logInfo("CallMsgPolicyParser", "@extractCallMsgBundle - null bundle!", false);
                        callMsgPolicy = null;
                    } else {
                        callMsgPolicy = new CallMsgPolicy();
                        Set<String> callMsgKeys = callMsgBundle.keySet();
                        HashSet callMsgMandatoryKeys = androidx.activity.b_2.hashSetOf("doMsgIsControlled");
                        if (!getInstance().isMandatoryKeyMissing(callMsgKeys, callMsgMandatoryKeys)) {
                            for (String callMsgKey : callMsgKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                KpuLog.logInfo("CallMsgPolicyParser", "@extractCallMsgBundle - parsing key : " + callMsgKey,
                                        false);
                                switch (callMsgKey) {
                                    // Incoming and outgoing configurations are created fresh and
                                    // both are set on the policy, even if only one direction's
                                    // keys were present. A null SMS bundle leaves both unset.
                                    // Restriction and exception strings are stored as given.
                                    case "doMsgControls": {
                                        Bundle smsControlBundle = callMsgBundle.getBundle(callMsgKey);
                                        KpuLog.logInfo("CallAndSmsControlConfigurationParser", "@extractSMSControlBundle", false);
                                        if (smsControlBundle == null) {
                                            KpuLog.logInfo("CallAndSmsControlConfigurationParser",
                                                    "@extractSMSControlBundle - null bundle!", false);
                                            break;
                                        }
                                        PhoneRestrictionConfiguration incomingSms = new PhoneRestrictionConfiguration();
                                        PhoneRestrictionConfiguration outgoingSms = new PhoneRestrictionConfiguration();
                                        for (String smsKey : smsControlBundle.keySet()) {
                                            if (getInstance().hasError()) {
                                                break;
                                            }
                                            androidx.activity.b_2.logInfoValue("@extractSMSControlBundle - parsing key : ", smsKey,
                                                    "CallAndSmsControlConfigurationParser", false);
                                            switch (smsKey) {
                                                case "doBlockIncomingSMSException":
                                                    incomingSms.setException(smsControlBundle.getString(smsKey));
                                                    break;
                                                case "doBlockOutgoingSMSRestriction":
                                                    outgoingSms.setRestriction(smsControlBundle.getString(smsKey));
                                                    break;
                                                case "doBlockIncomingSMSRestriction":
                                                    incomingSms.setRestriction(smsControlBundle.getString(smsKey));
                                                    break;
                                                case "doBlockOutgoingSMSException":
                                                    outgoingSms.setException(smsControlBundle.getString(smsKey));
                                                    break;
                                                default:
                                                    getInstance().addUnknownKeyError(smsKey);
                                                    break;
                                            }
                                        }
                                        callMsgPolicy.setIncomingSMSControlConfiguration(incomingSms);
                                        callMsgPolicy.setOutgoingSMSControlConfiguration(outgoingSms);
                                        break;
                                    }
                                    // Mirrors the SMS handling with call keys: once the sub-bundle
                                    // exists, both directions are set, and a null sub-bundle
                                    // leaves them unset.
                                    case "doCallControls": {
                                        Bundle callControlBundle = callMsgBundle.getBundle(callMsgKey);
                                        KpuLog.logInfo("CallAndSmsControlConfigurationParser", "@extractCallControlBundle",
                                                false);
                                        if (callControlBundle == null) {
                                            KpuLog.logInfo("CallAndSmsControlConfigurationParser",
                                                    "@extractCallControlBundle - null bundle!", false);
                                            break;
                                        }
                                        PhoneRestrictionConfiguration incomingCall = new PhoneRestrictionConfiguration();
                                        PhoneRestrictionConfiguration outgoingCall = new PhoneRestrictionConfiguration();
                                        for (String callKey : callControlBundle.keySet()) {
                                            if (getInstance().hasError()) {
                                                break;
                                            }
                                            androidx.activity.b_2.logInfoValue("@extractCallControlBundle - parsing key : ", callKey,
                                                    "CallAndSmsControlConfigurationParser", false);
                                            switch (callKey) {
                                                case "doBlockIncomingCallRestriction":
                                                    incomingCall.setRestriction(callControlBundle.getString(callKey));
                                                    break;
                                                case "doBlockIncomingCallException":
                                                    incomingCall.setException(callControlBundle.getString(callKey));
                                                    break;
                                                case "doBlockOutgoingCallRestriction":
                                                    outgoingCall.setRestriction(callControlBundle.getString(callKey));
                                                    break;
                                                case "doBlockOutgoingCallException":
                                                    outgoingCall.setException(callControlBundle.getString(callKey));
                                                    break;
                                                default:
                                                    getInstance().addUnknownKeyError(callKey);
                                                    break;
                                            }
                                        }
                                        callMsgPolicy.setIncomingCallControlConfiguration(incomingCall);
                                        callMsgPolicy.setOutgoingCallControlConfiguration(outgoingCall);
                                        break;
                                    }
                                    case "doMsgDisclaimer":
                                        callMsgPolicy.setDisclaimerText(callMsgBundle.getString(callMsgKey));
                                        break;
                                    case "doMsgAllowRCS":
                                        callMsgPolicy.setAllowRCSMessaging(callMsgBundle.getBoolean(callMsgKey));
                                        break;
                                    case "doMsgIsControlled":
                                        callMsgPolicy.setPolicyEnabled(callMsgBundle.getBoolean(callMsgKey));
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(callMsgKey);
                                        break;
                                }
                            }
                        } else {
                            callMsgPolicy = null;
                        }
                    }
                    deviceOwnerPolicy.setMessagingPolicy(callMsgPolicy);
                    break;
                }

                // Passes true, the device-owner counterpart of the false used for
                // poCertificatePolicy.
                case "doCertificatePolicy":
                    Bundle doCertificateBundle = doPolicyBundle.getBundle(key);
                    deviceOwnerPolicy.setCertificatePolicy(
                                        CertificateManagementParser.
                                        extractCertificateManagementPolicy(doCertificateBundle, true));
                    break;

                case "doDeviceAccountPolicy":
                    Bundle deviceAccountBundle = doPolicyBundle.getBundle(key);
                    if (deviceAccountBundle != null) {
                        deviceOwnerPolicy.setDeviceAccountPolicy(
                                ReflectionUtils.extractDeviceAccountPolicy(deviceAccountBundle));
                    }
                    break;
                // Each FOTA switch is a boolean copied as it is. doFotaUpdateIsControlled is
                // mandatory; without it null is stored and error 12001 is recorded.
                case "doFotaUpdate": {
                    Bundle doFotaUpdateBundle = doPolicyBundle.getBundle(key);
                    KpuLog.logInfo("FirmwareUpgradePolicyParser", "@extractFirmwareUpgradeRestrictionBundle", false);
                    FirmwareUpgradePolicy firmwareUpgradePolicy = null;
                    if (doFotaUpdateBundle == null) {
                        KpuLog.logInfo("FirmwareUpgradePolicyParser",
                                "@extractFirmwareUpgradeRestrictionBundle - null bundle!", false);
                    } else {
                        firmwareUpgradePolicy = new FirmwareUpgradePolicy();
                        Set<String> fotaKeys = doFotaUpdateBundle.keySet();
                        HashSet fotaMandatoryKeys = androidx.activity.b_2.hashSetOf("doFotaUpdateIsControlled");
                        if (!getInstance().isMandatoryKeyMissing(fotaKeys, fotaMandatoryKeys)) {
                            for (String fotaKey : fotaKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                KpuLog.logInfo("FirmwareUpgradePolicyParser",
                                        "@extractFirmwareUpgradeRestrictionBundle - parsing key : " + fotaKey, false);
                                switch (fotaKey) {
                                    case "doFotaUpdateAutoUpdate":
                                        firmwareUpgradePolicy.setAllowFotaAutoUpdate(doFotaUpdateBundle.getBoolean(fotaKey));
                                        break;
                                    case "doFotaUpdateIsControlled":
                                        firmwareUpgradePolicy.setPolicyEnabled(doFotaUpdateBundle.getBoolean(fotaKey));
                                        break;
                                    case "doFotaUpdateOTA":
                                        firmwareUpgradePolicy.setAllowFotaOtaUpdate(doFotaUpdateBundle.getBoolean(fotaKey));
                                        break;
                                    case "doFotaUpdateInstallLaunchClient":
                                        firmwareUpgradePolicy.setEnableFotaUpdateInstallLaunchClient(
                                                doFotaUpdateBundle.getBoolean(fotaKey));
                                        break;
                                    case "doFotaUpdateRecoveryMode":
                                        firmwareUpgradePolicy.setAllowFotaRecoveryModeUpdate(doFotaUpdateBundle.getBoolean(fotaKey));
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(fotaKey);
                                        break;
                                }
                            }
                        } else {
                            firmwareUpgradePolicy = null;
                        }
                    }
                    deviceOwnerPolicy.setFirmwareUpgradePolicy(firmwareUpgradePolicy);
                    break;
                }
                case "doRestrictions":
                    Bundle doRestrictionsBundle = doPolicyBundle.getBundle(key);
                    deviceOwnerPolicy.setRestrictionPolicy(
                            ReflectionUtils.extractRestrictionPolicy(
                                    doRestrictionsBundle, true));
                    break;
                // doSettingsIsControlled is mandatory. Screen brightness and the lock-screen
                // shortcut are read as strings; every other direct setting is read as a boolean.
                case "doSettings": {
                    Bundle doSettingsBundle = doPolicyBundle.getBundle(key);
                    KpuLog.logInfo("SettingsPolicyParser", "@extractSettingsBundle", false);
                    SettingsPolicy settingsPolicy;
                    if (doSettingsBundle == null) {
                        KpuLog.logInfo("SettingsPolicyParser", "@extractSettingsBundle - null bundle!", false);
                        settingsPolicy = null;
                    } else {
                        settingsPolicy = new SettingsPolicy();
                        Set<String> settingsKeys = doSettingsBundle.keySet();
                        HashSet settingsMandatoryKeys = androidx.activity.b_2.hashSetOf("doSettingsIsControlled");
                        if (!getInstance().isMandatoryKeyMissing(settingsKeys, settingsMandatoryKeys)) {
                            for (String settingsKey : settingsKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                androidx.activity.b_2.logInfoValue("@extractSettingsBundle - parsing key : ", settingsKey,
                                        "SettingsPolicyParser", false);
                                switch (settingsKey) {
                                    case "doSettingsHideLockScreen":
                                        settingsPolicy.setLockScreenState(doSettingsBundle.getBoolean(settingsKey));
                                        break;
                                    case "doSettingsNoBatteryMode":
                                        settingsPolicy.setNoBatteryMode(doSettingsBundle.getBoolean(settingsKey));
                                        break;
                                    case "doSettingsScreenBrightness":
                                        settingsPolicy.setScreenBrightnessLevel(doSettingsBundle.getString(settingsKey));
                                        break;
                                    case "doSettingsIsControlled":
                                        settingsPolicy.setPolicyEnabled(doSettingsBundle.getBoolean(settingsKey));
                                        break;
                                    case "doSettingsHideLanguage":
                                        settingsPolicy.setLanguageState(doSettingsBundle.getBoolean(settingsKey));
                                        break;
                                    case "doSettingsSystemLocale": {
                                        Bundle systemLocaleBundle = doSettingsBundle.getBundle(settingsKey);
                                        if (systemLocaleBundle != null) {
                                            SystemLocale.Builder localeBuilder = new SystemLocale.Builder();
                                            String language = null;
                                            String country = null;
                                            for (String localeKey : systemLocaleBundle.keySet()) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                if (localeKey.equals("doSettingsSystemLocaleLanguage")) {
                                                    language = systemLocaleBundle.getString(localeKey);
                                                } else if (localeKey.equals("doSettingsSystemLocaleCountry")) {
                                                    country = systemLocaleBundle.getString(localeKey);
                                                } else {
                                                    getInstance().addUnknownKeyError(localeKey);
                                                }
                                            }
                                            // Built when either part is non-empty, so language
                                            // "en" with no country yields locale info of ("en",
                                            // null). When both are empty, the system locale is
                                            // left unset.
                                            if (!TextUtils.isEmpty(language) || !TextUtils.isEmpty(country)) {
                                                localeBuilder.systemLocaleInfo(language, country);
                                                settingsPolicy.setSystemLocale(localeBuilder.build());
                                            }
                                        } else {
                                            KpuLog.logInfo("SettingsPolicyParser",
                                                    "@extractSystemLocaleBundle - system locale Bundle is null",
                                                    false);
                                        }
                                        break;
                                    }
                                    case "doSettingsHideDeveloper":
                                        settingsPolicy.setDeveloperState(doSettingsBundle.getBoolean(settingsKey));
                                        break;
                                    case "doSettingsInputMethod": {
                                        Bundle inputMethodBundle = doSettingsBundle.getBundle(settingsKey);
                                        if (inputMethodBundle != null) {
                                            InputMethod.Builder inputMethodBuilder = new InputMethod.Builder();
                                            String inputMethodPackageName = null;
                                            for (String inputMethodKey : inputMethodBundle.keySet()) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                if (inputMethodKey.equals("doSettingsInputMethodPackageName")) {
                                                    inputMethodPackageName = inputMethodBundle.getString(inputMethodKey);
                                                } else {
                                                    getInstance().addUnknownKeyError(inputMethodKey);
                                                }
                                            }
                                            // Built and set whenever the sub-bundle exists, even
                                            // with no package name, in which case inputMethodInfo
                                            // receives null.
                                            inputMethodBuilder.inputMethodInfo(inputMethodPackageName);
                                            settingsPolicy.setInputMethod(inputMethodBuilder.build());
                                        } else {
                                            KpuLog.logInfo("SettingsPolicyParser",
                                                    "@extractInputMethodBundle - input method Bundle is null",
                                                    false);
                                        }
                                        break;
                                    }
                                    case "doSettingsPowerOFF":
                                        settingsPolicy.setEnableAutoPowerOff(doSettingsBundle.getBoolean(settingsKey));
                                        break;
                                    case "doSettingsPowerSavings": {
                                        Bundle powerSavingBundle = doSettingsBundle.getBundle(settingsKey);
                                        if (powerSavingBundle != null) {
                                            PowerSaving.Builder powerSavingBuilder = new PowerSaving.Builder();
                                            // Each flag starts at FALSE, so a key left out reads
                                            // as off. The builder is fed and the result set after
                                            // every key, so the final PowerSaving reflects all
                                            // keys read. An empty sub-bundle never reaches the
                                            // setter, and the policy keeps no power-saving mode.
                                            Boolean isEnabled = Boolean.FALSE;
                                            Boolean limitCpu = Boolean.FALSE;
                                            Boolean reduceBrightness = Boolean.FALSE;
                                            for (String powerSavingKey : powerSavingBundle.keySet()) {
                                                if (getInstance().hasError()) {
                                                    break;
                                                }
                                                switch (powerSavingKey) {
                                                    case "doSettingsPowerSavingIsEnabled":
                                                        isEnabled = powerSavingBundle.getBoolean(powerSavingKey);
                                                        break;
                                                    case "doSettingsPowerSavingReduceBrightness":
                                                        reduceBrightness = powerSavingBundle.getBoolean(powerSavingKey);
                                                        break;
                                                    case "doSettingsPowerSavingLimitCPU":
                                                        limitCpu = powerSavingBundle.getBoolean(powerSavingKey);
                                                        break;
                                                    default:
                                                        getInstance().addUnknownKeyError(powerSavingKey);
                                                        break;
                                                }
                                                powerSavingBuilder.powerSavingInfo(isEnabled, limitCpu, reduceBrightness);
                                                settingsPolicy.setPowerSavingMode(powerSavingBuilder.build());
                                            }
                                        } else {
                                            KpuLog.logInfo("SettingsPolicyParser",
                                                    "@extractPowerSavingBundle - input method Bundle is null",
                                                    false);
                                        }
                                        break;
                                    }
                                    case "doSettingsMobileDataEnable":
                                        settingsPolicy.setMobileDataEnabled(doSettingsBundle.getBoolean(settingsKey));
                                        break;
                                    case "doSettingsHideBackUpAndReset":
                                        settingsPolicy.setBackUpAndResetState(doSettingsBundle.getBoolean(settingsKey));
                                        break;
                                    case "doSettingsAutoStartUp":
                                        settingsPolicy.setForceAutoStartUp(doSettingsBundle.getBoolean(settingsKey));
                                        break;
                                    case "doSettingsHideAirplaneMode":
                                        settingsPolicy.setAirplaneModeState(doSettingsBundle.getBoolean(settingsKey));
                                        break;
                                    case "doSettingsHideBluetooth":
                                        settingsPolicy.setBluetoothState(doSettingsBundle.getBoolean(settingsKey));
                                        break;
                                    case "doSettingsHideWiFi":
                                        settingsPolicy.setWiFiState(doSettingsBundle.getBoolean(settingsKey));
                                        break;
                                    case "doSettingsLockScreenShortcut":
                                        settingsPolicy.setEnableLockscreenShortcut(doSettingsBundle.getString(settingsKey));
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(settingsKey);
                                        break;
                                }
                            }
                        } else {
                            settingsPolicy = null;
                        }
                    }
                    deviceOwnerPolicy.setSettingsPolicy(settingsPolicy);
                    break;
                }
                case "doDeviceAdminPolicies":
                    Bundle doDeviceAdminBundle = doPolicyBundle.getBundle(key);
                    deviceOwnerPolicy.setDeviceAdminWhitelistPolicy(
                            ReflectionUtils.extractDeviceAdminPolicy(
                                    doDeviceAdminBundle, true));
                    break;
                // No mandatory key here: any non-null bundle yields a PeripheralPolicy, and
                // doPeripheralConfigurationPolicyIsControlled is the only key accepted.
                case "doPeripheralConfigurationPolicy": {
                    Bundle doPeripheralConfigurationBundle = doPolicyBundle.getBundle(key);
                    KpuLog.logInfo("PeripheralPolicyParser", "@extractPeripheralBundle", false);
                    PeripheralPolicy peripheralPolicy;
                    if (doPeripheralConfigurationBundle != null) {
                        peripheralPolicy = new PeripheralPolicy();
                        for (String peripheralKey : doPeripheralConfigurationBundle.keySet()) {
                            if (getInstance().hasError()) {
                                break;
                            }
                            KpuLog.logInfo("PeripheralPolicyParser",
                                    "@extractDeviceAccountPolicy - parsing key : " + peripheralKey, false);
                            if (peripheralKey.equals("doPeripheralConfigurationPolicyIsControlled")) {
                                peripheralPolicy.setPolicyEnabled(doPeripheralConfigurationBundle.getBoolean(peripheralKey));
                            } else {
                                getInstance().addUnknownKeyError(peripheralKey);
                            }
                        }
                    } else {
                        KpuLog.logInfo("PeripheralPolicyParser", "@extractPeripheralBundle - null bundle!", false);
                        peripheralPolicy = null;
                    }
                    deviceOwnerPolicy.setPeripheralPolicy(peripheralPolicy);
                    break;
                }
                case "doPasswordPolicy":
                    Bundle doPasswordPolicyBundle = doPolicyBundle.getBundle(key);
                    deviceOwnerPolicy.setPasswordPolicy(
                            ReflectionUtils.extractPasswordPolicy(
                                         doPasswordPolicyBundle, true));
                    break;
                case "doClientCertificatePolicy":
                    Bundle doClientCertBundle = doPolicyBundle.getBundle(key);
                    deviceOwnerPolicy.setClientCertificateManagementPolicyCertificatePolicy(
                            ReflectionUtils.extractClientCertificatePolicy(
                                         doClientCertBundle, true));
                    break;
                case "doFirewallPolicy":
                    Bundle doFirewallBundle = doPolicyBundle.getBundle(key);
                    deviceOwnerPolicy.setFirewallPolicy(
                                        FirewallPolicyParser.
                                        parseFirewallPolicy(doFirewallBundle, true));
                    break;
                case "doDevControlKeyMapping":
                    Bundle keyMappingBundle = doPolicyBundle.getBundle(key);
                    deviceOwnerPolicy.setKeyMappingPolicy(ReflectionUtils.extractKeyMappingPolicy(keyMappingBundle, true));
                    break;
                case "doAppMgmt":
                    Bundle doAppMgmtBundle = doPolicyBundle.getBundle(key);
                    deviceOwnerPolicy.setApplicationPolicy(
                                        ApplicationPolicyParser.
                                        extractApplicationPolicy(doAppMgmtBundle, true));
                    break;
                case "doZTNAPolicy":
                    Bundle doZTNAPolicy = doPolicyBundle.getBundle(key);
                    deviceOwnerPolicy.setZtnaPolicy(
                                        ZTNAPolicyParser.
                                        extractZTNAPolicy(doZTNAPolicy, true));
                    break;
                case "doNPA":
                    Bundle doNPABundle = doPolicyBundle.getBundle(key);
                    deviceOwnerPolicy.setNPAPolicy(
                                        NPAPolicyParser.
                                        extractNPAPolicy(doNPABundle, true));
                    break;
                case "doDualDar":
                    Bundle doDualDarBundle = doPolicyBundle.getBundle(key);
                    deviceOwnerPolicy.setDualDARPolicy(DualDARPolicyParser
                                        .parseDualDARPolicy(doDualDarBundle, true));
                    break;
                case "doAdvancedRestrictions":
                    Bundle doAdvanceRestrictionBundle = doPolicyBundle.getBundle(key);
                    deviceOwnerPolicy.setAdvancedRestrictionPolicy(
                                        AdvancedRestrictionPolicyParser
                                        .extractAdvRestrictionPolicy(doAdvanceRestrictionBundle, true));
                    break;
                case "doVpnPolicy":
                    Bundle vpnPolBundle = doPolicyBundle.getBundle(key);
                    deviceOwnerPolicy.setVpnPolicy(ReflectionUtils.extractVpnPolicy(vpnPolBundle, true));
                    break;
                case "doAuditLog":
                    Bundle doAuditLogBundle = doPolicyBundle.getBundle(key);
                    if (doAuditLogBundle != null) {
                        deviceOwnerPolicy.setAuditLogPolicy(
                                AuditLogPolicyParser.extractAuditLogPolicy(doAuditLogBundle));
                    }
                    break;
                // The only key that can make this method return a policy. Unless it is true, the
                // method returns null after the loop.
                case "doPoliciesIsControlled":
                    deviceOwnerPolicy.setEnabled(doPolicyBundle.getBoolean(key));
                    break;
                case "doUcmPolicy":
                    Bundle ucmPolicyBundle = doPolicyBundle.getBundle(key);
                    deviceOwnerPolicy.setUcmPolicy(ReflectionUtils.extractUcmPolicy(ucmPolicyBundle, true));
                    break;
                // doDexIsControlled is mandatory for this bundle, and doDexAllowConnection is
                // mandatory for the optional doDexControls sub-bundle. A null doDexControls
                // sub-bundle is only logged.
                case "doDexPolicies": {
                    Bundle doDexPolicies = doPolicyBundle.getBundle(key);
                    KpuLog.logInfo("BribeRexParser", "@extractBribeRex", false);
                    BribeRex bribeRex;
                    if (doDexPolicies == null) {
                        KpuLog.logInfo("BribeRexParser", "@extractBribeRex - null bundle!", false);
                        bribeRex = null;
                    } else {
                        bribeRex = new BribeRex();
                        Set<String> dexKeys = doDexPolicies.keySet();
                        HashSet dexMandatoryKeys = androidx.activity.b_2.hashSetOf("doDexIsControlled");
                        if (!getInstance().isMandatoryKeyMissing(dexKeys, dexMandatoryKeys)) {
                            for (String dexKey : dexKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                androidx.activity.b_2.logInfoValue("@extractBribeRex - parsing key : ", dexKey, "BribeRexParser",
                                        false);
                                switch (dexKey) {
                                    case "doDexIsControlled":
                                        bribeRex.setPolicyEnabled(doDexPolicies.getBoolean(dexKey));
                                        break;
                                    case "doDexControls": {
                                        Bundle dexControlBundle = doDexPolicies.getBundle(dexKey);
                                        if (dexControlBundle != null) {
                                            Set<String> dexControlKeys = dexControlBundle.keySet();
                                            HashSet dexControlMandatoryKeys = androidx.activity.b_2.hashSetOf("doDexAllowConnection");
                                            // A missing doDexAllowConnection records error 12001
                                            // but, unlike the outer check, leaves bribeRex in
                                            // place. The error then makes the whole device-owner
                                            // policy null.
                                            if (!getInstance().isMandatoryKeyMissing(dexControlKeys, dexControlMandatoryKeys)) {
                                                for (String dexControlKey : dexControlKeys) {
                                                    if (getInstance().hasError()) {
                                                        break;
                                                    }
                                                    androidx.activity.b_2.logInfoValue("@extractBribeRex control bundle - parsing key : ",
                                                            dexControlKey, "BribeRexParser", false);
                                                    switch (dexControlKey) {
                                                        case "doDexDisablePackages":
                                                            bribeRex.setDisablePackagesList(dexControlBundle.getString(dexControlKey));
                                                            break;
                                                        case "doDexAllowConnection":
                                                            bribeRex.setDexConnectionEnabled(dexControlBundle.getBoolean(dexControlKey));
                                                            break;
                                                        case "doDexEnforceEthernet":
                                                            bribeRex.setEnforceEthernet(dexControlBundle.getBoolean(dexControlKey));
                                                            break;
                                                        case "doDexEnforcevMAC":
                                                            bribeRex.setEnforceVMac(dexControlBundle.getBoolean(dexControlKey));
                                                            break;
                                                        default:
                                                            getInstance().addUnknownKeyError(dexControlKey);
                                                            break;
                                                    }
                                                }
                                            }
                                        } else {
                                            KpuLog.logInfo("BribeRexParser", "@extractBribeRex - controlBundle is null",
                                                    false);
                                        }
                                        break;
                                    }
                                    case "doDexIsCustomized":
                                        bribeRex.setDexCustomizationEnabled(doDexPolicies.getBoolean(dexKey));
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(dexKey);
                                        break;
                                }
                            }
                        } else {
                            bribeRex = null;
                        }
                    }
                    deviceOwnerPolicy.setBribeRex(bribeRex);
                    break;
                }
                // doDeviceCustomizationIsControlled is the only key accepted and is mandatory.
                // This result is what the top-level profileDeviceCustomization profile is attached
                // to after the main loop.
                case "doDeviceCustomizationControls": {
                    Bundle deviceCustomizationBundle = doPolicyBundle.getBundle(key);
                    KpuLog.logInfo("DeviceCustomizationPolicyParser", "@extractDeviceCustomizationPolicyPolicy", false);
                    DeviceCustomizationPolicy deviceCustomizationPolicy;
                    if (deviceCustomizationBundle == null) {
                        KpuLog.logInfo("DeviceCustomizationPolicyParser",
                                "@extractDeviceCustomizationPolicy - null bundle!", false);
                        deviceCustomizationPolicy = null;
                    } else {
                        deviceCustomizationPolicy = new DeviceCustomizationPolicy();
                        Set<String> customizationKeys = deviceCustomizationBundle.keySet();
                        HashSet customizationMandatoryKeys = androidx.activity.b_2.hashSetOf("doDeviceCustomizationIsControlled");
                        if (!getInstance().isMandatoryKeyMissing(customizationKeys, customizationMandatoryKeys)) {
                            for (String customizationKey : customizationKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                KpuLog.logInfo("DeviceCustomizationPolicyParser",
                                        "@extractDeviceCustomizationPolicy - parsing key : " + customizationKey, false);
                                if (customizationKey.equals("doDeviceCustomizationIsControlled")) {
                                    deviceCustomizationPolicy.setIsEnabled(deviceCustomizationBundle.getBoolean(customizationKey));
                                } else {
                                    getInstance().addUnknownKeyError(customizationKey);
                                }
                            }
                        } else {
                            deviceCustomizationPolicy = null;
                        }
                    }
                    // Set whether non-null or null; the device-owner branch after the main loop
                    // relies on getDeviceCustomizationPolicy returning this value.
                    deviceOwnerPolicy.setDeviceCustomizationPolicy(deviceCustomizationPolicy);
                    break;
                }
                // Unknown device-owner keys are errors, unlike unknown top-level keys.
                default:
                    addUnknownKeyError(key);
                    break;
            }
        }

        if (hasError()) {
            return null;
        }

        // A disabled policy is discarded even when it parsed cleanly, so doPoliciesIsControlled
        // false behaves like having no doPolicies at all.
        if (deviceOwnerPolicy.getEnabled()) {
            return deviceOwnerPolicy;
        }

        return null;
    }

    /**
     * Writes each recognised dev-control section straight into deviceOwnerPolicy and returns
     * nothing. Errors surface only through errorParams, which extractDeviceOwnerPolicy checks
     * after its own loop. This outer loop has no hasError check, and unknown section keys are
     * recorded with addUnknownKeyError on this instance.
     */
    public final void parseDevControlsBundle(Bundle doDevControlsBundle, DeviceOwnerPolicy deviceOwnerPolicy) {
        for (String key : doDevControlsBundle.keySet()) {
            switch (key) {
                case "doDevControlsWifi": {
                    Bundle wifiBundle = doDevControlsBundle.getBundle(key);
                    KpuLog.logInfo("WifiPolicyParser", "@extractWifiBundle", false);
                    // wifiPolicy stays null both for a null bundle and for a missing
                    // doDevControlsWifiIsControlled; only the second case records an error.
                    WifiPolicy wifiPolicy = null;
                    if (wifiBundle == null) {
                        KpuLog.logInfo("WifiPolicyParser", "@extractWifiBundle - null bundle!", false);
                    } else {
                        WifiPolicy parsedWifiPolicy = new WifiPolicy();
                        // Hotspot SSID and password are collected into a separate WifiApSetting
                        // rather than set on the policy directly.
                        WifiApSetting wifiApSetting = new WifiApSetting();
                        Set<String> wifiKeys = wifiBundle.keySet();
                        HashSet wifiMandatoryKeys = androidx.activity.b_2.hashSetOf("doDevControlsWifiIsControlled");
                        if (!getInstance().isMandatoryKeyMissing(wifiKeys, wifiMandatoryKeys)) {
                            for (String wifiKey : wifiKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                androidx.activity.b_2.logInfoValue("@extractWifiBundle - parsing key : ", wifiKey,
                                        "WifiPolicyParser", false);
                                switch (wifiKey) {
                                    case "doDevControlsWifiIsControlled":
                                        parsedWifiPolicy.setPolicyEnabled(wifiBundle.getBoolean(wifiKey));
                                        break;
                                    case "doDevControlsWifiHotspotPassword":
                                        wifiApSetting.setWifiHotspotPassword(wifiBundle.getString(wifiKey));
                                        break;
                                    case "doDevControlsWifiPasswordToBeVisible":
                                        parsedWifiPolicy.setShowPassword(wifiBundle.getBoolean(wifiKey));
                                        break;
                                    case "doDevControlsWifiBlockNetworkConnection":
                                        parsedWifiPolicy.setBlockNetworkConnection(wifiBundle.getString(wifiKey));
                                        break;
                                    case "doDevControlsWifiHotspotSsid":
                                        wifiApSetting.setWifiHotspotSsid(wifiBundle.getString(wifiKey));
                                        break;
                                    case "doDevControlsWifiStateChange":
                                        parsedWifiPolicy.setStateChange(wifiBundle.getBoolean(wifiKey));
                                        break;
                                    case "doDevControlsWifiOpenConnection":
                                        parsedWifiPolicy.setWifiOpenConnection(wifiBundle.getBoolean(wifiKey));
                                        break;
                                    case "doDevControlsWifiHotspotBlock":
                                        parsedWifiPolicy.setBlockOpenWifiHotspot(wifiBundle.getBoolean(wifiKey));
                                        break;
                                    case "doDevControlsWifiHotspotUserChange":
                                        parsedWifiPolicy.setWifiHotspotUserChange(wifiBundle.getBoolean(wifiKey));
                                        break;
                                    case "doDevControlsWifiMinimumSecurity":
                                        parsedWifiPolicy.setMinimumSecurity(wifiBundle.getString(wifiKey));
                                        break;
                                    case "doDevControlWifiConfiguration":
                                        parsedWifiPolicy.setConfigureWifiNetwork(wifiBundle.getBoolean(wifiKey));
                                        break;
                                    case "doDevControlsWifiAutomaticConnection":
                                        parsedWifiPolicy.setAutoConnection(wifiBundle.getBoolean(wifiKey));
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(wifiKey);
                                        break;
                                }
                            }
                            // the hotspot setting is attached only when an SSID or password was given
                            if (!TextUtils.isEmpty(wifiApSetting.getWifiHotspotSsid())
                                    || !TextUtils.isEmpty(wifiApSetting.getWifiHotspotPassword())) {
                                parsedWifiPolicy.setWifiApSetting(wifiApSetting);
                            }
                            wifiPolicy = parsedWifiPolicy;
                        }
                    }
                    // The Wi-Fi policy is overwritten with null when the bundle is null or
                    // incomplete. The date-time section differs: it leaves its field untouched for
                    // a null bundle.
                    deviceOwnerPolicy.setWifiPolicy(wifiPolicy);
                    break;
                }
                case "doDevControlsBt": {
                    Bundle bluetoothBundle = doDevControlsBundle.getBundle(key);
                    KpuLog.logInfo("BluetoothPolicyParser", "@extractBluetoothBundle", false);
                    BluetoothPolicy bluetoothPolicy = null;
                    if (bluetoothBundle == null) {
                        KpuLog.logInfo("BluetoothPolicyParser", "@extractBluetoothBundle - null bundle!", false);
                    } else {
                        // Built into a separate object and assigned to bluetoothPolicy only after
                        // a successful mandatory-key check, so a failed check stores null.
                        BluetoothPolicy parsedBluetoothPolicy = new BluetoothPolicy();
                        Set<String> bluetoothKeys = bluetoothBundle.keySet();
                        HashSet bluetoothMandatoryKeys = androidx.activity.b_2.hashSetOf("doDevControlsBtIsControlled");
                        if (!getInstance().isMandatoryKeyMissing(bluetoothKeys, bluetoothMandatoryKeys)) {
                            for (String bluetoothKey : bluetoothKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                androidx.activity.b_2.logInfoValue("@extractBluetoothBundle - parsing key : ", bluetoothKey,
                                        "BluetoothPolicyParser", false);
                                switch (bluetoothKey) {
                                    case "doDevControlBtDeviceDiscoverable":
                                        parsedBluetoothPolicy.setBtDeviceDiscoverableMode(bluetoothBundle.getBoolean(bluetoothKey));
                                        break;
                                    case "doDevControlsBtProfiles":
                                        // Profiles and UUID lists are read as string arrays. A
                                        // value sent as a single string reads as null, because
                                        // getStringArray returns null on a type mismatch.
                                        parsedBluetoothPolicy.setBluetoothProfiles(bluetoothBundle.getStringArray(bluetoothKey));
                                        break;
                                    case "doDevControlsBtUUIDRestrictionBlacklist":
                                        parsedBluetoothPolicy.setBtUUIDRestrictionBlacklist(bluetoothBundle.getStringArray(bluetoothKey));
                                        break;
                                    case "doDevControlsBtIsControlled":
                                        parsedBluetoothPolicy.setPolicyEnabled(bluetoothBundle.getBoolean(bluetoothKey));
                                        break;
                                    case "doDevControlsBtUUIDRestrictionWhitelist":
                                        parsedBluetoothPolicy.setBtUUIDRestrictionWhitelist(bluetoothBundle.getStringArray(bluetoothKey));
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(bluetoothKey);
                                        break;
                                }
                            }
                            bluetoothPolicy = parsedBluetoothPolicy;
                        }
                    }
                    deviceOwnerPolicy.setBluetoothPolicy(bluetoothPolicy);
                    break;
                }
                case "doDevControlsAdvancedWifi": {
                    Bundle advancedWifiBundle = doDevControlsBundle.getBundle(key);
                    KpuLog.logInfo("AdvancedWifiPolicyParser", "@extractAdvancedWifiBundle", false);
                    AdvancedWifiPolicy advancedWifiPolicy = null;
                    if (advancedWifiBundle == null) {
                        KpuLog.logInfo("AdvancedWifiPolicyParser", "@AdvancedextractWifiBundle - null bundle!", false);
                    } else {
                        // doDevControlsAdvancedWifiIsControlled is both the mandatory key and the
                        // only key accepted.
                        AdvancedWifiPolicy parsedAdvancedWifiPolicy = new AdvancedWifiPolicy();
                        Set<String> advancedWifiKeys = advancedWifiBundle.keySet();
                        HashSet advancedWifiMandatoryKeys = androidx.activity.b_2.hashSetOf("doDevControlsAdvancedWifiIsControlled");
                        if (!getInstance().isMandatoryKeyMissing(advancedWifiKeys, advancedWifiMandatoryKeys)) {
                            for (String advancedWifiKey : advancedWifiKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                KpuLog.logInfo("AdvancedWifiPolicyParser",
                                        "@extractAdvancedWifiBundle - parsing key : " + advancedWifiKey, false);
                                if (advancedWifiKey.equals("doDevControlsAdvancedWifiIsControlled")) {
                                    parsedAdvancedWifiPolicy.setPolicyEnabled(advancedWifiBundle.getBoolean(advancedWifiKey));
                                } else {
                                    getInstance().addUnknownKeyError(advancedWifiKey);
                                }
                            }
                            advancedWifiPolicy = parsedAdvancedWifiPolicy;
                        }
                    }
                    deviceOwnerPolicy.setAdvancedWifiPolicy(advancedWifiPolicy);
                    break;
                }
                // doDevControlsBannerIsControlled is mandatory. The message is kept as given, or
                // stays null when doDevControlsBannerMessage is absent.
                case "doDevControlsBanner": {
                    Bundle bannerBundle = doDevControlsBundle.getBundle(key);
                    KpuLog.logInfo("BannerPolicyParser", "@extractBannerBundle", false);
                    BannerPolicy bannerPolicy = null;
                    if (bannerBundle == null) {
                        KpuLog.logInfo("BannerPolicyParser", "@extractBannerBundle - null bundle!", false);
                    } else {
                        BannerPolicy parsedBannerPolicy = new BannerPolicy();
                        Set<String> bannerKeys = bannerBundle.keySet();
                        HashSet bannerMandatoryKeys = androidx.activity.b_2.hashSetOf("doDevControlsBannerIsControlled");
                        if (!getInstance().isMandatoryKeyMissing(bannerKeys, bannerMandatoryKeys)) {
                            for (String bannerKey : bannerKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                KpuLog.logInfo("BannerPolicyParser", "@extractCallMsgBundle - parsing key : " + bannerKey, false);
                                if (bannerKey.equals("doDevControlsBannerIsControlled")) {
                                    parsedBannerPolicy.setPolicyEnabled(bannerBundle.getBoolean(bannerKey));
                                } else if (bannerKey.equals("doDevControlsBannerMessage")) {
                                    parsedBannerPolicy.setBannerMessage(bannerBundle.getString(bannerKey));
                                } else {
                                    getInstance().addUnknownKeyError(bannerKey);
                                }
                            }
                            bannerPolicy = parsedBannerPolicy;
                        }
                    }
                    deviceOwnerPolicy.setBannerPolicy(bannerPolicy);
                    break;
                }
                case "doDevControlKeyMapping": {
                    // key mapping under dev controls is accepted only for schema versions below 12.1.0
                    int schemaComparison = 0;
                    // schemaComparison < 0 is required. A null schemaVersion leaves it at 0, so
                    // the key is then reported as unknown, as it is for any version where
                    // compareVersions returns 0 or more. The same key at the doPolicies level is
                    // parsed with no schema check.
                    if (schemaVersion != null) {
                        schemaComparison = KnoxUtils.compareVersions(schemaVersion, "12.1.0");
                    }
                    if (schemaComparison < 0) {
                        Bundle doDevControlKeyMappingBundle = doDevControlsBundle.getBundle(key);
                        deviceOwnerPolicy.setKeyMappingPolicy(
                                ReflectionUtils.extractKeyMappingPolicy(doDevControlKeyMappingBundle, true));
                    } else {
                        addUnknownKeyError(key);
                    }
                    break;
                }
                case "doDevControlsDataRoaming": {
                    Bundle dataRoamingBundle = doDevControlsBundle.getBundle(key);
                    KpuLog.logInfo("RoamingPolicyParser", "@extractRoamingBundle", false);
                    RoamingPolicy roamingPolicy = null;
                    if (dataRoamingBundle == null) {
                        KpuLog.logInfo("RoamingPolicyParser", "@extractRoamingBundle - null bundle!", false);
                    } else {
                        // doDevControlsDataRoamingIsControlled is mandatory. Voice-change, data-on
                        // and data-change switches are booleans copied as given.
                        RoamingPolicy parsedRoamingPolicy = new RoamingPolicy();
                        Set<String> roamingKeys = dataRoamingBundle.keySet();
                        HashSet roamingMandatoryKeys = androidx.activity.b_2.hashSetOf("doDevControlsDataRoamingIsControlled");
                        if (!getInstance().isMandatoryKeyMissing(roamingKeys, roamingMandatoryKeys)) {
                            for (String roamingKey : roamingKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                androidx.activity.b_2.logInfoValue("@extractRoamingBundle - parsing key : ", roamingKey,
                                        "RoamingPolicyParser", false);
                                switch (roamingKey) {
                                    case "doDevControlsVoiceCallUserChange":
                                        parsedRoamingPolicy.setVoiceChange(dataRoamingBundle.getBoolean(roamingKey));
                                        break;
                                    case "doDevControlsDataRoamingIsControlled":
                                        parsedRoamingPolicy.setPolicyEnabled(dataRoamingBundle.getBoolean(roamingKey));
                                        break;
                                    case "doDevControlsDataRoamingTurnOn":
                                        parsedRoamingPolicy.setDataTurnOn(dataRoamingBundle.getBoolean(roamingKey));
                                        break;
                                    case "doDevControlsDataRoamingUserChange":
                                        parsedRoamingPolicy.setDataChange(dataRoamingBundle.getBoolean(roamingKey));
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(roamingKey);
                                        break;
                                }
                            }
                            roamingPolicy = parsedRoamingPolicy;
                        }
                    }
                    deviceOwnerPolicy.setRoamingPolicy(roamingPolicy);
                    break;
                }
                case "doDevControlsNetworkMode": {
                    Bundle networkModeBundle = doDevControlsBundle.getBundle(key);
                    KpuLog.logInfo("NetworkModePolicyParser", "@extractNetworkModePolicy", false);
                    NetworkModePolicy networkModePolicy = null;
                    if (networkModeBundle == null) {
                        KpuLog.logInfo("NetworkModePolicyParser", "@extractNetworkModePolicy - null bundle!", false);
                    } else {
                        NetworkModePolicy parsedNetworkModePolicy = new NetworkModePolicy();
                        Set<String> networkModeKeys = networkModeBundle.keySet();
                        HashSet networkModeMandatoryKeys = androidx.activity.b_2.hashSetOf("doDevControlsNetworkModeIsControlled");
                        if (!getInstance().isMandatoryKeyMissing(networkModeKeys, networkModeMandatoryKeys)) {
                            for (String networkModeKey : networkModeKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                KpuLog.logInfo("NetworkModePolicyParser",
                                        "@extractNetworkModePolicy - parsing key : " + networkModeKey, false);
                                if (networkModeKey.equals("doDevControlsNetworkModeIsControlled")) {
                                    parsedNetworkModePolicy.setPolicyEnabled(networkModeBundle.getBoolean(networkModeKey));
                                } else if (networkModeKey.equals("doDevControlsNetworkModeType")) {
                                    // An empty type string is skipped. Otherwise the string is
                                    // parsed with Long.valueOf, so "9" becomes 9L, while "4G"
                                    // throws NumberFormatException, which is logged and leaves the
                                    // type unset without raising a parse error.
                                    if (!TextUtils.isEmpty(networkModeBundle.getString(networkModeKey))) {
                                        try {
                                            parsedNetworkModePolicy.setNetworkModeType(
                                                    Long.valueOf(networkModeBundle.getString(networkModeKey)));
                                        } catch (NumberFormatException e) {
                                            KpuLog.logError("NetworkModePolicyParser", "Unrecognized value");
                                        }
                                    }
                                } else {
                                    getInstance().addUnknownKeyError(networkModeKey);
                                }
                            }
                            networkModePolicy = parsedNetworkModePolicy;
                        }
                    }
                    deviceOwnerPolicy.setNetworkModePolicy(networkModePolicy);
                    break;
                }
                case "doDevControlsNfc": {
                    Bundle nfcBundle = doDevControlsBundle.getBundle(key);
                    KpuLog.logInfo("NfcPolicyParser", "@extractNfcBundle", false);
                    NfcPolicy nfcPolicy = null;
                    if (nfcBundle == null) {
                        KpuLog.logInfo("NfcPolicyParser", "@extractNfcBundle - null bundle!", false);
                    } else {
                        // doDevControlsNfcIsControlled is mandatory. The user-change and turn-on
                        // switches are booleans copied as given.
                        NfcPolicy parsedNfcPolicy = new NfcPolicy();
                        Set<String> nfcKeys = nfcBundle.keySet();
                        HashSet nfcMandatoryKeys = androidx.activity.b_2.hashSetOf("doDevControlsNfcIsControlled");
                        if (!getInstance().isMandatoryKeyMissing(nfcKeys, nfcMandatoryKeys)) {
                            for (String nfcKey : nfcKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                androidx.activity.b_2.logInfoValue("@extractNfcBundle - parsing key : ", nfcKey, "NfcPolicyParser",
                                        false);
                                switch (nfcKey) {
                                    case "doDevControlsNfcUserChange":
                                        parsedNfcPolicy.setUserChange(nfcBundle.getBoolean(nfcKey));
                                        break;
                                    case "doDevControlsNfcTurnOn":
                                        parsedNfcPolicy.setTurnOn(nfcBundle.getBoolean(nfcKey));
                                        break;
                                    case "doDevControlsNfcIsControlled":
                                        parsedNfcPolicy.setPolicyEnabled(nfcBundle.getBoolean(nfcKey));
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(nfcKey);
                                        break;
                                }
                            }
                            nfcPolicy = parsedNfcPolicy;
                        }
                    }
                    deviceOwnerPolicy.setNfcPolicy(nfcPolicy);
                    break;
                }
                case "doDevControlBatteryOptimization": {
                    Bundle batteryOptimizationBundle = doDevControlsBundle.getBundle(key);
                    KpuLog.logInfo("BatteryOptimizationPolicyParser", "@extractBatteryOptimizationBundle", false);
                    BatteryOptimizationPolicy batteryOptimizationPolicy = null;
                    if (batteryOptimizationBundle == null) {
                        KpuLog.logInfo("BatteryOptimizationPolicyParser",
                                "@extractBatteryOptimizationBundle - null bundle!", false);
                    } else {
                        BatteryOptimizationPolicy parsedBatteryPolicy = new BatteryOptimizationPolicy();
                        Set<String> batteryKeys = batteryOptimizationBundle.keySet();
                        HashSet batteryMandatoryKeys = androidx.activity.b_2.hashSetOf("doDevControlBatteryOptimizationIsControlled");
                        if (!getInstance().isMandatoryKeyMissing(batteryKeys, batteryMandatoryKeys)) {
                            for (String batteryKey : batteryKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                KpuLog.logInfo("BatteryOptimizationPolicyParser",
                                        "@extractBatteryOptimizationBundle - parsing key : " + batteryKey, false);
                                if (batteryKey.equals("doDevControlBatteryOptimizationTimeout")) {
                                    // getInt with 600 as the default returns 600 only when the
                                    // value is not an int. A present integer, including 0, is used
                                    // as sent.
                                    parsedBatteryPolicy.setShutDownTimerLength(batteryOptimizationBundle.getInt(batteryKey, 600));
                                } else if (batteryKey.equals("doDevControlBatteryOptimizationIsControlled")) {
                                    parsedBatteryPolicy.setPolicyEnabled(batteryOptimizationBundle.getBoolean(batteryKey));
                                } else {
                                    getInstance().addUnknownKeyError(batteryKey);
                                }
                            }
                            batteryOptimizationPolicy = parsedBatteryPolicy;
                        }
                    }
                    deviceOwnerPolicy.setBatteryOptimizationPolicy(batteryOptimizationPolicy);
                    break;
                }
                case "doDevControlsApnPolicy": {
                    Bundle doDevControlsApnBundle = doDevControlsBundle.getBundle(key);
                    KpuLog.logInfo("ApnSettingsPolicyParser", "@extractApnSettingsBundle", false);
                    ApnSettingsPolicy apnSettingsPolicy = null;
                    if (doDevControlsApnBundle == null) {
                        KpuLog.logInfo("ApnSettingsPolicyParser", "@extractApnSettingsBundle - null bundle!", false);
                    } else {
                        ApnSettingsPolicy parsedApnPolicy = new ApnSettingsPolicy();
                        Set<String> apnKeys = doDevControlsApnBundle.keySet();
                        // Both doDevControlsApnIsControlled and doDevControlsApnConfigNames must
                        // be present. When both are missing, the error names only the first one
                        // iterated.
                        HashSet<String> apnMandatoryKeys = new HashSet<>();
                        apnMandatoryKeys.add("doDevControlsApnIsControlled");
                        apnMandatoryKeys.add("doDevControlsApnConfigNames");
                        if (!getInstance().isMandatoryKeyMissing(apnKeys, apnMandatoryKeys)) {
                            for (String apnKey : apnKeys) {
                                if (getInstance().hasError()) {
                                    break;
                                }
                                androidx.activity.b_2.logInfoValue("@extractApnSettingsBundle - parsing key : ", apnKey,
                                        "ApnSettingsPolicyParser", false);
                                switch (apnKey) {
                                    case "doDevControlsApnConfigNames": {
                                        String configNames = doDevControlsApnBundle.getString(apnKey);
                                        ArrayList configNameList = new ArrayList<>();
                                        // An empty or missing names string gives an empty list
                                        // instead of null; otherwise splitToArrayList produces the
                                        // list.
                                        if (!TextUtils.isEmpty(configNames)) {
                                            configNameList = KnoxUtils.splitToArrayList(configNames);
                                        }
                                        parsedApnPolicy.setConfigNames(configNameList);
                                        break;
                                    }
                                    case "doDevControlsApnIsControlled":
                                        parsedApnPolicy.setPolicyEnabled(doDevControlsApnBundle.getBoolean(apnKey));
                                        break;
                                    case "doDevControlsApnAllowChange":
                                        parsedApnPolicy.setApnAllowChange(doDevControlsApnBundle.getBoolean(apnKey));
                                        break;
                                    default:
                                        getInstance().addUnknownKeyError(apnKey);
                                        break;
                                }
                            }
                            // Assigned only after the mandatory check passes. A missing key
                            // therefore stores null, as in the other dev-control sections.
                            apnSettingsPolicy = parsedApnPolicy;
                        }
                    }
                    deviceOwnerPolicy.setApnSettingsPolicy(apnSettingsPolicy);
                    break;
                }
                default:
                    addUnknownKeyError(key);
                    break;
            }
        }
    }

    /**
     * Records error 12003 naming the key and replaces any earlier error. It does not throw or stop
     * parsing itself; the loops notice the error through hasError.
     */
    public final void addUnknownKeyError(String key) {
        KpuLog.logInfo(TAG, "@addUnknownKeyError -> ".concat(key), false);
        String errorDesc = DeviceState.getContext().getResources().getString(R.string.unknown_keys_description, key);
        // The report category is profileName, the same one used by the 12001 and 12002 errors.
        this.errorParams = new ErrorParams.Builder("profileName", errorDesc)
                .code(12003)
                .build();
    }
}
