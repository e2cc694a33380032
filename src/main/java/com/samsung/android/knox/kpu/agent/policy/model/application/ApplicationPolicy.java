/*
 * Holds one application-management policy as plain values: package lists and signatures as single
 * strings, feature switches as nullable Booleans, SDK-access and special-permission entries as
 * lists, an app-update setting, and a per-package map of USB device configurations. Setters store
 * values as given, and getAPIValue reads a field by its policy key string, where the do- and
 * po-prefixed keys of one setting usually select the same field. maskFields overwrites the
 * identifying values in place, including those inside nested entries, so afterwards the original
 * strings can no longer be read back from this instance.
 */
package com.samsung.android.knox.kpu.agent.policy.model.application;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ApplicationPolicy implements IPolicyModel, Maskable {
    private Boolean mIsEnabled;

    /**
     * Key strings read by getAPIValue's switch; a key without a case there, such as
     * DO_APP_MGMT_IS_CONTROLLED or the AUTHORIZE_SDK_ACCESS_* keys, makes getAPIValue return null.
     */
    public static final String AUTHORIZE_SDK_ACCESS = "profileAppMgmtAddApplicationsToAccessSdk";
    public static final String AUTHORIZE_SDK_ACCESS_PACKAGE_NAME = "profileAppMgmtAddPackageNameToAccessSdk";
    public static final String AUTHORIZE_SDK_ACCESS_PACKAGE_SIGNATURE = "profileAppMgmtAddSignatureToAccessSdk";
    public static final String AUTHORIZE_SDK_ACCESS_SCOPE = "profileAppMgmtAddScopeToAccessSdk";
    public static final String DO_APP_MGMT_AUTO_LAUNCH = "doAppMgmtAutoLaunchApp";
    public static final String DO_APP_MGMT_APP_UPDATES = "doAppMgmtAppUpdates";
    public static final String DO_APP_MGMT_APP_UPDATES_DO_TYPE = "doAppMgmtAppUpdatesDoType";
    public static final String DO_APP_MGMT_APP_UPDATES_DO_LIST = "doAppMgmtAppUpdatesDoList";
    public static final String DO_APP_MGMT_BATTERY_OPT_WHITELIST = "doAppMgmtBatteryWhitelist";
    public static final String DO_APP_MGMT_CLEAR_CACHE_BLOCKLIST = "doAppMgmtClearCacheBlocklist";
    public static final String DO_APP_MGMT_CLEAR_DATA_BLOCKLIST = "doAppMgmtClearDataBlocklist";
    public static final String DO_APP_MGMT_DISABLE_APP = "doAppMgmtDisableApp";
    public static final String DO_APP_MGMT_DISABLE_HEAT_MGMT = "doAppMgmtHeatManagement";
    public static final String DO_APP_MGMT_FORCE_STOP_BLACKLIST = "doAppMgmtForceStopBlacklist";
    public static final String DO_APP_MGMT_NOTIFICATIONS_BLOCKLIST = "doAppMgmtNotificationBlocklist";
    public static final String DO_APP_MGMT_NOTIFICATIONS_WHITELIST = "doAppMgmtNotificationWhitelist";
    public static final String DO_APP_MGMT_BLACKLIST_APP_BY_NAME = "doAppMgmtBlacklistAppByName";
    public static final String DO_APP_MGMT_BLACKLIST_APP_BY_SIGNATURE = "doAppMgmtBlacklistAppBySignature";
    public static final String DO_APP_MGMT_WHITELIST_APP_BY_NAME = "doAppMgmtWhitelistAppByName";
    public static final String DO_APP_MGMT_WHITELIST_APP_BY_SIGNATURE = "doAppMgmtWhitelistAppBySignature";
    public static final String DO_APP_MGMT_IS_ACCESS_SDK_CONTROLLED = "doAppMgmtAddApplicationsToAccessSdkControlled";
    public static final String DO_APP_MGMT_IS_CONTROLLED = "doAppMgmtIsControlled";
    public static final String DO_APP_MGMT_IS_PERMISSION_CONTROLLED = "doAppMgmtIsPermissionControlled";
    public static final String DO_APP_MGMT_ALLOWLIST_WIDGET = "doAppMgmtAllowlistWidget";
    public static final String DO_APP_MGMT_BLOCKLIST_WIDGET = "doAppMgmtBlocklistWidget";
    /**
     * Holds the same string as DO_APP_MGMT_APP_UPDATES, so passing either constant to getAPIValue
     * returns mDoAppUpdate.
     */
    public static final String DO_APP_MGMT_APP_UPDATES_DO = "doAppMgmtAppUpdates";
    public static final String DO_APP_MGMT_ALLOW_USB_ACCESS_FOR_APPS = "doAppMgmtToAllowUSBDeviceAccessForApps";
    public static final String PO_APP_MGMT_AUTO_LAUNCH = "poAppMgmtAutoLaunchApp";
    public static final String PO_APP_MGMT_BATTERY_OPT_WHITELIST = "poAppMgmtBatteryWhitelist";
    public static final String PO_APP_MGMT_CLEAR_CACHE_BLOCKLIST = "poAppMgmtClearCacheBlocklist";
    public static final String PO_APP_MGMT_CLEAR_DATA_BLOCKLIST = "poAppMgmtClearDataBlocklist";
    public static final String PO_APP_MGMT_DISABLE_APP = "poAppMgmtDisableApp";
    public static final String PO_APP_MGMT_FORCE_STOP_BLACKLIST = "poAppMgmtForceStopBlacklist";
    public static final String PO_APP_MGMT_INSTALL_APP = "poAppMgmtInstallApp";
    public static final String PO_APP_MGMT_NOTIFICATIONS_WHITELIST = "poAppMgmtNotificationWhitelist";
    public static final String PO_APP_MGMT_BLACKLIST_APP_BY_NAME = "poAppMgmtBlacklistAppByName";
    public static final String PO_APP_MGMT_BLACKLIST_APP_BY_SIGNATURE = "poAppMgmtBlacklistAppBySignature";
    public static final String PO_APP_MGMT_WHITELIST_APP_BY_NAME = "poAppMgmtWhitelistAppByName";
    public static final String PO_APP_MGMT_WHITELIST_APP_BY_SIGNATURE = "poAppMgmtWhitelistAppBySignature";
    public static final String PO_APP_MGMT_IS_ACCESS_SDK_CONTROLLED = "poAppMgmtAddApplicationsToAccessSdkControlled";
    public static final String PO_APP_MGMT_IS_CONTROLLED = "poAppMgmtIsControlled";
    public static final String PO_APP_MGMT_ALLOW_USB_ACCESS_FOR_APPS = "poAppMgmtToAllowUSBDeviceAccessForApps";
    /**
     * These and the USB keys below name parts of nested entries; of them only
     * SPECIAL_PERMISSION_CONFIGURATIONS has a case in getAPIValue, which returns the whole
     * special-permission list.
     */
    public static final String SPECIAL_PERMISSION_CONFIGURATIONS = "profilePermissionControl";
    public static final String SPECIAL_PERMISSION_CONFIGURATION = "profilePermissionConfiguration";
    public static final String SPECIAL_PERMISSION_CONFIGURATION_PACKAGE = "profileSpecialAccessComponentName";
    public static final String SPECIAL_PERMISSION_CONFIGURATION_TYPE = "profileSpecialAccessPermission";
    public static final String ALLOW_USB_ACCESS_FOR_APPS_PACKAGE_NAME = "profileAllowedUSBDevicesPackageName";
    public static final String ALLOW_USB_ACCESS_FOR_APPS_CONFIGURATIONS = "profileAllowedUSBDevicesConfigurations";
    public static final String USB_DEVICES_CONFIGURATION = "profileAllowedUSBDevicesConfiguration";
    public static final String USB_DEVICE_VENDOR_ID = "profileAllowedUSBDevicesVendorId";
    public static final String USB_DEVICE_PRODUCT_ID = "profileAllowedUSBDevicesProductId";
    /**
     * Each string field from here to mWidgetBlacklist is stored and returned unchanged, and
     * maskFields replaces it with the placeholder only when it is non-empty.
     */
    private String mAutoLaunchApp;
    private String mBatteryOptWhitelist;
    private String mClearCacheBlocklist;
    private String mClearDataBlocklist;
    private String mDisableApp;
    private String mForceStopBlacklist;
    private String mInstallApp;
    private String mNotificationsWhitelist;
    private String mNotificationsBlocklist;
    private String mWhitelistPackageToInstall;
    private String mBlacklistPackageToInstall;
    private String mWhitelistSignatureToInstall;
    private String mBlacklistSignatureToInstall;
    private String mWidgetWhitelist;
    private String mWidgetBlacklist;
    /**
     * Nullable: the is/get accessors turn null into false, but getAPIValue returns
     * mDisableHeatManagement as stored, so a caller can receive null.
     */
    private Boolean mDisableHeatManagement;
    private Boolean mIsAccessSDKEnabled;
    private Boolean mIsSpecialPermissionEnabled;
    private Boolean mEnableAppUsbDeviceAccess;
    /**
     * Either list may be null; maskFields skips a null list and otherwise masks each element in
     * place.
     */
    private List<AuthorizeSDKAccess> mAuthorizeSDKAccess;
    private List<SpecialPermission> mSpecialPermissionList;
    /**
     * maskFields replaces this with a newly built object instead of changing the existing one.
     */
    private AppUpdate mDoAppUpdate;
    /**
     * Starts as an empty map, not null, so the getter and getAPIValue return an empty map until a
     * setter replaces it.
     */
    private Map<String, HashSet<UsbDeviceConfigLocal>> mAppUsbDeviceAccessConfigMap = new HashMap<>();

    @Override
    public boolean isPolicyEnabled() {
        // A flag that was never set (null) counts as disabled.
        return mIsEnabled == null ? false : mIsEnabled.booleanValue();
    }

    public void setEnabled(Boolean enabled) {
        mIsEnabled = enabled;
    }

    public String getAutoLaunchApp() {
        return mAutoLaunchApp;
    }

    public void setAutoLaunchApp(String autoLaunchApp) {
        mAutoLaunchApp = autoLaunchApp;
    }

    public String getBatteryOptWhitelist() {
        return mBatteryOptWhitelist;
    }

    public void setBatteryOptWhitelist(String appPackageList) {
        mBatteryOptWhitelist = appPackageList;
    }

    public String getNotificationsWhitelist() {
        return mNotificationsWhitelist;
    }

    public void setNotificationsWhitelist(String appPackageList) {
        mNotificationsWhitelist = appPackageList;
    }

    public String getNotificationsBlocklist() {
        return mNotificationsBlocklist;
    }

    public void setNotificationsBlocklist(String appPackageList) {
        mNotificationsBlocklist = appPackageList;
    }

    public String getAppPackagesFromWhitelist() {
        return mWhitelistPackageToInstall;
    }

    public void setAppPackagesToWhitelist(String appPackageList) {
        mWhitelistPackageToInstall = appPackageList;
    }

    public String getAppPackagesFromBlacklist() {
        return mBlacklistPackageToInstall;
    }

    public void setAppPackagesToBlacklist(String appPackageList) {
        mBlacklistPackageToInstall = appPackageList;
    }

    public String getAppSignaturesFromWhitelist() {
        return mWhitelistSignatureToInstall;
    }

    public void setAppSignaturesToWhitelist(String appSignatureList) {
        mWhitelistSignatureToInstall = appSignatureList;
    }

    public String getAppSignaturesFromBlacklist() {
        return mBlacklistSignatureToInstall;
    }

    public void setAppSignaturesToBlacklist(String appSignatureList) {
        mBlacklistSignatureToInstall = appSignatureList;
    }

    public String getDisableApp() {
        return mDisableApp;
    }

    public void setDisableApp(String appPackageList) {
        mDisableApp = appPackageList;
    }

    public String getForceStopBlacklist() {
        return mForceStopBlacklist;
    }

    public void setForceStopBlacklist(String appPackageList) {
        mForceStopBlacklist = appPackageList;
    }

    public String getClearCacheBlocklist() {
        return mClearCacheBlocklist;
    }

    public void setClearCacheBlocklist(String appPackageList) {
        mClearCacheBlocklist = appPackageList;
    }

    public String getClearDataBlocklist() {
        return mClearDataBlocklist;
    }

    public boolean getEnableAppUsbDeviceAccess() {
        return mEnableAppUsbDeviceAccess == null ? false : mEnableAppUsbDeviceAccess.booleanValue();
    }

    public void setEnableAppUsbDeviceAccess(Boolean enable) {
        this.mEnableAppUsbDeviceAccess = enable;
    }

    /**
     * Returns the live map, not a copy, so entries the caller adds or removes show up in this
     * policy and in getAPIValue.
     */
    public Map<String, HashSet<UsbDeviceConfigLocal>> getAppUsbDeviceAccessConfigMap() {
        return mAppUsbDeviceAccessConfigMap;
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to it are seen here.
     */
    public void setAppUsbDeviceAccessConfigMap(Map<String, HashSet<UsbDeviceConfigLocal>> accessList) {
        mAppUsbDeviceAccessConfigMap = accessList;
    }

    public void setClearDataBlocklist(String appPackageList) {
        mClearDataBlocklist = appPackageList;
    }

    public String getInstallApp() {
        return mInstallApp;
    }

    public void setInstallApp(String appPackageList) {
        mInstallApp = appPackageList;
    }

    public String getWidgetWhitelist() {
        return mWidgetWhitelist;
    }

    public void setWidgetWhitelist(String appPackageList) {
        mWidgetWhitelist = appPackageList;
    }

    public String getWidgetBlacklist() {
        return mWidgetBlacklist;
    }

    public void setWidgetBlacklist(String appPackageList) {
        mWidgetBlacklist = appPackageList;
    }

    public boolean isHeatManagementDisabled() {
        return mDisableHeatManagement == null ? false : mDisableHeatManagement.booleanValue();
    }

    public void setHeatManagementDisabled(Boolean disabled) {
        mDisableHeatManagement = disabled;
    }

    public boolean isAccessSDKEnabled() {
        return mIsAccessSDKEnabled == null ? false : mIsAccessSDKEnabled.booleanValue();
    }

    public void setEnableAccessSDK(Boolean enable) {
        mIsAccessSDKEnabled = enable;
    }

    /**
     * Returned as stored, possibly null, with no copy.
     */
    public List<AuthorizeSDKAccess> getAuthorizeSDKAccess() {
        return mAuthorizeSDKAccess;
    }

    public void setAuthorizeSdkAccess(List<AuthorizeSDKAccess> list) {
        mAuthorizeSDKAccess = list;
    }

    public void setEnableSpecialPermission(Boolean enable) {
        mIsSpecialPermissionEnabled = enable;
    }

    public boolean isSpecialPermissionEnabled() {
        return mIsSpecialPermissionEnabled == null ? false : mIsSpecialPermissionEnabled.booleanValue();
    }

    public void setSpecialPermissionList(List<SpecialPermission> list) {
        mSpecialPermissionList = list;
    }

    public List<SpecialPermission> getSpecialPermissionList() {
        return mSpecialPermissionList;
    }

    public AppUpdate getDoAppUpdate() {
        return mDoAppUpdate;
    }

    public void setDoAppUpdate(AppUpdate doAppUpdateVal) {
        mDoAppUpdate = doAppUpdateVal;
    }

    /**
     * Finds the key in one String switch and returns the matching field as stored, Booleans not
     * unwrapped. An unknown key matches no case and returns null, and a null key makes the switch
     * throw NullPointerException. Example: DO_APP_MGMT_DISABLE_APP and PO_APP_MGMT_DISABLE_APP
     * both return mDisableApp.
     */
    @Override
    public Object getAPIValue(String key) {
        Object ret = null;
        switch (key) {
            case ApplicationPolicy.PO_APP_MGMT_ALLOW_USB_ACCESS_FOR_APPS:
            case ApplicationPolicy.DO_APP_MGMT_ALLOW_USB_ACCESS_FOR_APPS:
                ret = mAppUsbDeviceAccessConfigMap;
                break;
            case ApplicationPolicy.DO_APP_MGMT_AUTO_LAUNCH:
            case ApplicationPolicy.PO_APP_MGMT_AUTO_LAUNCH:
                ret = mAutoLaunchApp;
                break;
            case ApplicationPolicy.DO_APP_MGMT_BATTERY_OPT_WHITELIST:
            case ApplicationPolicy.PO_APP_MGMT_BATTERY_OPT_WHITELIST:
                ret = mBatteryOptWhitelist;
                break;
            case ApplicationPolicy.DO_APP_MGMT_NOTIFICATIONS_WHITELIST:
            case ApplicationPolicy.PO_APP_MGMT_NOTIFICATIONS_WHITELIST:
                ret = mNotificationsWhitelist;
                break;
            // Only the do- key reads the notifications blocklist; there is no po- constant for it.
            case ApplicationPolicy.DO_APP_MGMT_NOTIFICATIONS_BLOCKLIST:
                ret = mNotificationsBlocklist;
                break;
            case ApplicationPolicy.DO_APP_MGMT_WHITELIST_APP_BY_NAME:
            case ApplicationPolicy.PO_APP_MGMT_WHITELIST_APP_BY_NAME:
                ret = mWhitelistPackageToInstall;
                break;
            case ApplicationPolicy.DO_APP_MGMT_BLACKLIST_APP_BY_NAME:
            case ApplicationPolicy.PO_APP_MGMT_BLACKLIST_APP_BY_NAME:
                ret = mBlacklistPackageToInstall;
                break;
            case ApplicationPolicy.DO_APP_MGMT_WHITELIST_APP_BY_SIGNATURE:
            case ApplicationPolicy.PO_APP_MGMT_WHITELIST_APP_BY_SIGNATURE:
                ret = mWhitelistSignatureToInstall;
                break;
            case ApplicationPolicy.DO_APP_MGMT_BLACKLIST_APP_BY_SIGNATURE:
            case ApplicationPolicy.PO_APP_MGMT_BLACKLIST_APP_BY_SIGNATURE:
                ret = mBlacklistSignatureToInstall;
                break;
            case ApplicationPolicy.DO_APP_MGMT_DISABLE_APP:
            case ApplicationPolicy.PO_APP_MGMT_DISABLE_APP:
                ret = mDisableApp;
                break;
            case ApplicationPolicy.DO_APP_MGMT_FORCE_STOP_BLACKLIST:
            case ApplicationPolicy.PO_APP_MGMT_FORCE_STOP_BLACKLIST:
                ret = mForceStopBlacklist;
                break;
            case ApplicationPolicy.DO_APP_MGMT_CLEAR_CACHE_BLOCKLIST:
            case ApplicationPolicy.PO_APP_MGMT_CLEAR_CACHE_BLOCKLIST:
                ret = mClearCacheBlocklist;
                break;
            case ApplicationPolicy.DO_APP_MGMT_CLEAR_DATA_BLOCKLIST:
            case ApplicationPolicy.PO_APP_MGMT_CLEAR_DATA_BLOCKLIST:
                ret = mClearDataBlocklist;
                break;
            // Widget lists have only do- keys.
            case ApplicationPolicy.DO_APP_MGMT_BLOCKLIST_WIDGET:
                ret = mWidgetBlacklist;
                break;
            case ApplicationPolicy.DO_APP_MGMT_ALLOWLIST_WIDGET:
                ret = mWidgetWhitelist;
                break;
            // Install list has only a po- key.
            case ApplicationPolicy.PO_APP_MGMT_INSTALL_APP:
                ret = mInstallApp;
                break;
            // Raw Boolean, so a never-set value comes back as null rather than false.
            case ApplicationPolicy.DO_APP_MGMT_DISABLE_HEAT_MGMT:
                ret = mDisableHeatManagement;
                break;
            case ApplicationPolicy.DO_APP_MGMT_IS_ACCESS_SDK_CONTROLLED:
            case ApplicationPolicy.PO_APP_MGMT_IS_ACCESS_SDK_CONTROLLED:
                ret = mAuthorizeSDKAccess;
                break;
            case ApplicationPolicy.SPECIAL_PERMISSION_CONFIGURATIONS:
                ret = mSpecialPermissionList;
                break;
            // No po- case exists for app updates.
            case ApplicationPolicy.DO_APP_MGMT_APP_UPDATES:
                ret = mDoAppUpdate;
                break;
        }
        return ret;
    }

    /**
     * Masks each identifying value in place. A string is replaced only when TextUtils.isEmpty is
     * false, so null stays null and an empty string stays empty, and a set value stays
     * distinguishable from an unset one. The enabled flag and the Boolean switches are left
     * unchanged.
     */
    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(mBatteryOptWhitelist)) {
            mBatteryOptWhitelist = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mNotificationsWhitelist)) {
            mNotificationsWhitelist = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mNotificationsBlocklist)) {
            mNotificationsBlocklist = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mInstallApp)) {
            mInstallApp = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mWhitelistPackageToInstall)) {
            mWhitelistPackageToInstall = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mBlacklistPackageToInstall)) {
            mBlacklistPackageToInstall = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mWhitelistSignatureToInstall)) {
            mWhitelistSignatureToInstall = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mBlacklistSignatureToInstall)) {
            mBlacklistSignatureToInstall = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mDisableApp)) {
            mDisableApp = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mForceStopBlacklist)) {
            mForceStopBlacklist = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mAutoLaunchApp)) {
            mAutoLaunchApp = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mWidgetWhitelist)) {
            mWidgetWhitelist = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mWidgetBlacklist)) {
            mWidgetBlacklist = "STRING_USED";
        }

        // Rebuilt from the old object's mType with the placeholder passed to appUpdateInfo; the
        // old object itself is not edited, so any other holder of it keeps its values.
        if(mDoAppUpdate != null){
            mDoAppUpdate = new AppUpdate.Builder().appUpdateInfo(mDoAppUpdate.mType,"STRING_USED").build();
        }

        if (!mAppUsbDeviceAccessConfigMap.isEmpty()){
            // Replace each package key with a numbered placeholder and drop its device list
            Map<String,HashSet<UsbDeviceConfigLocal>> tempMap = new HashMap<>();
            // Counter makes each placeholder key distinct. Example: keys {pkgA, pkgB} become
            // STRING_USED0 and STRING_USED1, each with an empty set, so the entry count survives;
            // which number a package gets follows HashMap iteration order, which is unspecified.
            int i = 0;
            for(String key:mAppUsbDeviceAccessConfigMap.keySet()){
                tempMap.put("STRING_USED"+i,new HashSet<>());
                i++;
            }
            // Swapping in a new map avoids editing the old one while iterating its key set; a
            // reference handed out earlier by the getter still holds the real entries.
            mAppUsbDeviceAccessConfigMap = tempMap;
        }

        if (!TextUtils.isEmpty(mClearCacheBlocklist)) {
            mClearCacheBlocklist = "STRING_USED";
        }

        if (!TextUtils.isEmpty(mClearDataBlocklist)) {
            mClearDataBlocklist = "STRING_USED";
        }

        // Each SpecialPermission masks itself; the list, its size and its order stay as they were.
        if (mSpecialPermissionList != null) {
            for (SpecialPermission permission : mSpecialPermissionList) {
                permission.maskFields();
            }
        }

        // Masks the package name and signature of each entry in place, so every holder of these
        // objects sees the masked values; scopes are kept.
        if (mAuthorizeSDKAccess != null) {
            for (AuthorizeSDKAccess authorizeSDKAccess : mAuthorizeSDKAccess) {
                authorizeSDKAccess.maskFields();
            }
        }
    }
}
