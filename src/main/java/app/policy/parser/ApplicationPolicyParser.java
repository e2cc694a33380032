/*
 * Turns application-management settings delivered as an Android Bundle into policy model objects.
 * extractApplicationPolicy walks the top-level keys, copies each recognized value into an
 * ApplicationPolicy, and descends into a nested Bundle for app updates. The two list extractors
 * turn arrays of Bundles into SDK-access entries and special-permission entries. All three share
 * the error state of the ManagedConfigParser instance returned by getInstance. They report unknown
 * keys to it and stop reading as soon as it reports an error, returning whatever was built so far.
 */
package app.policy.parser;

import android.os.Bundle;
import android.os.Parcelable;

import app.kpu.util.KpuLog;

import com.samsung.android.knox.kpu.agent.policy.model.application.AppUpdate;
import com.samsung.android.knox.kpu.agent.policy.model.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.application.AuthorizeSDKAccess;
import com.samsung.android.knox.kpu.agent.policy.model.application.SpecialPermission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds only static helpers and is declared abstract, so it is never instantiated.
 */
public abstract class ApplicationPolicyParser {

    /**
     * Returns null for a null bundle, or when the control key for the chosen mode is reported
     * missing. Otherwise it returns a policy, which may be only partly filled if the shared error
     * flag is raised midway. Keys absent from the bundle leave the model's own defaults untouched.
     */
    public static ApplicationPolicy extractApplicationPolicy(/* @Nullable */ final Bundle bundle, boolean isDO) {
        KpuLog.logInfo(TAG, "@extractApplicationPolicy", false);
        Bundle appUpdateBundle;

        if (bundle == null) {
            KpuLog.logInfo(TAG, "@extractApplicationPolicy - null bundle!", false);
            return null;
        }

        ApplicationPolicy applicationPolicy = new ApplicationPolicy();
        // The required-key set holds exactly one name: {"doAppMgmtIsControlled"} when isDO is
        // true, otherwise {"poAppMgmtIsControlled"}.
        HashSet<String> appMgmtIsConfigured = new HashSet<>();
        //If Doapp mgmt is defined then add only doappmgmtIsControlled
        if (isDO) {
            appMgmtIsConfigured.add("doAppMgmtIsControlled");
        } else {
            appMgmtIsConfigured.add("poAppMgmtIsControlled");
        }
        // The mandatory check runs before any key is parsed, so a rejected bundle yields null with
        // no setter called.
        if (ManagedConfigParser.getInstance().isMandatoryKeyMissing(bundle.keySet(), appMgmtIsConfigured)){
            return null;
        }

        for (String key : bundle.keySet()) {
            // Checked at the top of each iteration, so an unknown key recorded on one pass can end
            // the loop on the next if it makes the shared parser report an error.
            if (ManagedConfigParser.getInstance().hasError()) {
                break;
            }
            KpuLog.logInfo(TAG, "@extractApplicationPolicy - parsing key : " + key, false);
            // Both prefixes are accepted here whatever isDO is. When a do variant and a po variant
            // of the same setting are both present, whichever is visited later overwrites the
            // earlier value. For a value of another type, getBoolean yields false and getString
            // yields null.
            switch (key) {
                case "doAppMgmtIsControlled":
                case "poAppMgmtIsControlled":
                    applicationPolicy.setEnabled(bundle.getBoolean(key));
                    break;

                case "doAppMgmtAddApplicationsToAccessSdkControlled":
                case "poAppMgmtAddApplicationsToAccessSdkControlled":
                    applicationPolicy.setEnableAccessSDK(bundle.getBoolean(key));
                    break;

                case "doAppMgmtWhitelistAppByName":
                case "poAppMgmtWhitelistAppByName":
                    applicationPolicy.setAppPackagesToWhitelist(bundle.getString(key));
                    break;

                case "doAppMgmtWhitelistAppBySignature":
                case "poAppMgmtWhitelistAppBySignature":
                    applicationPolicy.setAppSignaturesToWhitelist(bundle.getString(key));
                    break;

                case "doAppMgmtBlacklistAppByName":
                case "poAppMgmtBlacklistAppByName":
                    applicationPolicy.setAppPackagesToBlacklist(bundle.getString(key));
                    break;

                case "doAppMgmtBlacklistAppBySignature":
                case "poAppMgmtBlacklistAppBySignature":
                    applicationPolicy.setAppSignaturesToBlacklist(bundle.getString(key));
                    break;

                case "doAppMgmtDisableApp":
                case "poAppMgmtDisableApp":
                    applicationPolicy.setDisableApp(bundle.getString(key));
                    break;

                case "doAppMgmtForceStopBlacklist":
                case "poAppMgmtForceStopBlacklist":
                    applicationPolicy.setForceStopBlacklist(bundle.getString(key));
                    break;

                case "doAppMgmtAutoLaunchApp":
                case "poAppMgmtAutoLaunchApp":
                    applicationPolicy.setAutoLaunchApp(bundle.getString(key));
                    break;

                case "doAppMgmtBatteryWhitelist":
                case "poAppMgmtBatteryWhitelist":
                    applicationPolicy.setBatteryOptWhitelist(bundle.getString(key));
                    break;

                case "doAppMgmtClearDataBlocklist":
                case "poAppMgmtClearDataBlocklist":
                    applicationPolicy.setClearDataBlocklist(bundle.getString(key));
                    break;

                case "doAppMgmtClearCacheBlocklist":
                case "poAppMgmtClearCacheBlocklist":
                    applicationPolicy.setClearCacheBlocklist(bundle.getString(key));
                    break;

                case "doAppMgmtNotificationWhitelist":
                case "poAppMgmtNotificationWhitelist":
                    applicationPolicy.setNotificationsWhitelist(bundle.getString(key));
                    break;

                // From here on several settings have only a do key, and install has only a po key.
                // Their other-prefix spelling falls through to the default branch and is reported
                // as unknown.
                case "doAppMgmtNotificationBlocklist":
                    applicationPolicy.setNotificationsBlocklist(bundle.getString(key));
                    break;

                case "doAppMgmtAllowlistWidget":
                    applicationPolicy.setWidgetWhitelist(bundle.getString(key));
                    break;

                case "doAppMgmtBlocklistWidget":
                    applicationPolicy.setWidgetBlacklist(bundle.getString(key));
                    break;

                case "doAppMgmtHeatManagement":
                    applicationPolicy.setHeatManagementDisabled(bundle.getBoolean(key));
                    break;

                case "doAppMgmtIsPermissionControlled":
                    applicationPolicy.setEnableSpecialPermission(bundle.getBoolean(key));
                    break;

                case "doAppMgmtToAllowUSBDeviceAccessForApps":
                case "poAppMgmtToAllowUSBDeviceAccessForApps":
                    applicationPolicy.setEnableAppUsbDeviceAccess(bundle.getBoolean(key));
                    break;

                case "poAppMgmtInstallApp":
                    applicationPolicy.setInstallApp(bundle.getString(key));
                    break;

                case "doAppMgmtAppUpdates":
                    AppUpdate.APP_UPDATE appUpdate;
                    appUpdateBundle = bundle.getBundle(key);
                    if (appUpdateBundle != null) {
                        AppUpdate.Builder appUpdateBuilder = new AppUpdate.Builder();
                        String packageNames = null;
                        // These defaults are set for each nested bundle. If the type key is absent
                        // or unparsable, the update is built with NONE; if the list key is absent,
                        // the package names stay null.
                        appUpdate = AppUpdate.APP_UPDATE.NONE;
                        Set<String> appUpdateBundleKeySet = appUpdateBundle.keySet();
                        for (String appUpdateBundleKey : appUpdateBundleKeySet) {
                            // The nested loop honors the same shared error flag, so an error also
                            // stops reading the app-update keys. The partly read values are still
                            // built and stored below.
                            if (ManagedConfigParser.getInstance().hasError()) {
                                break;
                            }
                            switch (appUpdateBundleKey) {
                                case "doAppMgmtAppUpdatesDoType":
                                    String appUpdateString = appUpdateBundle.getString(appUpdateBundleKey);
                                    try {
                                        // valueOf needs the exact constant name. A null string
                                        // throws NullPointerException and any other unmatched name
                                        // throws IllegalArgumentException; both are caught, so
                                        // appUpdate keeps NONE. Example: "none" in lower case does
                                        // not match NONE and leaves the default.
                                        appUpdate = AppUpdate.APP_UPDATE.valueOf(appUpdateString);
                                    } catch (IllegalArgumentException | NullPointerException exception) {
                                        KpuLog.logError(TAG, "Unrecognized value");
                                    }
                                    break;
                                case "doAppMgmtAppUpdatesDoList":
                                    packageNames = appUpdateBundle.getString(appUpdateBundleKey);
                                    break;
                                default:
                                    // unknown key, add error to Parser
                                    ManagedConfigParser.getInstance().addUnknownKeyError(appUpdateBundleKey);
                            }
                        }
                        // add to app update constraint
                        appUpdateBuilder.appUpdateInfo(appUpdate, packageNames);
                        // Reached even when the nested bundle is empty, giving an update entry of
                        // NONE with null package names.
                        applicationPolicy.setDoAppUpdate(appUpdateBuilder.build());
                    } else {
                        // A missing or non-Bundle value leaves the policy's app-update entry unset
                        // rather than failing the parse.
                        KpuLog.logInfo(TAG, "@extractAppUpdateBundle - app update Bundle is null", false);
                    }
                    break;

                // Unknown keys are reported but skipped; parsing continues unless the shared error
                // flag is then raised.
                default:
                    // unknown key, add error to Parser
                    ManagedConfigParser.getInstance().addUnknownKeyError(key);
            }
        }
        return applicationPolicy;
    }


    /**
     * Builds one entry per element of the array and returns null for a null array. It also returns
     * null for the whole call if any element is null, discarding entries already built. An element
     * without a scope array is skipped, so the result can be shorter than the input: for three
     * elements where only the first and third carry scopes, a list of two entries is returned.
     */
    public static ArrayList<AuthorizeSDKAccess> extractAuthorizeScopeList(Parcelable[] scopeArray) {
        if (scopeArray != null) {
            ArrayList<AuthorizeSDKAccess> authorizeScopeList = new ArrayList<>();
            for (Parcelable parcelable : scopeArray) {
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }
                // A null element survives the cast and is caught by the check that follows.
                Bundle scopeBundle = (Bundle) parcelable;
                if (scopeBundle == null) {
                    KpuLog.logInfo(TAG, "@extractAuthorizeScope - null bundle!", false);
                    return null;
                }

                // Package name and signature start as empty strings, so an entry whose bundle
                // lacks those keys carries empty strings for them.
                String signature = "", pkgName = "";
                String[] scopes = null;
                AuthorizeSDKAccess.Builder scopeBuilder = new AuthorizeSDKAccess.Builder();
                for (String key : scopeBundle.keySet()) {
                    if (ManagedConfigParser.getInstance().hasError()) {
                        break;
                    }

                    KpuLog.logInfo(TAG, "@extractAuthorizeScope - parsing key : " + key, false);
                    switch (key) {
                        case "profileAppMgmtAddSignatureToAccessSdk":
                            signature = scopeBundle.getString(key);
                            break;
                        case "profileAppMgmtAddPackageNameToAccessSdk":
                            pkgName = scopeBundle.getString(key);
                            break;
                        case "profileAppMgmtAddScopeToAccessSdk":
                            scopes = scopeBundle.getStringArray(key);
                            break;
                        default:
                            // unknown key, add error to Parser
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    }
                }
                // The scope array alone decides whether an entry is kept; a name and signature
                // without scopes are not enough.
                if (scopes != null) {
                    scopeBuilder.authorizeSDKAccess(pkgName, signature, scopes);
                    authorizeScopeList.add(scopeBuilder.build());
                }
            }
            // An empty input array, or one where no element has scopes, yields an empty list
            // rather than null.
            return authorizeScopeList;
        }
        KpuLog.infoFormatted(TAG, "extractAuthorizeScope", "Bundle is null");
        return null;
    }


    /**
     * Mirrors extractAuthorizeScopeList, with a package name and a permission array per element. A
     * null array or any null element gives null, and elements without a permission array are
     * dropped. An error flag raised midway ends the loop with the entries gathered so far.
     */
    public static ArrayList<SpecialPermission> extractSpecialPermissionList(Parcelable[] specialPermissionArray) {
        if (specialPermissionArray != null) {
            ArrayList<SpecialPermission> specialPermissionAppList = new ArrayList<>();
            for (Parcelable parcelable : specialPermissionArray) {
                if (ManagedConfigParser.getInstance().hasError()) {
                    break;
                }
                Bundle specialPermissionBundle = (Bundle) parcelable;
                if (specialPermissionBundle == null) {
                    KpuLog.logInfo(TAG, "@extractSpecialPermissionBundleArray - null bundle!", false);
                    return null;
                }

                SpecialPermission.Builder specialPermissionBuilder = new SpecialPermission.Builder();
                // An element without the component-name key keeps an empty package name but is
                // still added if it has permissions.
                String pkgName = "";
                String[] permissionList = null;
                for (String key : specialPermissionBundle.keySet()) {
                    if (ManagedConfigParser.getInstance().hasError()) {
                        break;
                    }

                    KpuLog.logInfo(TAG, "@extractSpecialPermissionBundleArray - parsing key : " + key, false);
                    switch (key) {
                        case "profileSpecialAccessComponentName":
                            pkgName = specialPermissionBundle.getString(key);
                            break;
                        case "profileSpecialAccessPermission":
                            permissionList = specialPermissionBundle.getStringArray(key);
                            break;
                        default:
                            // unknown key, add error to Parser
                            ManagedConfigParser.getInstance().addUnknownKeyError(key);
                    }
                }
                if (permissionList != null) {
                    specialPermissionBuilder.specialPermission(pkgName, permissionList);
                    specialPermissionAppList.add(specialPermissionBuilder.build());
                }
            }
            return specialPermissionAppList;
        }
        KpuLog.infoFormatted(TAG, "extractSpecialPermissionBundleArray", "Bundle is null");
        return null;
    }

    private static final String TAG = "ApplicationPolicyParser";
}
