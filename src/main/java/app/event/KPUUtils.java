/*
 * Gathers static helpers that the policy agent uses to start its background services, hand events
 * to KPUService, exchange policies, responses and reports with the other user profile, and keep
 * per-key entries in the KPU_CATEGORY report. Cross-profile messages take one of two routes,
 * chosen by KnoxUtils.isSdkLevel(Q): a permission-guarded broadcast to a chosen user through
 * sendIntentAsUser, or an activity started in a new task. Flow ids tie a transfer to its reply. An
 * outgoing policy carries ManagedConfigManager's restriction key, an invalid incoming transfer
 * parks its id in the static flowId for sendCrossProfileResponse, and responses with a policy echo
 * the active policy's key. Apart from flowId, all shared state lives in PolicyPreferences,
 * ReportManager and ManagedConfigManager. Service and activity starts are wrapped in try blocks
 * that log failures instead of throwing. Only sendKspInstallActivity and sendCrossProfilePolicy
 * report such a failure back, as a false result.
 */
package app.event;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.UserHandle;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.EventListenerService;
import com.samsung.android.knox.kpu.agent.flow.KPUService;
import com.samsung.android.knox.kpu.agent.policy.CrossProfilePolicyResponseReceiver;
import com.samsung.android.knox.kpu.agent.policy.CrossProfilePolicyTransferReceiver;
import com.samsung.android.knox.kpu.agent.policy.CrossProfileSendResponseWorker;
import com.samsung.android.knox.kpu.agent.policy.KPUBatteryOptimizationService;
import com.samsung.android.knox.kpu.agent.policy.apphandler.KPUAppListenerService;
import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KPUKeyMappingService;
import com.samsung.android.knox.kpu.agent.policy.manager.KESDelayWorker;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.device.BatteryOptimizationPolicy;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.ErrorParams;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyResponseActivity;
import com.samsung.android.knox.kpu.agent.ui.UIManager;
import com.samsung.android.knox.kpu.common.KPUConstants.KPU_STATUS;
import com.samsung.android.knox.kpu.common.KPUConstants.LICENSE_TYPE;
import com.samsung.android.knox.kpu.common.KPUConstants.POLICY_SOURCE;
import com.samsung.android.knox.kpu.common.KPUConstants.POLICY_TYPE;
import com.samsung.android.knox.kpu.common.KPUConstants.WORK_REQUEST;
import com.samsung.android.knox.kpu.common.KPUEvent;
import com.samsung.android.knox.kpu.kai.SendKAIReportWorker;
import com.samsung.android.wifi.SemWifiManager;

import app.reflection.ReflectionUtils;

import com.google.gson.JsonParseException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import app.battery.BatteryOptimizationPolicyMDMUtils;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.PolicyConstants;
import app.kpu.util.WorkHandler;
import app.kpu.util2.GsonProvider;
import app.kpu.util2.KnoxUtils;
import app.policy.parser.ManagedConfigManager;
import app.policy.parser.TaggedBundle;
import app.policy2.KnoxMdmBase;
import device.customization.DeviceCustomizationPolicyMDMUtils;
import keymapping.KeyMappingPolicy;

/**
 * Declared abstract and made only of static members, so it is not instantiated directly. Its
 * single field, flowId, is volatile so that a value written on one thread is visible to every
 * other caller.
 */
public abstract class KPUUtils {
    // Flow id of an invalid cross profile transfer, sent back with the response
    public static volatile String flowId;

    /**
     * Requests the install of the companion package by starting an activity for the INSTALL_KSP
     * action, with this app's package name as an extra. Returns true only when startActivity
     * returned without throwing. A missing handler is logged and any other Throwable is swallowed;
     * both give false, which installKSPCrossProfile answers by queuing the UPDATE_KES event.
     */
    public static boolean sendKspInstallActivity() {
        boolean started = false;
        KpuLog.logInfo("KPUUtils", "@sendKESCrossProfilePolicy", false);

        try {
            Intent intent = new Intent("com.sec.enterprise.knox.cloudmdm.smdms.intent.action.INSTALL_KSP");
            intent.putExtra("com.sec.enterprise.knox.cloudmdm.smdms.intent.extra.KSP_PACKAGE_NAME", DeviceState.getContext().getPackageName());
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity. CLEAR_TASK makes it open in a fresh task.
            intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            DeviceState.getContext().startActivity(intent);
            started = true;
        }  catch (ActivityNotFoundException e) {
            e.printStackTrace();
            KpuLog.logInfo("KPUUtils", e.getMessage(), false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return started;
    }

    /**
     * Turns on the hotspot only when the device customization policy enables it and the platform
     * is Android R or newer; otherwise it returns without touching Wi-Fi. Any Exception, including
     * a missing Wi-Fi service or a reflection failure, is logged and not rethrown.
     */
    public static void startMobileHotspotIfNeeded() {
        KpuLog.info("KPUUtils", "@startMobileHotspotIfNeeded");
        if (!DeviceCustomizationPolicyMDMUtils.isMobileHotspotEnabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        try {
            SemWifiManager mSemWifiManager = (SemWifiManager) DeviceState.getContext().getSystemService("sem_wifi");
            // The soft AP configuration obtained through ReflectionUtils is handed straight to
            // setWifiApEnabled together with true. No settings are built or changed here.
            mSemWifiManager.setWifiApEnabled(ReflectionUtils.getInstance().getSoftApConfiguration(mSemWifiManager), true);
            KpuLog.info("KPUUtils", "@startMobileHotspotIfNeeded : success");
        } catch (Exception e) {
            KpuLog.error("KPUUtils", "Exception: " + e.getMessage());
        }
    }


    /**
     * Starts the services that apply policies in the background. The shutdown service goes first,
     * then the key-mapping service, but the second only when at least one key mapping exists. Each
     * start has its own try block, so a failure in the shutdown start cannot prevent the
     * key-mapping start.
     */
    public static void startPolicyApplicationServices() {
        startShutDownService();
        try {
            if (KeyMappingPolicy.hasAnyKeyMapping()) {
                KpuLog.logInfo("KPUUtils", "@startPolicyApplicationServices", false);
                Intent mServiceIntent = new Intent(DeviceState.getContext(), KPUKeyMappingService.class);
                mServiceIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
                DeviceState.getContext().startService(mServiceIntent);
            }
        } catch (Exception e) {
            KpuLog.logError("KPUUtils", "@startPolicyApplicationServices key-mapping - " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Starts KPUBatteryOptimizationService only when the battery optimization policy has shutdown
     * enabled. The start is tagged with the BOOT_UP_RESTART shutdown event in KEY_KPU_EVENT_EXTRA.
     * Any Exception is logged and dropped.
     */
    public static void startShutDownService() {
        //Check if battery optimization policy has shutdown config
        try {
            if (BatteryOptimizationPolicyMDMUtils.isShutdownEnabled()) {
                KpuLog.logInfo("KPUUtils", "@startShutDownService", false);
                Intent mServiceIntent = new Intent(DeviceState.getContext(), KPUBatteryOptimizationService.class);
                mServiceIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
                mServiceIntent.putExtra("KEY_KPU_EVENT_EXTRA", BatteryOptimizationPolicy.ShutdownEvent.BOOT_UP_RESTART);
                DeviceState.getContext().startService(mServiceIntent);
            }
        } catch (Exception e) {
            KpuLog.logError("KPUUtils", "@startPolicyApplicationServices " +
                                            "battery-optimization - exception : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Restarts the app-install listener for the packages saved by updateCrossProfileAppListen,
     * under the UCM_CATEGORY policy type. If the preference is missing (null default) or holds an
     * empty set, nothing is started.
     */
    public static void checkCrossProfileAppListen() {
        KpuLog.logInfo("KPUUtils", "@checkCrossProfileAppListen", false);

        Set<String> crossProfileAppList = PolicyPreferences.getInstance().preferences.getStringSet("KSP_CROSS_PROFILE_INSTALL_PACAKGES", null);
        if (crossProfileAppList != null && !crossProfileAppList.isEmpty()) {
            handleAppInstallListener(POLICY_TYPE.UCM_CATEGORY,
                    crossProfileAppList.toArray(new String[] {}));
        }
    }

    /**
     * Adds the packages the other profile is asked to listen for to those checkCrossProfileAppListen
     * restarts, and drops the one it answered is installed.
     */
    public static void updateCrossProfileAppListen(String[] asked, String installed) {
        // The set returned by getStringSet must not be modified, so it is copied into a fresh
        // HashSet before any edits; the empty default covers the first call. Example: stored {a,
        // b}, asked [c] and installed b give {a, c}. A null installed value removes nothing. A
        // null asked array throws from Arrays.asList.
        Set<String> packages = new HashSet<>(PolicyPreferences.getInstance().preferences.getStringSet("KSP_CROSS_PROFILE_INSTALL_PACAKGES", new HashSet<>()));
        packages.addAll(Arrays.asList(asked));
        packages.remove(installed);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so
        // checkCrossProfileAppListen sees the new set immediately.
        PolicyPreferences.getInstance().editor.putStringSet("KSP_CROSS_PROFILE_INSTALL_PACAKGES", packages).apply();
    }

    /**
     * Deletes the given keys from the KPU_CATEGORY report and saves it with SUCCESS status. Keys
     * that are not in the report are skipped. When the report has no key map, the method returns
     * before saving anything.
     */
    public static void removeKeysFromCategoryReport(String[] keys) {
        CategoryReport report = ReportManager.getInstance().getReportWithCategory("KPU_CATEGORY");
        if (report == null) {
            report = new CategoryReport();
        }

        if (report.getKeyMap() == null) {
            return;
        }

        for (String key : keys) {
            if (report.getKeyReport(key) != null) {
                report.removeKeyFromReport(key);
            }
        }
        ReportManager.getInstance().saveReportWithCategory("KPU_CATEGORY", report, KPU_STATUS.SUCCESS);
    }

    /**
     * With clean false, a new random UUID becomes ManagedConfigManager's currentRestrictionKey,
     * which sendCrossProfilePolicy later sends as KEY_UNIQUE_FLOW_ID. With clean true, that key is
     * reset to the empty string. The local variable shadows the static flowId field, so that field
     * is left as it was.
     */
    public static void generateAndSaveUniqueFlowId(boolean clean) {
        KpuLog.logInfo("KPUUtils", "@generateAndSaveUniqueFlowID" + clean, false);
        String flowId;
        if (!clean) {
            flowId = UUID.randomUUID().toString();
            ManagedConfigManager.getInstance().currentRestrictionKey = flowId;
        } else {
            ManagedConfigManager.getInstance().currentRestrictionKey = "";
        }
    }

    /**
     * Parses the current policy JSON from PolicyPreferences into KPUConfigurations using the
     * shared Gson instance. A missing or empty policy, or JSON that Gson rejects with a
     * JsonParseException, leaves the freshly constructed default object as the result.
     */
    public static KPUConfigurations getConfigurations() {
        String policy = PolicyPreferences.getInstance().getCurrentPolicy();
        KPUConfigurations config = new KPUConfigurations();
        if (!TextUtils.isEmpty(policy)) {
            try {
                config = GsonProvider.gson.fromJson(policy,
                        KPUConfigurations.class);
            } catch (JsonParseException e) {
                KpuLog.logError("KPUUtils", "JSON exception" + e.getMessage());

            }
        }
        return config;
    }

    /**
     * Reads the policy kept for reapplying, decrypting it first when the ENCRYPTED flag is set. If
     * decrypt returns null, the stored text is parsed as it stands. Should that text not be valid
     * JSON, the JsonParseException branch leaves the default configuration in place. A missing
     * preference also yields the default.
     */
    public static KPUConfigurations getReapplyConfigurations() {
        String policy;
        PolicyPreferences pref = PolicyPreferences.getInstance();
        SharedPreferences prefs = pref.preferences;
        policy = prefs.getString("KPU_PREVIOUS_POLICY_FOR_REAPPLY_PREF_KEY",null);
        boolean encrypted = prefs.getBoolean("POLICY_ENCRYPTED_FOR_REAPPLY_PREF_KEY",false);
        if(encrypted){
            String decryptedPolicy = security.ReflectionUtils.decrypt(policy);
            if(decryptedPolicy != null){
                policy = decryptedPolicy;
            }
        }
        KPUConfigurations config = new KPUConfigurations();
        if (!TextUtils.isEmpty(policy)) {
            try {
                config = GsonProvider.gson.fromJson(policy, KPUConfigurations.class);
            } catch (JsonParseException e) {
                KpuLog.logError("KPUUtils", "JSON exception" + e.getMessage());

            }
        }
        return config;
    }

    /**
     * Starts KPUAppListenerService with the policy type and the package array as extras. Any
     * Throwable from building or starting the intent is logged and swallowed, so callers cannot
     * tell whether the listener started.
     */
    public static void handleAppInstallListener(POLICY_TYPE policyType,
                                                String[] keys) {
        KpuLog.logInfo("KPUUtils", "@handleAppInstallListener: packages = "
                            + Arrays.toString(keys), false);
        try {
            Intent mServiceIntent = new Intent(DeviceState.getContext(),
                    KPUAppListenerService.class);
            mServiceIntent.putExtra("com.samsung.android.knox.kpu.EXTRA_KPU_POLICY_TYPE", policyType);
            mServiceIntent.putExtra("com.samsung.android.knox.kpu.EXTRA_KPU_PACKAGE_NAME", keys);
            mServiceIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
            DeviceState.getContext().startService(mServiceIntent);
        } catch (Throwable e) {
            KpuLog.logInfo("KPUUtils",
                    "@handleAppInstallListener - exception : "
                    + e.getMessage(), false);
            e.printStackTrace();
        }
    }

    /**
     * The response report is saved before the policy, and the policy is stored encrypted when
     * encrypt returns non-null, otherwise as plain text. The ENCRYPTED flag records which
     * form was written, so readers must check it before parsing.
     */
    public static void handleCrossProfilePolicyResponse(Intent intent, boolean stopTransfer) {
        String policyResponse = intent.getStringExtra(PolicyConstants.POLICY_RESPONSE_BUNDLE_KEY);
        KpuLog.logInfo("KPUUtils", "@CrossProfilePolicyResponseActivity - > policy response from DO == " + policyResponse, false);
        // Restarting the listeners here reuses the package set kept by
        // updateCrossProfileAppListen, so packages still awaited keep being watched after the
        // answer arrives.
        checkCrossProfileAppListen();
        PolicyPreferences.getInstance().setCrossProfileReport(policyResponse);
        String policy = intent.getStringExtra("KEY_CROSS_PROFILE_POLICY");
        KpuLog.logSensitive("KPUUtils", "@CrossProfilePolicyResponseActivity - > policy received from DO == " + policy, false);

        PolicyPreferences pref = PolicyPreferences.getInstance();
        String encryptedPolicy = security.ReflectionUtils.encrypt(policy);
        SharedPreferences.Editor editor = pref.editor;
        // Both branches write the flag together with the value, and apply commits them in one
        // edit, so a reader never sees the flag from one write paired with the policy from
        // another.
        if(encryptedPolicy != null){
            editor.putBoolean("CROSS_PROFILE_POLICY_ENCRYPTED_PREF_KEY",true);
            editor.putString("CROSS_PROFILE_POLICY_PREF_KEY",encryptedPolicy);
        } else {
            editor.putBoolean("CROSS_PROFILE_POLICY_ENCRYPTED_PREF_KEY",false);
            editor.putString("CROSS_PROFILE_POLICY_PREF_KEY", policy);
        }

        editor.apply();
        // A false stopTransfer does not clear a stop flag that was set earlier; only true writes
        // to it.
        if (stopTransfer) {
            SharedPreferences.Editor stopEditor = PolicyPreferences.getInstance().editor;
            stopEditor.putBoolean("STOP_CROSS_PROFILE_TRANSFER_PREF_KEY", true);
            stopEditor.apply();
        }
        // Once the answer is in, the COMP_WAIT_RESPONSE work is cancelled and
        // generateAndSaveUniqueFlowId(true) resets the restriction key before the next event is
        // queued.
        WorkHandler.getInstance().cancelWork(WORK_REQUEST.COMP_WAIT_RESPONSE);
        KPUUtils.generateAndSaveUniqueFlowId(true);
        // A null response while KEY_FRAMEWORK_POLICY_APPLIED is false or unset ends the flow with
        // KPU_COMPLETE, carrying ErrorParams with code 10000 under the policy bundle key. A
        // non-null response, or a null one after a framework policy was applied, queues
        // SEND_REPORT instead.
        if (policyResponse == null && !PolicyPreferences.getInstance().preferences.getBoolean("KEY_FRAMEWORK_POLICY_APPLIED", false)) {
            ErrorParams errorParams = new ErrorParams.Builder(PolicyConstants.POLICY_BUNDLE_KEY).code(10000).build();
            KPUUtils.handleEventWithPayload(KPUEvent.KPU_COMPLETE, errorParams);
        } else {
            KPUUtils.handleEvent(KPUEvent.SEND_REPORT);
        }
    }

    /**
     * The event is delivered through an intent to KPUService. It runs as a foreground service only
     * when the UI is not in front and the Knox platform is present; otherwise it uses a plain
     * startService. A failure to start is logged and the event is dropped, not retried.
     */
    public static void handleEvent(KPUEvent kpuEvent) {
        try {
            Intent mServiceIntent = new Intent(DeviceState.getContext(), KPUService.class);
            mServiceIntent.putExtra("com.samsung.android.knox.kpu.EXTRA_KPU_EVENT", kpuEvent);
            // Use a foreground service while the UI is not in the foreground
            if (!UIManager.getInstance().isInForeground() && KnoxUtils.isKnoxPlatformSupported()) {
                mServiceIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_FOREGROUND_SERVICE");
                DeviceState.getContext().startForegroundService(mServiceIntent);
            } else {
                mServiceIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
                DeviceState.getContext().startService(mServiceIntent);
            }
        } catch (Exception e) {
            KpuLog.logInfo("KPUUtils", "@handleEvent - exception : " + e.getMessage(), false);
            e.printStackTrace();
        }
    }

    /**
     * Uses the same routing as handleEvent, but also puts data under EXTRA_KPU_PAYLOAD so that
     * KPUService receives it with the event. Callers in this class pass ErrorParams and
     * TaggedBundle here. Any Throwable, not only an Exception, is caught and logged, and the event
     * is then dropped.
     */
    public static void handleEventWithPayload(KPUEvent kpuEvent, Parcelable data) {
        try {
            Intent mServiceIntent = new Intent(DeviceState.getContext(), KPUService.class);
            mServiceIntent.putExtra("com.samsung.android.knox.kpu.EXTRA_KPU_EVENT", kpuEvent);
            mServiceIntent.putExtra("com.samsung.android.knox.kpu.EXTRA_KPU_PAYLOAD", data);
            if (!UIManager.getInstance().isInForeground() && KnoxUtils.isKnoxPlatformSupported()) {
                mServiceIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_FOREGROUND_SERVICE");
                DeviceState.getContext().startForegroundService(mServiceIntent);
            } else {
                mServiceIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
                DeviceState.getContext().startService(mServiceIntent);
            }

        } catch (Throwable e) {
            KpuLog.logInfo("KPUUtils", "@handleEvent - exception : " + e.getMessage(), false);
            e.printStackTrace();
        }
    }

    /**
     * Returns true as soon as either permission is granted to the package or has the license
     * service available, checking KNOX_DUAL_DAR before KNOX_UCM_MGMT. Example: UCM available and
     * DUAL_DAR not gives true on the second pass. If neither is available, or any Throwable occurs
     * during the checks, the result is false.
     */
    public static boolean hasDualDarOrUcmPermission(String packageName) {
        KpuLog.logInfo("KPUUtils", "hasDualDarOrUcmPermission", false);
        try {
            final String[] adminActivePermissions = {"com.samsung.android.knox.permission.KNOX_DUAL_DAR",
                    "com.samsung.android.knox.permission.KNOX_UCM_MGMT"};
            for (String permission : adminActivePermissions) {
                if (KnoxUtils.isPermissionGranted(permission, packageName)
                        || KnoxUtils.isLicenseServiceAvailable(packageName, permission)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            KpuLog.infoFormatted("KPUUtils", "hasDualDarOrUcmPermission", "exception : " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts a policy flow according to where the policy came from. CROSS_PROFILE first disables
     * the response activity and the response receiver. FRAMEWORK and KES_PCT record the source and
     * queue KPU_START with no payload. Any other source does nothing. source must not be null,
     * because name() is called on it first.
     */
    public static void initiateKPUFlow(POLICY_SOURCE source, Intent data) {
        KpuLog.logInfo("KPUUtils", "@initiateKPUFlow: source == " + source.name(), false);
        if (source == POLICY_SOURCE.CROSS_PROFILE) {
            KnoxUtils.setComponentEnabled(CrossProfilePolicyResponseActivity.class, false);
            KnoxUtils.setComponentEnabled(CrossProfilePolicyResponseReceiver.class, false);

            // When a framework policy is already recorded, the cross-profile policy is not
            // started. Instead, a COMP_SEND_RESPONSE worker runs after 1000 ms.
            if (PolicyPreferences.getInstance().getPolicySource() != POLICY_SOURCE.FRAMEWORK) {
                SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
                // The source is recorded as CROSS_PROFILE before the incoming data is checked, so
                // it stays set even when the data turns out to be invalid.
                editor.putString("POLICY_RECEIVED_SOURCE", POLICY_SOURCE.CROSS_PROFILE.name());
                editor.apply();
                Bundle policyBundle = data.getBundleExtra(PolicyConstants.POLICY_BUNDLE_KEY);
                String uniqueFlowId = data.getStringExtra("KEY_UNIQUE_FLOW_ID");
                KpuLog.logInfo("KPUUtils", "@getCrossProfileData", false);
                TaggedBundle crossProfileData = null;
                // Building the TaggedBundle requires both the flow id and the bundle. If either is
                // missing, the id, which may be null, is parked in flowId for
                // sendCrossProfileResponse. A COMP_SEND_INVALID_DATA_RESPONSE worker is then
                // scheduled after 1000 ms, and no KPU_START is sent.
                if (uniqueFlowId != null && policyBundle != null) {
                    crossProfileData = new TaggedBundle(uniqueFlowId, policyBundle);
                } else {
                    KpuLog.logInfo("KPUUtils", "getCrossProfileData(), uuid or policy is null", false);
                    flowId = uniqueFlowId;
                    WorkHandler.getInstance().scheduleWork(1000L,
                            WORK_REQUEST.COMP_SEND_INVALID_DATA_RESPONSE,
                            null,
                            CrossProfileSendResponseWorker.class);
                }

               if (crossProfileData != null) {
                    KPUUtils.handleEventWithPayload(KPUEvent.KPU_START, crossProfileData);
                }

            } else {
                KpuLog.logInfo("KPUUtils", "Policy received from framework, stopping", false);
                WorkHandler.getInstance().scheduleWork(1000L,
                        WORK_REQUEST.COMP_SEND_RESPONSE,
                        null,
                        CrossProfileSendResponseWorker.class);
            }
        } else if(source == POLICY_SOURCE.FRAMEWORK || source == POLICY_SOURCE.KES_PCT){
            SharedPreferences.Editor editor = PolicyPreferences.getInstance().editor;
            editor.putString("POLICY_RECEIVED_SOURCE", source.name());
            editor.apply();
            KPUUtils.handleEvent(KPUEvent.KPU_START);
        }
    }

    /**
     * Requests the companion install for the other profile. When isSdkLevel(Q) holds, it sends the
     * INSTALL_KSP broadcast. Otherwise it adds the KES cross-profile intent filter and starts the
     * install activity. After a successful send, a KES_KSP_INSTALL_DELAY worker follows after
     * 15000 ms. If the activity cannot be started, UPDATE_KES is queued and the delay worker is
     * not scheduled.
     */
    public static void installKSPCrossProfile() {
        KpuLog.logInfo("KPUUtils", "@installKSPCrossProfile", false);
        if(KnoxUtils.isSdkLevel(Build.VERSION_CODES.Q)){
            KPUUtils.sendKESCrossProfileBroadcast();
        } else {
            KnoxMdmBase.addKesCrossProfileIntentFilter();
            if(!KPUUtils.sendKspInstallActivity()){
                KpuLog.logInfo("KPUUtils", "@sendKesCrossProfileIntentFirstTime : sending failed. start retry worker", false);
                KPUUtils.handleEvent(KPUEvent.UPDATE_KES);
                return;
            } else {
                KpuLog.logInfo("KPUUtils", "@sendKesCrossProfileIntentFirstTime"
                        +" : sending success. ksp will be installed."
                        +" start SEND_CROSS_PROFILE_POLICY", false);
            }
        }
        WorkHandler.getInstance().scheduleWork(15000L,
                WORK_REQUEST.KES_KSP_INSTALL_DELAY,null, KESDelayWorker.class);
    }

    /**
     * Returns true when the package still needs a license. STANDARD checks KNOX_APP_MGMT; every
     * other type, null included, checks KNOX_ADVANCED_SECURITY. Example: a non-STANDARD type whose
     * permission is granted gives false. Any Throwable from the checks is logged and treated as
     * needing activation.
     */
    public static boolean requireLicenseActivation(LICENSE_TYPE licenseType, String packageName) {
        String permission;
        boolean isKnoxMDMLicensed;
        KpuLog.logInfo("KPUUtils", "@requireLicenseActivation, license type : " + licenseType, false);
        if (licenseType == LICENSE_TYPE.STANDARD) {
            permission = "com.samsung.android.knox.permission.KNOX_APP_MGMT";
        } else {
            permission = "com.samsung.android.knox.permission.KNOX_ADVANCED_SECURITY";
        }
        try {
            isKnoxMDMLicensed = KnoxUtils.isPermissionGranted(permission, packageName)
                    || KnoxUtils.isLicenseServiceAvailable(packageName, permission);
            return !isKnoxMDMLicensed;
        } catch (Throwable e) {
            KpuLog.logInfo("KPUUtils", "@requireLicenseActivation - exception : "
                    + e.getMessage(), false);
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Writes or overwrites the entry for key in the KPU_CATEGORY report, with report status 1,
     * policy status true and the given message, then saves the report with SUCCESS. A missing
     * report is replaced by a new one, so the first call creates the category.
     */
    public static void saveKeyReportToCategory(String key, String message) {
        CategoryReport report = ReportManager.getInstance().getReportWithCategory("KPU_CATEGORY");
        if (report == null) {
            report = new CategoryReport();
        }
        KeyReport keyReport = new KeyReport();
        keyReport.setReportStatus(1);
        keyReport.setPolicyStatus(true);
        keyReport.setMessage(message);
        report.setKeyReport(key, keyReport);
        ReportManager.getInstance().saveReportWithCategory("KPU_CATEGORY", report, KPU_STATUS.SUCCESS);
    }

    public static void savePartnerLicenseKeyInfoToReport() {
        KpuLog.logInfo("KPUUtils", "@savePartnerLicenseKeyInfoToReport", false);
        // Nothing is reported when the owner name is empty. Otherwise the message shows only an
        // alias, made of "..." followed by what lastFourChars returns, and never the full value.
        String partnerLicenseKey = ManagedConfigManager.getInstance().getOwnerNameOrEmpty();
        if (TextUtils.isEmpty(partnerLicenseKey)) return;

        CategoryReport report = ReportManager.getInstance().getReportWithCategory("KPU_CATEGORY");
        if (report == null) {
            report = new CategoryReport();
        }
        KeyReport keyReport = new KeyReport();
        keyReport.setReportStatus(1);
        keyReport.setPolicyStatus(true);
        String titleKey = ReportManager.getInstance().getTitleForApiKey("kpePartnerLicenseKey");
        String aliasLicenseKey = "..." + KnoxUtils.lastFourChars(partnerLicenseKey);
        // config_success is formatted with two arguments: the report title for the API key, then
        // the alias.
        keyReport.setMessage(DeviceState.getContext().getResources().getString(R.string.config_success, titleKey, aliasLicenseKey));
        report.setKeyReport("kpePartnerLicenseKey", keyReport);
        ReportManager.getInstance().saveReportWithCategory("KPU_CATEGORY", report, KPU_STATUS.SUCCESS);
        KpuLog.logInfo("KPUUtils", "@savePartnerLicenseKeyInfoToReport - saved", false);
    }

    /**
     * Follows the same steps as the partner key helper. Here the value comes from getLabelOrEmpty,
     * and the entry is stored under kpePremiumLicenseKey, replacing any earlier entry under that
     * key.
     */
    public static void savePremiumLicenseKeyInfoToReport() {
        KpuLog.logInfo("KPUUtils", "@savePremiumLicenseKeyInfoToReport", false);
        String premiumKey = ManagedConfigManager.getInstance().getLabelOrEmpty();
        if (TextUtils.isEmpty(premiumKey)) return;

        CategoryReport report = ReportManager.getInstance().getReportWithCategory("KPU_CATEGORY");
        if (report == null) {
            report = new CategoryReport();
        }
        KeyReport keyReport = new KeyReport();
        keyReport.setReportStatus(1);
        keyReport.setPolicyStatus(true);
        String titleKey = ReportManager.getInstance().getTitleForApiKey("kpePremiumLicenseKey");
        String aliasLicenseKey = "..." + KnoxUtils.lastFourChars(premiumKey);
        keyReport.setMessage(DeviceState.getContext().getResources().getString(R.string.config_success, titleKey, aliasLicenseKey));
        report.setKeyReport("kpePremiumLicenseKey", keyReport);
        ReportManager.getInstance().saveReportWithCategory("KPU_CATEGORY", report, KPU_STATUS.SUCCESS);
        KpuLog.logInfo("KPUUtils", "@savePremiumLicenseKeyInfoToReport - saved", false);
    }

    /**
     * Tells the other profile which packages are installed. When isSdkLevel(Q) holds, it
     * broadcasts to the cross-profile user id held in PolicyPreferences, and nothing is caught
     * there. Otherwise it starts an activity, and only ActivityNotFoundException is caught and
     * logged.
     */
    public static void sendCrossProfileAppInstalledResponse(String packages) {
        KpuLog.info("KPUUtils", "@sendCrossProfileAppInstalledResponse");
        if (KnoxUtils.isSdkLevel(Build.VERSION_CODES.Q)) {
            Intent intent = new Intent("com.samsung.android.knox.kpu.action.APP_INSTALL_LISTEN_RESPONSE");
            intent.putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", packages);
            sendIntentAsUser(intent, UserHandle.of(PolicyPreferences.getInstance().getCrossProfileUserId()));
        } else {
            Intent intent = new Intent("com.samsung.android.knox.kpu.action.APP_INSTALL_LISTEN_RESPONSE");
            intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", packages);
            try {
                DeviceState.getContext().startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                KpuLog.error("KPUUtils", "Activity not found");
            }
        }
    }

    /**
     * Records the packages with a null installed value, so nothing is removed from the saved set.
     * It then disables the transfer receiver and enables the response receiver before the
     * broadcast goes to the system user. The package and flags set here are set again by
     * sendIntentAsUser.
     */
    public static void sendCrossProfileAppListenerBroadcast(String[] packages) {
        KpuLog.info("KPUUtils", "@sendCrossProfileAppListenerBroadcast");
        updateCrossProfileAppListen(packages, null);
        KnoxUtils.setComponentEnabled(CrossProfilePolicyTransferReceiver.class, false);
        KnoxUtils.setComponentEnabled(CrossProfilePolicyResponseReceiver.class, true);
        Intent intent = new Intent("com.samsung.android.knox.kpu.action.START_APP_INSTALL_LISTEN");
        intent.setPackage(DeviceState.getContext().getPackageName());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", packages);
        sendIntentAsUser(intent, UserHandle.SYSTEM);
    }

    /**
     * Overwrites the package, adds the caller's user id as KEY_USER_ID and replaces every flag set
     * earlier with Intent.FLAG_INCLUDE_STOPPED_PACKAGES, so stopped receivers still
     * get it. Only receivers holding the KNOX_CONTAINER permission in the target user receive the
     * broadcast.
     */
    public static void sendIntentAsUser(Intent intent, UserHandle userHandle){
        intent.setPackage(DeviceState.getContext().getPackageName());
        intent.putExtra("KEY_USER_ID",UserHandle.myUserId());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        DeviceState.getContext().sendBroadcastAsUser(intent, userHandle, "com.samsung.android.knox.permission.KNOX_CONTAINER");
    }

    /**
     * Sends an empty answer: the response extra is null, and KEY_UNIQUE_FLOW_ID carries the static
     * flowId that initiateKPUFlow sets when a transfer arrives without an id or a bundle. When
     * isSdkLevel(Q) holds it broadcasts to the cross-profile user; otherwise it starts an activity
     * in a new task. Any Exception on either route is printed and dropped.
     */
    public static void sendCrossProfileResponse(boolean stopTransfer) {
        KpuLog.info("KPUUtils", "@sendCrossProfileResponse");
        boolean ksp = KnoxUtils.isSdkLevel(Build.VERSION_CODES.Q);
        try {
            if(ksp){
                Intent intent = new Intent(PolicyConstants.POLICY_RESPONSE_ACTION);
                // The cast selects the String overload of putExtra, so the extra is present with a
                // null String value.
                intent.putExtra(PolicyConstants.POLICY_RESPONSE_BUNDLE_KEY, (String) null);
                intent.putExtra("CROSS_PROFILE_STOP_TRANSFER", stopTransfer);
                intent.putExtra("KEY_UNIQUE_FLOW_ID", flowId);
                sendIntentAsUser(intent, UserHandle.of(PolicyPreferences.getInstance().getCrossProfileUserId()));
            }else {
                Intent intent = new Intent(PolicyConstants.POLICY_RESPONSE_ACTION);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(PolicyConstants.POLICY_RESPONSE_BUNDLE_KEY, (String) null);
                intent.putExtra("CROSS_PROFILE_STOP_TRANSFER", stopTransfer);
                intent.putExtra("KEY_UNIQUE_FLOW_ID", flowId);
                DeviceState.getContext().startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the policy bundle to the system user, with the current restriction key as its flow id.
     * Unlike sendCrossProfilePolicy, it broadcasts instead of starting an activity and returns no
     * result.
     */
    public static void sendCrossProfilePolicyBroadcast(Bundle policy){
        KpuLog.info("KPUUtils", "@sendCrossProfilePolicyBroadcast");
        Intent policyIntent = new Intent("com.samsung.android.knox.kpu.action.POLICY_TRANSFER");
        policyIntent.putExtra(PolicyConstants.POLICY_BUNDLE_KEY, policy);
        policyIntent.putExtra("KEY_UNIQUE_FLOW_ID", ManagedConfigManager.getInstance().getCurrentRestrictionKey());
        sendIntentAsUser(policyIntent, UserHandle.SYSTEM);
    }

    /**
     * Answers the other profile with the report text. The current policy is attached only when
     * stopTransfer is false. KEY_UNIQUE_FLOW_ID is added only when ManagedConfigManager has an
     * active policy, whose key becomes the flow id. Example: stopTransfer true with no active
     * policy sends just the response and the stop flag.
     */
    public static void sendCrossProfileResponseWithPolicy(String policyResponse, boolean stopTransfer) {
        KpuLog.info("KPUUtils", "@sendCrossProfileResponse");
        boolean ksp = KnoxUtils.isSdkLevel(Build.VERSION_CODES.Q);
        if (ksp) {
            Intent intent = new Intent(PolicyConstants.POLICY_RESPONSE_ACTION);
            intent.putExtra(PolicyConstants.POLICY_RESPONSE_BUNDLE_KEY, policyResponse);
            intent.putExtra("CROSS_PROFILE_STOP_TRANSFER", stopTransfer);
            if (!stopTransfer) {
                intent.putExtra("KEY_CROSS_PROFILE_POLICY", PolicyPreferences.getInstance().getCurrentPolicy());
            }
            if (ManagedConfigManager.getInstance().getActivePolicy() != null) {
                intent.putExtra("KEY_UNIQUE_FLOW_ID", ManagedConfigManager.getInstance().getActivePolicy().getKey());
            }
            // The broadcast branch has no try block, so a failure here reaches the caller. The
            // activity branch below catches and prints its exceptions.
            KPUUtils.sendIntentAsUser(intent, UserHandle.of(PolicyPreferences.getInstance().getCrossProfileUserId()));
        } else  {
            try {
                Intent intent = new Intent(PolicyConstants.POLICY_RESPONSE_ACTION);
                intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(PolicyConstants.POLICY_RESPONSE_BUNDLE_KEY, policyResponse);
                intent.putExtra("CROSS_PROFILE_STOP_TRANSFER", stopTransfer);
                if (!stopTransfer) {
                    intent.putExtra("KEY_CROSS_PROFILE_POLICY", PolicyPreferences.getInstance().getCurrentPolicy());
                }
                if (ManagedConfigManager.getInstance().getActivePolicy() != null) {
                    intent.putExtra("KEY_UNIQUE_FLOW_ID", ManagedConfigManager.getInstance().getActivePolicy().getKey());
                }
                DeviceState.getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Broadcasts the INSTALL_KSP request straight to the named package as the system user, with
     * FLAG_INCLUDE_STOPPED_PACKAGES so that a stopped receiver still gets it. It bypasses
     * sendIntentAsUser, so no receiver permission is required and no KEY_USER_ID is added.
     */
    public static void sendKESCrossProfileBroadcast() {
        KpuLog.info("KPUUtils", "@sendKESCrossProfileBroadcast");
        Intent intent = new Intent("com.sec.enterprise.knox.cloudmdm.smdms.intent.action.INSTALL_KSP");
        intent.putExtra("com.sec.enterprise.knox.cloudmdm.smdms.intent.extra.KSP_PACKAGE_NAME", DeviceState.getContext().getPackageName());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage("com.sec.enterprise.knox.cloudmdm.smdms");
        DeviceState.getContext().sendBroadcastAsUser(intent, UserHandle.SYSTEM);
    }

    /**
     * After a reapply, a policy from any source other than FRAMEWORK or KES_PCT, null included,
     * has its report rebuilt by updateCrossProfileReport and sent back to the other profile. For
     * FRAMEWORK and KES_PCT, the report is sent directly, but only when no async callbacks are
     * pending and no COMP_WAIT_RESPONSE work is running; otherwise nothing is sent here.
     */
    public static void sendReportAfterPolicyReapply() {
        KpuLog.logInfo("KPUUtils", "@sendReportAfterPolicyReapply", false);
        POLICY_SOURCE source = PolicyPreferences.getInstance().getPolicySource();
        if (source != POLICY_SOURCE.FRAMEWORK && source != POLICY_SOURCE.KES_PCT) {
            KpuLog.logInfo("KPUUtils", "Need to send report via Cross profile", false);
            String report = ReportManager.getInstance().updateCrossProfileReport();
            KpuLog.info("KPUUtils", "@sendCrossProfileReport");
            if (KnoxUtils.isSdkLevel(Build.VERSION_CODES.Q)) {
                Intent intent = new Intent("com.samsung.android.knox.kpu.action.CROSS_PROFILE_REPORT");
                intent.putExtra(PolicyConstants.POLICY_RESPONSE_BUNDLE_KEY, report);
                sendIntentAsUser(intent, UserHandle.of(PolicyPreferences.getInstance().getCrossProfileUserId()));
            } else {
                try {
                    Intent intent = new Intent("com.samsung.android.knox.kpu.action.CROSS_PROFILE_REPORT");
                    intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra(PolicyConstants.POLICY_RESPONSE_BUNDLE_KEY, report);
                    DeviceState.getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (PolicyPreferences.getInstance().getAsyncCallbackTracker().size() == 0) {
            if (!WorkHandler.getInstance().isWorkRunning(WORK_REQUEST.COMP_WAIT_RESPONSE)) {
                KpuLog.info("KPUUtils", "Waiting for callback!");
                ReportManager.getInstance().sendReport(DeviceState.getContext());
                // When isApiLevelAtLeast(UPSIDE_DOWN_CAKE) holds, a CHECK_AND_SEND_KAI_REPORT
                // worker is also scheduled 1000 ms later, with no input data.
                if (KnoxUtils.isApiLevelAtLeast(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                    WorkHandler.getInstance().scheduleWorkWithoutData(1000L,
                            WORK_REQUEST.CHECK_AND_SEND_KAI_REPORT,
                            SendKAIReportWorker.class);
                }
            }
        }
    }

     /**
      * Sends the policy bundle by starting an activity, tagged with currentRestrictionKey as
      * KEY_UNIQUE_FLOW_ID. Returns true only when startActivity returned without throwing. A
      * missing activity or any other Throwable gives false.
      */
     public static boolean sendCrossProfilePolicy(Bundle policy) {
        KpuLog.logInfo("KPUUtils", "@sendCrossProfilePolicy", false);
        boolean success = false;
        try {
            Intent policyIntent = new Intent("com.samsung.android.knox.kpu.action.POLICY_TRANSFER");
            policyIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            policyIntent.putExtra(PolicyConstants.POLICY_BUNDLE_KEY,
                    policy);
            policyIntent.putExtra("KEY_UNIQUE_FLOW_ID",
                    ManagedConfigManager.getInstance().currentRestrictionKey);
            DeviceState.getContext().startActivity(policyIntent);
            success = true;
        }  catch (ActivityNotFoundException e) {
            e.printStackTrace();
            KpuLog.logInfo("KPUUtils", e.getMessage(), false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Starts EventListenerService. If an Exception is thrown, the started flag in
     * PolicyPreferences is set to false, so a failed start is recorded as not started.
     */
    public static void startEventListenerService() {
        try {
            KpuLog.logInfo("KPUUtils", "@startEventListenerService", false);
            Intent intent = new Intent(DeviceState.getContext(), EventListenerService.class);
            intent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
            DeviceState.getContext().startService(intent);
        } catch (Exception e) {
            KpuLog.logInfo("KPUUtils", "@startEventListenerService - exception : "
                    + e.getMessage(), false);
            e.printStackTrace();
            PolicyPreferences.getInstance().setEventListenerServiceStarted(false);
        }
    }

}
