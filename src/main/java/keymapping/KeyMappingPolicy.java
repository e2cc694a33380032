/*
 * Turns hardware key mapping requests into Knox hard-key registrations and into restriction
 * bundles for the system settings package, and undoes them. State lives in two places. One is the
 * settings restriction bundles, read and written through the inherited
 * getApplicationRestrictions/setApplicationRestrictions helpers or directly through
 * ApplicationRestrictionsManager. The other is the device-protected preference file
 * "KeyMappingPreferences", which holds one bit-flag int plus per-key package, intent and press-key
 * strings. Revoke methods check that the device has the key, release the key's Knox registration,
 * unlock the matching settings entries through an enforce method, and clear the stored strings and
 * flag bits. Their integer results are translated by the two static tables.
 */
package keymapping;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.SemSystemProperties;
import android.text.TextUtils;
import android.view.KeyCharacterMap;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.appconfig.ApplicationRestrictionsManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE;
import com.samsung.android.knox.kpu.common.KPUConstants;

import static com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy.FLAG_GENERIC;
import static com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy.FLAG_GENERIC_PTT;
import static com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy.FLAG_GENERIC_SIDE;
import static com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy.FLAG_GENERIC_TOP;
import static com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.KeyMappingPolicy.FLAG_MSTEAMS;

import androidx.activity.b_2;

import app.kpu.util2.KnoxUtils;
import app.policy2.KnoxMdmBase;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import preferences.PreferenceUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

public final class KeyMappingPolicy extends KnoxMdmBase {

    /**
     * Maps result codes returned by the methods below to log text. Success (0) has no entry. The
     * same codes key knoxErrorCodes, so -46 from an unlaunchable target reads "App not installed"
     * and reports as 51000.
     */
    public static final HashMap errorMessages;
    /**
     * Translates internal result codes into reporting codes. Several inputs share one output, so
     * the table cannot be inverted to recover the original code.
     */
    public static final HashMap knoxErrorCodes;
    /**
     * Chosen in the constructor from either the parent or the own device manager. It is used only
     * to re-enable an application when the per-app PTT mapping is revoked on the older path.
     */
    public final ApplicationPolicy applicationPolicy;
    // Packages that had no launch intent; only created for API level 33 and above
    public final HashSet unlaunchablePackages;
    /**
     * Taken from the inherited custom device manager at construction. The newer revoke paths
     * replace it with CustomDeviceManager.getInstance().getSystemManager() before calling
     * setHardKeyIntentBroadcast, while the older paths use whatever is stored here.
     */
    public SystemManager systemManager;

    static {
        // -50, -33 and -40 all report 31001. -7 reports 0 like success, and 14001 reports 90000.
        HashMap hashMap = new HashMap();
        errorMessages = hashMap;
        hashMap.put(-1, "Policy set fail");
        hashMap.put(-6, "Policy Not supported");
        hashMap.put(-50, "Key code value is not supported");
        hashMap.put(-33, "Invalid package provided");
        hashMap.put(-40, "PTT intent is empty");
        hashMap.put(-46, "App not installed");
        hashMap.put(-7, "Samsung intent not supported for devices below Knox 3.7.1");
        hashMap.put(14001, "Side key double press not support by this Knox version");
        HashMap errorCodes = new HashMap();
        knoxErrorCodes = errorCodes;
        errorCodes.put(0, 0);
        errorCodes.put(-1, 23000);
        errorCodes.put(-6, 90010);
        errorCodes.put(-50, 31001);
        errorCodes.put(-33, 31001);
        errorCodes.put(-40, 31001);
        errorCodes.put(-46, 51000);
        errorCodes.put(-7, 0);
        errorCodes.put(14001, 90000);
    }

    /**
     * Target mode ordinal 2 selects the parent device manager's application policy, and every
     * other mode uses this profile's own device manager. customDeviceManager, parentDeviceManager
     * and deviceManager are KnoxMdmBase fields, so this body relies on the superclass having set
     * them.
     */
    public KeyMappingPolicy(KPUConstants.POLICY_TARGET_MODE target_mode) {
        this.systemManager = customDeviceManager.getSystemManager();
        int ordinal = target_mode.ordinal();
        applicationPolicy = (ordinal == 2) ? parentDeviceManager.getApplicationPolicy() : this.deviceManager.getApplicationPolicy();
        this.unlaunchablePackages = DeviceState.getApiLevel() >= 33 ? new HashSet() : null;
    }

    /**
     * Each of these static setters writes one string into the device-protected
     * "KeyMappingPreferences" file, so the value can be read before the user unlocks the device.
     * apply() updates the in-memory copy at once and writes to disk asynchronously. Passing null
     * removes the key, which is how the revoke methods clear a mapping.
     */
    public static void setGenericPttPackage(String value) {
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).edit();
        edit.putString("GENERIC_PTT_PACKAGE_KEY", value);
        edit.apply();
    }

    public static void setGenericPttPressIntent(String value) {
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).edit();
        edit.putString("GENERIC_PTT_PRESS_INTENT_KEY", value);
        edit.apply();
    }

    public static void setGenericPttReleaseIntent(String value) {
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).edit();
        edit.putString("GENERIC_PTT_RELEASE_INTENT_KEY", value);
        edit.apply();
    }

    public static void setGenericSidePackage(String value) {
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).edit();
        edit.putString("GENERIC_SIDE_PACKAGE_KEY", value);
        edit.apply();
    }

    public static void setGenericSidePressIntent(String value) {
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).edit();
        edit.putString("GENERIC_SIDE_PRESS_INTENT_KEY", value);
        edit.apply();
    }

    public static void setGenericTopPackage(String value) {
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).edit();
        edit.putString("GENERIC_TOP_PACKAGE_KEY", value);
        edit.apply();
    }

    public static void setGenericTopPressIntent(String value) {
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).edit();
        edit.putString("GENERIC_TOP_PRESS_INTENT_KEY", value);
        edit.apply();
    }

    public static void setGenericTopReleaseIntent(String value) {
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).edit();
        edit.putString("GENERIC_TOP_RELEASE_INTENT_KEY", value);
        edit.apply();
    }

    // Sets or clears the given bits in the stored key mapping flags
    public static void setKeyMappingEnabledFlags(int flags, boolean enable) {
        SharedPreferences sharedPreferences = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        int current = sharedPreferences.getInt("KEY_MAPPING_ENABLE_KEY", 0);
        // Read-modify-write of the stored int. Enabling ORs the bits in, and disabling ANDs with
        // their complement. For example, stored 0b0101 with flags 0b0100 and enable false gives
        // 0b0001, while stored 0b0101 with flags 0b0010 and enable true gives 0b0111. A missing
        // key reads as 0.
        edit.putInt("KEY_MAPPING_ENABLE_KEY", enable ? flags | current : ~flags & current);
        edit.apply();
    }

    /**
     * These four setters store the press-key strings of the older path. Revoke methods read them
     * back and treat a non-empty value as another mapping still using the key, in which case they
     * keep that key's Knox state and settings lock.
     */
    public static void setPttLongPressKey(String value) {
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).edit();
        edit.putString("PTT_LONG_PRESS_KEY", value);
        edit.apply();
    }

    public static void setPttPressKey(String value) {
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).edit();
        edit.putString("PTT_PRESS_KEY", value);
        edit.apply();
    }

    public static void setTopLongPressKey(String value) {
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).edit();
        edit.putString("TOP_LONG_PRESS_KEY", value);
        edit.apply();
    }

    public static void setTopPressKey(String value) {
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).edit();
        edit.putString("TOP_PRESS_KEY", value);
        edit.apply();
    }

    public final int enforceSideKeyDoublePressPolicies(String target, boolean enable, boolean removeOpenApps) {
        KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@enforceDeviceSettingsSideKeyDoublePressPolicies", false);
        // Fetches the whole settings restriction bundle, edits only the side-key entries in place
        // and writes it back once at the end, so entries for other keys survive.
        Bundle settingsRestrictions = getApplicationRestrictions("com.android.settings");
        int result;
        if (enable) {
            Bundle doublePress = new Bundle();
            doublePress.putBoolean("hide", false);
            doublePress.putBoolean("grayout", true);
            doublePress.putString("value", "1");
            settingsRestrictions.putBundle("function_key_double_press", doublePress);
            Bundle doublePressType = new Bundle();
            doublePressType.putBoolean("hide", false);
            doublePressType.putBoolean("grayout", true);
            // The type value depends on two API checks. It is "2" when isApiLevelAtLeast(37) holds
            // or isApiLevelAtLeast(35) does not, otherwise "1". So a level of 36 gives "1", and 34
            // or 38 gives "2".
            doublePressType.putString("value", KnoxUtils.isApiLevelAtLeast(37) || !KnoxUtils.isApiLevelAtLeast(35) ? "2" : "1");
            settingsRestrictions.putBundle("function_key_double_press_type", doublePressType);
            Bundle grayedOut = new Bundle();
            grayedOut.putBoolean("hide", false);
            grayedOut.putBoolean("grayout", true);
            settingsRestrictions.putBundle("double_press_quick_launch_camera", grayedOut);
            // At level 35 and above an existing double_press_open_bixby entry is dropped rather
            // than locked. Below 35 it is locked with the same grayed bundle used for the camera
            // entry.
            if (KnoxUtils.isApiLevelAtLeast(35)) {
                if (settingsRestrictions.containsKey("double_press_open_bixby")) {
                    settingsRestrictions.remove("double_press_open_bixby");
                }
            } else {
                settingsRestrictions.putBundle("double_press_open_bixby", grayedOut);
            }
            // A null target locks the open-apps entry without naming a component. Only when the
            // level is at least 35 and below 37 is an empty value string set on that bundle first.
            if (target == null) {
                if (KnoxUtils.isApiLevelAtLeast(35) && KnoxUtils.isApiLevelBelow(37)) {
                    grayedOut.putString("value", "");
                }
                settingsRestrictions.putBundle("double_press_open_apps", grayedOut);
                result = 0;
            } else {
                Bundle openApps = new Bundle();
                openApps.putBoolean("hide", false);
                openApps.putBoolean("grayout", true);
                PackageManager packageManager = DeviceState.getContext().getPackageManager();
                // A target containing "/" is taken as an already flattened component such as
                // "com.example/.Main" and stored trimmed without checking that it resolves. A bare
                // package name is resolved through its launch intent instead.
                if (target.contains("/")) {
                    openApps.putString("value", target.trim());
                    settingsRestrictions.putBundle("double_press_open_apps", openApps);
                    result = 0;
                } else {
                    Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(target);
                    // With no launch intent the package is recorded in unlaunchablePackages and
                    // the open-apps entry is still locked without a value. The result is -46, but
                    // the restrictions are written back regardless.
                    if (launchIntentForPackage == null) {
                        this.unlaunchablePackages.add(target);
                        settingsRestrictions.putBundle("double_press_open_apps", grayedOut);
                        result = -46;
                    } else {
                        openApps.putString("value", launchIntentForPackage.getComponent().flattenToString());
                        settingsRestrictions.putBundle("double_press_open_apps", openApps);
                        result = 0;
                    }
                }
            }
            KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@checkIfSideKeyLongPressGrayoutOrHide", false);
            // If the long-press entry is already hidden or grayed, function_key_setting is grayed
            // as well, keeping the key settings screen locked while either press type is managed.
            // A missing long-press bundle counts as unrestricted.
            BaseBundle longPress = settingsRestrictions.getBundle("function_key_long_press");
            boolean longPressRestricted;
            if (longPress != null) {
                longPressRestricted = longPress.getBoolean("hide", false) || longPress.getBoolean("grayout", false);
            } else {
                KpuLog.logInfo("KeyMappingPolicyMDMUtils", "Bundle is null for KEY_FUNCTION_KEY_LONG_PRESS", false);
                longPressRestricted = false;
            }
            if (longPressRestricted) {
                Bundle keySetting = new Bundle();
                keySetting.putBoolean("hide", false);
                keySetting.putBoolean("grayout", true);
                settingsRestrictions.putBundle("function_key_setting", keySetting);
            }
        } else {
            // Disabling removes every double-press entry plus function_key_setting and always
            // returns 0, whatever target was passed.
            settingsRestrictions.remove("function_key_setting");
            settingsRestrictions.remove("function_key_double_press");
            settingsRestrictions.remove("function_key_double_press_type");
            settingsRestrictions.remove("double_press_quick_launch_camera");
            settingsRestrictions.remove("double_press_open_bixby");
            // With removeOpenApps false an ungrayed open-apps entry with a null value replaces the
            // old one instead of being deleted. revokeKeyMapping passes true on its newer path and
            // false on its older one.
            if (!removeOpenApps) {
                Bundle openApps = new Bundle();
                openApps.putBoolean("hide", false);
                openApps.putBoolean("grayout", false);
                openApps.putString("value", null);
                settingsRestrictions.putBundle("double_press_open_apps", openApps);
            } else {
                settingsRestrictions.remove("double_press_open_apps");
            }
            result = 0;
        }
        setApplicationRestrictions("com.android.settings", settingsRestrictions);
        return result;
    }

    public final void enforceTopKeyPolicies(boolean enable) {
        Bundle settingsRestrictions = getApplicationRestrictions("com.android.settings");
        if (enable) {
            // Enabling locks the top-key screen entry, both press entries with an empty value (one
            // bundle is put under both keys) and the lock-screen entry with value "0".
            Bundle bundle = new Bundle();
            bundle.putBoolean("hide", false);
            bundle.putBoolean("grayout", true);
            settingsRestrictions.putBundle("xcover_top_key_settings", bundle);
            Bundle pressKeyBundle = new Bundle();
            pressKeyBundle.putBoolean("hide", false);
            pressKeyBundle.putBoolean("grayout", true);
            pressKeyBundle.putString("value", "");
            settingsRestrictions.putBundle("xcover_top_short_press_key", pressKeyBundle);
            settingsRestrictions.putBundle("xcover_top_long_press_key", pressKeyBundle);
            Bundle lockscreenKeyBundle = new Bundle();
            lockscreenKeyBundle.putBoolean("hide", false);
            lockscreenKeyBundle.putBoolean("grayout", true);
            lockscreenKeyBundle.putString("value", "0");
            settingsRestrictions.putBundle("xcover_top_key_on_lockscreen_key", lockscreenKeyBundle);
            setApplicationRestrictions("com.android.settings", settingsRestrictions);
        } else {
            // Disabling removes the same four entries. In both branches the edited bundle is
            // written back to the settings package.
            settingsRestrictions.remove("xcover_top_key_settings");
            settingsRestrictions.remove("xcover_top_short_press_key");
            settingsRestrictions.remove("xcover_top_long_press_key");
            settingsRestrictions.remove("xcover_top_key_on_lockscreen_key");
        }
        setApplicationRestrictions("com.android.settings", settingsRestrictions);
    }

    public static boolean hasAnyKeyMapping() {
        SharedPreferences sharedPreferences = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE);
        // At API level 33 and below only the flag int matters: any positive stored value counts as
        // a mapping.
        if (DeviceState.getApiLevel() <= 33) {
            return sharedPreferences.getInt("KEY_MAPPING_ENABLE_KEY", 0) > 0;
        }
        int flags = sharedPreferences.getInt("KEY_MAPPING_ENABLE_KEY", 0);
        if ((flags & FLAG_GENERIC_PTT) == FLAG_GENERIC_PTT && PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "GENERIC_PTT_PACKAGE_KEY", null) != null) {
            return true;
        }
        // Above 33, a generic PTT, top or side flag counts only when its package string is also
        // stored, while FLAG_MSTEAMS counts alone. For example, FLAG_GENERIC_TOP set with no
        // GENERIC_TOP_PACKAGE_KEY falls through to the side and per-app checks here.
        if ((flags & FLAG_GENERIC_TOP) != FLAG_GENERIC_TOP || PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "GENERIC_TOP_PACKAGE_KEY", null) == null) {
            return (flags & FLAG_GENERIC_SIDE) == FLAG_GENERIC_SIDE && PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "GENERIC_SIDE_PACKAGE_KEY", null) != null
                    || (flags & FLAG_MSTEAMS) == FLAG_MSTEAMS;
        }
        return true;
    }

    public static String getPttLongPressKey() {
        return PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "PTT_LONG_PRESS_KEY", null);
    }

    /**
     * Callers test these values with TextUtils.isEmpty, which is true for both null and an empty
     * string, so a cleared key and an empty key are treated alike.
     */
    public static String getPttPressKey() {
        return PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "PTT_PRESS_KEY", null);
    }

    /**
     * Each isXxxEnabled method tests with (flags & F) == F, so a flag made of several bits counts
     * only when all of them are set.
     */
    public static boolean isGenericPttEnabled() {
        return (DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).getInt("KEY_MAPPING_ENABLE_KEY", 0) & FLAG_GENERIC_PTT) == FLAG_GENERIC_PTT;
    }

    public static boolean isSideKeyEnabled() {
        return (DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).getInt("KEY_MAPPING_ENABLE_KEY", 0) & FLAG_GENERIC_SIDE) == FLAG_GENERIC_SIDE;
    }

    public static boolean isTopKeyEnabled() {
        return (DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).getInt("KEY_MAPPING_ENABLE_KEY", 0) & FLAG_GENERIC_TOP) == FLAG_GENERIC_TOP;
    }

    /**
     * Tests FLAG_MSTEAMS, the bit revokeMicrosoftTeamsKeyMapping clears, not a press-key string.
     */
    public static boolean isPttPressEnabled() {
        return (DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).getInt("KEY_MAPPING_ENABLE_KEY", 0) & FLAG_MSTEAMS) == FLAG_MSTEAMS;
    }

    public static boolean isTabActiveSeriesDevice() {
        // The model property defaults to "Unknown" when unset, which matches neither model string
        // below.
        String model = SemSystemProperties.get("ro.product.model", "Unknown");
        KpuLog.info("KeyMappingPolicyMDMUtils", "@isTabActiveSeriesDevice: model == " + model);
        String display = Build.DISPLAY;
        KpuLog.info("KeyMappingPolicyMDMUtils", "Build.DISPLAY: " + display);
        // The DISPLAY check is case-sensitive and looks for lowercase "active", while the model
        // comparison ignores case. The result chooses the settings entry name in
        // enforcePttKeyPolicies and adds an extra double-press entry in applySpecificKeyPress.
        return display.contains("active") || "SM-T575".equalsIgnoreCase(model) || "SM-T540".equalsIgnoreCase(model);
    }

    public static boolean isTopActivity(String packageName) {
        KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@isTopActivity", false);
        try {
            // Asks for at most one running task and compares the package of its top activity. A
            // SecurityException from the query yields false. With Objects.equals, a null
            // packageName matches only a null top package.
            ActivityManager.RunningTaskInfo runningTaskInfo = ((ActivityManager) DeviceState.getContext().getSystemService("activity")).getRunningTasks(1).get(0);
            return Objects.equals(runningTaskInfo.topActivity.getPackageName(), packageName);
        } catch (SecurityException e) {
            b_2.logErrorWithThrowable("SecurityException: ", e, "KeyMappingPolicyMDMUtils");
            return false;
        }
    }

    public final int revokeGenericPttKeyMapping() {
        KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@revokeKeyMappingForGenericPTT", false);
        // Starts at -6, so a device without the key reports "Policy Not supported". On the newer
        // path nothing else changes, while the older path still clears the generic flag.
        int result = -6;
        int state = 0;
        if (DeviceState.getApiLevel() > 33) {
            KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@revokeKeyMappingForGenericPTTWithKnoxV2API", false);
            if (KeyCharacterMap.deviceHasKey(1015)) {
                // If FLAG_MSTEAMS still claims the key, its broadcast registration and settings
                // lock are left in place and 0 is returned. The generic flag and the stored
                // package and intents are cleared either way.
                if (isPttPressEnabled()) {
                    result = 0;
                } else {
                    this.systemManager = CustomDeviceManager.getInstance().getSystemManager();
                    Intent intent = new Intent();
                    intent.putExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 3);
                    intent.putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 1015);
                    intent.setPackage(DeviceState.getContext().getPackageName());
                    intent.setAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
                    // setHardKeyIntentBroadcast is called with false for this app's package, and
                    // its return value becomes the result. The settings lock is released right
                    // after.
                    result = this.systemManager.setHardKeyIntentBroadcast(false, 1015, null, DeviceState.getContext().getPackageName(), false, false);
                    enforcePttKeyPolicies(false);
                }
                setKeyMappingEnabledFlags(FLAG_GENERIC_PTT, false);
                setGenericPttPackage(null);
                setGenericPttPressIntent(null);
                setGenericPttReleaseIntent(null);
            }
        } else {
            KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@revokeKeyMappingForGenericPTTWithKnoxAPI", false);
            try {
                if (KeyCharacterMap.deviceHasKey(1015)) {
                    // On the older path the key state is reset and the settings unlocked only when
                    // neither PTT press-key string is stored and FLAG_MSTEAMS is clear. Otherwise
                    // state stays 0 and 0 is returned.
                    if (TextUtils.isEmpty(getPttLongPressKey()) && TextUtils.isEmpty(getPttPressKey()) && !isPttPressEnabled()) {
                        state = this.systemManager.setHardKeyIntentState(0, 1015, 3, 0);
                        enforcePttKeyPolicies(false);
                    }
                    setGenericPttPackage(null);
                    setGenericPttPressIntent(null);
                    setGenericPttReleaseIntent(null);
                    result = state;
                }
            } catch (SecurityException e) {
                result = state;
                b_2.logErrorWithThrowable("SecurityException:", e, "KeyMappingPolicyMDMUtils");
            } catch (NoSuchMethodError e) {
                KpuLog.errorWithTrace("KeyMappingPolicyMDMUtils", e.getMessage(), e);
            }
            setKeyMappingEnabledFlags(FLAG_GENERIC_PTT, false);
        }
        return result;
    }

    public final int revokeGenericSideKeyMapping() {
        int result;
        KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@revokeKeyMappingForGenericSide", false);
        KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@revokeKeyMappingForGenericSideWithKnoxV2API", false);
        // This method has no API-level split. It always uses setHardKeyIntentBroadcast and returns
        // that call's value, or returns -6 before touching anything when the device lacks key code
        // 26.
        if (!KeyCharacterMap.deviceHasKey(26)) {
            return -6;
        }
        this.systemManager = CustomDeviceManager.getInstance().getSystemManager();
        Intent intent = new Intent();
        intent.setPackage(DeviceState.getContext().getPackageName());
        intent.putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 26);
        intent.putExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 3);
        intent.setAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
        result = this.systemManager.setHardKeyIntentBroadcast(false, 26, null, DeviceState.getContext().getPackageName(), false, false);
        setGenericSidePackage(null);
        setGenericSidePressIntent(null);
        // The side release intent is cleared inline with the same editor pattern the setters use,
        // so all three side strings end up removed.
        SharedPreferences.Editor edit = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).edit();
        edit.putString("GENERIC_SIDE_RELEASE_INTENT_KEY", null);
        edit.apply();
        // This rewrites the double-press entry ungrayed with value "1" rather than removing it.
        // Unlike enforceSideKeyDoublePressPolicies(false), it leaves the type, camera and
        // open-apps entries as they were.
        enforceSideKeyCustomIntentPolicies(false);
        setKeyMappingEnabledFlags(FLAG_GENERIC_SIDE, false);
        return result;
    }

    public final int revokeGenericTopKeyMapping() {
        KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@revokeKeyMappingForGenericTop", false);
        int result = -6;
        int state = 0;
        if (DeviceState.getApiLevel() > 33) {
            KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@revokeKeyMappingForGenericTopWithKnoxV2API", false);
            // Newer path: without key code 1079 the result stays -6 and no string or flag is
            // cleared. With it, the broadcast call's value is returned after the stored strings,
            // the settings lock and FLAG_GENERIC_TOP are cleared.
            if (KeyCharacterMap.deviceHasKey(1079)) {
                this.systemManager = CustomDeviceManager.getInstance().getSystemManager();
                Intent intent = new Intent();
                intent.setPackage(DeviceState.getContext().getPackageName());
                intent.putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 1079);
                intent.putExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 3);
                intent.setAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
                result = this.systemManager.setHardKeyIntentBroadcast(false, 1079, null, DeviceState.getContext().getPackageName(), false, false);
                setGenericTopPackage(null);
                setGenericTopPressIntent(null);
                setGenericTopReleaseIntent(null);
                enforceTopKeyPolicies(false);
                setKeyMappingEnabledFlags(FLAG_GENERIC_TOP, false);
            }
        } else {
            KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@revokeKeyMappingForGenericTopWithKnoxAPI", false);
            try {
                if (KeyCharacterMap.deviceHasKey(1079)) {
                    // Older path: the Knox state and settings lock are kept while
                    // TOP_LONG_PRESS_KEY or TOP_PRESS_KEY holds a non-empty string. The generic
                    // strings are cleared regardless.
                    if (TextUtils.isEmpty(DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).getString("TOP_LONG_PRESS_KEY", null)) && TextUtils.isEmpty(DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("KeyMappingPreferences", Context.MODE_PRIVATE).getString("TOP_PRESS_KEY", null))) {
                        state = this.systemManager.setHardKeyIntentState(0, 1079, 3, 0);
                        enforceTopKeyPolicies(false);
                    }
                    setGenericTopPackage(null);
                    setGenericTopPressIntent(null);
                    setGenericTopReleaseIntent(null);
                    result = state;
                }
            } catch (SecurityException e) {
                b_2.logErrorWithThrowable("SecurityException:", e, "KeyMappingPolicyMDMUtils");
                result = state;
            } catch (NoSuchMethodError e) {
                KpuLog.errorWithTrace("KeyMappingPolicyMDMUtils", e.getMessage(), e);
            }
            setKeyMappingEnabledFlags(FLAG_GENERIC_TOP, false);
        }
        return result;
    }

    public final int revokeMicrosoftTeamsKeyMapping() {
        KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@revokeKeyMappingForMicrosoftTeams", false);
        int result = -6;
        if (DeviceState.getApiLevel() > 33) {
            KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@revokeKeyMappingForMicrosoftTeamsWithKnoxV2API", false);
            // On the newer path the PTT key's broadcast is released and its settings unlocked
            // without consulting the generic PTT flag or the stored press-key strings.
            if (KeyCharacterMap.deviceHasKey(1015)) {
                this.systemManager = CustomDeviceManager.getInstance().getSystemManager();
                Intent intent = new Intent();
                intent.putExtra("com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 3);
                intent.putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", 1015);
                intent.setPackage(DeviceState.getContext().getPackageName());
                intent.setAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
                result = this.systemManager.setHardKeyIntentBroadcast(false, 1015, null, DeviceState.getContext().getPackageName(), false, false);
                enforcePttKeyPolicies(false);
                setKeyMappingEnabledFlags(FLAG_MSTEAMS, false);
            }
        } else {
            KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@revokeKeyMappingForMicrosoftTeamsWithKnoxAPI", false);
            int state = 0;
            try {
                if (KeyCharacterMap.deviceHasKey(1015)) {
                    // On the older path the key state is kept and 0 returned while a PTT press-key
                    // string or the generic PTT flag still uses the key.
                    if (!TextUtils.isEmpty(getPttLongPressKey()) || !TextUtils.isEmpty(getPttPressKey()) || isGenericPttEnabled()) {
                        result = 0;
                    } else {
                        state = this.systemManager.setHardKeyIntentState(0, 1015, 3, 0);
                        enforcePttKeyPolicies(false);
                        result = state;
                    }
                } else if (KnoxUtils.isNote20Model(DeviceState.getDeviceModel())) {
                    state = this.systemManager.setHardKeyIntentState(0);
                    enforceSideKeyLongPressPolicies(false);
                    this.applicationPolicy.setEnableApplication("com.samsung.android.bixby.bridge");
                    result = state;
                }
            } catch (SecurityException e) {
                b_2.logErrorWithThrowable("SecurityException:", e, "KeyMappingPolicyMDMUtils");
                result = state;
            } catch (NoSuchMethodError e) {
                KpuLog.errorWithTrace("KeyMappingPolicyMDMUtils", e.getMessage(), e);
            }
            // Cleared even after a caught exception, so the stored flags can say revoked while the
            // Knox state was never reset.
            setKeyMappingEnabledFlags(FLAG_MSTEAMS, false);
        }
        return result;
    }

    public final void revokeSpecificKeyMapping(int keyCode) {
        b_2.g("@revokeSpecificKeyMappingKnoxV1API:  keyCode == ", keyCode, "KeyMappingPolicyMDMUtils", false);
        // Only 1015 and 1079 are reset, using report type 3 as the revoke methods do. Any other
        // key code is ignored, and the Knox return value is discarded, so the caller cannot see a
        // failed reset.
        if (keyCode == 1015 || keyCode == 1079) {
            this.systemManager.setHardKeyIntentState(0, keyCode, 3, 0);
        }
    }

    public final boolean isSpecificHardKeyIntentEnabled(int keyCode) {
        b_2.g("@checkIfSpecificHardKeyIntentStateEnabled: keyCode == ", keyCode, "KeyMappingPolicyMDMUtils", false);
        // Reads the state for report type 3 and treats exactly 1 as enabled. Key codes other than
        // 1015 and 1079 are always reported as disabled without a Knox call.
        if (keyCode != 1015) {
            return keyCode == 1079 && this.systemManager.getHardKeyIntentState(1079, 3) == 1;
        }
        return this.systemManager.getHardKeyIntentState(1015, 3) == 1;
    }

    public final int applySpecificKeyPress(boolean enable, String target, int keyCode, KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE pressType) {
        KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@enableSpecificKeyPressWithKnoxV2API", false);
        // Works on the settings restrictions for user 0 through ApplicationRestrictionsManager
        // directly, not the inherited helpers. The layout is startActivity, then the key code as a
        // string, then the press-type digit, then the flattened component.
        ApplicationRestrictionsManager applicationRestrictionsManager = ApplicationRestrictionsManager.getInstance(DeviceState.getContext());
        String keyCodeKey = Integer.toString(keyCode);
        // Press types map to digits: LONG_PRESS is "4", DOUBLE_PRESS is "8", anything else is "1".
        // For example, key 1079 with SHORT_PRESS and target "com.example/.Main" stores
        // startActivity["1079"]["1"] = "com.example/.Main".
        String pressKey = pressType == KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE.LONG_PRESS ? "4" : pressType == KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE.DOUBLE_PRESS ? "8" : "1";
        Bundle applicationRestrictions = applicationRestrictionsManager.getApplicationRestrictions("com.android.settings", 0);
        int result = 0;
        if (enable) {
            Bundle startActivity;
            Bundle keyBundle;
            // Existing startActivity and per-key bundles are reused when present, so mappings for
            // other keys and other press types are kept.
            if (applicationRestrictions.containsKey("startActivity")) {
                startActivity = applicationRestrictions.getBundle("startActivity");
                if (startActivity != null && startActivity.containsKey(keyCodeKey)) {
                    keyBundle = startActivity.getBundle(keyCodeKey);
                } else {
                    keyBundle = new Bundle();
                }
            } else {
                startActivity = new Bundle();
                keyBundle = new Bundle();
            }
            KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@setKeyPressComponentValue", false);
            PackageManager packageManager = DeviceState.getContext().getPackageManager();
            if (target.contains("/")) {
                keyBundle.putString(pressKey, target.trim());
            } else {
                Intent launchIntentForPackage = packageManager.getLaunchIntentForPackage(target);
                // An unresolvable package is recorded and yields -46. The per-key bundle is still
                // put back and saved, but without this press entry.
                if (launchIntentForPackage == null) {
                    this.unlaunchablePackages.add(target);
                    result = -46;
                } else {
                    ComponentName component = launchIntentForPackage.getComponent();
                    KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@enableTopKeyShortPress -> launchComponent : " + component.flattenToString(), false);
                    keyBundle.putString(pressKey, component.flattenToString());
                }
            }
            // On tab active devices, a long press on key code 3 also writes a double-press entry
            // "8" with a fixed component. The disable branch removes that entry together with the
            // long press.
            if (isTabActiveSeriesDevice() && "3".equals(keyCodeKey) && "4".equals(pressKey) && keyBundle != null) {
                keyBundle.putString("8", "com.fake/com.fake.MainActivity");
            }
            startActivity.putBundle(keyCodeKey, keyBundle);
            applicationRestrictions.putBundle("startActivity", startActivity);
        } else if (applicationRestrictions.containsKey("startActivity")) {
            Bundle startActivity = applicationRestrictions.getBundle("startActivity");
            if (startActivity != null && startActivity.containsKey(keyCodeKey)) {
                Bundle keyBundle = startActivity.getBundle(keyCodeKey);
                if (keyBundle != null && keyBundle.containsKey(pressKey)) {
                    keyBundle.remove(pressKey);
                    if (isTabActiveSeriesDevice() && "3".equals(keyCodeKey) && "4".equals(pressKey)) {
                        keyBundle.remove("8");
                    }
                }
                if (keyBundle == null || keyBundle.keySet().size() <= 0) {
                    startActivity.remove(keyCodeKey);
                } else {
                    startActivity.putBundle(keyCodeKey, keyBundle);
                }
                if (startActivity.keySet().size() > 0) {
                    applicationRestrictions.putBundle("startActivity", startActivity);
                } else {
                    applicationRestrictions.remove("startActivity");
                }
            }
        }
        // The bundle is written back even when nothing changed, such as a disable with no
        // startActivity entry present.
        applicationRestrictionsManager.setApplicationRestrictions("com.android.settings", applicationRestrictions, 0);
        return result;
    }

    public final int revokeKeyMapping() {
        KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@revokeKeyMapping", false);
        int result = 0;
        // Newer path: clears short and long press for 1079 and 1015 and double press for 26
        // through applySpecificKeyPress. Their results are ignored, so this path always returns 0.
        // Each settings lock is released only when no generic or per-app flag still claims that
        // key.
        if (DeviceState.getApiLevel() > 33) {
            KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@revokeKeyMappingWithKnoxV2API", false);
            KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE shortPress = KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE.SHORT_PRESS;
            applySpecificKeyPress(false, null, 1079, shortPress);
            KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE longPress = KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE.LONG_PRESS;
            applySpecificKeyPress(false, null, 1079, longPress);
            if (!isTopKeyEnabled()) {
                enforceTopKeyPolicies(false);
            }
            applySpecificKeyPress(false, null, 1015, shortPress);
            applySpecificKeyPress(false, null, 1015, longPress);
            if (!isPttPressEnabled() && !isGenericPttEnabled()) {
                enforcePttKeyPolicies(false);
            }
            applySpecificKeyPress(false, null, 26, KeyMappingPolicyMDMUtils$KEY_PRESS_TYPE.DOUBLE_PRESS);
            if (!isSideKeyEnabled()) {
                // removeOpenApps is true here, so the open-apps entry is deleted rather than reset
                // to an ungrayed null value.
                enforceSideKeyDoublePressPolicies(null, false, true);
            }
            setKeyMappingEnabledFlags(FLAG_GENERIC, false);
        } else {
            KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@revokeKeyMappingWithKnoxAPI", false);
            try {
                // Older path: each key state is reset under the same flag conditions. The result
                // holds the value of the last reset that ran, or 0 if none ran.
                if (!isTopKeyEnabled()) {
                    result = this.systemManager.setHardKeyIntentState(0, 1079, 3, 0);
                    enforceTopKeyPolicies(false);
                }
                if (!isPttPressEnabled() && !isGenericPttEnabled()) {
                    result = this.systemManager.setHardKeyIntentState(0, 1015, 3, 0);
                    enforcePttKeyPolicies(false);
                }
                // The side double-press settings are unlocked only when
                // EnterpriseDeviceManager.getAPILevel() is 33 or more. removeOpenApps false leaves
                // an ungrayed open-apps entry behind.
                if (EnterpriseDeviceManager.getAPILevel() >= 33) {
                    enforceSideKeyDoublePressPolicies(null, false, false);
                }
                setTopPressKey(null);
                setTopLongPressKey(null);
                setPttPressKey(null);
                setPttLongPressKey(null);
            } catch (SecurityException e) {
                b_2.logErrorWithThrowable("SecurityException:", e, "KeyMappingPolicyMDMUtils");
            } catch (NoSuchMethodError e) {
                KpuLog.errorWithTrace("KeyMappingPolicyMDMUtils", e.getMessage(), e);
                result = -6;
            }
            setKeyMappingEnabledFlags(FLAG_GENERIC, false);
        }
        return result;
    }

    public final void enforcePttKeyPolicies(boolean enable) {
        Bundle settingsRestrictions = getApplicationRestrictions("com.android.settings");
        if (enable) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("hide", Boolean.FALSE);
            bundle.putBoolean("grayout", Boolean.TRUE);
            // The entry name is chosen by isTabActiveSeriesDevice, and the disable branch makes
            // the same check, so both branches target the same screen entry on a given device.
            if (isTabActiveSeriesDevice()) {
                settingsRestrictions.putBundle("active_key_settings", bundle);
            } else {
                settingsRestrictions.putBundle("xcover_key_settings", bundle);
            }
            // The short and long press entries share one grayed bundle with an empty value. The
            // lock-screen entry is grayed with value "0".
            Bundle pressKeyBundle = new Bundle();
            pressKeyBundle.putBoolean("hide", Boolean.FALSE);
            pressKeyBundle.putBoolean("grayout", Boolean.TRUE);
            pressKeyBundle.putString("value", "");
            settingsRestrictions.putBundle("short_press_key", pressKeyBundle);
            settingsRestrictions.putBundle("long_press_key", pressKeyBundle);
            Bundle lockscreenKeyBundle = new Bundle();
            lockscreenKeyBundle.putBoolean("hide", Boolean.FALSE);
            lockscreenKeyBundle.putBoolean("grayout", Boolean.TRUE);
            lockscreenKeyBundle.putString("value", "0");
            settingsRestrictions.putBundle("active_key_on_lockscreen_key", lockscreenKeyBundle);
            // When the sales-code check passes, one more entry is locked with the lock-screen
            // bundle. The disable branch removes it under the same check.
            if (KnoxUtils.isVerizonSalesCode()) {
                settingsRestrictions.putBundle("verizon_dedicated_ptt", lockscreenKeyBundle);
            }
        } else {
            if (isTabActiveSeriesDevice()) {
                settingsRestrictions.remove("active_key_settings");
            } else {
                settingsRestrictions.remove("xcover_key_settings");
            }
            settingsRestrictions.remove("short_press_key");
            settingsRestrictions.remove("long_press_key");
            settingsRestrictions.remove("active_key_on_lockscreen_key");
            if (KnoxUtils.isVerizonSalesCode()) {
                settingsRestrictions.remove("verizon_dedicated_ptt");
            }
        }
        setApplicationRestrictions("com.android.settings", settingsRestrictions);
    }

    public final void enforceSideKeyCustomIntentPolicies(boolean enable) {
        KpuLog.logInfo("KeyMappingPolicyMDMUtils", "@enforceDeviceSettingsSideKeyCustomIntentPolicies", false);
        Bundle settingsRestrictions = getApplicationRestrictions("com.android.settings");
        // The double-press entry is always written, never removed. Enabled, it is grayed with
        // value "0"; disabled, it is ungrayed with value "1".
        Bundle bundle = new Bundle();
        if (enable) {
            bundle.putBoolean("hide", Boolean.FALSE);
            bundle.putBoolean("grayout", Boolean.TRUE);
            bundle.putString("value", "0");
        } else {
            bundle.putBoolean("hide", Boolean.FALSE);
            bundle.putBoolean("grayout", Boolean.FALSE);
            bundle.putString("value", "1");
        }
        settingsRestrictions.putBundle("function_key_double_press", bundle);
        setApplicationRestrictions("com.android.settings", settingsRestrictions);
    }

    public final void enforceSideKeyLongPressPolicies(boolean enable) {
        Bundle settingsRestrictions = getApplicationRestrictions("com.android.settings");
        if (enable) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("hide", Boolean.FALSE);
            bundle.putBoolean("grayout", Boolean.TRUE);
            bundle.putString("value", "0");
            // On SDK versions up to UPSIDE_DOWN_CAKE two extra long-press entries are locked as
            // well. Disabling removes all three whatever the SDK, and removing an absent key
            // leaves the bundle unchanged.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                settingsRestrictions.putBundle("long_press_wake_bixby", bundle);
                settingsRestrictions.putBundle("long_press_power_off", bundle);
            }
            settingsRestrictions.putBundle("function_key_long_press", bundle);
            setApplicationRestrictions("com.android.settings", settingsRestrictions);
        } else {
            settingsRestrictions.remove("function_key_long_press");
            settingsRestrictions.remove("long_press_wake_bixby");
            settingsRestrictions.remove("long_press_power_off");
        }
        setApplicationRestrictions("com.android.settings", settingsRestrictions);
    }
}
