// Stand-in for the Knox SDK's EnterpriseDeviceManager: one instance per application (and one parent instance), same policy objects each time; getAPILevel() reads system property "knox.api_level" (default 38).
package com.samsung.android.knox;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;

import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.ddar.DualDARPolicy;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.dex.DexManager;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.profile.ProfilePolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

public class EnterpriseDeviceManager {
    private static final String API_LEVEL_PROPERTY = "knox.api_level";
    private static final int DEFAULT_API_LEVEL = 38;

    private static final Map<Context, EnterpriseDeviceManager> INSTANCES = new WeakHashMap<>();
    private static final Map<Context, EnterpriseDeviceManager> PARENT_INSTANCES = new WeakHashMap<>();

    private final WeakReference<Context> context;
    private final Map<String, Boolean> adminRemovable = new HashMap<>();
    private final HashSet<ComponentName> silentAdmins = new HashSet<>();
    private final ApnSettingsPolicy apnSettingsPolicy = new ApnSettingsPolicy();
    private final ApplicationPolicy applicationPolicy;
    private final BasePasswordPolicy basePasswordPolicy = new BasePasswordPolicy();
    private final BluetoothPolicy bluetoothPolicy = new BluetoothPolicy();
    private final BootBanner bootBanner = new BootBanner();
    private final CertificateProvisioning certificateProvisioning = new CertificateProvisioning();
    private final DateTimePolicy dateTimePolicy = new DateTimePolicy();
    private final DeviceSecurityPolicy deviceSecurityPolicy = new DeviceSecurityPolicy();
    private final DeviceAccountPolicy deviceAccountPolicy = new DeviceAccountPolicy();
    private final DexManager dexManager = new DexManager();
    private final DualDARPolicy dualDARPolicy = new DualDARPolicy();
    private final Firewall firewall = new Firewall();
    private final GlobalProxy globalProxy = new GlobalProxy();
    private final KioskMode kioskMode = new KioskMode();
    private final PasswordPolicy passwordPolicy = new PasswordPolicy();
    private final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy();
    private final ProfilePolicy profilePolicy = new ProfilePolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final RoamingPolicy roamingPolicy = new RoamingPolicy();
    private final WifiPolicy wifiPolicy = new WifiPolicy();

    private EnterpriseDeviceManager(Context context) {
        this.context = new WeakReference<>(context);
        this.applicationPolicy = new ApplicationPolicy(context);
    }

    /**
     * This stub reads the "knox.api_level" system property and falls back to 38 when it is not
     * set, whereas the library gives the device's real Knox API level.
     */
    public static int getAPILevel() {
        return SystemProperties.getInt(API_LEVEL_PROPERTY, DEFAULT_API_LEVEL);
    }

    public static EnterpriseDeviceManager getInstance(Context context) {
        return instance(INSTANCES, context);
    }

    public static EnterpriseDeviceManager getParentInstance(Context context) {
        return instance(PARENT_INSTANCES, context);
    }

    static Context appContext(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        return app != null ? app : context;
    }

    /**
     * The map is keyed by the application context, so any Context from the same application gets
     * the same manager and the same policy objects.
     */
    private static EnterpriseDeviceManager instance(Map<Context, EnterpriseDeviceManager> map, Context context) {
        Context key = appContext(context);
        synchronized (map) {
            EnterpriseDeviceManager manager = map.get(key);
            if (manager == null) {
                manager = new EnterpriseDeviceManager(key);
                map.put(key, manager);
            }
            return manager;
        }
    }

    public boolean isAdminActive(ComponentName admin) {
        Context context = this.context.get();
        DevicePolicyManager dpm = context == null ? null : context.getSystemService(DevicePolicyManager.class);
        // An admin activated through setActiveAdminSilent is only held in this stub's set, so the
        // check also looks at that set and not just at DevicePolicyManager.
        return silentAdmins.contains(admin) || (dpm != null && dpm.isAdminActive(admin));
    }

    /** Activates the admin without asking the user; the device then tells the admin it is enabled. */
    public void setActiveAdminSilent(ComponentName admin) {
        // Unlike the Knox method, this stub never registers the admin with DevicePolicyManager; it
        // only records it here and sends the enabled broadcast to the admin.
        silentAdmins.add(admin);
        Context context = this.context.get();
        if (context != null) {
            context.sendBroadcast(new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        }
    }

    public void removeActiveAdmin(ComponentName admin) {
        silentAdmins.remove(admin);
        Context context = this.context.get();
        if (context != null) {
            context.getSystemService(DevicePolicyManager.class).removeActiveAdmin(admin);
        }
    }

    public boolean getAdminRemovable(String packageName) {
        synchronized (adminRemovable) {
            Boolean removable = adminRemovable.get(packageName);
            return removable == null || removable;
        }
    }

    /**
     * This stub always returns true and checks no caller permission, while the Knox method throws
     * SecurityException when the caller lacks the admin permission.
     */
    public boolean setAdminRemovable(boolean removable, String packageName) {
        synchronized (adminRemovable) {
            adminRemovable.put(packageName, removable);
        }
        return true;
    }

    public ApnSettingsPolicy getApnSettingsPolicy() {
        return apnSettingsPolicy;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return basePasswordPolicy;
    }

    public BluetoothPolicy getBluetoothPolicy() {
        return bluetoothPolicy;
    }

    public BootBanner getBootBanner() {
        return bootBanner;
    }

    public CertificateProvisioning getCertificateProvisioning() {
        return certificateProvisioning;
    }

    public DateTimePolicy getDateTimePolicy() {
        return dateTimePolicy;
    }

    public DeviceSecurityPolicy getDeviceSecurityPolicy() {
        return deviceSecurityPolicy;
    }

    public DeviceAccountPolicy getDeviceAccountPolicy() {
        return deviceAccountPolicy;
    }

    public DexManager getDexManager() {
        return dexManager;
    }

    public DualDARPolicy getDualDARPolicy() {
        return dualDARPolicy;
    }

    public Firewall getFirewall() {
        return firewall;
    }

    public GlobalProxy getGlobalProxy() {
        return globalProxy;
    }

    public KioskMode getKioskMode() {
        return kioskMode;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return phoneRestrictionPolicy;
    }

    public ProfilePolicy getProfilePolicy() {
        return profilePolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public RoamingPolicy getRoamingPolicy() {
        return roamingPolicy;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }
}
