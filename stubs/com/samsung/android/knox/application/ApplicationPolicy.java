// Stand-in for the Knox SDK's ApplicationPolicy: keeps the package lists and values it is given (in values); calls succeed, except that an app that is not installed can't join the battery optimization allow list (-5, app not installed).
package com.samsung.android.knox.application;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * No method here checks the caller's admin permission or Knox license, whereas Knox's
 * ApplicationPolicy throws SecurityException when the caller lacks the permission a call needs.
 */
public class ApplicationPolicy {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Bundle> applicationRestrictions = Collections.synchronizedMap(new HashMap<>());
    private final WeakReference<Context> context;

    public ApplicationPolicy(Context context) {
        this.context = new WeakReference<>(context);
    }

    private boolean isInstalled(String packageName) {
        Context context = this.context.get();
        try {
            return context != null && context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    @SuppressWarnings("unchecked")
    private synchronized Set<String> list(String key) {
        return (Set<String>) values.computeIfAbsent(key, k -> new LinkedHashSet<String>());
    }

    private synchronized boolean add(String key, List<String> packages) {
        list(key).addAll(packages);
        return true;
    }

    private synchronized boolean remove(String key, List<String> packages) {
        list(key).removeAll(packages);
        return true;
    }

    private synchronized List<String> get(String key) {
        return new ArrayList<>(list(key));
    }

    public boolean addAppPackageNameToWhiteList(String packageName) { return add("appPackageNameWhiteList", Collections.singletonList(packageName)); }
    public boolean removeAppPackageNameFromWhiteList(String packageName) { return remove("appPackageNameWhiteList", Collections.singletonList(packageName)); }
    public boolean addAppPackageNameToBlackList(String packageName) { return add("appPackageNameBlackList", Collections.singletonList(packageName)); }
    public boolean removeAppPackageNameFromBlackList(String packageName) { return remove("appPackageNameBlackList", Collections.singletonList(packageName)); }
    public boolean addAppSignatureToWhiteList(String signature) { return add("appSignatureWhiteList", Collections.singletonList(signature)); }
    public boolean removeAppSignatureFromWhiteList(String signature) { return remove("appSignatureWhiteList", Collections.singletonList(signature)); }
    public boolean addAppSignatureToBlackList(String signature) { return add("appSignatureBlackList", Collections.singletonList(signature)); }
    public boolean removeAppSignatureFromBlackList(String signature) { return remove("appSignatureBlackList", Collections.singletonList(signature)); }

    public boolean addPackagesToClearCacheBlackList(List<String> packages) { return add("clearCacheBlackList", packages); }
    public boolean removePackagesFromClearCacheBlackList(List<String> packages) { return remove("clearCacheBlackList", packages); }
    public List<String> getPackagesFromClearCacheBlackList() { return get("clearCacheBlackList"); }
    public boolean addPackagesToClearDataBlackList(List<String> packages) { return add("clearDataBlackList", packages); }
    public boolean removePackagesFromClearDataBlackList(List<String> packages) { return remove("clearDataBlackList", packages); }
    public List<String> getPackagesFromClearDataBlackList() { return get("clearDataBlackList"); }
    public boolean addPackagesToForceStopBlackList(List<String> packages) { return add("forceStopBlackList", packages); }
    public boolean removePackagesFromForceStopBlackList(List<String> packages) { return remove("forceStopBlackList", packages); }
    public List<String> getPackagesFromForceStopBlackList() { return get("forceStopBlackList"); }
    public boolean addPackagesToNotificationWhiteList(List<String> packages, boolean defaultBlackList) { return add("notificationWhiteList", packages); }
    public boolean removePackagesFromNotificationWhiteList(List<String> packages) { return remove("notificationWhiteList", packages); }
    public boolean addPackagesToNotificationBlackList(List<String> packages) { return add("notificationBlackList", packages); }
    public boolean removePackagesFromNotificationBlackList(List<String> packages) { return remove("notificationBlackList", packages); }
    public boolean addPackagesToWidgetWhiteList(List<String> packages) { return add("widgetWhiteList", packages); }
    public boolean removePackagesFromWidgetWhiteList(List<String> packages) { return remove("widgetWhiteList", packages); }
    public boolean addPackagesToWidgetBlackList(List<String> packages) { return add("widgetBlackList", packages); }
    public boolean removePackagesFromWidgetBlackList(List<String> packages) { return remove("widgetBlackList", packages); }
    public boolean addPackagesToDisableUpdateWhiteList(List<String> packages, boolean defaultBlackList) { return add("disableUpdateWhiteList", packages); }
    public boolean clearDisableUpdateWhiteList() { return set("disableUpdateWhiteList", new LinkedHashSet<String>()); }
    public boolean addPackagesToDisableUpdateBlackList(List<String> packages) { return add("disableUpdateBlackList", packages); }
    public boolean clearDisableUpdateBlackList() { return set("disableUpdateBlackList", new LinkedHashSet<String>()); }

    // The app pushes the whole allow list each time (revoke pushes the stored default set), so it replaces.
    public boolean addNewAdminActivationAppWhiteList(List<String> packages) { return set("newAdminActivationAppWhiteList", new LinkedHashSet<>(packages)); }
    public List<String> getNewAdminActivationAppWhiteList() { return get("newAdminActivationAppWhiteList"); }
    public boolean preventNewAdminActivation(boolean prevent) { return set("preventNewAdminActivation", prevent); }

    public boolean isNewAdminActivationEnabled(boolean showMsg) {
        return !Boolean.TRUE.equals(values.get("preventNewAdminActivation"));
    }

    public int addPackageToBatteryOptimizationWhiteList(AppIdentity app) {
        if (!isInstalled(app.getPackageName())) {
            return -5;
        }
        add("batteryOptimizationWhiteList", Collections.singletonList(app.getPackageName()));
        return 0;
    }

    public int removePackageFromBatteryOptimizationWhiteList(AppIdentity app) {
        remove("batteryOptimizationWhiteList", Collections.singletonList(app.getPackageName()));
        return 0;
    }

    public List<String> getPackagesFromBatteryOptimizationWhiteList() { return get("batteryOptimizationWhiteList"); }

    /**
     * The permissions list is ignored and only the state is kept per package, whereas Knox grants
     * or denies each listed runtime permission for the app.
     */
    public int applyRuntimePermissions(AppIdentity app, List<String> permissions, int state) {
        values.put("applyRuntimePermissions:" + app.getPackageName(), state);
        return 0;
    }

    public int setAuthorizedScopes(AppIdentity app, List<String> scopes) {
        values.put("setAuthorizedScopes:" + app.getPackageName(), scopes);
        return 0;
    }

    public boolean addUsbDevicesForDefaultAccess(String packageName, List<UsbDeviceConfig> devices) { return set("addUsbDevicesForDefaultAccess:" + packageName, devices); }
    public boolean clearUsbDevicesForDefaultAccess(String packageName) { return set("addUsbDevicesForDefaultAccess:" + packageName, null); }
    public boolean setApplicationComponentState(ComponentName component, boolean enable) { return set("setApplicationComponentState:" + component.flattenToString(), enable); }
    public boolean setApplicationUninstallationDisabled(String packageName) { return set("uninstallationDisabled:" + packageName, true); }
    public boolean setApplicationUninstallationEnabled(String packageName) { return set("uninstallationDisabled:" + packageName, false); }
    /**
     * In this and the following calls only a value is recorded under its key; on Knox they
     * disable, enable, install, uninstall or start the app on the device.
     */
    public boolean setDisableApplication(String packageName) { return set("disabled:" + packageName, true); }
    public boolean setEnableApplication(String packageName) { return set("disabled:" + packageName, false); }
    public boolean installApplication(String packageName) { return set("installApplication:" + packageName, true); }
    public boolean installApplication(String apkPath, boolean installOnSdCard) { return set("installApplication:" + apkPath, true); }
    public boolean uninstallApplication(String packageName, boolean keepData) { return set("uninstallApplication:" + packageName, true); }
    public boolean startApp(String packageName, String className) { return set("startApp:" + packageName, className); }

    public Bundle getApplicationRestrictions(ComponentName admin, String packageName) {
        Bundle restrictions = applicationRestrictions.get(packageName);
        return restrictions == null ? new Bundle() : new Bundle(restrictions);
    }

    public void setApplicationRestrictions(ComponentName admin, String packageName, Bundle settings) {
        applicationRestrictions.put(packageName, settings == null ? null : new Bundle(settings));
    }
}
