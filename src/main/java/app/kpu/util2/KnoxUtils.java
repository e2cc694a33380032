/*
 * Static helpers for a device-management app: owner-mode and admin lookups, device and build
 * checks read from system properties and package features, package-name validation, string and
 * JSON formatting, file copying, HTTP(S) posting and downloading, and analytics reporting. Many of
 * the device checks catch every Throwable and fall back to false, null or an empty value instead
 * of throwing. The network path runs from buildGslbUrl to resolveGslbEndpoint, which signs a
 * request from buildGslbRequestJson, sends it with postJson and readStream, and turns the reply
 * into a server URL. Temporary files from base64ToFile and downloadFile are named from
 * getTempDirPath's prefix in device-protected cache storage. The only shared state is the cached
 * analytics binder, filled by initAnalyticsService and used by logAnalytics.
 */
package app.kpu.util2;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.SemSystemProperties;
import android.os.ServiceManager;
import android.os.UserManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import com.samsung.android.feature.SemCscFeature;
import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.analytics.KnoxAnalyticsData;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import app.ipc.AnalyticsService;
import app.ipc.KnoxAnalyticsServiceProxy;
import app.ipc.KnoxAnalyticsServiceStub;
import app.event.KPUUtils;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.PolicyConstants;
import knox.analytics.KnoxAnalyticsLog;

import app.reflect.ReflectionUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import textutil.StringBuilderHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class KnoxUtils {
    // Knox analytics service, bound lazily
    public static AnalyticsService analyticsService;

    /**
     * Fetches Package name of the profile owner application, or of the device owner when the
     * device is not in profile owner mode
     *
     * @return String package name of the owner application
     */
    public static String getPoPackageName(Context context) {
        String packagename = null;
        // Managed-profile mode searches the active admins for the profile owner; every other mode,
        // UNKNOWN included, falls through to the device owner, which can be null.
        if (getOwnerMode(context) == KPUConstants.OWNER_MODE.PO) {
            try {
                KpuLog.logInfo("CommonUtils", "@getPOPackageName", false);
                // An empty list means the loop never runs and the method returns null.
                ArrayList<String> packages = getActiveAdminPackages(context);
                DevicePolicyManager devicePolicyManager =
                        (DevicePolicyManager)
                                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                for (String packageName : packages) {
                    // The first active admin package that the policy manager reports as profile
                    // owner wins, and the loop stops there.
                    if (devicePolicyManager != null
                            && devicePolicyManager.isProfileOwnerApp(packageName)) {
                        packagename = packageName;
                        KpuLog.logInfo("CommonUtils",
                                "@getPOPackageName : " + packagename, false);
                        break;
                    }
                }
            } catch (Throwable ex) {
                KpuLog.logInfo("CommonUtils",
                        "@getPOPackageName - exception : " + ex.getMessage(), false);
            }
            return packagename;
        } else {
            packagename = getDeviceOwnerPackage(context);
            KpuLog.logInfo("CommonUtils",
                    "DO pkg name = " + getDeviceOwnerPackage(context), false);
            return packagename;
        }
    }

    /**
     * Fetch list of Admin packages
     *
     * @param context The application context
     * @return the whole list of Admin packages in the device
     */
    public static ArrayList<String> getActiveAdminPackages(Context context) {
        ArrayList<String> activeAdminPackages = new ArrayList<>();

        try {
            final DevicePolicyManager dpm =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // One entry is added per admin component, so a package that registers two admin
            // receivers appears twice in the result.
            List<ComponentName> activeAdmins = dpm.getActiveAdmins();

            if (activeAdmins != null && !activeAdmins.isEmpty()) {
                for (ComponentName admin : activeAdmins) {
                    activeAdminPackages.add(admin.getPackageName());
                }
            }
        } catch (Throwable e) {
            KpuLog.errorWithTrace("CommonUtils", e.getMessage(), e);
        }

        return activeAdminPackages;
    }

    /** Checks and initialize analytics service */
    public static boolean initAnalyticsService() {
        // Only the first successful lookup is kept; while the binder stays null, every call asks
        // the service manager again.
        if (analyticsService == null) {
            analyticsService =
                    KnoxAnalyticsServiceStub.asInterface(ServiceManager.getService("knox_analytics"));
        }

        return (analyticsService != null);
    }

    /** Semplite compatable */
    public static void checkSepLite(Context context) {
        String feature;
        try {
            // Only logs what it detects and returns nothing; callers that need the answer use
            // isSepLite.
            if (context.getPackageManager()
                    .hasSystemFeature("com.samsung.feature.samsung_experience_mobile_lite")) {
                KpuLog.debug("CommonUtils", "SEPLite is true");
            } else {
                feature =
                        SemFloatingFeature.getInstance()
                                .getString("SEC_FLOATING_FEATURE_COMMON_CONFIG_SEP_CATEGORY");
                // The constant is placed first so a null feature string just compares unequal.
                if (("sep_lite_new").equals(feature)) {
                    KpuLog.debug("CommonUtils", "SEPLite new is true");
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether the device runs SEP Lite
     *
     * @param context The application context
     * @param checkNewCategory whether the new SEP Lite category also counts
     * @return true if the device runs SEP Lite, otherwise false
     */
    public static boolean isSepLite(Context context, boolean checkNewCategory) {
        try {
            // The platform feature flag is checked first and is enough by itself, whatever
            // checkNewCategory says.
            if (context.getPackageManager()
                    .hasSystemFeature("com.samsung.feature.samsung_experience_mobile_lite")) {
                KpuLog.debug("Utils", "SEPLite is true");
                return true;
            }
            // With checkNewCategory false only the feature flag counts; with it true a matching
            // floating-feature category also yields true.
            if (checkNewCategory
                    && ("sep_lite_new")
                            .equals(
                                    SemFloatingFeature.getInstance()
                                            .getString(
                                                    "SEC_FLOATING_FEATURE_COMMON_CONFIG_SEP_CATEGORY"))) {
                KpuLog.debug("Utils", "SEPLite new is true");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Post the url using a HttpsURLConnection
     *
     * @param urlString The url string
     * @param headerMap The map containing request headers
     * @param output The output string
     * @return String server response
     */
    public static String postJson(String urlString, HashMap headerMap, String output) {
        HttpsURLConnection conn = null;
        OutputStream os = null;
        BufferedWriter writer = null;
        InputStream is = null;
        String result = null;
        try {

            // A malformed URL throws MalformedURLException, an IOException, so it ends in the
            // catch below and the method returns null.
            URL url = new URL(urlString);
            conn = (HttpsURLConnection) url.openConnection();

            // Reads give up after 10 seconds of silence and connecting after 15 seconds, each
            // surfacing as an IOException that yields null.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            KpuLog.logInfo("NetUtils", "url: " + urlString, false);

            // Each key and value is cast to String, so a map holding any other type throws
            // ClassCastException, which is not caught here.
            Iterator itr = headerMap.entrySet().iterator();

            while (itr.hasNext()) {
                Map.Entry pair = (Map.Entry) itr.next();
                KpuLog.logInfo(
                        "NetUtils",
                        "header: " + (String) pair.getKey() + " " + (String) pair.getValue(),
                        false);
                conn.setRequestProperty((String) pair.getKey(), (String) pair.getValue());
            }

            KpuLog.logSensitive("NetUtils", "body: " + output, false);
            os = conn.getOutputStream();

            // The body goes out as UTF-8 no matter what charset the headers name.
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            writer.write(output);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();

            int responseCode = conn.getResponseCode();

            // Only 200 counts as success; any other code, 201 and 204 included, becomes an
            // IOException and the method returns null.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                throw new IOException("HTTP error code: " + responseCode);
            }

            if (is != null) {
                // readStream joins all lines without line breaks, which keeps a JSON reply
                // parseable.
                result = readStream(is);
            }

            conn.disconnect();
        } catch (IOException e) {
            KpuLog.logError("NetUtils", "Error: " + e.getMessage());
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Return response as string
        return result;
    }

    /** Checks if the device belongs to restricted salescode */
    public static boolean hasRestrictedSalesCode() {
        String otaSalesCode = "";

        try {
            // The CSC property is read first; the radio property is the fallback only when the
            // first is empty.
            otaSalesCode = SemSystemProperties.get("ro.csc.sales_code");
            if (TextUtils.isEmpty(otaSalesCode)) {
                otaSalesCode = SemSystemProperties.get("ril.sales_code");
            }
        } catch (Exception e) {
        }

        // Exact, case-sensitive match against four fixed codes; any other value, the empty string
        // included, yields false.
        return "XSA".equals(otaSalesCode)
                || "OPS".equals(otaSalesCode)
                || "TEL".equals(otaSalesCode)
                || "VAU".equals(otaSalesCode);
    }

    /**
     * Get sdk version
     *
     * @param sdkLevel SDK version number
     * @return true if the arg sdkLevel matches the version of the current SDK of the device.
     */
    public static boolean isSdkLevel(final int sdkLevel) {
        // Exact match only; isSdkAbove and isSdkAtLeast cover the ranges.
        return Build.VERSION.SDK_INT == sdkLevel;
    }

    /**
     * Get sdk version above certain API level
     *
     * @param sdkLevel SDK version number
     * @return true if the version of the current SDK of the device is greater than the arg
     *     sdkLevel.
     */
    public static boolean isSdkAbove(final int sdkLevel) {
        // Strictly greater: on API 30, isSdkAbove(30) is false and isSdkAbove(29) is true.
        return Build.VERSION.SDK_INT > sdkLevel;
    }

    public static boolean isPreAndroid12() {
        // True on every API level below 31.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

    /**
     * Check whether the note20 device model
     *
     * @param modelNumber Model name
     * @return true if the device is note20 series, false if otherwise
     */
    public static boolean isNote20Model(String modelNumber) {
        // Substring match, so a full model string such as one with an "SM-" prefix and a region
        // suffix still matches. A null argument throws NullPointerException.
        return (modelNumber.contains("SM-N985")
                || modelNumber.contains("SM-N986")
                || modelNumber.contains("SM-N980")
                || modelNumber.contains("SM-N981"));
    }

    public static boolean isVoiceCapable(Context context) {
        try {
            // A missing telephony service or a failing call lands in the catch, and the device is
            // reported as not voice capable.
            TelephonyManager telYephonyManager = context.getSystemService(TelephonyManager.class);
            return telYephonyManager.isVoiceCapable();
        } catch (Throwable throwable) {
            androidx.activity.b_2.logException(throwable, "Utils");
        }
        return false;
    }

    /** Checks if the build os engineering type */
    public static boolean isEngBuild() {
        String build = Build.DISPLAY;
        KpuLog.logInfo("CommonUtils", "Build.DISPLAY: " + build, false);
        // Looks for the "-eng" marker anywhere in the display build string.
        return build.contains("-eng");
    }

    /** Returns true if device is Exynos chip based */
    public static boolean isExynosChip() {
        try {
            // getHardwareName returns "Unknown" on failure, which lowercases to "unknown" and
            // matches none of the markers.
            String hardware = getHardwareName().toLowerCase();
            // Any one of the four checks is enough. The two extra properties default to "Unknown"
            // when unset, so a missing property never matches.
            return hardware.contains("exynos")
                    || hardware.contains("s5e")
                    || SemSystemProperties.get("ro.soc.model", "Unknown").contains("s5e")
                    || SemSystemProperties.get("ro.hardware.chipname", "Unknown").contains("s5e");
        } catch (Throwable th) {
            KpuLog.infoFormatted("Utils", "isExynosApChip", "exception : " + th.getMessage());
            th.printStackTrace();
        }
        return false;
    }

    public static boolean isKnoxPlatformSupported() {
        // Any level other than -1, including 0, counts as supported.
        return DeviceState.getApiLevel() == -1 ? false : true;
    }

    /**
     * Fetch plugin api level
     *
     * @return Boolean value, true if the plugin api level of the device is lower than apiLevel
     */
    public static boolean isApiLevelBelow(int apiLevel) {
        // Paired with isApiLevelAtLeast: for the same argument exactly one of the two returns
        // true.
        int pluginApiLevel = EnterpriseDeviceManager.getAPILevel();
        return pluginApiLevel < apiLevel;
    }

    public static boolean isSdkAtLeast(final int sdkLevel) {
        // Inclusive bound: on API 30, isSdkAtLeast(30) is true.
        return Build.VERSION.SDK_INT >= sdkLevel ? true : false;
    }

    /**
     * Get plugin api level above certain version
     *
     * @param apiLevel KPU feature version
     * @return true if the plugin api level of the device is greater than or equal to the arg
     *     apiLevel.
     */
    public static boolean isApiLevelAtLeast(final int apiLevel) {
        int pluginApiLevel = EnterpriseDeviceManager.getAPILevel();
        // Inclusive: plugin level 33 with apiLevel 33 gives true, while isApiLevelBelow(33) gives
        // false.
        return pluginApiLevel >= apiLevel;
    }

    /** Returns true if the device is phone model */
    public static boolean isMobileDevice() {
        boolean bIsMobileModel = false;
        try {
            // Uses the app-wide context from DeviceState rather than a parameter, so that context
            // must already be set.
            PackageManager packageManager = DeviceState.getContext().getPackageManager();
            if (null != packageManager) {
                bIsMobileModel =
                        packageManager.hasSystemFeature("com.samsung.feature.device_category_phone");
            }
        } catch (Throwable th) {
            KpuLog.infoFormatted("CommonUtils", "isMobileDevice", "exception : " + th.getMessage());
            // Any failure is logged and the device is reported as not a phone.
            th.printStackTrace();
        }

        return bIsMobileModel;
    }

    /** Check if the package is installed on the device */
    public static boolean isPackageInstalled(String packagename) {
        KpuLog.logInfo("Utils", "isPackageInstalled: packagename == " + packagename, false);
        PackageManager pm = DeviceState.getContext().getPackageManager();
        try {
            // Throws NameNotFoundException when the package is absent, which ends in the catch and
            // returns false.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);

            // Even an installed package counts as not installed while a committed install session
            // for it still exists. The session check only applies on Android 10 and later, so on
            // older levels the loop never returns false.
            for (PackageInstaller.SessionInfo session : pm.getPackageInstaller().getAllSessions()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && session.isCommitted()
                        && Objects.equals(packagename, session.getAppPackageName())) {
                    KpuLog.logInfo("Utils", "isPackageInstalled: install session ongoing ", false);
                    return false;
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            KpuLog.errorWithTrace("Utils", e.getMessage(), e);
        }
        return false;
    }

    /** Validates the package name */
    public static boolean isValidPackageOrComponentName(String packageName) {
        KpuLog.logInfo("Utils", "@isPackageNameOrComponentNameValidFormat", false);

        // Needs at least one dot: the first segment starts with a letter and every segment is
        // letters, digits or underscores. "com.a" passes, "com" and ".Main" fail.
        String regexString = "^([A-Za-z]{1}[A-Za-z\\d_]*\\.)+([A-Za-z\\d_]*\\.)*([A-Za-z\\d_]{1})+$";

        if (TextUtils.isEmpty(packageName)) {
            return false;
        } else {
            if (packageName.contains("/")) {
                // A component name must split into exactly two parts that both pass the pattern.
                // "com.a/com.a.Main" passes, while "com.a/.Main" or "a.b/c.d/e.f" fail.
                String[] packages = packageName.split("/");
                if ((packages.length == 2)
                        && (packages[0].matches(regexString) && packages[1].matches(regexString))) {
                    return true;
                }
            } else {
                if (packageName.matches(regexString)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Validates the package name
     *
     * @return whether the package name is valid or not
     */
    public static boolean isValidPackageName(String packageName) {
        // Same pattern as isValidPackageOrComponentName, but a slash is never accepted here.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        } else {
            String regexString = "^([A-Za-z]{1}[A-Za-z\\d_]*\\.)+([A-Za-z\\d_]*\\.)*([A-Za-z\\d_]{1})+$";

            return packageName.matches(regexString);
        }
    }

    /** Validate each an every package name and collect the invalid package name in string */
    public static boolean validatePackageNames(
            ArrayList<String> packages, StringBuilder invalidPackagesBuilder) {
        // Checks every entry instead of stopping at the first bad one, so the builder collects all
        // invalid names.
        boolean bIsSuccess = true;
        String delimiter = "";
        for (String packageName : packages) {
            if (!KnoxUtils.isValidPackageName(packageName)) {
                KpuLog.logError("Utils", "Invalid packagename" + packageName);
                // The delimiter is empty for the first bad name and ", " afterwards. Given ["a.b",
                // "bad", "x"], the builder gets "bad, x" and the method returns false. The builder
                // is appended to, not cleared.
                invalidPackagesBuilder.append(delimiter).append(packageName);
                bIsSuccess = false;
                delimiter = ", ";
            }
        }
        return bIsSuccess;
    }

    /** Checks whether the permission granted for given package */
    public static boolean isPermissionGranted(String requiredPermission, String packageName) {
        KpuLog.logInfo(
                "Utils",
                "@permissionGranted, requiredPermission : " + requiredPermission,
                false);
        try {
            PackageManager packageManager = DeviceState.getContext().getPackageManager();
            // Any result other than PERMISSION_GRANTED leads to false; only the denied case is
            // logged.
            int result = packageManager.checkPermission(requiredPermission, packageName);
            if (result == PackageManager.PERMISSION_GRANTED) {
                KpuLog.logInfo("Utils", "@permissionGranted - granted", false);
                return true;
            } else if (result == PackageManager.PERMISSION_DENIED) {
                KpuLog.logInfo("Utils", "@permissionGranted - not granted", false);
            }
        } catch (Throwable e) {
            KpuLog.logInfo(
                    "Utils",
                    "@permissionGranted - exception : " + e.getMessage(),
                    false);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Check whether the build is product or debugging
     *
     * @return boolean true if the build is a product ship build, false if it is a development
     *     build or cannot be determined
     */
    public static boolean isDebuggable() {
        boolean bIsProductShip;
        try {
            // Returns the opposite of the platform's debuggable flag: a non-debuggable build gives
            // true.
            bIsProductShip = Build.IS_DEBUGGABLE;
        } catch (Throwable th) {
            KpuLog.info("CommonUtils", "Exception : " + th.getMessage());

            KpuLog.info(
                    "CommonUtils",
                    "Cant determine is product ship! return false by default");
            // When the flag cannot be read, false is returned, the same answer as on a debuggable
            // build.
            return false;
        }
        return !bIsProductShip;
    }

    /**
     * Check whether the build is product or debugging
     *
     * @return boolean true if the build is a product ship build, false if it is a development
     *     build or cannot be determined
     */
    public static boolean isDebugBuild() {
        boolean bIsProductShip;
        try {
            // Same logic as isDebuggable: true when the build is not debuggable. buildGslbUrl uses
            // this to pick its base URL.
            bIsProductShip = Build.IS_DEBUGGABLE;
        } catch (Throwable th) {
            KpuLog.info("Utils", "Exception : " + th.getMessage());

            KpuLog.info(
                    "Utils",
                    "Cant determine is product ship! return false by default");
            return false;
        }
        return !bIsProductShip;
    }

    /**
     * get the name hardware
     *
     * @return String hardware
     */
    public static String getHardwareName() {
        try {
            // Falls back to "Unknown" both when the property is unset and when the read throws, so
            // callers never get null.
            return SemSystemProperties.get("ro.hardware", "Unknown");
        } catch (Throwable th) {
            try {
                KpuLog.infoFormatted(
                        "Utils",
                        "getHardwareProperty",
                        "exception : " + th.getMessage());
                th.printStackTrace();
            } catch (Throwable ignored) {
            }
            return "Unknown";
        }
    }

    /** Returns true if the device is QCOM ap */
    public static boolean isQcomChip() {
        try {
            String hardware = getHardwareName().toLowerCase();
            // Case-insensitive substring check on the hardware name; the "Unknown" fallback never
            // matches.
            return hardware.contains("qcom");
        } catch (Throwable th) {
            KpuLog.infoFormatted("Utils", "isQcomApChip", "exception : " + th.getMessage());
            th.printStackTrace();
        }

        return false;
    }

    /** Converts arraylist of packages to string format */
    public static String formatList(ArrayList<String> packages) {
        StringBuilder builder = new StringBuilder();

        // With two or more entries each is wrapped in brackets with no separator, e.g. ["a", "b"]
        // gives "[a][b]". A single entry comes back bare. An empty list throws
        // IndexOutOfBoundsException from get(0).
        if (packages.size() > 1) {
            for (String packageName : packages) {
                builder.append("[").append(packageName).append("]");
            }
        } else {
            builder.append(packages.get(0));
        }

        return builder.toString();
    }

    /**
     * Check if the license service is available on the device
     *
     * @param licenseType The license type
     * @param managerVersion The manager version
     * @return True if the service is available, otherwise false
     */
    public static boolean isLicenseServiceAvailable(String licenseType, String managerVersion) {

        KnoxEnterpriseLicenseManager licenseManager =
                KnoxEnterpriseLicenseManager.getInstance(DeviceState.getContext());
        // The method is found by reflection, so a license manager without it just yields false
        // instead of a link error.
        Method method =
                ReflectionUtils.findMethod(
                        licenseManager.getClass(),
                        "isServiceAvailable",
                        new Class[] {String.class, String.class});
        boolean serviceAvailable = false;
        if (method != null) {
            try {
                // The result is unboxed; an invocation failure or a null result ends in the catch
                // and leaves false.
                serviceAvailable =
                        (boolean) method.invoke(licenseManager, licenseType, managerVersion);
                KpuLog.logInfo(
                        "Utils",
                        "isServiceAvailable = " + serviceAvailable,
                        false);
            } catch (Exception e) {
                KpuLog.logError(
                        "Utils",
                        "Failed to get isServiceAvailable" + e.getMessage());
            }
        }
        return serviceAvailable;
    }

    /**
     * Whether the flow activates the app's own premium license first: true when the app still
     * lacks the premium permission.
     */
    public static boolean shouldActivateKpuLicense(Context context, boolean writeToFile) {
        // Asks about the premium license for this app's own package name; writeToFile only affects
        // how the result is logged.
        boolean required = KPUUtils.requireLicenseActivation(
                KPUConstants.LICENSE_TYPE.PREMIUM, context.getPackageName());
        KpuLog.logInfo("Utils", "@shouldActivateKpuLicense : " + required, writeToFile);
        return required;
    }

    /** True when the device defines the permission that guards broadcasts to KAI. */
    public static boolean isKaiExternalPermissionSupported() {
        try {
            // getPermissionInfo throws NameNotFoundException when the permission is not defined,
            // which maps to false. Other exceptions are not caught here.
            DeviceState.getContext().getPackageManager()
                    .getPermissionInfo("com.samsung.android.knox.dai.permission.KAI_EXTERNAL", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Format the string with [ ] */
    public static String formatTagged(String prefix, int errorMessageId, String message) {

        StringBuilder sb = new StringBuilder();
        sb.append("[").append(prefix).append("]");

        // Zero means no id, and that bracket is left out. ("A", 5, "m") gives "[A][5][m]"; ("A",
        // 0, "") gives "[A]".
        if (errorMessageId != 0) {
            sb.append("[").append(errorMessageId).append("]");
        }

        if (!TextUtils.isEmpty(message)) {
            sb.append("[").append(message).append("]");
        }

        return sb.toString();
    }

    /**
     * Checks whether the current device is tablet or not
     *
     * @return true if the device is tablet device, otherwise false
     */
    public static boolean isTabletModel() {
        boolean bIsTabletModel = false;
        try {
            PackageManager packageManager = DeviceState.getContext().getPackageManager();
            if (null != packageManager) {
                // Same pattern as isMobileDevice, checking the tablet category flag instead; a
                // null package manager or any failure gives false.
                bIsTabletModel =
                        packageManager.hasSystemFeature(
                                "com.samsung.feature.device_category_tablet");
            }
        } catch (Throwable th) {
            KpuLog.infoFormatted(
                    "CommonUtils",
                    "isTabletModel",
                    "exception : " + th.getMessage());
            th.printStackTrace();
        }
        return bIsTabletModel;
    }

    /** Return message in the format [status code] msg type */
    public static String formatMessage(String msg, int status, String type) {
        StringBuilder builder = new StringBuilder();
        // Each part is optional. ("Done", 3, "x") gives "[3] Done x", status 0 gives "Done x", and
        // a null msg with type "x" gives " x" with a leading space.
        if (status != 0) {
            builder.append("[").append(status).append("] ");
        }
        if (!TextUtils.isEmpty(msg)) {
            builder.append(msg);
        }
        if (!TextUtils.isEmpty(type)) {
            builder.append(" ").append(type);
        }
        return builder.toString();
    }

    /** Returns true if the sales code belongs to the tmobile list TMB, TMK, ASR */
    public static boolean isTmobileSalesCode() {
        String salesCode = "";
        // Same property order as hasRestrictedSalesCode. Failures are logged and leave the empty
        // string, which matches none of the three codes.
        try {
            salesCode = SemSystemProperties.get("ro.csc.sales_code");
            if (TextUtils.isEmpty(salesCode)) {
                salesCode = SemSystemProperties.get("ril.sales_code");
            }
        } catch (Throwable e) {
            KpuLog.errorWithTrace("Utils", e.getMessage(), e);
        }

        if ("TMB".equals(salesCode)) {
            return true;
        }

        if ("TMK".equals(salesCode)) {
            return true;
        }

        if ("ASR".equals(salesCode)) {
            return true;
        }

        return false;
    }

    /**
     * Set component state enabled / disabled
     *
     * @param className Component class
     * @param bEnabled enabled or disabled value
     */
    public static void setComponentEnabled(Class className, boolean bEnabled) {
        Context context = DeviceState.getContext();
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, className);
        // The current state is read first so the setting is only written when it actually changes.
        int state = pm.getComponentEnabledSetting(componentName);
        androidx.activity.b_2.g("State = ", state, "CommonUtils", false);

        if (bEnabled) {
            // COMPONENT_ENABLED_STATE_DEFAULT differs from both explicit states, so a component
            // still in its manifest default always gets an explicit write.
            if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                // DONT_KILL_APP keeps the app's process running while the component state changes.
                pm.setComponentEnabledSetting(
                        componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }
        } else {
            if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                pm.setComponentEnabledSetting(
                        componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

    public static boolean isSupportedDeviceModel(String modelName) {
        boolean isSupported = false;

        // Substring match against a fixed list of 18 model codes, so any model string that
        // contains one of them is supported. A null model name throws NullPointerException.
        isSupported =
                modelName.contains("S901B")
                        || modelName.contains("S906B")
                        || modelName.contains("S908B")
                        || modelName.contains("G736B")
                        || modelName.contains("X806E")
                        || modelName.contains("S911B")
                        || modelName.contains("S916B")
                        || modelName.contains("S918B")
                        || modelName.contains("S921B")
                        || modelName.contains("S926B")
                        || modelName.contains("S928B")
                        || modelName.contains("F731B")
                        || modelName.contains("F946B")
                        || modelName.contains("X306B")
                        || modelName.contains("S931B")
                        || modelName.contains("S936B")
                        || modelName.contains("S938B")
                        || modelName.contains("G766B");
        return isSupported;
    }

    /**
     * Compare the version
     *
     * @param preDlmVersion first version, with numeric part and alphabet characters also
     * @param postDlmVersion second version, with numeric part and alphabet characters also
     * @return -1, 0 or 1 if the first version is lower than, equal to, or higher than the second
     */
    public static int compareVersions(String preDlmVersion, String postDlmVersion) {
        // Segments are split on dots only, so a version such as "1.2-rc" gives the segment "2-rc".
        String[] preDlmVersionArray = preDlmVersion.split("\\.");
        String[] postDlmVersionArray = postDlmVersion.split("\\.");

        int result = 0;
        // set index to first non-equal ordinal or length of shortest version string
        int i = 0;
        // Stops at the first differing segment or when the shorter version runs out.
        while (i < Math.min(preDlmVersionArray.length, postDlmVersionArray.length) && result == 0) {
            boolean isnumericlhs = true;
            for (char c : preDlmVersionArray[i].toCharArray()) {
                if (!Character.isDigit(c)) {
                    isnumericlhs = false;
                    break;
                }
            }
            // A segment holding any non-digit counts as -1, so it sorts below every numeric
            // segment: "1.a" versus "1.0" gives -1. An empty segment, as in "1..2", passes the
            // digit loop and makes parseInt throw NumberFormatException, as does a number too
            // large for an int.
            int first = isnumericlhs ? Integer.parseInt(preDlmVersionArray[i]) : -1;

            boolean isnumericrhs = true;
            for (char c : postDlmVersionArray[i].toCharArray()) {
                if (!Character.isDigit(c)) {
                    isnumericrhs = false;
                    break;
                }
            }
            int second = isnumericrhs ? Integer.parseInt(postDlmVersionArray[i]) : -1;

            // For "1.2.10" against "1.2.9", the first two segments tie and 10 > 9 gives 1.
            if (first < second) {
                result = -1;
            } else if (first > second) {
                result = 1;
            } else {
                result = 0;
            }

            i++;
        }
        // if the versions are equal so far,
        // return -1, 0, or 1 if the first version is shorter,
        // equal, or longer than the second
        return result == 0
                ? Integer.compare(preDlmVersionArray.length, postDlmVersionArray.length)
                : result;
    }

    public static boolean isUsCarrierDevice() {
        String otaSalesCode = "";
        String countryIso = "";
        try {
            otaSalesCode = SemSystemProperties.get("ro.csc.sales_code");
            if (TextUtils.isEmpty(otaSalesCode)) {
                otaSalesCode = SemSystemProperties.get("ril.sales_code");
            }
            // The country comes from the CSC feature set, not from a system property.
            countryIso = SemCscFeature.getInstance().getString("CountryISO");
        } catch (Throwable e) {
            KpuLog.errorWithTrace("Utils", e.getMessage(), e);
        }

        // Both conditions must hold. A failed read leaves an empty value, so the result is false.
        return "XAA".equals(otaSalesCode) && "US".equals(countryIso);
    }

    /** Build GSLB request in JSON */
    public static String buildGslbRequestJson() throws JSONException {
        JSONObject data, GslbJson;

        // Build Json
        data = new JSONObject();
        GslbJson = new JSONObject();

        SecureRandom random = new SecureRandom();
        // A fresh random 64-bit value is used on every call, so the id is not stable across
        // requests. Long.toHexString drops leading zeros and shows negative values as 16 hex
        // digits.
        data.put("deviceid", Long.toHexString(random.nextLong()));
        // The persisted country code wins; the CSC country property is the fallback and the empty
        // string the last resort.
        data.put(
                "country_iso",
                SemSystemProperties.get(
                        "persist.omc.countryiso_code",
                        SemSystemProperties.get("ro.csc.countryiso_code", "")));
        GslbJson.put("data", data);
        Object cipherInstance = SignatureUtils.cipherTransforms;
        // The signature is computed over the serialized data object, and the result has the form
        // {"data": {...}, "signature": ...}.
        GslbJson.put("signature", SignatureUtils.getSignatureData(data.toString()));

        KpuLog.sensitive("NetUtils", "JSON to GSLB: " + GslbJson.toString());
        return GslbJson.toString();
    }

    /** Check whether the sales code type is VZW or VPP */
    public static boolean isVerizonSalesCode() {
        String otaSalesCode = "";
        try {
            otaSalesCode = SemSystemProperties.get("ro.csc.sales_code");
            if (TextUtils.isEmpty(otaSalesCode)) {
                otaSalesCode = SemSystemProperties.get("ril.sales_code");
            }
        } catch (Exception e) {
        }

        // Same property lookup as hasRestrictedSalesCode; only these two exact codes match.
        return "VZW".equals(otaSalesCode) || "VPP".equals(otaSalesCode);
    }

    /** Convert bundle to JSON Object */
    public static JSONObject bundleToJson(Bundle bundle) throws JSONException {
        final JSONObject json = new JSONObject();
        // A null bundle yields an empty object rather than null.
        if (null == bundle) {
            return json;
        }

        for (String key : bundle.keySet()) {
            final Object object = bundle.get(key);
            // Each element of a Parcelable array is cast to Bundle and converted recursively; an
            // element of any other type throws ClassCastException to the caller.
            if (object instanceof Parcelable[]) {
                final JSONArray array = new JSONArray();
                for (Parcelable parcelable : (Parcelable[]) object) {
                    array.put(bundleToJson((Bundle) parcelable));
                }
                json.put(key, array);
            } else {
                // Nested bundles are converted recursively. An empty String array becomes JSON
                // null through JSONObject.wrap, and every other value is left to wrap.
                json.put(
                        key,
                        object instanceof Bundle
                                ? bundleToJson((Bundle) object)
                                : JSONObject.wrap(
                                        (object instanceof String[]
                                                        && ((String[]) object).length == 0)
                                                ? null
                                                : object));
            }
        }
        return json;
    }

    /** Check whether the device is org owned with profile */
    public static boolean isOrgOwnedWithProfile(Context context) {
        // The organization-owned check exists only from Android 11, so earlier levels always
        // answer false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DevicePolicyManager dpm =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return dpm.isOrganizationOwnedDeviceWithManagedProfile();
        }
        return false;
    }

    /** Convert base64 String to output File */
    public static String base64ToFile(String base64Str) {
        String output_file = null;
        try {
            // Null or empty input gives null without creating a file.
            if (TextUtils.isEmpty(base64Str)) {
                return null;
            }

            // Invalid Base64 throws IllegalArgumentException, which the outer catch turns into
            // null.
            byte[] decodedBytes = Base64.decode(base64Str, Base64.NO_WRAP);
            long timestamp = System.currentTimeMillis();
            // The name is the temp prefix plus the current time in milliseconds, giving
            // "<cache>/temp-<millis>". Two calls in the same millisecond share a name, and the
            // second overwrites the first.
            output_file = getTempDirPath() + timestamp;
            File file = new File(output_file);

            // A false result is only logged; the FileOutputStream below creates or truncates the
            // file either way.
            boolean isfileCreated = file.createNewFile();
            KpuLog.logInfo(
                    "Utils",
                    (isfileCreated) ? "File created" : "Failed to create file",
                    false);

            // Passing false for ownerOnly grants read and write to all users, not just the owner.
            file.setReadable(true, false);
            file.setWritable(true, false);

            KpuLog.logInfo(
                    "Utils",
                    "@convertBase64ToFile - convertBase64ToFile output filepath : "
                            + output_file,
                    false);

            try (FileOutputStream fos = new FileOutputStream(output_file)) {
                fos.write(decodedBytes);
            }
        } catch (Throwable th) {
            KpuLog.logInfo(
                    "Utils",
                    "@convertBase64ToFile - exception : " + th.getMessage(),
                    false);
            th.printStackTrace();
            // Any failure, including a write error, returns null rather than a partly written
            // path.
            return null;
        }
        return output_file;
    }

    /** Check if the device build os wifi-only */
    public static boolean isWifiOnlyDevice() {
        // Unset properties fall back to "Unknown" and "no", which match neither test. Either test
        // alone is enough, and both compare without regard to case.
        String carrierName = SemSystemProperties.get("ro.carrier", "Unknown").trim();
        String isSimLessDevice = SemSystemProperties.get("ro.radio.noril", "no").trim();
        return "wifi-only".equalsIgnoreCase(carrierName) || "yes".equalsIgnoreCase(isSimLessDevice);
    }

    /** Convert bundle to JSON string */
    public static String bundleToJsonString(Bundle bundle) {
        KpuLog.logInfo("CommonUtils", "@convertGenericBundleToJsonString", false);
        String strGenericBundleJson = "";
        try {
            JSONObject jOBundle = bundleToJson(bundle);
            // Indents nested levels by two spaces. If conversion throws, the result stays the
            // empty string rather than null.
            strGenericBundleJson = jOBundle.toString(2);
        } catch (Throwable th) {
            KpuLog.logInfo(
                    "CommonUtils",
                    "@convertGenericBundleToJsonString - exception : " + th.getMessage(),
                    false);
            KpuLog.errorWithTrace("CommonUtils", "exception logging :", th);
        }
        KpuLog.logSensitive(
                "CommonUtils",
                "@convertGenericBundleToJsonString - result : \n" + strGenericBundleJson,
                false);
        return strGenericBundleJson;
    }

    /** Logs analytics */
    public static void logAnalytics(KnoxAnalyticsData data) {
        final String message = data.toString();

        if (KnoxAnalyticsLog.isDebugBuild) {
            Log.d("[KnoxAnalyticsSDK]", message);
        }

        // Without a service the event is dropped; only debug builds log that.
        if (!initAnalyticsService()) {
            // Knox analytics not available
            if (KnoxAnalyticsLog.isDebugBuild) {
                Log.d("[KnoxAnalyticsSDK]", "log(): service not running!");
            }
            return;
        }

        // Clears the caller's binder identity so the remote call runs as this process. The finally
        // block restores it even when the report throws.
        long ident = Binder.clearCallingIdentity();
        try {
            ((KnoxAnalyticsServiceProxy) analyticsService).reportAnalytics(data);
        } catch (RemoteException ex) {
            KnoxAnalyticsLog.logError("log(): Remote Exception in log - ", ex);
        } catch (SecurityException se) {
            KnoxAnalyticsLog.logError("log(): Security Exception in log - ", se);
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    public static LinkedList<String> splitToLinkedList(String text) {
        // Null or empty text gives an empty list, never null.
        if (text == null || text.isEmpty()) {
            return new LinkedList<String>();
        }
        // The text is trimmed and split on commas with any surrounding spaces, so " a , b,c "
        // gives [a, b, c]. Trailing empty pieces are dropped, so "a,b," gives [a, b].
        return new LinkedList<String>(Arrays.asList(text.trim().split("\\s*,\\s*")));
    }

    /**
     * Log operation for consistency
     *
     * @param logSource - log tag
     * @param logPrefix - message prefix to be Logged
     * @param operation - operation to be Logged
     */
    public static void logOperation(
            final String logSource, final String logPrefix, final KPUConstants.OPERATION operation) {
        // A null operation throws NullPointerException at the switch.
        switch (operation) {
            case APPLY:
            case REVOKE:
                // Only APPLY and REVOKE go through infoAndWrite; every other operation is logged
                // with infoFormatted.
                KpuLog.infoAndWrite(logSource, logPrefix, operation.toString());
                break;
            default:
                KpuLog.infoFormatted(logSource, logPrefix, operation.toString());
                break;
        }
    }

    public static ArrayList<String> splitToArrayList(String text) {
        if (text == null || text.isEmpty()) {
            return new ArrayList<String>();
        }
        // Same splitting rules as splitToLinkedList, returned as an ArrayList.
        return new ArrayList<String>(Arrays.asList(text.trim().split("\\s*,\\s*")));
    }

    public static String readStream(InputStream is) {
        BufferedReader in = null;
        String inputLine;
        StringBuffer response = new StringBuffer();
        try {
            in = new BufferedReader(new InputStreamReader(is));
            while ((inputLine = in.readLine()) != null) {
                // Line breaks are dropped, so "a\nb" comes back as "ab".
                response.append(inputLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }

    public static void copyFile(String inputPath, String outputPath) {
        File inputFile;
        File outputFile;
        // A null path on either side makes the call a silent no-op.
        if (inputPath == null || outputPath == null) return;
        else {
            inputFile = new File(inputPath);
            outputFile = new File(outputPath);
        }
        try {
            // A false result from createNewFile is only logged; opening the output stream below
            // creates or truncates the file anyway.
            if (!outputFile.exists()) {
                boolean isfileCreated = outputFile.createNewFile();
                KpuLog.logInfo(
                        "Utils",
                        (isfileCreated) ? "File created" : "Failed to create file",
                        false);
            }
            try (FileInputStream in = new FileInputStream(inputFile);
                    FileOutputStream out = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[1024];
                int read;
                // Copies in 1 KB chunks until read returns -1 at the end of the input; an existing
                // output file is overwritten, not appended to.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception ex) {
                KpuLog.errorWithTrace("Utils", ex.getMessage(), ex);
            }

        } catch (IOException ex) {
            KpuLog.errorWithTrace("Utils", ex.getMessage(), ex);
        }
    }

    public static ArrayList<String> uniquePackageNames(final ArrayList<String> pkgNames) {
        /** Using SET to remove duplicate entries */
        HashSet<String> uniquePkgNameSet = new HashSet<>(pkgNames);
        // Duplicates collapse, but the HashSet also drops the input order. The input list itself
        // is not changed.
        ArrayList<String> allPackages = new ArrayList<>(uniquePkgNameSet);

        /** Skip this app's own package name */
        allPackages.remove(DeviceState.getContext().getPackageName());
        return allPackages;
    }

    public static String downloadFile(String strUrl, String strRslt) throws IOException {
        URL url = null;

        String filePath = null;
        InputStream is = null;
        HttpsURLConnection conn = null;
        HttpURLConnection httpconn = null;
        // Plain http URLs use HttpURLConnection; every other URL goes down the HTTPS branch below.
        if (URLUtil.isHttpUrl(strUrl)) {
            // HTTP URL
            url = new URL(strUrl.trim());

            httpconn = (HttpURLConnection) url.openConnection();
            httpconn.setReadTimeout(10000 /* milliseconds */);
            httpconn.setConnectTimeout(15000 /* milliseconds */);
            httpconn.setRequestMethod("GET");
            httpconn.setDoInput(true);
            httpconn.connect();
            int responseCode = httpconn.getResponseCode();
            // A non-200 reply is thrown as an IOException to the caller, unlike failures after
            // this point, which are logged and return null.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                httpconn.disconnect();
                throw new IOException("HTTP error code: " + responseCode);
            }
            try {
                is = httpconn.getInputStream();
                // resolveTempFile throws IOException for a name that escapes the cache directory;
                // the catch below logs it and the method returns null.
                File opfile = resolveTempFile(strRslt);
                opfile.createNewFile();
                // The file is made readable and writable by all users before the download is
                // written.
                opfile.setReadable(true, false);
                opfile.setWritable(true, false);
                // REPLACE_EXISTING lets a download overwrite the file just created, or any earlier
                // file with the same name.
                java.nio.file.Files.copy(
                        is, opfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                httpconn.disconnect();
                filePath = opfile.getPath();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                KpuLog.logError(
                        "NetUtils",
                        "Download URL failed : MalformedURLException ==" + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                KpuLog.logError(
                        "NetUtils",
                        "Download URL failed : IOException ==" + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                KpuLog.logError(
                        "NetUtils",
                        "Download URL failed : Exception ==" + e.getMessage());
            } finally {
                httpconn.disconnect();
                if (is != null) {
                    is.close();
                }
            }
            // Null when any step after the 200 check failed.
            return filePath;
        }
        // HTTPS URL
        url = new URL(strUrl.trim());
        conn = (HttpsURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        int responseCode = conn.getResponseCode();

        // Same rule as the http branch: a non-200 reply throws to the caller, and later failures
        // return null.
        if (responseCode != HttpsURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP error code: " + responseCode);
        }
        try {
            is = conn.getInputStream();
            // The same name check as in the http branch applies here.
            File opfile = resolveTempFile(strRslt);
            opfile.createNewFile();
            opfile.setReadable(true, false);
            opfile.setWritable(true, false);
            java.nio.file.Files.copy(is, opfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            conn.disconnect();
            filePath = opfile.getPath();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            KpuLog.logError(
                    "NetUtils",
                    "Download URL failed : MalformedURLException ==" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            KpuLog.logError(
                    "NetUtils",
                    "Download URL failed : IOException ==" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            KpuLog.logError(
                    "NetUtils",
                    "Download URL failed : Exception ==" + e.getMessage());
        } finally {
            conn.disconnect();
            if (is != null) {
                is.close();
            }
        }
        // Null when any step after the response check failed.
        return filePath;
    }

    private static File resolveTempFile(String name) throws IOException {
        // Canonical form resolves links and ".." so it can be compared with the target's canonical
        // path.
        File baseDir =
                DeviceState.getContext()
                        .createDeviceProtectedStorageContext()
                        .getCacheDir()
                        .getCanonicalFile();
        // The file is the temp prefix plus the name, e.g. "abc" gives "<cache>/temp-abc".
        File file = new File(getTempDirPath() + name);
        // The resolved target must lie inside the cache directory. "abc" passes, while "/../../x"
        // resolves to "<cache>/../x" and is rejected. The trailing separator stops a sibling
        // directory whose name merely starts with the cache path from passing.
        if (!file.getCanonicalPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    public static boolean isEqual(Object o1, Object o2) {
        // Catches identical references and two nulls before anything else.
        if (o1 == o2) {
            return true;
        }

        if (o1 == null || o2 == null) {
            return false;
        }

        if (o1.getClass().isArray() && o2.getClass().isArray()) {
            // Wrapping both arrays in one-element Object arrays lets deepEquals compare primitive
            // arrays too: int[]{1, 2} equals int[]{1, 2}, while int[] against long[] with the same
            // numbers is false.
            return Arrays.deepEquals(new Object[] {o1}, new Object[] {o2});
        }
        return o1.equals(o2);
    }

    /**
     * Resolve GSLB server url
     *
     * @return the resolved server url, or null on failure
     */
    public static String resolveGslbEndpoint(String urlString) {
        try {
            HashMap headerMap = new HashMap<>();
            headerMap.put("Content-Type", "application/json");
            String jsonString = buildGslbRequestJson();
            String result;
            // The class lock lets only one GSLB post run at a time across threads.
            synchronized (KnoxUtils.class) {
                result = postJson(urlString, headerMap, jsonString);
            }

            KpuLog.logDebug("NetUtils", "server response: " + result, false);

            // A null or malformed reply makes parsing throw, and the catches below then return
            // null.
            JSONObject jObject = new JSONObject(result);
            JSONArray jArray = jObject.getJSONArray("endpoint");
            // Uses the second endpoint in the array; a reply with fewer than two entries throws
            // JSONException and yields null.
            JSONObject jsonobject = jArray.getJSONObject(1);
            // Splits at the first slash only, so the host and the path around the port are kept
            // apart.
            String[] serverAddress = jsonobject.getString("url").split("/", 2);
            String serverPortion = serverAddress[0] + ":" + jsonobject.getString("port");
            if (serverAddress.length > 1) {
                serverPortion += "/" + serverAddress[1];
            }

            return jsonobject.getString("protocol") + "://" + serverPortion;
        } catch (JSONException ex) {
            KpuLog.logError("NetUtils", "JSON Error: " + ex.toString());
            ex.printStackTrace();
        } catch (RuntimeException rex) {
            KpuLog.logDebug("NetUtils", "Error when uploading: SrvResponse.SRUnauthorized", false);
            KpuLog.logDebug("NetUtils", "Error: " + rex.getMessage(), false);
        }

        return null;
    }

    public static String getTimestamp() {
        // Pattern gives a four-digit year, month, day, an underscore, then 24-hour hours, minutes
        // and seconds, in the default time zone. A new formatter is made on each call.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /** Returns the device owner package name */
    public static String getDeviceOwnerPackage(Context context) {
        String pkgName = null;

        try {
            DevicePolicyManager dpm =
                    (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm != null) {
                // Null when no device owner is set; any failure is printed and also leaves null.
                pkgName = dpm.getDeviceOwner();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return pkgName;
    }

    /**
     * Get path to temporary storage
     *
     * @return string containing the path to storage
     */
    public static String getTempDirPath() {
        // The result is a prefix, not a directory: base64ToFile and resolveTempFile append a name
        // straight after "temp-". Device-protected storage makes the path usable before the user
        // first unlocks.
        return StringBuilderHelper.concat(
                new StringBuilder()
                        .append(
                                DeviceState.getContext()
                                        .createDeviceProtectedStorageContext()
                                        .getCacheDir()),
                File.separator,
                "temp-");
    }

    public static String mapEntriesToValues(
            String[] entries, String[] values, String[] selectedValues) {
        // Null or empty selections give the empty string.
        if (selectedValues == null || selectedValues.length == 0) {
            return "";
        }

        StringBuilder formattedValues = new StringBuilder();
        String delimiter = "";
        for (String selectedValue : selectedValues) {
            // A value with no match still contributes an empty piece. With entries ["Red",
            // "Blue"], values ["r", "b"] and selection ["b", "x", "r"], the result is "Blue, ,
            // Red".
            String formattedValue = lookupEntryValue(entries, values, selectedValue);
            formattedValues.append(delimiter).append(formattedValue);
            delimiter = ", ";
        }

        return formattedValues.toString();
    }

    public static String lookupEntryValue(String[] entries, String[] values, String selectedValue) {
        // Invalid input gives the empty string, the same result as a value that is not found.
        if (entries == null
                || values == null
                || TextUtils.isEmpty(selectedValue)) {
            KpuLog.logInfo("Utils", "Invalid input parameters", false);
            return "";
        }

        // entries and values are parallel arrays, so differing lengths are rejected instead of
        // risking an index outside the shorter one.
        if (entries.length != values.length) {
            KpuLog.logInfo("Utils", "Entries and values array length are not equal", false);
            return "";
        }

        for (int i = 0; i < values.length; i++) {
            // Returns the entry of the first matching value; a null element in values throws
            // NullPointerException.
            if (values[i].equals(selectedValue)) {
                return entries[i];
            }
        }

        KpuLog.logInfo("Utils", "Selected value not found in values array", false);
        return "";
    }

    /** Build gslb server url */
    public static String buildGslbUrl(Context context) {

        final String KNOX_ANALYTIC_TEST_URL = "https://stage-lookup.vendor.example";
        final String KNOX_ANALYTIC_PROD_URL = "https://lookup.vendor.example";
        final String GSLB_APPEND_URL = "/KnoxGSLB/lookup/umc-cdn";
        final int def = PolicyConstants.policyBundleVersion;
        String GlobalURL;
        String serverURL = null;
        String strServerURL = null;
        // A build whose isDebugBuild result is true uses the production lookup host; otherwise the
        // staging host is used.
        GlobalURL = KnoxUtils.isDebugBuild() ? KNOX_ANALYTIC_PROD_URL : KNOX_ANALYTIC_TEST_URL;
        // Null when the lookup fails, and the method then returns null too.
        serverURL = KnoxUtils.resolveGslbEndpoint(GlobalURL + GSLB_APPEND_URL);
        if (serverURL != null) {
            strServerURL = serverURL + "/latest";
            String StrBuildType = "";
            final String StrUserBuild = "user";
            final String fileSuffix = "_M";

            /* Check different build type is need to be send to GSLB.*/
            StrBuildType = SemSystemProperties.get("ro.build.type");
            KpuLog.debug("NetUtils", "Build type =" + StrBuildType);
            if (StrBuildType != null) {
                if (!StrBuildType.equals(StrUserBuild)) {
                    strServerURL = strServerURL + "_" + StrBuildType;
                } else {
                    // User builds get the "_M" suffix only when the platform SEP Lite feature flag
                    // is set; the newer category is not checked here.
                    if (KnoxUtils.isSepLite(context, false)) {
                        strServerURL = strServerURL + fileSuffix;
                    }
                }
            }
        }
        return strServerURL;
    }

    /** Returns the last four characters of the given text */
    public static String lastFourChars(String text) {
        if (text != null && !text.isEmpty()) {
            // Strings of four characters or fewer come back unchanged, "abcdef" gives "cdef", and
            // null or empty input is returned as is.
            if (text.length() <= 4) {
                return text;
            }
            text = text.substring(text.length() - 4);
        }
        return text;
    }

    /** Masks the middle part of the partner license key */
    public static String maskLicenseKey(String licenseKey) {
        if (TextUtils.isEmpty(licenseKey)) {
            KpuLog.logInfo("CommonUtils", "Partner license key is empty", false);
            return "";
        }
        // Keys shorter than 35 characters give the empty string, like empty ones.
        if (licenseKey.length() < 35) {
            KpuLog.logSensitive("CommonUtils", "Partner license key is invalid", true);
            return "";
        }
        // Keeps characters 0 to 10 and 24 to 34 and swaps the 13 characters between them for a
        // fixed mask of the same length, so a 35-character key stays 35 characters. Anything after
        // index 34 is dropped.
        return licenseKey.substring(0, 11) + "-*****-*****-" + licenseKey.substring(24, 35);
    }

    /** Returns the owner mode (PO / DO) of the device */
    public static KPUConstants.OWNER_MODE getOwnerMode(Context context) {
        boolean isManagedProfile = false;
        try {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                isManagedProfile = userManager.isManagedProfile();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // A managed profile wins over a device owner, so PO is reported even when both are
        // present.
        if (isManagedProfile) {
            return KPUConstants.OWNER_MODE.PO;
        }
        if (getDeviceOwnerPackage(context) != null) {
            return KPUConstants.OWNER_MODE.DO;
        }
        return KPUConstants.OWNER_MODE.UNKNOWN;
    }
}
