/*
 * Wraps a set of Knox policy handles, which the constructor picks once by target mode, and exposes
 * one method per device restriction: SIM slot communication, telephony UI grayout, Galaxy AI
 * feature blocking, Bluetooth, BLE, Wi-Fi scanning, USB mode and storage card encryption. Most
 * setters catch every Throwable, log it and return a code, with -3 when a NoSuchMethodError is
 * thrown. Methods that change application restrictions fetch the current Bundle for a package, add
 * or remove keys, and write the whole Bundle back, so keys they do not touch are kept.
 * applyGalaxyAiBlock relies on partitionOperationKeys to split a fixed key set into keys to gray
 * out and keys to restore. The static SIM control helpers share one bit-flag int stored in
 * device-protected SharedPreferences, and setSimControlEnabled writes the value that
 * hasSimControlFlags tests.
 */
package app.policy.applier;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;

import androidx.activity.b_2;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SettingsManager;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.agent.policy.appliers.restriction.SimStateChangedReceiver;
import com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TARGET_MODE;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;

import app.reflection.ReflectionUtils;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.KnoxUtils;
import app.policy2.KnoxMdmBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Return codes used across this class are 0 for success, -2 for failure and -3 for not supported,
 * as listed in ERROR_MESSAGES.
 */
public final class RestrictionPolicyMdmUtils extends KnoxMdmBase {
    public static final String[] sharedAiKeys = new String[]{
            "key_call",
            "key_samsung_keyboard",
            "key_samsung_interpreter",
            "samsung_note_assist",
            "key_voice_recoder",
            "key_internet",
            "key_photo_editor",
            "key_air_command"};
    /**
     * Chosen by partitionOperationKeys when z is true and z2 is false: the top-level entry plus
     * eight feature keys, including key_call.
     */
    public static final String[] galaxyAiKeys = new String[]{
            "top_level_galaxy_ai",
            "key_call",
            "key_samsung_keyboard",
            "key_samsung_interpreter",
            "samsung_note_assist",
            "key_voice_recoder",
            "key_internet",
            "key_photo_editor",
            "key_air_command"};
    /**
     * Chosen when z and z2 are both true; it holds the nine galaxyAiKeys entries plus ten more, 19
     * in all.
     */
    public static final String[] allGalaxyAiKeys = new String[]{
            "top_level_galaxy_ai",
            "key_call",
            "key_samsung_keyboard",
            "key_samsung_interpreter",
            "samsung_note_assist",
            "key_voice_recoder",
            "key_internet",
            "key_photo_editor",
            "key_air_command",
            "key_audio_eraser",
            "key_ai_wallpaper_settings",
            "key_smart_suggestions_ai_brief",
            "key_samsung_health",
            "key_sticker_generation",
            "key_smart_select",
            "key_nowbar_settings",
            "prevent_online_processing",
            "about_advanced_intelligence",
            "terms_and_conditions"};
    public static final String[] keyboardAndAppKeys = new String[]{
            "key_samsung_keyboard",
            "samsung_note_assist",
            "key_voice_recoder",
            "key_internet",
            "key_photo_editor",
            "key_air_command"};
    /**
     * Chosen when z and z2 are both false; it lacks key_samsung_interpreter as well as key_call,
     * so neither of those is applied or reverted in that case.
     */
    public static final String[] galaxyAiKeysNoCall = new String[]{
            "top_level_galaxy_ai",
            "key_samsung_keyboard",
            "samsung_note_assist",
            "key_voice_recoder",
            "key_internet",
            "key_photo_editor",
            "key_air_command"};
    /**
     * Chosen when z2 is true and z is false; its entries match allGalaxyAiKeys one for one, so
     * once z2 is set the value of z does not change the result.
     */
    public static final String[] allGalaxyAiKeysCopy = new String[]{
            "top_level_galaxy_ai",
            "key_call",
            "key_samsung_keyboard",
            "key_samsung_interpreter",
            "samsung_note_assist",
            "key_voice_recoder",
            "key_internet",
            "key_photo_editor",
            "key_air_command",
            "key_audio_eraser",
            "key_ai_wallpaper_settings",
            "key_smart_suggestions_ai_brief",
            "key_samsung_health",
            "key_sticker_generation",
            "key_smart_select",
            "key_nowbar_settings",
            "prevent_online_processing",
            "about_advanced_intelligence",
            "terms_and_conditions"};
    /**
     * Raw map keyed by boxed Integer codes; for example ERROR_MESSAGES.get(-3) gives
     * "ERROR_NOT_SUPPORTED".
     */
    public static final HashMap ERROR_MESSAGES;
    /**
     * These handles are set once in the constructor and are final, so the instance methods act on
     * the manager chosen at construction.
     */
    public final AdvancedRestrictionPolicy advancedRestrictionPolicy;
    public final ApplicationPolicy applicationPolicy;
    public final DeviceSecurityPolicy securityPolicy;
    public final PhoneRestrictionPolicy phoneRestrictionPolicy;
    public final RestrictionPolicy knoxRestrictionPolicy;
    public final RoamingPolicy roamingPolicy;
    public final SettingsManager settingsManager;
    public final KioskMode kioskMode;

    static {
        HashMap hashMap = new HashMap();
        ERROR_MESSAGES = hashMap;
        hashMap.put(0, "ERROR_NONE");
        hashMap.put(-1, "ERROR_INVALID_INPUT");
        hashMap.put(-2, "ERROR_UNKNOWN");
        hashMap.put(-3, "ERROR_NOT_SUPPORTED");
    }

    /**
     * Looks up the target mode's case number in PolicyTargetSwitchMap.TARGET_MODE_CASES for each
     * handle; case 3 reads from parentDeviceManager or parentKnoxManager, and any other case reads
     * from deviceManager or knoxManager.
     */
    public RestrictionPolicyMdmUtils(POLICY_TARGET_MODE policy_target_mode) {
        RestrictionPolicy restrictionPolicy;
        AdvancedRestrictionPolicy advancedRestrictionPolicy;
        PhoneRestrictionPolicy phoneRestrictionPolicy;
        DeviceSecurityPolicy deviceSecurityPolicy;
        ApplicationPolicy applicationPolicy;
        RoamingPolicy roamingPolicy;
        // A mode whose slot in this table holds 0 falls into the default, non-parent branch of
        // every switch below.
        int[] targetModes = app.firewall.PolicyTargetSwitchMap.TARGET_MODE_CASES;

        // Target mode index 3 takes the policies from the parent managers
        switch (targetModes[policy_target_mode.ordinal()]) {
            case 3:
                restrictionPolicy = this.parentDeviceManager.getRestrictionPolicy();
                break;
            default:
                restrictionPolicy = this.deviceManager.getRestrictionPolicy();
                break;
        }
        this.knoxRestrictionPolicy = restrictionPolicy;
        switch (targetModes[policy_target_mode.ordinal()]) {
            case 3:
                advancedRestrictionPolicy = this.parentKnoxManager.getAdvancedRestrictionPolicy();
                break;
            default:
                advancedRestrictionPolicy = this.knoxManager.getAdvancedRestrictionPolicy();
                break;
        }
        this.advancedRestrictionPolicy = advancedRestrictionPolicy;
        switch (targetModes[policy_target_mode.ordinal()]) {
            case 3:
                phoneRestrictionPolicy = this.parentDeviceManager.getPhoneRestrictionPolicy();
                break;
            default:
                phoneRestrictionPolicy = this.deviceManager.getPhoneRestrictionPolicy();
                break;
        }
        this.phoneRestrictionPolicy = phoneRestrictionPolicy;
        switch (targetModes[policy_target_mode.ordinal()]) {
            case 3:
                deviceSecurityPolicy = this.parentDeviceManager.getDeviceSecurityPolicy();
                break;
            default:
                deviceSecurityPolicy = this.deviceManager.getDeviceSecurityPolicy();
                break;
        }
        this.securityPolicy = deviceSecurityPolicy;
        switch (targetModes[policy_target_mode.ordinal()]) {
            case 3:
                applicationPolicy = this.parentDeviceManager.getApplicationPolicy();
                break;
            default:
                applicationPolicy = this.deviceManager.getApplicationPolicy();
                break;
        }
        this.applicationPolicy = applicationPolicy;
        switch (targetModes[policy_target_mode.ordinal()]) {
            case 3:
                roamingPolicy = this.parentDeviceManager.getRoamingPolicy();
                break;
            default:
                roamingPolicy = this.deviceManager.getRoamingPolicy();
                break;
        }
        this.roamingPolicy = roamingPolicy;
        // Does not depend on the target mode; it always comes from customDeviceManager.
        this.settingsManager = this.customDeviceManager.getSettingsManager();
        // This switch has only a default branch, so kioskMode comes from deviceManager even when
        // the mode maps to case 3.
        switch (targetModes[policy_target_mode.ordinal()]) {
            default:
                this.kioskMode = this.deviceManager.getKioskMode();
                return;
        }
    }

    /**
     * Enables or disables SimStateChangedReceiver in the manifest. DONT_KILL_APP keeps the app
     * process running.
     */
    public static void enableSimStateChangedReceiver(boolean enabled) {
        String tag = "RestrictionPolicyMDMUtils";
        KpuLog.logInfo(tag, "enableSimStateChangedReceiverComponent", false);
        Context context = DeviceState.getContext();
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, SimStateChangedReceiver.class);
        // Reading the current state first lets both branches skip the write when the component is
        // already in the wanted state.
        int componentEnabledSetting = packageManager.getComponentEnabledSetting(componentName);
        b_2.g("State = ", componentEnabledSetting, tag, false);
        if (enabled) {
            // The default state 0 is not ENABLED, so a receiver that was never set is explicitly
            // enabled here.
            if (componentEnabledSetting != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
        } else if (componentEnabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            // Any state other than DISABLED, including the default 0, is switched to an explicit
            // DISABLED here.
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Grays out the SIM 2 entry (grayout true, value "0") only when z and z2 are both false; if
     * either is true the entry is removed, which restores it. i starts at -3 and the
     * NoSuchMethodError handler leaves it unchanged, so that case returns -3, any other throwable
     * returns -2, and success returns 0.
     */
    public final int setSim2Grayout(boolean z, boolean z2) {
        int i = -3;
        try {
            Bundle applicationRestrictions = getApplicationRestrictions("com.samsung.android.app.telephonyui");
            if (z || z2) {
                applicationRestrictions.remove("telephonyui_simcard_manager_general_settings_sim2");
            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("grayout", true);
                bundle.putString("value", "0");
                applicationRestrictions.putBundle("telephonyui_simcard_manager_general_settings_sim2", bundle);
            }
            // The whole bundle is written back, so the telephony UI restrictions that were not
            // edited above are kept.
            setApplicationRestrictions("com.samsung.android.app.telephonyui", applicationRestrictions);
            i = 0;
        } catch (NoSuchMethodError e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
        } catch (Throwable e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
            i = -2;
        }
        return i;
    }

    /**
     * Sets data, incoming and outgoing calls, incoming and outgoing SMS, MMS and RCS on slot 1 to
     * z, then reads all seven back. The allow calls' own results are ignored, so only the
     * read-back decides the result: 0 if all seven equal z, -2 if any differs or a general
     * throwable occurs, -3 on NoSuchMethodError. A failure partway leaves the earlier settings in
     * place.
     */
    public final int setSim1Communication(boolean z) {
        PhoneRestrictionPolicy phoneRestrictionPolicy = this.phoneRestrictionPolicy;
        int i = -2;
        try {
            phoneRestrictionPolicy.allowDataNetworkFromSimSlot(1, z);
            phoneRestrictionPolicy.allowIncomingCallFromSimSlot(1, z);
            phoneRestrictionPolicy.allowOutgoingCallFromSimSlot(1, z);
            phoneRestrictionPolicy.allowIncomingSmsFromSimSlot(1, z);
            phoneRestrictionPolicy.allowOutgoingSmsFromSimSlot(1, z);
            phoneRestrictionPolicy.allowMmsFromSimSlot(1, z);
            phoneRestrictionPolicy.setRCSEnabled(1, z, 1);
            // Succeeds only when every SIM 1 setting reads back as requested
            if (phoneRestrictionPolicy.isDataAllowedFromSimSlot(1) == z
                    && phoneRestrictionPolicy.isIncomingCallAllowedFromSimSlot(1) == z
                    && phoneRestrictionPolicy.isOutgoingCallAllowedFromSimSlot(1) == z
                    && phoneRestrictionPolicy.isIncomingSmsAllowedFromSimSlot(1) == z
                    && phoneRestrictionPolicy.isOutgoingSmsAllowedFromSimSlot(1) == z
                    && phoneRestrictionPolicy.isMmsAllowedFromSimSlot(1) == z
                    && phoneRestrictionPolicy.isRCSEnabled(1, 1) == z) {
                i = 0;
            }
        } catch (NoSuchMethodError e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
            i = -3;
        } catch (Throwable e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
        }
        return i;
    }

    // Sets or clears the given bits of the stored SIM control flags
    public static void setSimControlEnabled(int mask, boolean enabled) {
        int zero = 0;
        // Device-protected storage keeps the flags readable before the user unlocks the device;
        // hasSimControlFlags reads the same file and key.
        SharedPreferences sharedPreferences = DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("SimControlPreferences", zero);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Example: a stored value of 0b0101 with mask = 0b0010 and enabled true becomes 0b0111.
        // The same stored value with mask = 0b0100 and enabled false becomes 0b0001.
        int flags = sharedPreferences.getInt("SIM_CONTROL_ENABLE_KEY", zero);
        if (enabled) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
        edit.putInt("SIM_CONTROL_ENABLE_KEY", flags);
        // apply() writes to disk asynchronously, but the new value is visible at once to later
        // reads through this SharedPreferences instance.
        edit.apply();
    }

    /**
     * Returns true only when all seven slot-1 checks pass, which matches setSim1Communication's
     * read-back for z true; any throwable, NoSuchMethodError included, yields false.
     */
    public final boolean isSim1CommunicationAllowed() {
        PhoneRestrictionPolicy phoneRestrictionPolicy = this.phoneRestrictionPolicy;
        boolean z = false;
        try {
            if (phoneRestrictionPolicy.isDataAllowedFromSimSlot(1) && phoneRestrictionPolicy.isIncomingCallAllowedFromSimSlot(1) && phoneRestrictionPolicy.isOutgoingCallAllowedFromSimSlot(1) && phoneRestrictionPolicy.isIncomingSmsAllowedFromSimSlot(1) && phoneRestrictionPolicy.isOutgoingSmsAllowedFromSimSlot(1) && phoneRestrictionPolicy.isMmsAllowedFromSimSlot(1) && phoneRestrictionPolicy.isRCSEnabled(1, 1)) {
                z = true;
            }
        } catch (Throwable e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
        }
        return z;
    }

    /**
     * Reads the easyMover package's restrictions under the KPUAdminReceiver admin, sets allow_run
     * to z and writes them back with the other keys unchanged. It has no -3 path: a
     * NoSuchMethodError falls into the general handler and gives -2.
     */
    public final int setEasyMoverAllowRun(boolean z) {
        ApplicationPolicy policy = this.applicationPolicy;
        int i = -2;
        try {
            ComponentName componentName = new ComponentName(DeviceState.getContext(), KPUAdminReceiver.class);
            Bundle applicationRestrictions = policy.getApplicationRestrictions(componentName, "com.sec.android.easyMover");
            applicationRestrictions.putBoolean("allow_run", z);
            policy.setApplicationRestrictions(componentName, "com.sec.android.easyMover", applicationRestrictions);
            i = 0;
        } catch (Throwable e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
        }
        return i;
    }

    /**
     * Returns -3 without touching the device when the Knox API level is below 38; otherwise it
     * returns 0 if setApplicationComponentState reports success for the SOS activity, and -2 if
     * that call reports false or throws.
     */
    public final int setEmergencySosEnabled(boolean z) {
        if (!KnoxUtils.isApiLevelAtLeast(38)) {
            return -3;
        }
        int i = -2;
        try {
            if (this.applicationPolicy.setApplicationComponentState(new ComponentName("com.samsung.android.emergency", "com.samsung.android.emergency.EmergencySosActivity"), z)) {
                i = 0;
            }
        } catch (Throwable e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
        }
        return i;
    }

    /**
     * Allowing removes both eSIM entries; disallowing stores one shared bundle with only grayout
     * true under both keys. Nothing is returned, so failures show up only in the log.
     */
    public final void setEsimChangeAllowed(boolean z) {
        String str = "RestrictionPolicyMDMUtils";
        KpuLog.infoFormatted(str, "setAllowEsimChange", "");
        try {
            Bundle applicationRestrictions = getApplicationRestrictions("com.samsung.android.app.telephonyui");
            if (z) {
                applicationRestrictions.remove("telephonyui_simcard_manager_general_settings_esim");
                applicationRestrictions.remove("telephonyui_simcard_manager_add_esim_preference");
            } else {
                Bundle bundle = new Bundle();
                String grayoutKey = "grayout";
                bundle.putBoolean(grayoutKey, true);
                applicationRestrictions.putBundle("telephonyui_simcard_manager_general_settings_esim", bundle);
                applicationRestrictions.putBundle("telephonyui_simcard_manager_add_esim_preference", bundle);
            }
            setApplicationRestrictions("com.samsung.android.app.telephonyui", applicationRestrictions);
            KpuLog.infoFormatted(str, "setAllowEsimChange", "result : true");
        } catch (Throwable th) {
            b_2.logInfoMessage(th, new StringBuilder("@setAllowEsimChange - exception : "), "RestrictionPolicyMDMUtils");
        }
    }

    /**
     * Queries the container policy of the calling user's id. Below Android Q, and after any
     * throwable, it returns true, so a caller cannot tell an error from enabled.
     */
    public final boolean isBluetoothEnabled() {
        boolean z = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return this.knoxManager.getKnoxContainerManager(UserHandle.myUserId()).getContainerConfigurationPolicy().isBluetoothEnabled();
            } else {
                return z;
            }
        } catch (Throwable e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
            return z;
        }
    }

    /**
     * Returns 0 when enableBluetooth reports success, -2 when it reports false or anything throws,
     * and -3 below Android Q, where no call is made.
     */
    public final int allowBluetooth(boolean z) {
        int i = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!this.knoxManager.getKnoxContainerManager(UserHandle.myUserId()).getContainerConfigurationPolicy().enableBluetooth(z, null)) {
                    i = -2;
                }
            } else {
                i = -3;
            }
        } catch (Throwable e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
            i = -2;
        }
        return i;
    }

    // True when all bits of the given mask are set in the stored SIM control flags
    public static boolean hasSimControlFlags(int mask) {
        // Example: a stored value of 0b0111 with mask 0b0101 gives 0b0101, which equals the mask,
        // so the result is true; a stored value of 0b0001 gives 0b0001, so it is false. A mask of
        // 0 is always true, and a missing key reads as 0.
        return (DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences("SimControlPreferences", Context.MODE_PRIVATE).getInt("SIM_CONTROL_ENABLE_KEY", 0) & mask) == mask;
    }

    /**
     * Returns 0 if allowBLE returns true, -2 if it returns false or a general throwable occurs,
     * and -3 on NoSuchMethodError.
     */
    public final int setBleAllowed(boolean z) {
        int result = -2;
        try {
            if (this.advancedRestrictionPolicy.allowBLE(z)) {
                result = 0;
            } else {
                result = -2;
            }
        } catch (NoSuchMethodError e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
            result = -3;
        } catch (Throwable e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Uses the same code scheme as setBleAllowed, with allowWifiScanning.
     */
    public final int setWifiScanningAllowed(boolean z) {
        int result = -2;
        try {
            if (this.advancedRestrictionPolicy.allowWifiScanning(z)) {
                result = 0;
            } else {
                result = -2;
            }
        } catch (NoSuchMethodError e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
            result = -3;
        } catch (Throwable e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns 0 as soon as setRequireStorageCardEncryption returns without throwing, because that
     * call's result is not inspected. Any throwable gives -2, and there is no separate -3 case.
     */
    public final int setStorageCardEncryption(boolean z) {
        String str = "setRequireStorageCardEncryption";
        String tag = "RestrictionPolicyMDMUtils";
        int i = -2;
        try {
            KpuLog.logInfo(tag, str, false);
            this.securityPolicy.setRequireStorageCardEncryption(new ComponentName(DeviceState.getContext(), KPUAdminReceiver.class), z);
            return 0;
        } catch (Throwable e) {
            KpuLog.errorWithTrace(tag, e.getMessage(), e);
            return i;
        }
    }

    /**
     * Passes i straight through and returns the system manager's own result, so codes other than
     * 0, -2 and -3 can reach the caller; -3 on NoSuchMethodError and -2 on any other throwable.
     */
    public static int applyUsbConnectionType(int i) {
        int result = -2;
        try {
            result = CustomDeviceManager.getInstance().getSystemManager().setUsbConnectionType(i);
        } catch (NoSuchMethodError e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
            result = -3;
        } catch (Throwable e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
        }
        return result;
    }

    /**
     * z grays out or restores the SIM 1 and SIM 2 entries together, and z2 does the same on its
     * own for the eSIM entry; for example, z true and z2 false grays out both SIMs and removes any
     * eSIM grayout. Only Exception is caught, so an Error such as NoSuchMethodError reaches the
     * caller.
     */
    public final void applyTelephonyGrayout(boolean z, boolean z2) {
        try {
            Bundle applicationRestrictions = getApplicationRestrictions("com.samsung.android.app.telephonyui");
            if (z) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("grayout", true);
                applicationRestrictions.putBundle("telephonyui_simcard_manager_general_settings_sim1", bundle);
                // The same bundle instance, holding only grayout true and no value key, is stored
                // under both SIM keys.
                applicationRestrictions.putBundle("telephonyui_simcard_manager_general_settings_sim2", bundle);
            } else {
                applicationRestrictions.remove("telephonyui_simcard_manager_general_settings_sim1");
                applicationRestrictions.remove("telephonyui_simcard_manager_general_settings_sim2");
            }
            if (z2) {
                Bundle esimBundle = new Bundle();
                esimBundle.putBoolean("grayout", true);
                applicationRestrictions.putBundle("telephonyui_simcard_manager_general_settings_esim", esimBundle);
            } else {
                applicationRestrictions.remove("telephonyui_simcard_manager_general_settings_esim");
            }
            setApplicationRestrictions("com.samsung.android.app.telephonyui", applicationRestrictions);
        } catch (Exception e) {
            KpuLog.logError("RestrictionPolicyMDMUtils", e.getMessage());
        }
    }

    /**
     * Reads the Galaxy AI restriction bundle, splits the chosen key set with
     * partitionOperationKeys, grays out each key that is in arrayList, removes each other key of
     * the set, and writes the bundle back in one call. Keys in the bundle that are outside the
     * chosen set are left as they are. If anything throws, the error is logged and nothing is
     * written.
     */
    public final void applyGalaxyAiBlock(ArrayList arrayList, boolean z, boolean z2) {
        KpuLog.infoAndWrite("RestrictionPolicyMDMUtils", "applyGalaxyAiOperationBlock", "");
        String str = "value";
        String tag = "RestrictionPolicyMDMUtils";
        String grayoutKey = "grayout";
        String writingToolkitKey = "key_writing_toolkit";
        try {
            int i = 0;
            // With z true the user argument is 0, otherwise it is the calling user's id; the same
            // value is used for both the read and the write.
            if (!z) {
                i = UserHandle.myUserId();
            }
            Bundle bundle = getGalaxyAiRestrictions(i);
            ArrayList keysToApply = new ArrayList();
            ArrayList keysToRevert = new ArrayList();
            partitionOperationKeys(arrayList, keysToApply, keysToRevert, z, z2);
            Iterator applyIterator = keysToApply.iterator();
            while (applyIterator.hasNext()) {
                String key = (String) applyIterator.next();
                KpuLog.logInfo(tag, "apply key : " + key, true);
                Bundle keyBundle = new Bundle();
                int switchOff;
                // These keys are only grayed out, the others are also switched off
                switch (key) {
                    case "key_internet":
                    case "key_samsung_interpreter":
                    case "key_voice_recoder":
                    case "key_samsung_keyboard":
                        switchOff = 0;
                        break;
                    default:
                        switchOff = 1;
                        break;
                }
                // Example: key_photo_editor gets value "0" and grayout true, while key_internet
                // gets only grayout true.
                if (switchOff != 0) {
                    keyBundle.putString(str, "0");
                }
                keyBundle.putBoolean(grayoutKey, true);
                bundle.putBundle(key, keyBundle);
                // key_writing_toolkit shares the keyboard's bundle, so it is grayed out with the
                // keyboard, and the revert loop removes it with the keyboard as well.
                if ("key_samsung_keyboard".equals(key)) {
                    bundle.putBundle(writingToolkitKey, keyBundle);
                }
            }
            Iterator revertIterator = keysToRevert.iterator();
            // Each key of the chosen set ends up in exactly one of the two lists, so running the
            // revert loop after the apply loop cannot undo an applied key.
            while (revertIterator.hasNext()) {
                String key = (String) revertIterator.next();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("revert key : ");
                stringBuilder.append(key);
                KpuLog.logInfo("RestrictionPolicyMDMUtils", stringBuilder.toString(), true);
                bundle.remove(key);
                if ("key_samsung_keyboard".equals(key)) {
                    bundle.remove(writingToolkitKey);
                }
            }
            setGalaxyAiRestrictions(bundle, i);
        } catch (Throwable th) {
            KpuLog.errorWithTrace(tag, th.getMessage(), th);
        }
    }

    // Splits the selected key set into keys to apply (present in blockedKeys) and keys to revert
    public static void partitionOperationKeys(ArrayList blockedKeys, ArrayList keysToApply, ArrayList keysToRevert, boolean z, boolean z2) {
        KpuLog.infoAndWrite("RestrictionPolicyMDMUtils", "generateOperations", "");
        // z2 picks the full key sets. z picks the sets that include "key_call". Entries of
        // blockedKeys outside the chosen set are ignored.
        for (String str : z2 ? z ? Arrays.asList(allGalaxyAiKeys) : Arrays.asList(allGalaxyAiKeysCopy)
                : z ? Arrays.asList(galaxyAiKeys) : Arrays.asList(galaxyAiKeysNoCall)) {
            // Example: with z true, z2 false and blockedKeys [key_call, key_samsung_health],
            // key_call goes to keysToApply, key_samsung_health is ignored, and the other eight
            // galaxyAiKeys go to keysToRevert. Both output lists are appended to and not cleared
            // first.
            if (blockedKeys.contains(str)) {
                keysToApply.add(str);
            } else {
                keysToRevert.add(str);
            }
        }
    }

    /**
     * Removes the MobileWIPS entry from the settings app's restrictions and writes the rest back.
     * Removing a key that is absent leaves the bundle unchanged, so repeated calls still return 0;
     * NoSuchMethodError gives -3 and any other throwable gives -2.
     */
    public final int clearMobileWips() {
        int i = 0;
        try {
            Bundle applicationRestrictions = getApplicationRestrictions("com.android.settings");
            applicationRestrictions.remove("MobileWIPS");
            setApplicationRestrictions("com.android.settings", applicationRestrictions);
        } catch (NoSuchMethodError e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
            i = -3;
        } catch (Throwable e) {
            KpuLog.errorWithTrace("RestrictionPolicyMDMUtils", e.getMessage(), e);
            i = -2;
        }
        return i;
    }

    /**
     * Writes the setting inverted, 0 when z is true and 1 when it is false. It then reads the
     * value back through ReflectionUtils only to log it, and any throwable is logged without being
     * passed on.
     */
    public static void setAllowPsimChange(boolean z) {
        String str = "changed value : ";
        String tag = "RestrictionPolicyMDMUtils";
        KpuLog.logInfo(tag, "setAllowPsimChange", z);
        try {
            ReflectionUtils.putSettingInt(DeviceState.getContext().getContentResolver(), "simcard_manager_general_settings_sim2_forced_for_knox", z ? 0 : 1);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(str);
            stringBuilder.append(ReflectionUtils.getSim2ForcedValue(DeviceState.getContext().getContentResolver()));
            KpuLog.infoAndWrite(tag, "setAllowPsimChange", stringBuilder.toString());
        } catch (Throwable th) {
            KpuLog.logError(tag, "@setAllowPsimChange - exception : " + th.getMessage());
        }
    }
}
