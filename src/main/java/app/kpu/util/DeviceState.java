/*
 * Keeps one lazily created, process-wide record of device and app facts and serves each fact
 * through a static getter on that shared instance. initialize fills the record from a Context.
 * Until it runs, the getters return null, 0, false or the UNKNOWN owner mode, and
 * isBuiltinVpnAvailable throws NullPointerException because getContext is still null.
 */
package app.kpu.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SemSystemProperties;

import app.kpu.util2.KnoxUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

public final class DeviceState
{
    public int apiLevel;
    public Context context;
    public String appVersion;
    public String deviceModel;
    public boolean knoxSupported;
    public boolean licenseActive;
    public int processId;
    public boolean orgOwnedWithProfile;
    public KPUConstants.OWNER_MODE ownerMode;
    public static DeviceState instance;
    
    /**
     * Starts as UNKNOWN so getOwnerMode has a value before initialize replaces it.
     */
    public DeviceState() {
        this.ownerMode = KPUConstants.OWNER_MODE.UNKNOWN;
    }
    
    public static Context getContext() {
        return getInstance().context;
    }
    
    /**
     * The first null test skips the lock once the instance exists. The second test, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static DeviceState getInstance() {
        if (DeviceState.instance == null) {
            synchronized (DeviceState.class) {
                if (DeviceState.instance == null) {
                    DeviceState.instance = new DeviceState();
                }
            }
        }
        return DeviceState.instance;
    }
    
    public static int getApiLevel() {
        return getInstance().apiLevel;
    }
    
    public static String getDeviceModel() {
        return getInstance().deviceModel;
    }
    
    public static KPUConstants.OWNER_MODE getOwnerMode() {
        return getInstance().ownerMode;
    }
    
    public static int getProcessId() {
        return getInstance().processId;
    }
    
    public static String getAppVersion() {
        return getInstance().appVersion;
    }
    
    public static boolean isLicenseActive() {
        return getInstance().licenseActive;
    }
    
    public static boolean isKnoxSupported() {
        return getInstance().knoxSupported;
    }
    
    /**
     * True on an organization-owned device with a work profile (WPCOD).
     */
    public static boolean isFlagISet() {
        return getInstance().orgOwnedWithProfile;
    }

    /**
     * Whether the platform's built-in IPsec VPN can run here: it needs the IPsec tunnels feature.
     */
    public static boolean isBuiltinVpnAvailable() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_IPSEC_TUNNELS);
    }
    
    public final void initialize(final Context context) {
        try {
            this.context = context;
            this.ownerMode = KnoxUtils.getOwnerMode(context);
            this.apiLevel = EnterpriseDeviceManager.getAPILevel();
            this.appVersion = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
            // knoxSupported holds the result of KnoxUtils.isDebugBuild, and licenseActive that of
            // isEngBuild. isKnoxSupported and isLicenseActive return exactly these values.
            this.knoxSupported = KnoxUtils.isDebugBuild();
            this.licenseActive = KnoxUtils.isEngBuild();
            this.processId = android.os.Process.myPid();
            this.deviceModel = SemSystemProperties.get("ro.product.model", "Unknown");
            KnoxUtils.checkSepLite(context);
            this.orgOwnedWithProfile = KnoxUtils.isOrgOwnedWithProfile(context);
        }
        catch (Throwable t) {
            // Any failure propagates unwrapped, including the checked NameNotFoundException from
            // getPackageInfo. Fields assigned before the failing step keep their new values.
            throw sneakyThrow(t);
        }
    }
    
    // Rethrows any exception, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is erased, so this cast does nothing at runtime and the original throwable is thrown
        // as is. The RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
