/*
 * Base for policy classes that work through device-management managers. The constructor looks up
 * the Knox enterprise, device and custom managers once per instance. It adds the parent-profile
 * managers when the owner mode is PO, and a restrictions manager from Android R on. Instance
 * methods read and write per-package restriction bundles, using the restrictions manager on R and
 * later and the device manager's application policy before that. Static helpers register
 * cross-profile intent filters for the admin receiver, read the platform version from a system
 * property, and check whether that receiver is an active admin.
 */
package app.policy2;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.appconfig.ApplicationRestrictionsManager;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.common.KPUConstants;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.PolicyConstants;

import app.kpu.util2.KnoxUtils;

public abstract class KnoxMdmBase {

    public final EnterpriseDeviceManager deviceManager;
    /**
     * Stays null unless DeviceState.isFlagISet() is true and the owner mode is PO, so callers must
     * check it before use.
     */
    public EnterpriseDeviceManager parentDeviceManager = null ;

    public final EnterpriseKnoxManager knoxManager;
    public EnterpriseKnoxManager parentKnoxManager = null;

    /**
     * Null below Android R; every method here that uses it checks the SDK level first, so on older
     * builds this class never touches it.
     */
    public ApplicationRestrictionsManager appRestrictionsManager;

    public final CustomDeviceManager customDeviceManager;

    /**
     * Every lookup goes through DeviceState.getContext(), except CustomDeviceManager, which takes
     * no context.
     */
    public KnoxMdmBase(){

        if (DeviceState.isFlagISet()) {
            KPUConstants.OWNER_MODE currentOwnerType = DeviceState.getOwnerMode();
            if(currentOwnerType == KPUConstants.OWNER_MODE.PO) {

                // profile owner: also keep the parent profile's managers
                parentDeviceManager = EnterpriseDeviceManager.getParentInstance(DeviceState.getContext());
                parentKnoxManager = EnterpriseKnoxManager.getParentInstance(DeviceState.getContext());
            }
        }

        if(KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R)){
            appRestrictionsManager = ApplicationRestrictionsManager.getInstance(DeviceState.getContext());
        }

        knoxManager = EnterpriseKnoxManager.getInstance(DeviceState.getContext());
        deviceManager = EnterpriseDeviceManager.getInstance(DeviceState.getContext());
        customDeviceManager = CustomDeviceManager.getInstance();
    }

    /**
     * Registers a filter with five actions for the admin receiver in the current user's container.
     * A SecurityException is logged and swallowed, and any other exception reaches the caller.
     */
    public static void addCrossProfileIntentFilter() {

        KpuLog.info("BaseMDMUtils", "@addCrossProfileIntentFilter");

        // The calling process's user id is used as the container id.
        int containerId = UserHandle.myUserId();
        EnterpriseKnoxManager knoxManager = EnterpriseKnoxManager.getInstance(DeviceState.getContext());
        ContainerConfigurationPolicy policy = knoxManager.getKnoxContainerManager(containerId).getContainerConfigurationPolicy();
        ComponentName admin = new ComponentName(DeviceState.getContext(), KPUAdminReceiver.class);
        // Passed unchanged as the filter's direction argument; the method below uses the same
        // value.
        int direction = 0x3;

        IntentFilter crossProfileFilter = new IntentFilter();
        crossProfileFilter.addAction("com.samsung.android.knox.kpu.action.POLICY_TRANSFER");
        crossProfileFilter.addAction(PolicyConstants.POLICY_RESPONSE_ACTION);
        crossProfileFilter.addAction("com.samsung.android.knox.kpu.action.START_APP_INSTALL_LISTEN");
        crossProfileFilter.addAction("com.samsung.android.knox.kpu.action.APP_INSTALL_LISTEN_RESPONSE");
        crossProfileFilter.addAction("com.samsung.android.knox.kpu.action.CROSS_PROFILE_REPORT");

        try {
            policy.addCrossProfileIntentFilter(admin, crossProfileFilter, direction);
        } catch (SecurityException e) {
            KpuLog.error("BaseMDMUtils", "SecurityException: " + e);
        }
    }

    /**
     * Same registration as addCrossProfileIntentFilter, but with a single action, so the two
     * filters are added independently.
     */
    public static void addKesCrossProfileIntentFilter() {

        KpuLog.info("BaseMDMUtils", "@addKesCrossProfileIntentFilter");

        int containerId = UserHandle.myUserId();
        EnterpriseKnoxManager knoxManager = EnterpriseKnoxManager.getInstance(DeviceState.getContext());
        ContainerConfigurationPolicy policy = knoxManager.getKnoxContainerManager(containerId).getContainerConfigurationPolicy();
        ComponentName admin = new ComponentName(DeviceState.getContext(), KPUAdminReceiver.class);
        int direction = 0x3;

        IntentFilter crossProfileFilter = new IntentFilter();
        crossProfileFilter.addAction("com.sec.enterprise.knox.cloudmdm.smdms.intent.action.INSTALL_KSP");

        try {
            policy.addCrossProfileIntentFilter(admin, crossProfileFilter, direction);
        } catch (SecurityException e) {
            KpuLog.error("BaseMDMUtils", "SecurityException: " + e);
        }
    }

    /**
     * Get the platform version as major.minor, 1.0 when it cannot be read.
     */
    public static float getPlatformVersion(){

        float ver = 1.0F;

        try {
            // The platform version is read from ro.build.version.sep (default 160000, i.e. 7.0);
            // Throwable is caught so that a failed read falls back to 1.0.
            int platformVersionInt = android.os.SystemProperties.getInt("ro.build.version.sep", 160000)-90000 ;

            // Integer division splits the offset value. For example, 100500 - 90000 = 10500 gives
            // major 10500/10000 = 1 and minor (500/100)/10.0 = 0.5, so 1.5. The last two digits
            // (10599 also gives 1.5) are dropped.
            ver = (platformVersionInt/10000) + ((platformVersionInt%10000)/100)/10.0F ;

        }catch(Throwable ex){
            KpuLog.errorWithTrace("BaseMDMUtils", ex.getMessage(), ex);
        }

        return ver;
    }

    /**
     * Get the platform version as int (3.0: 30000), 0 when it cannot be read.
     */
    public static int getPlatformVersionInt(){

        // Unlike getPlatformVersion, this returns the offset value without converting it: the
        // default 160000 gives 70000, which getPlatformVersion reports as 7.0.
        int ver = 0 ;

        try {
            int platformVersionInt = android.os.SystemProperties.getInt("ro.build.version.sep", 160000)-90000 ;

            ver = platformVersionInt ;

        }catch(Throwable ex){
            KpuLog.errorWithTrace("BaseMDMUtils", ex.getMessage(), ex);
        }

        return ver;
    }

    /**
     * Check admin active
     * @return isActive
     */
    public static boolean isAdminActive(Context context) {

        boolean isActivate = false;
        try {
            EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);
            ComponentName adminName = new ComponentName(context, KPUAdminReceiver.class);
            isActivate = enterpriseDeviceManager.isAdminActive(adminName);
        }catch(IllegalArgumentException | NoSuchMethodError | SecurityException ex){
            KpuLog.errorWithTrace("BaseMDMUtils", ex.getMessage(), ex);
        }

        return isActivate;
    }

    /**
     * Get applications restriction information.
     *
     * @param pkg application package name
     * @return Bundle object which contains information of all restrictions for the specified application
     */
    public final Bundle getApplicationRestrictions(String pkg) {
        Bundle getApplicationRestrictions = null;
        // Restrictions are always read for user 0, whatever the calling user is.
        int userId = 0 ;
        // On R and later the restrictions manager is queried; before R the device manager's
        // application policy is asked, with the admin receiver as caller.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getApplicationRestrictions = appRestrictionsManager.getApplicationRestrictions(pkg, userId);
        }else{
            final ComponentName admin = new ComponentName(DeviceState.getContext(),KPUAdminReceiver.class);
            getApplicationRestrictions = deviceManager.getApplicationPolicy().getApplicationRestrictions(admin,pkg);
        }

        return getApplicationRestrictions;
    }

    /**
     * Set applications(pkg) restriction config
     *
     * @param pkg    application package name
     * @param config Bundle object which contains the application restrictions
     * @return Bundle returned by the restrictions manager, or an empty Bundle on older SDKs
     */
    public final Bundle setApplicationRestrictions(String pkg, Bundle config) {
        // Stays empty before R, because nothing from the older path is assigned to it.
        Bundle setApplicationRestrictions = new Bundle();
        // Like the getter, this writes for user 0.
        int userId = 0 ;
        if(KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R)){
            setApplicationRestrictions = appRestrictionsManager.setApplicationRestrictions(pkg, config, userId);
        }else{
            final ComponentName admin = new ComponentName(DeviceState.getContext(), KPUAdminReceiver.class);
            deviceManager.getApplicationPolicy().setApplicationRestrictions(admin,pkg,config);
        }

        return setApplicationRestrictions;
    }

    /**
     * Set GalaxyAiRestrictions
     *
     * @param config restrictions to set
     * @param userId user to set them for
     */
    public final void setGalaxyAiRestrictions(Bundle config, int userId) {
        // Before R this returns without writing anything or telling the caller.
        if(!KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
            return;
        }
        String packageName = "com.samsung.android.knox.galaxyai";
        // The restrictions are stored under this fixed package name for the given user, and the
        // manager's returned Bundle is discarded.
        appRestrictionsManager.setApplicationRestrictions(packageName, config, userId);
    }
    /**
     * Get GalaxyAiRestrictions
     *
     * @param userId userId
     * @return Bundle of restrictions, or null before Android R
     */
    public final Bundle getGalaxyAiRestrictions(int userId) {
        // Returns null before R, unlike getApplicationRestrictions, which falls back to the
        // application policy on older builds.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }

        String packageName = "com.samsung.android.knox.galaxyai";
        return appRestrictionsManager.getApplicationRestrictions(packageName, userId);
    }
}
