/*
 * Translates device-settings policy items into application-restriction bundles for four target
 * packages: system settings, telephony UI, the settings receiver and settings search. It also
 * reports a result for each item. applyDeviceSettingsConfigItems reads the four bundles and
 * screens each item with getUnsupportedErrorCode, getInvalidValueErrorCode and a brightness range
 * test. Accepted items go to processConfigItemForEachTarget, which picks a bundle through
 * getTargetPackageType and fills it through setSpecificValue, setOnValue or setOffValue; revoked
 * items take the same path with isUnapply true. The bundles are written back at the end, and a
 * device-protected preferences file carries hotspot and brightness state between these steps.
 */
package device.customization;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.samsung.android.feature.SemCscFeature;
import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SettingsManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.devicecustomization.DeviceSettingsConfigItem;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.wifi.SemWifiManager;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.KnoxMdmBase;
import app.policy.applier.AdvancedRestrictionPolicyApplier;

import app.reflection.ReflectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Instance methods use the Knox system and settings managers taken from the inherited
 * customDeviceManager, plus the inherited getApplicationRestrictions and
 * setApplicationRestrictions. The static helpers mostly just edit bundles. The hotspot branches of
 * setOnValue and setOffValue are the exception: they depend on the static Wi-Fi manager fields
 * that only the constructor fills.
 */
public final class DeviceCustomizationPolicyMDMUtils extends KnoxMdmBase {
    /**
     * Name of the preferences file that holds MOBILE_HOTSPOT_VALUE and ADAPTIVE_BRIGHTNESS_VALUE.
     * Every access opens it through createDeviceProtectedStorageContext, so the value is the same
     * whether read before or after the user unlocks.
     */
    private static final String DEVICE_CUSTOMIZATION_PREFERENCES = "DeviceCustomizationPreferences";
    private static final String LOG_TAG = "DeviceCustomizationPolicyMDMUtils";
    /**
     * Static, but assigned in the constructor, so each new instance overwrites it for all callers.
     * Static methods reading it before any instance exists see null, which the hotspot code checks
     * for.
     */
    public static WifiManager wifiManager;
    /**
     * Stays null when the "sem_wifi" lookup throws, including a failed cast. In that case enabling
     * the hotspot reports false, and disabling it skips the Wi-Fi call.
     */
    public static SemWifiManager semWifiManager;
    public final Resources resources;
    public final SystemManager systemManager;
    public final SettingsManager settingsManager;
    /**
     * Maps Knox result codes to their constant names. The same codes appear as fallbacks below: -6
     * when a Knox method is missing at runtime, -1 for other failures, -2000 for an unexpected
     * throwable in applyProtectBatteryState.
     */
    private static final Map<Integer, String> ERROR_CODE_MAP = new HashMap();
    /**
     * Keys are keyboard toolbar setting names and values are display titles taken from
     * ReportManager. Every title is looked up once, in the static initializer below.
     */
    private static final Map<String, String> SETTINGS_ID_MAP = new HashMap();

    static {
        ERROR_CODE_MAP.put(0, "SUCCESS");
        ERROR_CODE_MAP.put(-1, "ERROR_FAIL");
        ERROR_CODE_MAP.put(-43, "ERROR_INVALID_MODE_TYPE");
        ERROR_CODE_MAP.put(-50, "ERROR_INVALID_VALUE");
        ERROR_CODE_MAP.put(-6, "ERROR_NOT_SUPPORTED");
        ERROR_CODE_MAP.put(-33, "ERROR_INVALID_PACKAGE");
        ERROR_CODE_MAP.put(-2000, "ERROR_UNKNOWN");
        // Runs at class load, so ReportManager.getInstance() must be usable the first time this
        // class is touched. A failure here would fail class initialisation, not a single call.
        SETTINGS_ID_MAP.put("disableEmoticonInput", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarEmoticon"));
        SETTINGS_ID_MAP.put("disableToolbarGrammarly", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarGrammarly"));
        SETTINGS_ID_MAP.put("disableSticker", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarSticker"));
        SETTINGS_ID_MAP.put("disableGifKeyboard", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarGif"));
        SETTINGS_ID_MAP.put("disableVoiceInput", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarVoice"));
        SETTINGS_ID_MAP.put("disableLiveMessage", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarLiveMessage"));
        SETTINGS_ID_MAP.put("disableHWRInput", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarHandwriting"));
        SETTINGS_ID_MAP.put("disableClipboard", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarClipboard"));
        SETTINGS_ID_MAP.put("disableModes", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarModes"));
        SETTINGS_ID_MAP.put("disableTextEditPanel", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarTextEditPanel"));
        SETTINGS_ID_MAP.put("disableToolbarSearch", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarSearch"));
        SETTINGS_ID_MAP.put("disableToolbarSpotify", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarSpotify"));
        SETTINGS_ID_MAP.put("disableToolbarYoutube", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarYouTube"));
        SETTINGS_ID_MAP.put("disableToolbarAdjustSize", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarAdjustSize"));
        SETTINGS_ID_MAP.put("disableToolbarAremoji", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarAremoji"));
        SETTINGS_ID_MAP.put("disableToolbarBitmoji", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarBitmoji"));
        SETTINGS_ID_MAP.put("disableToolbarExpression", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarExpression"));
        SETTINGS_ID_MAP.put("disableToolbarMojitok", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarMojitok"));
        SETTINGS_ID_MAP.put("disableToolbarSamsungPass", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarSamsungPass"));
        SETTINGS_ID_MAP.put("disableToolbarTranslation", ReportManager.getInstance().getTitleForApiKey("profileDeviceKeyboardToolbarTranslation"));
    }

    /**
     * Caches resources and the two Knox managers for the instance methods, then refreshes the
     * shared static Wi-Fi managers. customDeviceManager comes from KnoxMdmBase and must already be
     * set when this constructor body runs.
     */
    public DeviceCustomizationPolicyMDMUtils() {
        this.resources = DeviceState.getContext().getResources();
        this.systemManager = this.customDeviceManager.getSystemManager();
        this.settingsManager = this.customDeviceManager.getSettingsManager();
        wifiManager = (WifiManager) DeviceState.getContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // Only this lookup is guarded; an exception is logged and leaves semWifiManager null,
            // so later hotspot calls fail softly instead of crashing.
            semWifiManager = (SemWifiManager) DeviceState.getContext().getSystemService("sem_wifi");
        } catch(Exception e) {
            KpuLog.error(LOG_TAG, e.getMessage());
            semWifiManager = null;
        }
    }

    /**
     * The item is ignored: apply and revoke both call setShowOnScreenKeyboard(false), which passes
     * 0 to setShowIMEWithHardKeyboard. The Knox result is returned, or -1 when the call throws.
     * applyDeviceSettingsConfigItems maps -6, -50 and -1 to unsupported, invalid and failed.
     */
    public static int processShowOnScreenKeyboard(DeviceSettingsConfigItem item) {
        KpuLog.logInfo(LOG_TAG, "@processShowOnScreenKeyboard", false);

        return setShowOnScreenKeyboard(false);
    }

    /**
     * Records whether this policy turned the hotspot on. setOnValue writes true only after a
     * successful start. setOffValue and the wifi_ap_settings revoke path write false, and apply()
     * makes the write asynchronous while updating the in-memory copy at once.
     */
    public static void saveMobileHotspotValue(boolean enable) {
        Context deviceProtectedContext;
        Context ctx = DeviceState.getContext();
        deviceProtectedContext = ctx.createDeviceProtectedStorageContext();
        SharedPreferences sharedPreferences = deviceProtectedContext.getSharedPreferences(DEVICE_CUSTOMIZATION_PREFERENCES, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("MOBILE_HOTSPOT_VALUE", enable);
        editor.apply();
    }

    /**
     * Reads the flag saved by saveMobileHotspotValue and returns false when nothing was ever
     * saved.
     */
    public static boolean isMobileHotspotEnabled() {
        Context deviceProtectedContext;
        Context ctx = DeviceState.getContext();
        deviceProtectedContext = ctx.createDeviceProtectedStorageContext();

        SharedPreferences sharedPreferences = deviceProtectedContext.getSharedPreferences(DEVICE_CUSTOMIZATION_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("MOBILE_HOTSPOT_VALUE", false);
    }

    /**
     * Writes the int setting "wifi_ap_timeout_setting" through ReflectionUtils; callers pass 0
     * after enabling the hotspot and 20 after disabling it. Any exception, or a false return, is
     * only logged; callers never learn the outcome.
     */
    public static void setMobileHotspotTimeout(int timeout) {
        boolean result;
        try {
            result = ReflectionUtils.putSettingInt(DeviceState.getContext().getContentResolver(), "wifi_ap_timeout_setting", timeout);
        } catch(Exception e) {
            KpuLog.errorWithTrace(LOG_TAG, e.getMessage(), e);
            result = false;
        }

        KpuLog.logInfo(LOG_TAG, "@setMobileHotspotTimeout : " + timeout + ", result = " + result, false);
    }

    /**
     * Returns 0 when the item can be applied on this device; otherwise it returns an unsupported
     * code that the caller stores by item index. Most keys are gated on the Knox API level and
     * fall through to 90000. A few return their own code before that check. Example:
     * gesture_preview at API level 34 yields 90000, at 35 yields 0.
     */
    public static int getUnsupportedErrorCode(DeviceSettingsConfigItem dsci) {
        boolean unsupported = false;
        String key = dsci.mName;
        // Dereferences the name so that a null mName throws NullPointerException here rather than
        // inside the string switch.
        key.getClass();
        switch (key) {
            case "mobile_network_settings":
            case "telephonyui_simcard_manager_call_preference":
            case "telephonyui_simcard_manager_text_preference":
            case "Settings_Search":
            case "telephonyui_simcard_manager_data_preference":
            case "function_key_long_press":
            case "disable_connectivity_check":
                // Strictly greater than 32, so API level 33 is the first supported level for this
                // group.
                if(EnterpriseDeviceManager.getAPILevel() > 32) {
                    //supported
                } else {
                    unsupported = true;
                }
                break;
            case "increse_touch_sensetivity":
                if(EnterpriseDeviceManager.getAPILevel() > 33) {
                    //supported
                } else {
                    unsupported = true;
                }
                break;
            case "gesture_preview":
                if(EnterpriseDeviceManager.getAPILevel() < 35) {
                    unsupported = true;
                } else {
                    //supported
                }
                break;
            case "auto_brightness":
                // auto_brightness has two thresholds. A SPECIFIC_VALUE item, which carries a
                // brightness level, needs API level 35. ON and OFF items only need level 29.
                // Example: a SPECIFIC_VALUE item at level 34 returns 90000, while an ON item at
                // level 34 returns 0.
                if(DeviceSettingsConfigItem.CONFIG_TYPE.SPECIFIC_VALUE.equals(dsci.mConfigType)) {
                    if(EnterpriseDeviceManager.getAPILevel() < 35) {
                        unsupported = true;
                    } else {
                        //supported
                    }
                } else {
                    if(EnterpriseDeviceManager.getAPILevel() > 28) {
                        //supported
                    } else {
                        unsupported = true;
                    }
                }
                break;
            case "bluetooth_always_scanning":
            case "wifi_always_scanning":
                // When DeviceState.isFlagISet() is true, both scanning keys return 90022 at once,
                // whatever the API level.
                if(DeviceState.isFlagISet()) {
                    return 90022;
                } else if(EnterpriseDeviceManager.getAPILevel() > 28) {
                } else {
                    unsupported = true;
                }
                break;
            case "SETTINGS_PHYSICAL_KEYBOARD_TOOLBAR":
                // Non-tablet models return 90010 before the API level is checked. Tablets need API
                // level 38.
                if(!KnoxUtils.isTabletModel()) {
                    return 90010;
                } else if(EnterpriseDeviceManager.getAPILevel() < 38) {
                    unsupported = true;
                } else {
                    //supported
                }
                break;
            case "picture_in_picture":
                if(EnterpriseDeviceManager.getAPILevel() > 31) {
                } else {
                    unsupported = true;
                }
                break;
            case "change_language_shortcut":
                if(EnterpriseDeviceManager.getAPILevel() > 31) {
                    //supported
                } else {
                    // Below API level 32 this shortcut is accepted only on the two listed model
                    // strings. Every other model is marked unsupported.
                    if(!DeviceState.getDeviceModel().equals("SM-T835") && !DeviceState.getDeviceModel().equals("SM-T830")) {
                        unsupported = true;
                    } else {
                        //supported
                    }
                }
                break;
            case "disableAllToolbarItems":
            case "proxy_settings":
            case "wifi_qrcode":
                // One listed model accepts these three keys from API level 33; all other models
                // need level 35.
                if("SM-T505N".equals(DeviceState.getDeviceModel())) {
                    if(EnterpriseDeviceManager.getAPILevel() > 32) {
                        //supported
                    } else {
                        unsupported = true;
                    }
                } else {
                    if(EnterpriseDeviceManager.getAPILevel() > 34) {
                        //supported
                    } else {
                        unsupported = true;
                    }
                }
                break;
            case "disableToolbarSearch":
            case "disableToolbarMojitok":
            case "disableToolbarSpotify":
            case "disableToolbarSamsungPass":
            case "disableToolbarAdjustSize":
            case "disableToolbarYoutube":
            case "disableToolbarAremoji":
            case "disableToolbarExpression":
            case "disableToolbarBitmoji":
            case "disableToolbarTranslation":
                if(EnterpriseDeviceManager.getAPILevel() > 35) {
                } else {
                    unsupported = true;
                }
                break;
            case "disableToolbarGrammarly":
                // Two checks in order. API level 37 or higher is needed, otherwise 90000. Then
                // getPlatformVersionInt() must be at least 60101, otherwise 90002. Only when both
                // pass does it fall through to 0.
                if(EnterpriseDeviceManager.getAPILevel() > 36) {
                    if(getPlatformVersionInt() >= 60101) {
                    } else {
                        return 90002;
                    }
                } else {
                    unsupported = true;
                }
                break;
            case "blue_light_filter_turn_on_now":
                // reported as not supported from platform version 3.1 on
                if(getPlatformVersion() < 3.1f) {
                } else {
                    return 90002;
                }
                break;
            case "sec_high_refresh_rate":
                if(EnterpriseDeviceManager.getAPILevel() < 38) {
                    unsupported = true;
                } else {
                    //supported
                }
                break;
            // Keys without their own case, including the plain toolbar keys and any name not
            // listed, need API level 29 or higher.
            default:
                if(EnterpriseDeviceManager.getAPILevel() > 28) {
                } else {
                    unsupported = true;
                }
                break;
        }
        // Collapses every level-based rejection into the single code 90000. Early returns above
        // carry their own codes.
        return unsupported ? 90000 : 0;
    }

    /**
     * Only function_key_long_press with a non-empty SPECIFIC_VALUE is checked; every other item
     * returns 0. Value "0" is rejected with 90010 unless the CSC disable flag is false and the
     * floating support flag is true. Value "2" is rejected when the AI agent floating feature is
     * absent.
     */
    public static int getInvalidValueErrorCode(DeviceSettingsConfigItem dsci) {
        if(dsci.mName.equals("function_key_long_press")) {
            if(DeviceSettingsConfigItem.CONFIG_TYPE.SPECIFIC_VALUE.equals(dsci.mConfigType) && !TextUtils.isEmpty(dsci.mValue)) {
                if(TextUtils.equals(dsci.mValue, "0") && !(!SemCscFeature.getInstance().getBoolean("CscFeature_Common_DisableBixby", false) && SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_COMMON_SUPPORT_BIXBY"))) {
                    return 90010;
                } else if(TextUtils.equals(dsci.mValue, "2") && !SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_COMMON_SUPPORT_AI_AGENT")) {
                    // For value "2" without the feature, SDK levels above 34 get 90010 and lower
                    // ones get 90000. Any other value, such as "1", returns 0.
                    return KnoxUtils.isSdkAbove(Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ? 90010 : 90000;
                }
            }
        }

        return 0;
    }

    /**
     * True for the parent key and its three child keys. These items store their state inside the
     * nested "lock_screen_additional_info" bundle rather than under their own names. A null key
     * gives false, because the comparisons are made on the literals.
     */
    public static boolean isLockScreenAdditionalInfoKey(String key) {
        boolean matches;
        if("lock_screen_additional_info".equals(key) || "musicController".equals(key) || "nextAlarm".equals(key) || "todaySchedule".equals(key)) {
            matches = true;
        } else {
            matches = false;
        }

        return matches;
    }

    /**
     * Reads per-key result ints from the bundle returned by the settings restriction write. It
     * adds follow-up errors to the maps the caller will format. configItems maps an item name to
     * its report index and holds only vibrate_on_touch and auto_brightness when they were applied.
     * A missing index skips the entry.
     */
    public static void saveDscFeedbackReport(HashMap<Integer, Integer> unsupportedItemsErrorCodes, ArrayList<Integer> invalidItemsIndexes, HashMap<String, Integer> configItems, Bundle bundle) {
        KpuLog.logInfo(LOG_TAG, "@saveDscFeedbackReport", false);

        // Bundle.getInt yields 0 for an absent key, so only an explicit 5 marks vibrate_on_touch
        // as unsupported (90010).
        int value = bundle.getInt("vibrate_on_touch");
        if(value == 5) {
            Integer index = configItems.get("vibrate_on_touch");
            if(index != null) {
                unsupportedItemsErrorCodes.put(index, 90010);
            }
        }

        int brightness = bundle.getInt("auto_brightness");
        // A 5 for auto_brightness counts only when ADAPTIVE_BRIGHTNESS_VALUE was saved during this
        // apply. Even the stored string "0" is non-empty and qualifies. A null value, which is
        // saved when no brightness value was set, does not.
        if(brightness == 5 && !TextUtils.isEmpty(DeviceState.getContext().createDeviceProtectedStorageContext()
                .getSharedPreferences(DEVICE_CUSTOMIZATION_PREFERENCES, Context.MODE_PRIVATE).getString("ADAPTIVE_BRIGHTNESS_VALUE", null))) {
            Integer index = configItems.get("auto_brightness");
            if(index != null) {
                unsupportedItemsErrorCodes.put(index, 90010);
            }
        } else if(brightness == 2 || brightness == 3) {
            Integer index = configItems.get("auto_brightness");
            if(index != null) {
                invalidItemsIndexes.add(index);
            }
        }
    }

    /**
     * Despite the parameter name, true sends 1 and false sends 0 to
     * DexManager.setShowIMEWithHardKeyboard. The Knox result is passed back unchanged.
     */
    public static int setShowOnScreenKeyboard(boolean hide){

        KpuLog.logInfo(LOG_TAG, "@setShowOnScreenKeyboard : enable == " + hide, false);

        Throwable error;
        try {
            int value = hide ? 1 : 0;
            return CustomDeviceManager.getInstance().getDexManager().setShowIMEWithHardKeyboard(value);
        } catch (SecurityException e) {
            error = e;
        } catch (Throwable t) {
            error = t;
        }
        // Reached only after an exception, so the method returns -1 (ERROR_FAIL) after logging.
        androidx.activity.b_2.logException(error, LOG_TAG);

        return -1;
    }

    /**
     * Merges one blue light field into the nested "blue_light_filter" bundle, creating it when
     * absent. Example: name blue_light_filter_on_time with value "22:00" stores
     * turnOnAsScheduledStart = "22:00". An unknown name changes nothing but is logged.
     */
    public static void putBlueLightFilterValue(Bundle bundle, String name, String value) {
        Bundle blueLightFilterBundle = bundle.getBundle("blue_light_filter");
        if(blueLightFilterBundle == null) {
            blueLightFilterBundle = new Bundle();
        }

        switch (name) {
            case "blue_light_filter":
                blueLightFilterBundle.putString("value", value);
                break;
            case "blue_light_filter_seekbar":
                blueLightFilterBundle.putString("opacity", value);
                break;
            case "blue_light_filter_turn_on_as_scheduled":
                blueLightFilterBundle.putString("turnOnAsScheduled", value);
                break;
            case "blue_light_filter_auto_schedule":
                blueLightFilterBundle.putString("turnOnAsScheduledType", value);
                break;
            case "blue_light_filter_on_time":
                blueLightFilterBundle.putString("turnOnAsScheduledStart", value);
                break;
            case "blue_light_filter_off_time":
                blueLightFilterBundle.putString("turnOnAsScheduledEnd", value);
                break;
            default:
                KpuLog.logInfo(LOG_TAG, "Bluelight doesn't support value of this key : " + name, false);
                break;
        }
        // Always written back, so an unknown name still leaves an empty nested bundle when none
        // existed before.
        bundle.putBundle("blue_light_filter", blueLightFilterBundle);
    }

    /**
     * Merges one lock screen child item into the nested "lock_screen_additional_info" bundle,
     * keeping any entries other items already added.
     */
    public static void putLockScreenAdditionalInfo(Bundle result, String name, String value) {
        Bundle lockScreenAdditionalInfo = result.getBundle("lock_screen_additional_info");
        if(lockScreenAdditionalInfo == null) {
            lockScreenAdditionalInfo = new Bundle();
        }

        name.getClass();
        switch (name) {
            case "musicController":
            case "todaySchedule":
            case "nextAlarm":
                // Each of the three child keys resets "value" to the same fixed
                // semicolon-separated list and then stores its own on/off string under its name.
                // The processConfigItemForEachTarget revoke path removes that "value" once no
                // child remains.
                lockScreenAdditionalInfo.putString("value", "servicebox_music;servicebox_alarm;servicebox_calendar;com.sec.android.daemonapp#weather;com.samsung.android.app.routines#dashboard");
                lockScreenAdditionalInfo.putString(name, value);
                break;
            default:
                KpuLog.logInfo(LOG_TAG, "FaceWidgets doesn't support value of this key : " + name, false);
                break;
        }
        result.putBundle("lock_screen_additional_info", lockScreenAdditionalInfo);
    }

    /**
     * Fills the OFF representation for a key. Most keys put a string under "value" in result. Blue
     * light and lock screen keys write into nested bundles in extraBundle, and wifi_ap_settings
     * acts on the device directly. Note that "off" is "2" or "1" for some keys, not "0".
     */
    public static void setOffValue(String key, Bundle result, Bundle extraBundle) {
        String value;
        key.getClass();
        switch (key) {
            case "wifi_poor_network_detection":
            case "show_notification_icons":
                result.putString("value", "2");
                return;
            case "facewidget_where_to_show":
            case "set_visibility":
            case "where_to_show":
                result.putString("value", "1");
                return;
            case "wifi_ap_settings":
                // The hotspot is switched off only on SDK 33 (TIRAMISU) or later, and only when
                // its state is enabling or enabled. An idle hotspot is logged as result false,
                // since nothing was changed.
                if(KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
                    boolean success = false;
                    try {
                        SemWifiManager semWifi = semWifiManager;
                        if(semWifi != null) {
                            boolean apActiveOrEnabling = false;
                            if(semWifi != null) {
                                int apState = semWifi.getWifiApState();
                                if(apState == WifiManager.WIFI_AP_STATE_ENABLING || apState == WifiManager.WIFI_AP_STATE_ENABLED) {
                                    apActiveOrEnabling = true;
                                }
                            }

                            if(apActiveOrEnabling) {
                                success = semWifiManager.setWifiApEnabled(null, false);
                            } else {
                                success = false;
                            }
                        }
                    } catch(Exception e) {
                        KpuLog.error(LOG_TAG, "Exception: " + e.getMessage());
                        success = false;
                    }
                    KpuLog.logInfo(LOG_TAG, "@disableMobileHotspot : result = " + success, true);
                }

                // These run on every SDK level and whatever the disable result was, so the stored
                // flag and timeout always reflect the OFF request.
                saveMobileHotspotValue(false);
                setMobileHotspotTimeout(20);
                return;
            case "blue_light_filter_turn_on_as_scheduled":
            case "blue_light_filter":
                // Blue light and lock screen items write into the nested bundle in extraBundle instead
                // of into result.
                putBlueLightFilterValue(extraBundle, key, "0");
                return;
            case "wifi_hs20_profile":
            case "lock_screen_dualclock":
            case "vibrate_when_ringing":
            case "auto_brightness":
            case "charging_sounds":
            case "disable_connectivity_check":
            case "wifi_adps":
            case "key_show_keyboard_button":
            case "noti_inverse_text":
            case "sec_high_refresh_rate":
            case "wifi_switch_for_individual_apps":
            case "increse_touch_sensetivity":
            case "wifi_always_scanning":
            case "show_battery_percent":
            case "volume_key_control":
            case "current_input_method":
            case "lock_screen_menu_notifications":
            case "auto_wifi":
            case "dial_pad_tones":
            case "touch_sounds":
            case "keyboard_vibration":
            case "vibrate_on_touch":
            case "screen_locking_sounds":
            case "keyboard_sound":
            case "show_virtual_keyboard_switch":
            case "bluetooth_always_scanning":
            case "screen_off_pocket":
                result.putString("value", "0");
                return;
            case "SETTINGS_PHYSICAL_KEYBOARD_TOOLBAR":
                // The only OFF key that breaks out of the switch; the shared write after it stores
                // the string "false" instead of a digit.
                value = "false";
                break;
            // easy_mute is controlled by three fields, and all of them are set to the same value.
            case "easy_mute":
                result.putString("value", "0");
                result.putString("turnOver", "0");
                result.putString("palmTouch", "0");
                return;
            case "todaySchedule":
            case "nextAlarm":
            case "musicController":
                putLockScreenAdditionalInfo(extraBundle, key, "0");
                return;
            default:
                KpuLog.info(LOG_TAG, "This key doesn't support on/off value : " + key);
                return;
        }
        result.putString("value", value);
    }

    /**
     * Mirror of setOffValue for the ON state. Most keys put "1" under "value", while the
     * visibility keys use "0" and poor network detection uses "3". wifi_ap_settings tries to start
     * the hotspot and writes no "value" at all.
     */
    public static void setOnValue(String key, Bundle bundle, Bundle extraBundle) {
        key.getClass();
        switch (key) {
            case "show_notification_icons":
            case "where_to_show":
            case "facewidget_where_to_show":
            case "set_visibility":
                bundle.putString("value", "0");
                return;
            case "wifi_poor_network_detection":
                bundle.putString("value", "3");
                return;
            case "wifi_ap_settings":
                boolean apEnableRet = false;
                // Below SDK 33 nothing is attempted, apEnableRet stays false, and neither the
                // preference nor the timeout is touched.
                if(KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
                    boolean canStart = false;
                    // On SDK levels below 34 the telephony state is checked first. From 34 on, the
                    // hotspot start is tried without any checks.
                    if(!KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                        String reason = "";
                        TelephonyManager tm = (TelephonyManager) DeviceState.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                        if (tm == null) {
                            reason = "telephony service is NULL !";
                            KpuLog.infoFormatted(LOG_TAG, "canStartMobileHotspot", reason);
                        } else if (!DeviceState.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && !tm.isDataCapable()) {
                            reason = "telephony state check failed";
                            KpuLog.infoFormatted(LOG_TAG, "canStartMobileHotspot", reason);
                        } else if (tm.getPhoneType() != 1 || tm.getSimState() == 5) {
                            canStart = true;
                        } else {
                            reason = "sim card state check failed";
                            KpuLog.infoFormatted(LOG_TAG, "canStartMobileHotspot", reason);
                        }
                    } else {
                        canStart = true;
                    }

                    if(canStart) {
                        // an already running hotspot counts as success without logging a result
                        boolean alreadyEnabled = false;
                        try {
                            boolean apActiveOrStarting = false;
                            SemWifiManager semWifi = semWifiManager;
                            if(semWifi != null) {
                                int apState = semWifi.getWifiApState();
                                if(apState == WifiManager.WIFI_AP_STATE_ENABLING || apState == WifiManager.WIFI_AP_STATE_ENABLED) {
                                    apActiveOrStarting = true;
                                }
                            }

                            // A hotspot already enabling or enabled is treated as started, so no
                            // second enable call is made.
                            if(apActiveOrStarting) {
                                apEnableRet = true;
                                alreadyEnabled = true;
                            } else {
                                boolean wifiOn = false;
                                WifiManager wifi = wifiManager;
                                if(wifi != null) {
                                    int wifiState = wifi.getWifiState();
                                    if(wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED) {
                                        wifiOn = true;
                                    }
                                }

                                // Station Wi-Fi that is enabling or enabled is switched off before
                                // the hotspot starts. This is skipped when Wi-Fi sharing, running
                                // both together, is enabled.
                                if(wifiOn) {
                                    boolean isSharingEnabled = false;
                                    if(semWifi != null) {
                                        isSharingEnabled = semWifi.isWifiSharingEnabled();
                                    }

                                    if(!isSharingEnabled) {
                                        if(wifi != null) {
                                            wifi.setWifiEnabled(false);
                                        }
                                    }
                                }

                                if(semWifiManager != null) {
                                    // Uses the current soft AP configuration read through
                                    // ReflectionUtils, so the hotspot starts with its saved
                                    // settings.
                                    SoftApConfiguration apConfig = ReflectionUtils.getInstance().getSoftApConfiguration(semWifiManager);
                                    apEnableRet = semWifiManager.setWifiApEnabled(apConfig, true);
                                } else {
                                    apEnableRet = false;
                                }
                            }
                        } catch(Exception e) {
                            KpuLog.logError(LOG_TAG, "Exception: " + e.getMessage());
                            apEnableRet = false;
                        }
                        if(!alreadyEnabled) {
                            KpuLog.logInfo(LOG_TAG, "@enableMobileHotspot : result = " + apEnableRet, true);
                        }
                    }
                }

                // The flag and a timeout of 0 are stored only after a confirmed start or an
                // already-running hotspot. A failed start leaves both untouched.
                if (apEnableRet) {
                    saveMobileHotspotValue(true);
                    setMobileHotspotTimeout(0);
                }
                return;
            case "blue_light_filter_turn_on_as_scheduled":
            case "blue_light_filter":
                putBlueLightFilterValue(extraBundle, key, "1");
                return;
            case "wifi_hs20_profile":
            case "lock_screen_dualclock":
            case "vibrate_when_ringing":
            case "auto_brightness":
            case "charging_sounds":
            case "disable_connectivity_check":
            case "wifi_adps":
            case "noti_inverse_text":
            case "key_show_keyboard_button":
            case "sec_high_refresh_rate":
            case "wifi_switch_for_individual_apps":
            case "increse_touch_sensetivity":
            case "wifi_always_scanning":
            case "show_battery_percent":
            case "volume_key_control":
            case "current_input_method":
            case "lock_screen_menu_notifications":
            case "auto_wifi":
            case "dial_pad_tones":
            case "touch_sounds":
            case "keyboard_vibration":
            case "vibrate_on_touch":
            case "screen_locking_sounds":
            case "keyboard_sound":
            case "show_virtual_keyboard_switch":
            case "bluetooth_always_scanning":
            case "screen_off_pocket":
                bundle.putString("value", "1");
                return;
            case "SETTINGS_PHYSICAL_KEYBOARD_TOOLBAR":
                break;
            case "easy_mute":
                bundle.putString("value", "1");
                bundle.putString("turnOver", "1");
                bundle.putString("palmTouch", "1");
                return;
            case "todaySchedule":
            case "nextAlarm":
            case "musicController":
                putLockScreenAdditionalInfo(extraBundle, key, "1");
                return;
            default:
                KpuLog.info(LOG_TAG, "This key doesn't support on/off value : " + key);
                return;
        }
        bundle.putString("value", "true");
    }

    /**
     * Stores the configured string for SPECIFIC_VALUE items. Keys that break out of the switch
     * also copy the value under a second field named by extraKey. Blue light keys go into the
     * nested bundle in extraBundle instead of into bundle, and unknown keys only log.
     */
    public static void setSpecificValue(String key, String value, Bundle bundle, Bundle extraBundle) {
        String extraKey;

        key.getClass();
        switch (key) {
            case "sec_screen_size":
            case "noti_view_style":
            case "sec_font_style":
            case "current_input_method":
            case "tts_default_rate":
            case "homecity_timezone":
            case "show_virtual_keyboard_switch":
            case "telephonyui_simcard_manager_text_preference":
            case "tts_engine_preference":
            case "telephonyui_simcard_manager_call_preference":
            case "sec_font_size":
            case "show_notification_icons":
            case "notification":
            case "notification_2":
            case "screen_timeout":
            case "sec_high_refresh_rate":
            case "tts_default_pitch":
            case "key_show_keyboard_button":
            case "button_order":
            case "disable_connectivity_check":
            case "change_language_shortcut":
            case "noti_card_seekbar":
            case "telephonyui_simcard_manager_data_preference":
                bundle.putString("value", value);
                return;
            case "gesture_preview":
                bundle.putString("value", value);
                // gesture_preview copies the value into DetailGestureType only when it is "1"; any
                // other value sets "value" alone.
                if(value.equals("1")) {
                    extraKey = "DetailGestureType";
                    break;
                }
                return;
            case "blue_light_filter_turn_on_now":
            case "blue_light_filter_auto_schedule":
            case "blue_light_filter_seekbar":
            case "blue_light_filter_off_time":
            case "blue_light_filter_on_time":
                putBlueLightFilterValue(extraBundle, key, value);
                return;
            case "auto_brightness":
                // A non-empty level becomes value "0" plus level = the given string, so "128"
                // gives value "0" and level "128". An empty value writes nothing, and the range
                // check in applyDeviceSettingsConfigItems has already rejected it.
                if(!TextUtils.isEmpty(value)) {
                    bundle.putString("value", "0");
                    extraKey = "level";
                    break;
                }
                return;
            case "phone_vibration":
                // The value is appended to a fixed provider URI, so value "3" is stored as that
                // URI ending in "/3".
                bundle.putString("value", "content://com.android.settings.personalvibration.PersonalVibrationProvider/" + value);
                return;
            case "function_key_long_press":
                bundle.putString("value", value);
                // sideKeyType is added only on SDK levels above 34, matching the levels where
                // getInvalidValueErrorCode returns 90010 instead of 90000.
                if(KnoxUtils.isSdkAbove(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                    extraKey = "sideKeyType";
                    break;
                }
                return;
            case "easy_mute":
                bundle.putString("value", value);
                bundle.putString("turnOver", value);
                extraKey = "palmTouch";
                break;
            default:
                KpuLog.logInfo(LOG_TAG, "This key doesn't support to configure specific value : " + key, false);
                return;
        }
        // Reached only through the breaks above, each of which sets extraKey, so the variable is
        // always assigned here.
        bundle.putString(extraKey, value);
    }

    /**
     * Side 0 reads leftShortCut; any other value, not only 1, reads rightShortCut. Returns null
     * when nothing was saved.
     */
    public static String getSavedLockScreenShortcut(int side) {
        Context deviceProtectedContext;
        Context ctx = DeviceState.getContext();
        deviceProtectedContext = ctx.createDeviceProtectedStorageContext();
        return deviceProtectedContext.getSharedPreferences("LockScreenSettings", Context.MODE_PRIVATE).getString(side == 0 ? "leftShortCut" : "rightShortCut", null);
    }

    /**
     * Returns the shortcut from the Knox SystemManager, or null after logging when the call throws
     * or the method is missing at runtime.
     */
    public static String getLockScreenShortcut(int shortcut) {
        String launchShortcut = null;
        try {
            return CustomDeviceManager.getInstance().getSystemManager().getLockScreenShortcut(shortcut);
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException:", e, LOG_TAG);
            return launchShortcut;
        } catch (NoSuchMethodError e) {
            KpuLog.logError(LOG_TAG, e.getMessage());
            e.printStackTrace();
            return launchShortcut;
        } catch (Throwable e) {
            KpuLog.errorWithTrace(LOG_TAG, e.getMessage(), e);
            return launchShortcut;
        }
    }

    /**
     * Routes an item to one of four restriction targets. The three SIM card manager preferences go
     * to TELEPHONYUI, disable_connectivity_check to SETTINGSPROVIDER and Settings_Search to
     * INTELIGENCE. Everything else, including null, goes to SETTINGS.
     */
    public static DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE getTargetPackageType(String itemName) {
        DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE target_package_type;
        if (!"telephonyui_simcard_manager_call_preference".equals(itemName) && !"telephonyui_simcard_manager_data_preference".equals(itemName) && !"telephonyui_simcard_manager_text_preference".equals(itemName)) {
            if ("disable_connectivity_check".equals(itemName)) {
                target_package_type = DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.SETTINGSPROVIDER;
            } else if ("Settings_Search".equals(itemName)) {
                target_package_type = DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.INTELIGENCE;
            } else {
                target_package_type = DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.SETTINGS;
            }
        } else {
            target_package_type = DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.TELEPHONYUI;
        }
        return target_package_type;
    }

    /**
     * Decides whether hide and grayout flags are written for an item. The virtual keyboard switch
     * gets them only from API level 35. The three lock screen child items, the font style and the
     * physical keyboard toolbar never get them, though their values are still set. A null name
     * throws.
     */
    public static boolean shouldApplyItem(String itemName) {
        itemName.getClass();
        switch (itemName) {
            case "show_virtual_keyboard_switch":
                return EnterpriseDeviceManager.getAPILevel() >= 35;
            case "musicController":
            case "nextAlarm":
            case "todaySchedule":
            case "sec_font_style":
            case "SETTINGS_PHYSICAL_KEYBOARD_TOOLBAR":
                return false;
            default:
                return true;
        }
    }

    /**
     * Passes the Knox result through. A missing method returns -6 (ERROR_NOT_SUPPORTED) and any
     * other throwable returns -1 (ERROR_FAIL).
     */
    public final int setQuickPanelEditMode(int editMode) {
        try {
            return this.systemManager.setQuickPanelEditMode(editMode);
        } catch (NoSuchMethodError e) {
            KpuLog.logError(LOG_TAG, e.getMessage());
            e.printStackTrace();
            return -6;
        } catch (Throwable e) {
            KpuLog.errorWithTrace(LOG_TAG, e.getMessage(), e);
        }

        return -1;
    }

    /**
     * Edits the launcher's restriction bundle in place. remove=true drops the app-suggestion
     * entry; otherwise it stores grayout and the given value. The log always reports true, and
     * exceptions are logged, not rethrown.
     */
    public final void setAppSuggestionDisabled(boolean grayOut, String value, boolean remove) {
        try {
            Bundle applicationRestrictions = getApplicationRestrictions("com.sec.android.app.launcher");
            if (!remove) {
                Bundle bundle = new Bundle();
                // hide is always false; grayout follows grayOut.
                bundle.putBoolean("hide", false);
                bundle.putBoolean("grayout", grayOut);
                bundle.putString("value", value);
                applicationRestrictions.putBundle("restriction_app_suggestion", bundle);
            } else {
                applicationRestrictions.remove("restriction_app_suggestion");
            }

            setApplicationRestrictions("com.sec.android.app.launcher", applicationRestrictions);
            KpuLog.logInfo(LOG_TAG, "@disableAppSuggestion - result : " + true, false);
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@disableAppSuggestion - exception : "), LOG_TAG);
        }
    }

    /**
     * Same error mapping as setQuickPanelEditMode: -6 when the Knox method is missing, -1 for any
     * other failure.
     */
    public final int applyQuickPanelItems(ArrayList arrayList) {
        try {
            return this.systemManager.setQuickPanelItems(arrayList);
        } catch (NoSuchMethodError e) {
            KpuLog.logError(LOG_TAG, e.getMessage());
            e.printStackTrace();
            return -6;
        } catch (Throwable e) {
            KpuLog.errorWithTrace(LOG_TAG, e.getMessage(), e);
        }

        return -1;
    }

    /**
     * The Knox result is discarded and failures are only logged. The brightness code calls this
     * with 3 or 7 depending on hide and grayout.
     */
    public final void applyQuickPanelButtons(int buttons) {
        try {
            this.systemManager.setQuickPanelButtons(buttons);
        } catch (NoSuchMethodError e) {
            KpuLog.logError(LOG_TAG, e.getMessage());
            e.printStackTrace();
        } catch (Throwable e) {
            KpuLog.errorWithTrace(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Starts at -6, so a device that fails the model and API test below reports not supported
     * without calling Knox. A missing method also keeps -6.
     */
    public final int applyProtectBatteryState(boolean enable) {
        KpuLog.logInfo(LOG_TAG, "setProtectBatteryState : " + enable, false);

        int result = -6;
        try {
            // The && operators bind tighter than ||. The call happens either on a tablet or a
            // model string containing the listed code at API level 33 or higher, or on a model
            // accepted by KnoxUtils.isSupportedDeviceModel at API level 35 or higher.
            if((KnoxUtils.isTabletModel() || DeviceState.getDeviceModel().contains("SM-G715")) && EnterpriseDeviceManager.getAPILevel() >= 33 ||
                    KnoxUtils.isSupportedDeviceModel(DeviceState.getDeviceModel()) && EnterpriseDeviceManager.getAPILevel() >= 35) {
                result = this.settingsManager.setProtectBatteryState(enable);
            }
        } catch (NoSuchMethodError ex) {
            KpuLog.logError(LOG_TAG, ex.getMessage());
            ex.printStackTrace();
        } catch (Throwable ex) {
            KpuLog.errorWithTrace(LOG_TAG, ex.getMessage(), ex);
            // Only unexpected throwables map to -2000 (ERROR_UNKNOWN); a NoSuchMethodError falls
            // through and returns -6.
            return -2000;
        }
        return result;
    }

    /**
     * Returns the Knox result, or -1 after logging when the call throws.
     */
    public final int applyLockScreenShortcut(int side, String shortcut) {
        KpuLog.logInfo(LOG_TAG, "applyLockScreenShortcut", false);

        try {
            return this.systemManager.setLockScreenShortcut(side, shortcut);
        } catch (SecurityException e) {
            androidx.activity.b_2.logErrorWithThrowable("SecurityException:", e, LOG_TAG);
        } catch (Throwable e) {
            KpuLog.errorWithTrace(LOG_TAG, e.getMessage(), e);
        }

        return -1;
    }

    /**
     * isUnapply removes the device_name_edit entry. Otherwise grayout is set to the opposite of
     * enabled, so enabled=false greys the field out.
     */
    public final boolean applyDeviceNameEditable(boolean enabled, boolean isUnapply) {
        KpuLog.logInfo(LOG_TAG, "applyDeviceSettingsDeviceNameEditable: editable == " + enabled, false);

        Bundle applicationRestrictions = getApplicationRestrictions("com.android.settings");
        if (!isUnapply) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("grayout", !enabled);
            applicationRestrictions.putBundle("device_name_edit", bundle);
        } else {
            applicationRestrictions.remove("device_name_edit");
        }

        Bundle resultBundle = setApplicationRestrictions("com.android.settings", applicationRestrictions);

        // Fails only when the settings result reports 5 for device_name_edit. A null result
        // bundle, or a missing key that reads as 0, counts as success.
        return resultBundle == null || resultBundle.getInt("device_name_edit") != 5;
    }

    /**
     * Applies or revokes one item against the bundle chosen by getTargetPackageType. The four
     * bundles are shared across every item in a run, so items are merged in iteration order.
     * Applying builds a fresh bundle with hide, grayout and value and stores it under the item's
     * name or an alias key. Revoking removes those same keys.
     */
    public final void processConfigItemForEachTarget(DeviceSettingsConfigItem deviceSettingsConfigItem, Bundle settingsResBundle, Bundle telephonyResBundle, Bundle settingsProviderResBundle, Bundle intelligenceResBundle, boolean isUnapply) {
        KpuLog.logInfo(LOG_TAG, "@processConfigItemForEachTarget", false);
        if(getTargetPackageType(deviceSettingsConfigItem.mName) == DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.SETTINGS) {
            Bundle bundle = new Bundle();
            if (!isUnapply) {
                // Skipped items still get their value below. The lock screen children, for
                // example, only update the nested bundle through setOnValue or setOffValue.
                if(shouldApplyItem(deviceSettingsConfigItem.mName)) {
                    KpuLog.logInfo(LOG_TAG, "@processDeviceConfigItem - HIDE : " + deviceSettingsConfigItem.mHide + " + GRAYOUT:  " + !deviceSettingsConfigItem.mModify + " + name : " + deviceSettingsConfigItem.mName, false);
                    // The two parent keys keep hide and grayout in their nested bundle, next to
                    // fields other items added. A separate bundle would overwrite those fields.
                    if(!"blue_light_filter".equals(deviceSettingsConfigItem.mName) && !"lock_screen_additional_info".equals(deviceSettingsConfigItem.mName)) {
                        bundle.putBoolean("hide", deviceSettingsConfigItem.mHide);
                        bundle.putBoolean("grayout", !deviceSettingsConfigItem.mModify);
                    } else {
                        Bundle nestedBundle = settingsResBundle.getBundle(deviceSettingsConfigItem.mName);
                        if(nestedBundle == null) {
                            nestedBundle = new Bundle();
                        }

                        nestedBundle.putBoolean("hide", deviceSettingsConfigItem.mHide);
                        nestedBundle.putBoolean("grayout", !deviceSettingsConfigItem.mModify);
                        settingsResBundle.putBundle(deviceSettingsConfigItem.mName, nestedBundle);
                    }
                }

                // Only one of the three setters runs. An item with another config type keeps only
                // hide and grayout.
                if(deviceSettingsConfigItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.SPECIFIC_VALUE) {
                    setSpecificValue(deviceSettingsConfigItem.mName, deviceSettingsConfigItem.mValue, bundle, settingsResBundle);
                } else if(deviceSettingsConfigItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.ON) {
                    setOnValue(deviceSettingsConfigItem.mName, bundle, settingsResBundle);
                } else if(deviceSettingsConfigItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.OFF) {
                    setOffValue(deviceSettingsConfigItem.mName, bundle, settingsResBundle);
                }

                // Parent and child lock screen keys and the blue_light_filter parent were fully
                // handled through nested bundles, so nothing is stored under their own names.
                if (!isLockScreenAdditionalInfoKey(deviceSettingsConfigItem.mName) && !"blue_light_filter".equals(deviceSettingsConfigItem.mName)) {
                    if("blue_light_filter_auto_schedule".equals(deviceSettingsConfigItem.mName)) {
                        settingsResBundle.putBundle("blue_light_filter_user_schedule", bundle);
                    } else if("auto_brightness".equals(deviceSettingsConfigItem.mName)) {
                        // The same Bundle object is stored under three alias keys here and, at the
                        // end of this branch, under auto_brightness as well. A later change to it
                        // would show under all four keys.
                        settingsResBundle.putBundle("auto_brightness_no_pac", bundle);
                        settingsResBundle.putBundle("adaptive_brightness_no_ls", bundle);
                        settingsResBundle.putBundle("outdoor_mode", bundle);

                        String brightnessValue = bundle.getString("value", null);
                        Context deviceProtectedContext;
                        Context ctx = DeviceState.getContext();
                        deviceProtectedContext = ctx.createDeviceProtectedStorageContext();

                        SharedPreferences sharedPreferences = deviceProtectedContext.getSharedPreferences(DEVICE_CUSTOMIZATION_PREFERENCES, Context.MODE_PRIVATE);
                        android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Saves the value that setSpecificValue, setOnValue or setOffValue just
                        // wrote, or null. saveDscFeedbackReport reads it after the settings write
                        // to decide whether a result of 5 means unsupported.
                        editor.putString("ADAPTIVE_BRIGHTNESS_VALUE", brightnessValue);
                        editor.apply();
                        // Quick panel buttons get 3 when the item is hidden or greyed out and 7
                        // otherwise. Revoking always restores 7.
                        applyQuickPanelButtons(bundle.getBoolean("hide") || bundle.getBoolean("grayout") ? 3 : 7);

                        Bundle brightnessBundle = new Bundle();
                        brightnessBundle.putBoolean("hide", deviceSettingsConfigItem.mHide);
                        brightnessBundle.putBoolean("grayout", !deviceSettingsConfigItem.mModify);
                        settingsResBundle.putBundle("secbrightness", brightnessBundle);
                    } else if("wifi_hs20_profile".equals(deviceSettingsConfigItem.mName)) {
                        settingsResBundle.putBundle("wifi_hs20_list", bundle);
                    } else if(AdvancedRestrictionPolicyApplier.isDualSimSupported() && "notification_sound".equals(deviceSettingsConfigItem.mName)) {
                        settingsResBundle.putBundle("ds_notification_sound", bundle);
                    }

                    String targetKey;
                    // On API level 33 and above, notification icons are stored under a different
                    // key than the item name. Earlier levels use the item name itself.
                    if ("show_notification_icons".equals(deviceSettingsConfigItem.mName) && EnterpriseDeviceManager.getAPILevel() >= 33) {
                        targetKey = "key_notification_icons_on_status_bar";
                    } else if ("noti_view_style".equals(deviceSettingsConfigItem.mName) && EnterpriseDeviceManager.getAPILevel() >= 33) {
                        settingsResBundle.putBundle("notification_icons_only", bundle);

                        Bundle detailsBundle = new Bundle();
                        detailsBundle.putBoolean("hide", bundle.getBoolean("hide"));
                        detailsBundle.putBoolean("grayout", bundle.getBoolean("grayout"));
                        settingsResBundle.putBundle("notification_details", detailsBundle);
                        return;
                    } else if("phone_vibration".equals(deviceSettingsConfigItem.mName) && getPlatformVersion() >= 3.1f) {
                        targetKey = "phone_vibration_pattern";
                    } else if("blue_light_filter_seekbar".equals(deviceSettingsConfigItem.mName) && getPlatformVersion() >= 3.1f) {
                        // The target key's spelling depends on the API level: 36 and above use
                        // "temperature", lower levels "temperture". Revoking removes both
                        // spellings.
                        targetKey = KnoxUtils.isApiLevelAtLeast(36) ? "eye_comfort_seekbar_color_temperature" : "eye_comfort_seekbar_color_temperture";
                    } else if("blue_light_filter_turn_on_as_scheduled".equals(deviceSettingsConfigItem.mName) && getPlatformVersion() >= 3.1f) {
                        targetKey = "eye_comfort_custom_mode";
                    } else if("blue_light_filter_auto_schedule".equals(deviceSettingsConfigItem.mName) && getPlatformVersion() >= 3.1f) {
                        targetKey = "eye_comfort_set_schedule";
                    } else if("function_key_long_press".equals(deviceSettingsConfigItem.mName)) {
                        // Stored under its own name here because this branch returns before the
                        // generic write below.
                        settingsResBundle.putBundle("function_key_long_press", bundle);

                        Bundle sideKeyBundle = new Bundle();
                        sideKeyBundle.putBoolean("hide", bundle.getBoolean("hide"));
                        sideKeyBundle.putBoolean("grayout", bundle.getBoolean("grayout"));

                        // The two long-press side key entries get copies of the flags only on SDK
                        // 34 or earlier.
                        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            settingsResBundle.putBundle("long_press_wake_bixby", sideKeyBundle);
                            settingsResBundle.putBundle("long_press_power_off", sideKeyBundle);
                        }

                        if(bundle.getBoolean("hide") || bundle.getBoolean("grayout")) {
                            KpuLog.logInfo(LOG_TAG, "@checkIfSideKeyDoublePressGrayout", false);

                            boolean isGrayout;
                            // Reads the double-press entry as it stands in the shared bundle. It
                            // reflects this run only if the double-press item came earlier in the
                            // iteration; otherwise it is the value read at the start.
                            Bundle doublePressBundle = settingsResBundle.getBundle("function_key_double_press");
                            if(doublePressBundle != null) {
                                isGrayout = doublePressBundle.getBoolean("grayout", false);
                            } else {
                                KpuLog.logInfo(LOG_TAG, "Bundle is null for KEY_FUNCTION_KEY_DOUBLE_PRESS", false);
                                isGrayout = false;
                            }

                            if (isGrayout) {
                                Bundle functionKeySettingBundle = new Bundle();
                                functionKeySettingBundle.putBoolean("hide", false);
                                functionKeySettingBundle.putBoolean("grayout", true);
                                settingsResBundle.putBundle("function_key_setting", functionKeySettingBundle);
                                return;
                            }
                        }
                        // Clears any earlier grey-out whenever the item is visible and editable,
                        // or the double-press entry is not greyed out.
                        settingsResBundle.remove("function_key_setting");
                        return;
                    } else {
                        if("default_autofill".equals(deviceSettingsConfigItem.mName)) {
                            try {
                                KpuLog.logInfo(LOG_TAG, "@setAutofillValueDisable", false);
                                // Applying default_autofill also writes the literal string "null"
                                // to the secure autofill_service setting; a failure is logged and
                                // the restriction is still stored.
                                Settings.Secure.putString(DeviceState.getContext().getContentResolver(), "autofill_service", "null");
                            } catch (Throwable e) {
                                KpuLog.errorWithTrace(LOG_TAG, e.getMessage(), e);
                            }
                        }
                        targetKey = deviceSettingsConfigItem.mName;
                    }
                    // Every branch that does not return assigns targetKey, so the item's bundle
                    // always ends up under either the item name or its alias.
                    settingsResBundle.putBundle(targetKey, bundle);
                }
            } else {
                // Revoking a blue light item removes only its own field from the shared nested
                // bundle, keeping fields set by the other blue light items.
                if("blue_light_filter".equals(deviceSettingsConfigItem.mName) || "blue_light_filter_seekbar".equals(deviceSettingsConfigItem.mName)
                        || "blue_light_filter_turn_on_as_scheduled".equals(deviceSettingsConfigItem.mName) || "blue_light_filter_auto_schedule".equals(deviceSettingsConfigItem.mName)
                        || "blue_light_filter_on_time".equals(deviceSettingsConfigItem.mName) || "blue_light_filter_off_time".equals(deviceSettingsConfigItem.mName)
                        || "blue_light_filter_turn_on_now".equals(deviceSettingsConfigItem.mName)) {
                    Bundle blueLightBundle = settingsResBundle.getBundle("blue_light_filter");
                    if(blueLightBundle == null) {
                        blueLightBundle = new Bundle();
                    }

                    String name = deviceSettingsConfigItem.mName;
                    switch (name) {
                        case "blue_light_filter":
                            blueLightBundle.remove("value");
                            blueLightBundle.remove("grayout");
                            blueLightBundle.remove("hide");
                            break;
                        case "blue_light_filter_seekbar":
                            blueLightBundle.remove("opacity");
                            break;
                        case "blue_light_filter_turn_on_as_scheduled":
                            blueLightBundle.remove("turnOnAsScheduled");
                            break;
                        case "blue_light_filter_auto_schedule":
                            blueLightBundle.remove("turnOnAsScheduledType");
                            break;
                        case "blue_light_filter_on_time":
                            blueLightBundle.remove("turnOnAsScheduledStart");
                            break;
                        case "blue_light_filter_off_time":
                            blueLightBundle.remove("turnOnAsScheduledEnd");
                            break;
                        default:
                            break;
                    }
                    // The nested bundle is dropped once its last field is gone, so an empty bundle
                    // is never left behind.
                    if(blueLightBundle.isEmpty()) {
                        settingsResBundle.remove("blue_light_filter");
                    } else {
                        settingsResBundle.putBundle("blue_light_filter", blueLightBundle);
                    }
                } else if(isLockScreenAdditionalInfoKey(deviceSettingsConfigItem.mName)) {
                    Bundle lockScreenInfoBundle = settingsResBundle.getBundle("lock_screen_additional_info");
                    if(lockScreenInfoBundle == null) {
                        lockScreenInfoBundle = new Bundle();
                    }

                    String name = deviceSettingsConfigItem.mName;
                    name.getClass();
                    switch (name) {
                        case "musicController":
                            lockScreenInfoBundle.remove("musicController");
                            break;
                        case "nextAlarm":
                            lockScreenInfoBundle.remove("nextAlarm");
                            break;
                        case "todaySchedule":
                            lockScreenInfoBundle.remove("todaySchedule");
                            break;
                        case "lock_screen_additional_info":
                            lockScreenInfoBundle.remove("grayout");
                            lockScreenInfoBundle.remove("hide");
                            break;
                        default:
                            break;
                    }

                    // The fixed "value" list exists only while a child item is present. Once all
                    // three children are gone it is removed too, and the bundle may then become
                    // empty and be dropped.
                    if(TextUtils.isEmpty(lockScreenInfoBundle.getString("musicController")) && TextUtils.isEmpty(lockScreenInfoBundle.getString("nextAlarm")) && TextUtils.isEmpty(lockScreenInfoBundle.getString("todaySchedule"))) {
                        lockScreenInfoBundle.remove("value");
                    }
                    if(lockScreenInfoBundle.isEmpty()) {
                        settingsResBundle.remove("lock_screen_additional_info");
                    } else {
                        settingsResBundle.putBundle("lock_screen_additional_info", lockScreenInfoBundle);
                    }
                }

                // Runs for blue light child items as well, so both their nested field and their
                // top-level alias keys are cleared.
                if(!"blue_light_filter".equals(deviceSettingsConfigItem.mName) && !isLockScreenAdditionalInfoKey(deviceSettingsConfigItem.mName)) {
                    if("auto_brightness".equals(deviceSettingsConfigItem.mName)) {
                        settingsResBundle.remove("auto_brightness_no_pac");
                        settingsResBundle.remove("adaptive_brightness_no_ls");
                        settingsResBundle.remove("outdoor_mode");
                        settingsResBundle.remove("secbrightness");
                        // Restores the quick panel button value used for a visible, editable
                        // brightness item.
                        applyQuickPanelButtons(7);
                    } else if ("wifi_hs20_profile".equals(deviceSettingsConfigItem.mName)) {
                        settingsResBundle.remove("wifi_hs20_list");
                    } else if (AdvancedRestrictionPolicyApplier.isDualSimSupported() && "notification_sound".equals(deviceSettingsConfigItem.mName)) {
                        settingsResBundle.remove("ds_notification_sound");
                    } else if("show_notification_icons".equals(deviceSettingsConfigItem.mName)) {
                        settingsResBundle.remove("key_notification_icons_on_status_bar");
                    } else if("noti_view_style".equals(deviceSettingsConfigItem.mName)) {
                        settingsResBundle.remove("notification_icons_only");
                        settingsResBundle.remove("notification_details");
                    } else if ("phone_vibration".equals(deviceSettingsConfigItem.mName)) {
                        settingsResBundle.remove("phone_vibration_pattern");
                    } else if ("blue_light_filter_seekbar".equals(deviceSettingsConfigItem.mName)) {
                        // Both spellings are removed because the key used when applying depends on
                        // the API level.
                        settingsResBundle.remove("eye_comfort_seekbar_color_temperture");
                        settingsResBundle.remove("eye_comfort_seekbar_color_temperature");
                    } else if ("blue_light_filter_turn_on_as_scheduled".equals(deviceSettingsConfigItem.mName)) {
                        settingsResBundle.remove("eye_comfort_custom_mode");
                    } else if ("blue_light_filter_auto_schedule".equals(deviceSettingsConfigItem.mName)) {
                        settingsResBundle.remove("blue_light_filter_user_schedule");
                        settingsResBundle.remove("eye_comfort_set_schedule");
                    } else if ("function_key_long_press".equals(deviceSettingsConfigItem.mName)) {
                        settingsResBundle.remove("function_key_setting");
                        settingsResBundle.remove("long_press_wake_bixby");
                        settingsResBundle.remove("long_press_power_off");
                    } else if("wifi_ap_settings".equals(deviceSettingsConfigItem.mName)) {
                        saveMobileHotspotValue(false);
                        setMobileHotspotTimeout(20);
                    }

                    // The item's own key is removed last, even where the apply path stored it only
                    // under an alias.
                    settingsResBundle.remove(deviceSettingsConfigItem.mName);
                }
            }
        } else if(getTargetPackageType(deviceSettingsConfigItem.mName) == DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.TELEPHONYUI) {
            Bundle bundle = new Bundle();
            if (!isUnapply) {
                if (shouldApplyItem(deviceSettingsConfigItem.mName)) {
                    KpuLog.logInfo(LOG_TAG, "@processTelephonyConfigItem - HIDE : " + deviceSettingsConfigItem.mHide + " + GRAYOUT:  " + !deviceSettingsConfigItem.mModify + " + name : " + deviceSettingsConfigItem.mName, false);
                    // The three SIM card manager preferences get only grayout, never hide.
                    if (!"telephonyui_simcard_manager_call_preference".equals(deviceSettingsConfigItem.mName) && !"telephonyui_simcard_manager_data_preference".equals(deviceSettingsConfigItem.mName) && !"telephonyui_simcard_manager_text_preference".equals(deviceSettingsConfigItem.mName)) {
                        bundle.putBoolean("hide", deviceSettingsConfigItem.mHide);
                    }

                    bundle.putBoolean("grayout", !deviceSettingsConfigItem.mModify);
                }
                if (deviceSettingsConfigItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.SPECIFIC_VALUE) {
                    setSpecificValue(deviceSettingsConfigItem.mName, deviceSettingsConfigItem.mValue, bundle, telephonyResBundle);
                } else if (deviceSettingsConfigItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.ON) {
                    setOnValue(deviceSettingsConfigItem.mName, bundle, telephonyResBundle);
                } else if (deviceSettingsConfigItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.OFF) {
                    setOffValue(deviceSettingsConfigItem.mName, bundle, telephonyResBundle);
                }
                // Unlike the settings target, each telephony item is stored under its own name
                // with no aliases.
                telephonyResBundle.putBundle(deviceSettingsConfigItem.mName, bundle);
            } else {
                telephonyResBundle.remove(deviceSettingsConfigItem.mName);
            }
        } else if(getTargetPackageType(deviceSettingsConfigItem.mName) == DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.SETTINGSPROVIDER) {
            Bundle bundle = new Bundle();
            if (!isUnapply) {
                // Settings-receiver items get no hide or grayout flags, only their value.
                if (deviceSettingsConfigItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.SPECIFIC_VALUE) {
                    setSpecificValue(deviceSettingsConfigItem.mName, deviceSettingsConfigItem.mValue, bundle, settingsProviderResBundle);
                } else if (deviceSettingsConfigItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.ON) {
                    setOnValue(deviceSettingsConfigItem.mName, bundle, settingsProviderResBundle);
                } else if (deviceSettingsConfigItem.mConfigType == DeviceSettingsConfigItem.CONFIG_TYPE.OFF) {
                    setOffValue(deviceSettingsConfigItem.mName, bundle, settingsProviderResBundle);
                }
                settingsProviderResBundle.putBundle(deviceSettingsConfigItem.mName, bundle);
            } else {
                settingsProviderResBundle.remove(deviceSettingsConfigItem.mName);
            }
        } else if(getTargetPackageType(deviceSettingsConfigItem.mName) == DeviceSettingsConfigItem.TARGET_PACKAGE_TYPE.INTELIGENCE) {
            Bundle bundle = new Bundle();
            if (!isUnapply) {
                // Search items carry only the hide flag; config type and value are ignored.
                bundle.putBoolean("hide", deviceSettingsConfigItem.mHide);
                intelligenceResBundle.putBundle(deviceSettingsConfigItem.mName, bundle);
            } else {
                intelligenceResBundle.remove(deviceSettingsConfigItem.mName);
            }
        }
    }

    /**
     * Returns a map from status code to message. 0, -6, -50 or -1 is the overall status with its
     * formatted text, and key 1000 holds the last item error as a string. An empty item set for
     * the chosen mode returns {0: null, 1000: "0"} without touching restrictions.
     */
    public final HashMap applyDeviceSettingsConfigItems(Set configItems, Set revokeItems, boolean isUnapply) {
        KpuLog.infoFormatted(LOG_TAG, "applyDeviceSettingsConfigItems", "");
        HashMap<Integer, Integer> unsupportedItemsErrorCodes = new HashMap<Integer, Integer>();
        HashMap<Integer, Integer> invalidValueItemsErrorCodes = new HashMap<Integer, Integer>();
        ArrayList<Integer> invalidItemsIndexes = new ArrayList<Integer>();
        HashMap<Integer, Integer> failedToApplyItemsErrorCodes = new HashMap<Integer, Integer>();
        HashMap<String, Integer> title_index = new HashMap<String, Integer>();
        HashMap<Integer, String> statusErrorCodes = new HashMap<Integer, String>();

        // Revoke mode checks only revokeItems and apply mode only configItems, so the other set
        // may be null.
        if(isUnapply) {
            if(revokeItems == null || revokeItems.isEmpty()) {
                statusErrorCodes.put(Integer.valueOf(0), null);
                statusErrorCodes.put(Integer.valueOf(1000), String.valueOf(0));
                return statusErrorCodes;
            }
        } else if(configItems == null || configItems.isEmpty()) {
            statusErrorCodes.put(Integer.valueOf(0), null);
            statusErrorCodes.put(Integer.valueOf(1000), String.valueOf(0));
            return statusErrorCodes;
        }

        // code reported under key 1000
        int errorCode = 0;
        // Becomes the status key in the map. It stays -1 when some item failed to apply; otherwise
        // it copies the final status.
        int failedErrorCode = -1;
        int status;

        try {
            Bundle settingsResBundle = getApplicationRestrictions("com.android.settings");
            Bundle telephonyResBundle = getApplicationRestrictions("com.samsung.android.app.telephonyui");
            Bundle settingsProviderResBundle = getApplicationRestrictions("com.samsung.android.SettingsReceiver");
            Bundle intelligenceResBundle = getApplicationRestrictions("com.android.settings.intelligence");
            if(isUnapply) {
                // The relative-link entry is hidden while any policy is applied and dropped on
                // revoke.
                settingsResBundle.remove("Settings_Relative_Link_View");
                Iterator revokeIterator = revokeItems.iterator();
                while (revokeIterator.hasNext()) {
                    DeviceSettingsConfigItem revokeItem = (DeviceSettingsConfigItem) revokeIterator.next();
                    // Below API level 35 the virtual keyboard switch is reset through DexManager
                    // rather than through restrictions, and its result is not checked here.
                    if ("show_virtual_keyboard_switch".equals(revokeItem.mName) && EnterpriseDeviceManager.getAPILevel() <= 34) {
                        processShowOnScreenKeyboard(revokeItem);
                    } else {
                        processConfigItemForEachTarget(revokeItem, settingsResBundle, telephonyResBundle, settingsProviderResBundle, intelligenceResBundle, true);
                    }
                }
                setApplicationRestrictions("com.android.settings", settingsResBundle);
                setApplicationRestrictions("com.samsung.android.app.telephonyui", telephonyResBundle);
                setApplicationRestrictions("com.samsung.android.SettingsReceiver", settingsProviderResBundle);
                setApplicationRestrictions("com.android.settings.intelligence", intelligenceResBundle);
            } else {
                Bundle relativeLinkBundle = new Bundle();
                relativeLinkBundle.putBoolean("hide", true);
                settingsResBundle.putBundle("Settings_Relative_Link_View", relativeLinkBundle);

                // item indexes in reports start at 1
                int index = 1;
                Iterator configIterator = configItems.iterator();
                while (configIterator.hasNext()) {
                    DeviceSettingsConfigItem settingsConfigItem = (DeviceSettingsConfigItem) configIterator.next();
                    // Both checks run for every item. The unsupported code takes priority, then
                    // the invalid-value code, then the range check.
                    int unsupportedErrorCode = getUnsupportedErrorCode(settingsConfigItem);
                    int invalidValueErrorCode = getInvalidValueErrorCode(settingsConfigItem);
                    boolean check = true;
                    // Brightness levels must parse as an int from 0 to 255. "300" or "abc" marks
                    // the item invalid, sets errorCode to 31001, and leads to status -50.
                    if("auto_brightness".equals(settingsConfigItem.mName) && DeviceSettingsConfigItem.CONFIG_TYPE.SPECIFIC_VALUE.equals(settingsConfigItem.mConfigType)) {
                        try {
                            int level = Integer.parseInt(settingsConfigItem.mValue);
                            check = level >= 0 && level <= 255;
                        } catch(NumberFormatException e) {
                            e.printStackTrace();
                            KpuLog.logError(LOG_TAG, e.getMessage());
                            check = false;
                        }
                    }

                    // The index still advances for rejected items, so report numbers follow the
                    // set's iteration order, not only applied items.
                    if(unsupportedErrorCode != 0) {
                        KpuLog.infoAndWrite(LOG_TAG, "applyDeviceSettingsConfigItems", settingsConfigItem.mName + " is not support in this model...");
                        unsupportedItemsErrorCodes.put(index, unsupportedErrorCode);
                    } else if(invalidValueErrorCode != 0) {
                        KpuLog.infoAndWrite(LOG_TAG, "applyDeviceSettingsConfigItems", settingsConfigItem.mName + " value is not support in this model...");
                        invalidValueItemsErrorCodes.put(index, invalidValueErrorCode);
                    } else if(check) {
                        // The DexManager result replaces the restriction path. -6 becomes
                        // unsupported, -50 invalid with 31001, and -1 a failure with 23000. Any
                        // other code counts as applied.
                        if ("show_virtual_keyboard_switch".equals(settingsConfigItem.mName) && EnterpriseDeviceManager.getAPILevel() <= 34) {
                            int value = processShowOnScreenKeyboard(settingsConfigItem);
                            if(value == -6) {
                                unsupportedItemsErrorCodes.put(index, 90010);
                            } else if(value == -50) {
                                invalidItemsIndexes.add(index);
                                errorCode = 31001;
                            } else if(value == -1) {
                                failedToApplyItemsErrorCodes.put(index, 23000);
                                errorCode = 23000;
                            }
                        } else {
                            // Only these two names are indexed, because saveDscFeedbackReport
                            // looks up only them in the settings result.
                            if(TextUtils.equals("vibrate_on_touch", settingsConfigItem.mName) || TextUtils.equals("auto_brightness", settingsConfigItem.mName)) {
                                title_index.put(settingsConfigItem.mName, index);
                            }
                            processConfigItemForEachTarget(settingsConfigItem, settingsResBundle, telephonyResBundle, settingsProviderResBundle, intelligenceResBundle, false);
                        }
                    } else {
                        KpuLog.infoAndWrite(LOG_TAG, "applyDeviceSettingsConfigItems", settingsConfigItem.mName + " value is not valid");
                        invalidItemsIndexes.add(index);
                        errorCode = 31001;
                    }
                    index++;
                }

                // A revoke entry is skipped when an item with the same name is applied in this
                // run, so removing the old entry cannot wipe out the new one.
                if(revokeItems != null && revokeItems.size() > 0) {
                    HashSet<String> applyItemtags = new HashSet<String>();
                    Iterator applyIterator = configItems.iterator();
                    while (applyIterator.hasNext()) {
                        applyItemtags.add(((DeviceSettingsConfigItem) applyIterator.next()).mName);
                    }

                    Iterator revokeIterator = revokeItems.iterator();
                    while (revokeIterator.hasNext()) {
                        DeviceSettingsConfigItem revokeItem = (DeviceSettingsConfigItem) revokeIterator.next();
                        if (!applyItemtags.contains(revokeItem.mName)) {
                            if("show_virtual_keyboard_switch".equals(revokeItem.mName) && EnterpriseDeviceManager.getAPILevel() <= 34) {
                                processShowOnScreenKeyboard(revokeItem);
                            } else {
                                processConfigItemForEachTarget(revokeItem, settingsResBundle, telephonyResBundle, settingsProviderResBundle, intelligenceResBundle, true);
                            }
                        }
                    }
                }
                // The feedback check needs the result of the settings write, so it runs here,
                // before the other three packages are written.
                Bundle settingsResult = setApplicationRestrictions("com.android.settings", settingsResBundle);
                if(settingsResult != null) {
                    saveDscFeedbackReport(unsupportedItemsErrorCodes, invalidItemsIndexes, title_index, settingsResult);
                }
                setApplicationRestrictions("com.samsung.android.app.telephonyui", telephonyResBundle);
                setApplicationRestrictions("com.samsung.android.SettingsReceiver", settingsProviderResBundle);
                setApplicationRestrictions("com.android.settings.intelligence", intelligenceResBundle);
            }
            // Status stays 0 even with rejected items. Those are reported through the maps below,
            // which can turn it into -50.
            status = 0;
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@applyDeviceSettingsConfigItems - exception : "), LOG_TAG);
            status = -2000;
        }

        StringBuilder sb = new StringBuilder();
        // Each unsupported item adds one formatted message with its index and code, separated by
        // spaces, under -6.
        if(!unsupportedItemsErrorCodes.isEmpty()) {
            for (Integer key : unsupportedItemsErrorCodes.keySet()) {
                int itemIndex = key;
                sb.append(KnoxUtils.formatMessage(this.resources.getString(R.string.policy_sub_not_supported_message, this.resources.getString(R.string.device_settings_config_item_title) + " " + itemIndex), unsupportedItemsErrorCodes.get(itemIndex).intValue(), null));
                sb.append(" ");
            }
            statusErrorCodes.put(-6, sb.toString());
        }
        // Invalid-value messages are appended to the same builder, so the -6 entry ends up holding
        // unsupported and invalid-value messages together.
        if(!invalidValueItemsErrorCodes.isEmpty()) {
            for (Integer key : invalidValueItemsErrorCodes.keySet()) {
                int itemIndex = key;
                sb.append(KnoxUtils.formatMessage(this.resources.getString(R.string.policy_sub_input_value_not_supported_message, this.resources.getString(R.string.device_settings_config_item_title) + " " + itemIndex), invalidValueItemsErrorCodes.get(itemIndex).intValue(), null));
                sb.append(" ");
            }
            if(statusErrorCodes.get(-6) != null) {
                statusErrorCodes.remove(-6);
            }
            statusErrorCodes.put(-6, sb.toString());
        }
        // Items failing the range check, or feedback results 2 and 3, produce a -50 entry, and the
        // overall status becomes -50.
        if(!invalidItemsIndexes.isEmpty()) {
            StringBuilder invalidMessages = new StringBuilder();
            for (Integer key : invalidItemsIndexes) {
                int itemIndex = key;
                invalidMessages.append(KnoxUtils.formatMessage(this.resources.getString(R.string.policy_sub_input_value_invalid_message, this.resources.getString(R.string.device_settings_config_item_title) + " " + itemIndex), 31001, null));
                invalidMessages.append(" ");
            }
            statusErrorCodes.put(-50, invalidMessages.toString());
            status = -50;
        }
        // Failures to apply are reported under -1. The status key then stays -1, so a -50 status
        // is not added a second time.
        if(!failedToApplyItemsErrorCodes.isEmpty()) {
            StringBuilder failedMessages = new StringBuilder();
            for (Integer key : failedToApplyItemsErrorCodes.keySet()) {
                int itemIndex = key;
                failedMessages.append(KnoxUtils.formatMessage(this.resources.getString(R.string.policy_sub_failure_message, this.resources.getString(R.string.device_settings_config_item_title) + " " + itemIndex), failedToApplyItemsErrorCodes.get(itemIndex).intValue(), null));
                failedMessages.append(" ");
            }
            statusErrorCodes.put(-1, failedMessages.toString());
        } else {
            // Without failures the status code becomes the key, for example 0 or -50 or -2000. It
            // gets a null message only if no entry exists under that code yet.
            failedErrorCode = status;
        }
        // Prevents a null entry from overwriting the message already stored under -50 or -1.
        if(!statusErrorCodes.containsKey(failedErrorCode)) {
            statusErrorCodes.put(failedErrorCode, null);
        }
        // Holds the last errorCode set during the loop, such as 31001 or 23000, or "0" when none
        // was set. This is true even when the status is -6 or -2000.
        statusErrorCodes.put(1000, String.valueOf(errorCode));
        return statusErrorCodes;
    }
}
