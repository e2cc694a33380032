/*
 * Keeps a buffer of policies that wait for packages to be installed, and applies each policy once
 * its package is present, running as a sticky started service. onStartCommand adds package lists
 * to the ApplyPolicyBuffer and at once posts PACKAGE_INSTALLED for packages already on the device,
 * while registered package-added receivers cover later installs. All policy work runs as messages
 * on PolicyHandler's own thread: a PACKAGE_INSTALLED message takes the head buffer entry for that
 * package and routes it by policy type to APPLY_POLICY, a UCM refresh or a cross profile reply.
 * handlePolicyApply then builds the matching applier from the current and reapply configurations
 * and saves its report. UCM policy in profile owner mode also runs through CHECK_CROSSPROFILE,
 * INSTALL_KES, INSTALL_KSP_CROSS_PROFILE and SEND_CROSSPROFILE, and once an entry is dropped,
 * STATE_CHECKING stops the service when the buffer is empty and no newer start request came in.
 */
package com.samsung.android.knox.kpu.agent.policy.apphandler;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.report.RxBus;
import com.samsung.android.knox.kpu.agent.report.UpdateReportEvent;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyResponseActivity;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyTransferActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.ucm.core.UniversalCredentialUtil;

import app.core.DownloadWorker;
import app.event.KPUUtils;
import app.kpu.monitor.ApplicationPolicyMDMUtils;
import app.kpu.monitor.ApplyPolicyBuffer;
import app.kpu.monitor.InstallState;
import app.kpu.monitor.PackageInstallReceiver;
import app.kpu.monitor.PolicyDispatchTask;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.PolicyConstants;
import app.kpu.util2.KnoxUtils;
import app.policy.ApplicationPolicyApplier;
import app.policy2.BasePolicyApplier;
import app.policy2.KnoxMdmBase;
import app.update.AppUpdateCallback;
import app.update.AppUpdateHandler;
import peripheral.policy.PeripheralPolicyApplier;
import app.ucm.cert.ReportPolicy;
import keymapping.KeyMappingPolicyApplier;
import kpu.task.PolicyApplier;

import java.util.LinkedList;

/**
 * Waits for target packages to be installed and applies their pending policies.
 */
public class KPUAppListenerService extends Service {
    private static final String TAG = "KPUAppListenerService";

    /**
     * Thread whose looper runs PolicyHandler, so policy work and its delayed retries stay off the
     * main thread; clearHandler quits it on destroy.
     */
    private HandlerThread handlerThread;
    /**
     * Set to null by clearHandler; callbacks that can fire later, such as the KES install
     * callback, read it through getPolicyHandler and check for null before posting.
     */
    public PolicyHandler policyHandler;
    /**
     * Static, so a single lock object is shared by every instance of the service;
     * PACKAGE_INSTALLED holds it while it removes and reads buffer entries.
     */
    private static final Object lock = new Object();

    /**
     * Pending policies keyed by policy type name with their target package arrays; onStartCommand
     * adds to it, the handler removes from it, and recoverPolicyApplyData replaces the whole
     * object.
     */
    public ApplyPolicyBuffer stateHandler;

    /**
     * Two receivers of the same class, one for the system package-added broadcast and one for the
     * app's local broadcast, told apart only by the int passed to the constructor.
     */
    private PackageInstallReceiver packageReceiver;
    private PackageInstallReceiver localReceiver;
    /**
     * Created lazily by handleUcmRefresh and unregistered either on the UCM apply path or in
     * onDestroy, whichever runs first.
     */
    private BroadcastReceiver ucmRefreshReceiver;
    /**
     * Must be set before registerBroadcastReceivers, which passes it to LocalBroadcastManager.
     */
    private Context appContext;
    // Set while installKes runs the KES download and install, cleared by its callback.
    private boolean kesInstalling;
    // Id of the latest start request, so a self stop does not drop a newer request.
    private volatile int lastStartId;

    /**
     * Started-only service: binding is not supported, so a null binder is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        KpuLog.logInfo(TAG, "@onCreate", false);

        // The thread is started before the handler is built, because getLooper returns null for a
        // thread that has not been started.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        policyHandler = new PolicyHandler(handlerThread.getLooper());

        stateHandler = new ApplyPolicyBuffer();
        appContext = this;

        registerBroadcastReceivers();
    }

    @Override
    public void onDestroy() {
        KpuLog.logInfo(TAG, "@onDestroy", false);
        super.onDestroy();

        // Drops all queued messages and ends the handler thread before the receivers go away; from
        // here on getPolicyHandler returns null.
        clearHandler();
        unregisterBroadcastReceivers();
        unregisterUcmReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        KpuLog.logInfo(TAG, "@onStartCommand", false);
        if (null != intent) {
            if (null != intent.getAction()) {
                final String action = intent.getAction();
                // Both extras may be missing; then the start request adds nothing to the buffer
                // and only updates lastStartId below.
                final String[] targetApp = intent.getStringArrayExtra("com.samsung.android.knox.kpu.EXTRA_KPU_PACKAGE_NAME");
                final KPUConstants.POLICY_TYPE policyType = (KPUConstants.POLICY_TYPE) intent.getSerializableExtra("com.samsung.android.knox.kpu.EXTRA_KPU_POLICY_TYPE");

                if (action.equals("com.samsung.android.knox.kpu.ACTION_START_SERVICE")) {
                    if (null != policyType && null != targetApp && targetApp.length > 0) {
                        if (KPUConstants.POLICY_TYPE.CROSS_PROFILE_CATEGORY == policyType) {
                            // A new cross profile request replaces any earlier cross profile entry
                            // instead of being buffered next to it.
                            stateHandler.remove(policyType.toString());
                        }

                        // add app data to policy buffer
                        stateHandler.add(policyType.name(), targetApp);

                        // Only UCM in profile owner mode is queued for a cross profile check;
                        // other types just wait for their packages.
                        checkCrossProfile(policyType, targetApp);

                        // check target app install state
                        for (String packageName : targetApp) {
                            // Already installed packages are posted at once; e.g. targets
                            // ["a","b"] with only "b" installed post one PACKAGE_INSTALLED for "b"
                            // and leave "a" waiting in the buffer.
                            if (KnoxUtils.isPackageInstalled(packageName)) {
                                PolicyHandler.postPackageInstalled(policyHandler, PolicyMessageType.PACKAGE_INSTALLED, packageName);
                            }
                        }
                    }

                } else if ("com.samsung.android.knox.kpu.ACTION_STOP_SERVICE".equals(action)) {
                    // Clears the buffer and stops the service regardless of any newer start
                    // requests.
                    handleStopService();
                }
            }
        }

        // The system passes a null intent when it restarts a START_STICKY service after its
        // process was killed, so the buffer is rebuilt from saved data.
        if (null == intent) {
            KpuLog.logInfo(TAG, "onStartCommand : intent == null handle service recovery case", false);
            recoverPolicyApplyData();
        }

        // Recorded on every request so that STATE_CHECKING's stopSelfResult only stops the service
        // when no later start has arrived; START_STICKY asks the system to restart the service if
        // it is killed.
        lastStartId = startId;
        return START_STICKY;
    }

    /**
     * Register broadcast receiver to get package install event
     */
    private void registerBroadcastReceivers() {
        KpuLog.logInfo(TAG, "@registerBroadcastReceiver", false);
        packageReceiver = new PackageInstallReceiver(this, 0);
        final IntentFilter packageFilter = new IntentFilter();
        // ACTION_PACKAGE_ADDED carries a package: URI as its data, and a filter without the
        // package scheme would match none of those broadcasts.
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package"); // Don't forget data scheme
        this.registerReceiver(packageReceiver, packageFilter);

        // This one listens on the in-process LocalBroadcastManager, so it must also be
        // unregistered through that manager and not through the Context.
        localReceiver = new PackageInstallReceiver(this, 2);
        final IntentFilter localFilter = new IntentFilter();
        localFilter.addAction("com.samsung.android.knox.kpu.action.PACKAGE_ADDED");
        LocalBroadcastManager.getInstance(appContext)
                .registerReceiver(localReceiver, localFilter);
    }

    /**
     * Unregister broadcast receiver
     */
    private void unregisterBroadcastReceivers() {
        KpuLog.logInfo(TAG, "@unRegisterBroadcastReceiver", false);
        // The null checks and the nulling make a repeated call do nothing;
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        if (null != packageReceiver) {
            this.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }

        if (null != localReceiver) {
            LocalBroadcastManager.getInstance(appContext)
                    .unregisterReceiver(localReceiver);
            localReceiver = null;
        }
    }

    /**
     * Unregister UCM receiver if not done in {@link KPUAppListenerService.PolicyHandler}
     */
    private void unregisterUcmReceiver() {
        KpuLog.logInfo(TAG, "", false);
        // Reached from the UCM apply path and again from onDestroy; the null check keeps the
        // second call from unregistering twice.
        if (null != ucmRefreshReceiver) {
            this.unregisterReceiver(ucmRefreshReceiver);
            ucmRefreshReceiver = null;
        }
    }

    /**
     * Load the current and saved policy and apply the given policy type
     */
    private synchronized void handlePolicyApply(final KPUConstants.POLICY_TYPE type) {
        // The method is synchronized on the service, so two callers never build appliers at the
        // same time; when called from handleMessage it runs on the handler thread.
        KpuLog.logInfo(TAG, "@handlePolicyApply: policyType == " + type.name(), false);

        try {
            KPUConfigurations appConfig;
            KPUConfigurations saveAppConfig;

            // The current configuration supplies the new policy and the reapply configuration
            // supplies the policy treated as already enforced; either one may be null.
            appConfig = KPUUtils.getConfigurations();
            saveAppConfig = KPUUtils.getReapplyConfigurations();

            // In profile owner mode the PO policy is used, otherwise the DO policy; a missing one
            // becomes an empty policy of that kind, so the appliers never get null values.
            final BaseOwnerPolicy enforcePolicy = DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO
                    ? (null == saveAppConfig || null == saveAppConfig.getPoPolicy()) ? new ProfileOwnerPolicy() : saveAppConfig.getPoPolicy()
                    : (null == saveAppConfig || null == saveAppConfig.getDoPolicy()) ? new DeviceOwnerPolicy() : saveAppConfig.getDoPolicy();

            // Unlike the enforced policy, a current policy that is switched off counts as missing;
            // e.g. a DO policy whose getEnabled() is false is replaced by an empty
            // DeviceOwnerPolicy.
            final BaseOwnerPolicy newPolicy = DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO
                    ? (null == appConfig || null == appConfig.getPoPolicy() || !appConfig.getPoPolicy().getEnabled()) ? new ProfileOwnerPolicy() : appConfig.getPoPolicy()
                    : (null == appConfig || null == appConfig.getDoPolicy() || !appConfig.getDoPolicy().getEnabled()) ? new DeviceOwnerPolicy() : appConfig.getDoPolicy();

            // Stays null for types without an applier here; each key is forced to APPLY, as the
            // package it waited for is now installed.
            BasePolicyApplier policyApplier = null;
            switch (type) {
                case APP_AUTO_LAUNCH:
                    final ApplicationPolicyApplier AppPolicy = newApplicationPolicyApplier(newPolicy, enforcePolicy);
                    AppPolicy.decisionMap.put(AppPolicy.autoLaunchKey, KPUConstants.OPERATION.APPLY);
                    AppPolicy.setApplicationAutoLaunch();
                    policyApplier = AppPolicy;
                    break;

                case DISABLE_APPLICATION_CATEGORY:
                    final ApplicationPolicyApplier disablePolicy = newApplicationPolicyApplier(newPolicy, enforcePolicy);
                    disablePolicy.decisionMap.put(disablePolicy.disableAppKey, KPUConstants.OPERATION.APPLY);
                    disablePolicy.setDisableApplication();
                    policyApplier = disablePolicy;
                    break;

                case APP_SPECIAL_PERMISSION:
                    final ApplicationPolicyApplier permissionPolicy = newApplicationPolicyApplier(newPolicy, enforcePolicy);
                    permissionPolicy.decisionMap.put("profilePermissionControl", KPUConstants.OPERATION.APPLY);
                    permissionPolicy.setSpecialPermissions();
                    policyApplier = permissionPolicy;
                    break;

                case APP_AUTHORIZATION_ACCESS:
                    final ApplicationPolicyApplier sdkAccessPolicy = newApplicationPolicyApplier(newPolicy, enforcePolicy);
                    sdkAccessPolicy.decisionMap.put(sdkAccessPolicy.sdkAccessKey, KPUConstants.OPERATION.APPLY);
                    sdkAccessPolicy.setAuthorizeSDKAccess();
                    policyApplier = sdkAccessPolicy;
                    break;

                case BATTERY_OPTIMIZATION_WHITELIST:
                    final ApplicationPolicyApplier batteryPolicy = newApplicationPolicyApplier(newPolicy, enforcePolicy);
                    batteryPolicy.decisionMap.put(batteryPolicy.batteryWhitelistKey, KPUConstants.OPERATION.APPLY);
                    batteryPolicy.addBatteryOptimizationWhitelist();
                    policyApplier = batteryPolicy;
                    break;

                // The peripheral and input method appliers are always aimed at the DO policy,
                // whatever the owner mode.
                case PERIPHERAL_PLUGIN:
                    final PeripheralPolicyApplier peripheralPolicy = new PeripheralPolicyApplier();
                    peripheralPolicy.setTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                    peripheralPolicy.applyValues(newPolicy, enforcePolicy);
                    peripheralPolicy.decisionMap.put("profilePeripheralConfigs", KPUConstants.OPERATION.APPLY);
                    peripheralPolicy.applyPeripheralConfig();
                    policyApplier = peripheralPolicy;
                    break;

                case INPUT_METHOD:
                    final PolicyApplier settingsPolicy = new PolicyApplier(12);
                    settingsPolicy.setTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                    settingsPolicy.applyValues(newPolicy, enforcePolicy);
                    settingsPolicy.decisionMap.put("doSettingsInputMethod", KPUConstants.OPERATION.APPLY);
                    settingsPolicy.applyInputMethod();
                    policyApplier = settingsPolicy;
                    break;

                // Key mapping puts no decision key in the map and calls applyPolicy with the
                // values as given.
                case KEY_MAPPING_GENERIC:
                    final KeyMappingPolicyApplier keyMappingPolicy = new KeyMappingPolicyApplier();
                    keyMappingPolicy.setTargetMode(DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO
                            ? KPUConstants.POLICY_TARGET_MODE.PO_POLICY : KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                    keyMappingPolicy.applyValues(newPolicy, enforcePolicy);
                    keyMappingPolicy.applyPolicy();
                    policyApplier = keyMappingPolicy;
                    break;

                // Both UCM types share one applier, which calls reapply after its values are set.
                case UCM_CATEGORY:
                case UCM_BSI_CATEGORY:
                    final ReportPolicy ucmPolicy = new ReportPolicy();
                    ucmPolicy.setTargetMode(DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO
                            ? KPUConstants.POLICY_TARGET_MODE.PO_POLICY : KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                    ucmPolicy.applyValues(newPolicy, enforcePolicy);
                    ucmPolicy.reapply();
                    policyApplier = ucmPolicy;
                    break;

                // Types such as FIREWALL_CATEGORY and CROSS_PROFILE_CATEGORY end up here, so only
                // the report event below is posted for them.
                default:
                    KpuLog.logInfo(TAG, "@handlePolicyApply: no applier for " + type.name(), false);
                    break;
            }

            // The report is saved under the applier's category, then marked as a reapply and sent;
            // when no applier exists, nothing is saved.
            if (policyApplier != null) {
                ReportManager.getInstance().saveReportWithCategory(policyApplier.categoryName, policyApplier.categoryReport, policyApplier.status);
                policyApplier.updateReportStatusForReapply();
                KPUUtils.sendReportAfterPolicyReapply();
            }
            // Posted for every type, even when no applier ran, so report listeners always refresh.
            RxBus.getInstance().post(new UpdateReportEvent());

        } catch (Throwable e) {
            // Throwable, errors included, is caught and only logged, so the calling message
            // handler gets no sign that the apply failed.
            KpuLog.logInfo(TAG, "@handlePolicyApply - exception : " + e.getMessage(), false);
            e.printStackTrace();
        }
    }

    /**
     * An application applier for the owner mode, given the current and the applied policy
     */
    private static ApplicationPolicyApplier newApplicationPolicyApplier(BaseOwnerPolicy newPolicy, BaseOwnerPolicy enforcePolicy) {
        // The target mode follows the owner mode and is set before applyValues, the same order the
        // other appliers above use.
        final ApplicationPolicyApplier applier = new ApplicationPolicyApplier();
        if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
            applier.setTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
        } else {
            applier.setTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
        }
        applier.applyValues(newPolicy, enforcePolicy);
        return applier;
    }

    /**
     * Clear buffer if exist and stop service
     */
    private void handleStopService() {
        KpuLog.logInfo(TAG, "@handleStopService", false);
        // Unlike STATE_CHECKING, stopSelf here ignores start ids, so the service stops even if
        // newer requests came in.
        releaseResources();
        stopSelf();
    }

    /**
     * Set receiver to get callback for UCM refresh
     * Start refresh UCM plugin flow
     */
    private void handleUcmRefresh() {
        KpuLog.logInfo(TAG, "@handleUCMRefresh", false);

        // The receiver is registered once; later refreshes reuse it until the UCM apply path
        // unregisters it.
        if (ucmRefreshReceiver == null) {
            // On the refresh result, UCM is applied only if its entry is still buffered.
            ucmRefreshReceiver = new PackageInstallReceiver(this, 1);
            IntentFilter filter = new IntentFilter("com.samsung.android.knox.intent.action.UCM_REFRESH_AGENT_DONE");
            registerReceiver(ucmRefreshReceiver, filter);
        }
        // The refresh starts only after the receiver is registered, so its done broadcast has a
        // listener when it arrives.
        refreshUcm();
    }

    /**
     * Clear entry in buffer and change state
     */
    private void handleCrossProfile(String packageName) {
        KpuLog.logInfo(TAG, "@handleCrossProfile", false);
        // The reply is sent for every installed package passed in, even when no cross profile
        // entry is buffered any more.
        KPUUtils.sendCrossProfileAppInstalledResponse(packageName);
        // Dropping the entry and posting STATE_CHECKING lets the service stop once nothing else is
        // waiting.
        if (stateHandler.hasPolicy(KPUConstants.POLICY_TYPE.CROSS_PROFILE_CATEGORY.name())) {
            PolicyHandler.removeBufferEntry(policyHandler, KPUConstants.POLICY_TYPE.CROSS_PROFILE_CATEGORY);
            PolicyHandler.postStateChecking(policyHandler, PolicyMessageType.STATE_CHECKING);
        }
    }

    /**
     * Apply app auto launch policy
     */
    private void handleAppAutoLaunch() {
        KpuLog.logInfo(TAG, "@handleAppAutoLaunch", false);
        // Only posts APPLY_POLICY; for this type the handler defers the actual apply by 1 s.
        PolicyHandler.postApplyPolicy(policyHandler, PolicyMessageType.APPLY_POLICY, KPUConstants.POLICY_TYPE.APP_AUTO_LAUNCH);
    }

    private void handleDisableApplication() {
        KpuLog.logInfo(TAG, "@handleDisableApplication", false);
        // For this type APPLY_POLICY applies the policy within the message itself and then drops
        // the buffer entry.
        PolicyHandler.postApplyPolicy(policyHandler, PolicyMessageType.APPLY_POLICY, KPUConstants.POLICY_TYPE.DISABLE_APPLICATION_CATEGORY);
    }

    /**
     * Apply input method policy
     */
    private void handleInputMethod() {
        KpuLog.logInfo(TAG, "@handleInputMethod", false);
        // For input method, APPLY_POLICY schedules the apply 2 s later.
        PolicyHandler.postApplyPolicy(policyHandler, PolicyMessageType.APPLY_POLICY, KPUConstants.POLICY_TYPE.INPUT_METHOD);
    }

    /**
     * Apply key mapping policy
     */
    private void handleKeyMappingV2() {
        KpuLog.logInfo(TAG, "@handleKeyMappingV2", false);
        // APPLY_POLICY applies key mapping within the message and then drops its buffer entry.
        PolicyHandler.postApplyPolicy(policyHandler, PolicyMessageType.APPLY_POLICY, KPUConstants.POLICY_TYPE.KEY_MAPPING_GENERIC);
    }

    /**
     * Queue a cross profile check for UCM policy in profile owner mode
     */
    private void checkCrossProfile(KPUConstants.POLICY_TYPE policyType, String[] packageName) {
        if (policyType == KPUConstants.POLICY_TYPE.UCM_CATEGORY && DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
            // The whole package array becomes the payload and is passed on unchanged through each
            // later cross profile message.
            PolicyHandler.postWithPayload(policyHandler, PolicyMessageType.CHECK_CROSSPROFILE, packageName);
        }
    }

    /**
     * Stop handler messages and set it as null to handle for entry destroy
     */
    private void clearHandler() {
        KpuLog.logInfo(TAG, "@clearHandler", false);
        if (null != policyHandler) {
            // A null token removes every pending message and posted runnable, including the
            // delayed retries.
            policyHandler.removeCallbacksAndMessages(null);
            policyHandler = null;
        }

        if (null != handlerThread) {
            // quitSafely ends the looper after the messages already due; none are left after the
            // removal above.
            handlerThread.quitSafely();
            handlerThread = null;
        }
    }

    /**
     * Clear buffer
     */
    private void releaseResources() {
        // Keeps stateHandler set, so messages still pending after the stop read an empty buffer.
        if (null != stateHandler) {
            stateHandler.clear();
        }
    }

    /**
     * Start the KES cross profile activity, adding the cross profile filter if it is not found
     * @param cpData target app list
     */
    private boolean sendCrossProfileIntent(Context context, String[] cpData) {
        // The package list is recorded as listened for before the activity is started.
        KPUUtils.updateCrossProfileAppListen(cpData, null);
        Intent startActivityIntent =
                new Intent("com.samsung.android.knox.kpu.action.START_APP_INSTALL_LISTEN");
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityIntent.putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", cpData);

        // The component states are set before the start and stay that way whether or not the
        // activity can be started.
        KnoxUtils.setComponentEnabled(CrossProfilePolicyTransferActivity.class, false);
        KnoxUtils.setComponentEnabled(CrossProfilePolicyResponseActivity.class, true);

        // The first start may fail for lack of a matching activity; the cross profile intent
        // filter is then added and the start tried once more, and false is returned only if that
        // second try fails too.
        boolean needToAddFilter = false;
        try {
            context.startActivity(startActivityIntent);
        } catch (ActivityNotFoundException e) {
            KpuLog.logError(TAG, "Activity not found, adding cross profile filter");
            needToAddFilter = true;
        }

        if (needToAddFilter) {
            KnoxMdmBase.addCrossProfileIntentFilter();
            try {
                context.startActivity(startActivityIntent);
            } catch (ActivityNotFoundException e) {
                KpuLog.logError(TAG, "Activity not found");
                return false;
            }
        }
        return true;
    }

    /**
     * Prepare KSP cross profile and schedule sending the cross profile data
     *
     * @param packageNames package names
     */
    private void injectKspCrossProfile(String[] packageNames) {

        KpuLog.logInfo(TAG, "Install KSP cross profile", false);

        // From Android 10 (Q) on, a broadcast replaces the intent filter and activity path used on
        // older releases.
        if (KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
            KPUUtils.sendKESCrossProfileBroadcast();
        } else {
            KnoxMdmBase.addKesCrossProfileIntentFilter();
            // On older releases a failed install activity returns here, so SEND_CROSSPROFILE is
            // never scheduled.
            if (!KPUUtils.sendKspInstallActivity()) {
                KpuLog.logInfo(TAG, "@sendKesCrossProfileIntentFirstTime : sending failed. start retry worker", false);
                return;
            }
        }
        // The cross profile data goes out 15 s later; e.g. a call at time t delivers
        // SEND_CROSSPROFILE at t + 15000 ms.
        PolicyHandler.postDelayedArray(policyHandler, PolicyMessageType.SEND_CROSSPROFILE, packageNames, 15000L);
    }

    /**
     * Start install KES process
     *
     * @param packageNames for installation
     */
    private void installKes(final String[] packageNames) {
        // The callback may run after the service is destroyed, so it reads the handler through
        // getPolicyHandler and skips posting when that returns null.
        AppUpdateCallback callback = new AppUpdateCallback() {
            @Override
            public void onSuccess() {
                KpuLog.logInfo(TAG, "Install complete", false);
                kesInstalling = false;
                final PolicyHandler handler = getPolicyHandler(KPUAppListenerService.this);
                if (null != handler) {
                    // After a successful install the KSP cross profile step waits 35 s.
                    PolicyHandler.postDelayedArray(handler, PolicyMessageType.INSTALL_KSP_CROSS_PROFILE, packageNames, 35000L);
                }
            }

            @Override
            public void onFailure(int returnCode) {
                // A failure only clears the flag; no further step is posted.
                kesInstalling = false;
            }
        };

        // When isInstallDelayRequired returns true, the download is skipped and the KSP step
        // follows after 5 s instead of 35 s.
        if (DownloadWorker.isInstallDelayRequired(DeviceState.getContext(), PolicyConstants.policyBundleVersion)) {
            KpuLog.logInfo(TAG, "KES latest version supported", false);
            PolicyHandler.postDelayedArray(policyHandler, PolicyMessageType.INSTALL_KSP_CROSS_PROFILE, packageNames, 5000L);
        } else {
            KpuLog.logInfo(TAG, "Downloading KES", false);
            // Set before the download starts, so any CHECK_CROSSPROFILE in the meantime rechecks
            // every 10 s instead of starting a second install.
            kesInstalling = true;
            AppUpdateHandler installer = new AppUpdateHandler(DeviceState.getContext(), callback);
            // Message code 0 with the KES package name as its object starts the download and
            // install in AppUpdateHandler.
            installer.sendMessage(Message.obtain(installer, 0, "com.sec.enterprise.knox.cloudmdm.smdms"));
        }
    }

    /**
     * Recreate the policy buffer and recover the saved policy apply data into it
     */
    private void recoverPolicyApplyData() {
        KpuLog.logInfo(TAG, "recoverPolicyApplyData", false);
        // A fresh buffer replaces the empty one made in onCreate before recover fills it.
        stateHandler = new ApplyPolicyBuffer();
        stateHandler.recover();
    }

    /**
     * Trigger UCM refresh plugin flow
     */
    private void refreshUcm() {
        KpuLog.logInfo(TAG, "@refreshUCM", false);
        UniversalCredentialUtil.getInstance().refreshUCMPlugin();
    }


    /**
     * Define policy handler methods
     */
    public class PolicyHandler extends ApplicationPolicyMDMUtils {

        PolicyHandler(Looper looper) {
            // The handler is bound to the handler thread's looper and, through the superclass, to
            // this service.
            super(KPUAppListenerService.this, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what must be a PolicyMessageType ordinal, and a value outside the enum range
            // throws ArrayIndexOutOfBoundsException; runnables posted with postDelayed are run
            // directly and never reach this method.
            PolicyMessageType policyMessageType = PolicyMessageType.values()[msg.what];

            switch (policyMessageType) {
                case APPLY_POLICY:
                    final KPUConstants.POLICY_TYPE type = (KPUConstants.POLICY_TYPE) msg.obj;
                    switch (type) {
                        case APP_AUTO_LAUNCH:
                            // Auto launch is left to a PolicyDispatchTask run 1 s later rather
                            // than applied inside this message.
                            getPolicyHandler(KPUAppListenerService.this).postDelayed(new PolicyDispatchTask(this, 1), 1000);
                            break;

                        case UCM_CATEGORY:
                            // UCM is applied at once: the policy is applied, its entry dropped and
                            // the refresh receiver unregistered, then STATE_CHECKING checks
                            // whether the service can stop.
                            updatePolicyState(KPUAppListenerService.this, KPUConstants.POLICY_TYPE.UCM_CATEGORY);
                            removePolicyBufferItem(KPUConstants.POLICY_TYPE.UCM_CATEGORY);
                            runUnregisterUcmReceiver(KPUAppListenerService.this);
                            sendTypedMessage(PolicyMessageType.STATE_CHECKING);
                            break;

                        case INPUT_METHOD:
                            // Input method waits 2 s, twice the delay used for the other
                            // dispatched types.
                            getPolicyHandler(KPUAppListenerService.this).postDelayed(new PolicyDispatchTask(this, 0), 2000);
                            break;

                        // The app policies waiting for a package are applied 1 s after it is
                        // installed, like auto-launch.
                        case APP_SPECIAL_PERMISSION:
                            getPolicyHandler(KPUAppListenerService.this).postDelayed(new PolicyDispatchTask(this, 2), 1000);
                            break;

                        case APP_AUTHORIZATION_ACCESS:
                            getPolicyHandler(KPUAppListenerService.this).postDelayed(new PolicyDispatchTask(this, 3), 1000);
                            break;

                        case PERIPHERAL_PLUGIN:
                            getPolicyHandler(KPUAppListenerService.this).postDelayed(new PolicyDispatchTask(this, 4), 1000);
                            break;

                        case BATTERY_OPTIMIZATION_WHITELIST:
                            getPolicyHandler(KPUAppListenerService.this).postDelayed(new PolicyDispatchTask(this, 5), 1000);
                            break;

                        case FIREWALL_CATEGORY:
                            getPolicyHandler(KPUAppListenerService.this).postDelayed(new PolicyDispatchTask(this, 6), 1000);
                            break;

                        case UCM_BSI_CATEGORY:
                            getPolicyHandler(KPUAppListenerService.this).postDelayed(new PolicyDispatchTask(this, 7), 1000);
                            break;

                        case KEY_MAPPING_GENERIC:
                            // Key mapping is applied within this message; the entry is dropped and
                            // STATE_CHECKING posted only if the entry is still buffered, so a
                            // repeat posts no second check.
                            updatePolicyState(KPUAppListenerService.this, KPUConstants.POLICY_TYPE.KEY_MAPPING_GENERIC);

                            if (getPolicyBuffer(KPUAppListenerService.this).hasPolicy(KPUConstants.POLICY_TYPE.KEY_MAPPING_GENERIC.name())) {
                                removeBufferEntry(getPolicyHandler(KPUAppListenerService.this), KPUConstants.POLICY_TYPE.KEY_MAPPING_GENERIC);
                                postStateChecking(getPolicyHandler(KPUAppListenerService.this), PolicyMessageType.STATE_CHECKING);
                            }
                            break;

                        case DISABLE_APPLICATION_CATEGORY:
                            // Handled like key mapping: applied at once, then the entry is dropped
                            // if it is still present.
                            updatePolicyState(KPUAppListenerService.this, KPUConstants.POLICY_TYPE.DISABLE_APPLICATION_CATEGORY);
                            if (getPolicyBuffer(KPUAppListenerService.this).hasPolicy(KPUConstants.POLICY_TYPE.DISABLE_APPLICATION_CATEGORY.name())) {
                                removeBufferEntry(getPolicyHandler(KPUAppListenerService.this), KPUConstants.POLICY_TYPE.DISABLE_APPLICATION_CATEGORY);
                                postStateChecking(getPolicyHandler(KPUAppListenerService.this), PolicyMessageType.STATE_CHECKING);
                            }
                            break;

                        // CROSS_PROFILE_CATEGORY and any other unlisted type do nothing here.
                        default:
                            break;
                    }
                    break;

                case CHECK_CROSSPROFILE:
                    final String[] payload = (String[]) msg.obj;
                    PolicyMessageType pMessage;

                    // Three outcomes: KES missing while an install runs rechecks in 10 s, KES
                    // missing with no install running leads to INSTALL_KES, and KES present leads
                    // to SEND_CROSSPROFILE.
                    if (!KnoxUtils.isPackageInstalled("com.sec.enterprise.knox.cloudmdm.smdms")) {
                        if (kesInstalling) {
                            // installation still running, check again later
                            this.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Reposts CHECK_CROSSPROFILE with the same payload; as a
                                    // posted Runnable it is also dropped by clearHandler's
                                    // removal.
                                    postWithPayload(PolicyHandler.this, PolicyMessageType.CHECK_CROSSPROFILE, payload);
                                }
                            }, 10000);
                            break;
                        } else {
                            pMessage = PolicyMessageType.INSTALL_KES;
                        }
                    } else {
                        pMessage = PolicyMessageType.SEND_CROSSPROFILE;
                    }

                    // The payload array is passed on unchanged to the chosen next step.
                    sendObjectMessage(pMessage, payload);
                    break;

                case INSTALL_KSP_CROSS_PROFILE:
                    // Arrives 5 s or 35 s after installKes, depending on whether the download was
                    // skipped.
                    final String[] packageName = (String[]) msg.obj;
                    runInjectKspCrossProfile(KPUAppListenerService.this, packageName);
                    break;

                case PACKAGE_INSTALLED:
                    // The lock is held across both the removal and the read of the head entry.
                    synchronized (getLock()) {

                        final String targetKey = (String) msg.obj;

                        // removePackage takes the entries that wait for this package out of the
                        // buffer, and the returned list is used as is.
                        LinkedList<Object[]> policies = getPolicyBuffer(KPUAppListenerService.this).removePackage(targetKey);

                        // With more than one entry only the head is handled now and the same
                        // package is posted again; e.g. a list of 2 handles its head and repeats
                        // the message after 10000 ms.
                        if (policies.size() > 1) {
                            sendDelayedStringMessage(PolicyMessageType.PACKAGE_INSTALLED, targetKey, 10000L);
                        }

                        Object[] policyContext = policies.peek();
                        // Entry layout is [0] an InstallState and [1] a POLICY_TYPE name. Entries
                        // marked NOT_EXIST are skipped, and an empty list yields a null head.
                        if (null != policyContext && InstallState.NOT_EXIST != policyContext[0]) {
                            final String typeName = (String) policyContext[1];

                            KPUConstants.POLICY_TYPE policyType = null;
                            // An unknown or null type name is logged and skipped, so the message
                            // then has no effect.
                            try {
                                policyType = KPUConstants.POLICY_TYPE.valueOf(typeName);
                            } catch (IllegalArgumentException | NullPointerException e) {
                                e.printStackTrace();
                                KpuLog.logInfo(TAG, e.getMessage(), false);
                            }

                            if (null != policyType) {
                                // Routes by type: auto launch, disable, input method and key
                                // mapping post APPLY_POLICY, UCM starts a refresh, cross profile
                                // replies for this package, and the remaining listed types go
                                // through schedulePolicyApply.
                                switch (policyType) {
                                    case APP_AUTO_LAUNCH:
                                        runAppAutoLaunch(KPUAppListenerService.this);
                                        break;
                                    case UCM_CATEGORY:
                                        runUcmRefresh(KPUAppListenerService.this);
                                        break;
                                    case CROSS_PROFILE_CATEGORY:
                                        runCrossProfile(KPUAppListenerService.this, targetKey);
                                        break;
                                    case DISABLE_APPLICATION_CATEGORY:
                                        runDisableApplication(KPUAppListenerService.this);
                                        break;
                                    case INPUT_METHOD:
                                        runInputMethod(KPUAppListenerService.this);
                                        break;
                                    case KEY_MAPPING_GENERIC:
                                        runKeyMapping(KPUAppListenerService.this);
                                        break;
                                    case APP_SPECIAL_PERMISSION:
                                    case APP_AUTHORIZATION_ACCESS:
                                    case PERIPHERAL_PLUGIN:
                                    case BATTERY_OPTIMIZATION_WHITELIST:
                                    case FIREWALL_CATEGORY:
                                    case UCM_BSI_CATEGORY:
                                        ApplicationPolicyMDMUtils.schedulePolicyApply(getPolicyHandler(KPUAppListenerService.this), policyType);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    break;

                case STATE_CHECKING:
                    // Stops only when the buffer is empty and lastStartId is still the newest
                    // start id; otherwise stopSelfResult returns false and the service keeps
                    // running, e.g. when a request arrived after the last entry was removed.
                    if (isBufferEmpty() && KPUAppListenerService.this.stopSelfResult(lastStartId)) {
                        KPUAppListenerService.this.releaseResources();
                    }
                    break;

                case INSTALL_KES:
                    final String[] packageNames = (String[]) msg.obj;
                    runInstallKes(KPUAppListenerService.this, packageNames);
                    break;

                case SEND_CROSSPROFILE:
                    final String[] packageN = (String[]) msg.obj;
                    KpuLog.logInfo(TAG, "Sending cross profile", false);
                    // From Q on, a broadcast carries the package list; older releases start the
                    // KES cross profile activity, and its boolean result is not used here.
                    if (KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.Q)) {
                        KPUUtils.sendCrossProfileAppListenerBroadcast(packageN);
                        break;
                    }
                    runSendKesCrossProfile(KPUAppListenerService.this, KPUAppListenerService.this.getApplicationContext(), packageN);
                    break;

                default:
                    break;
            }

        }

        @Override
        public void sendTypedMessage(final PolicyMessageType policyMessageType) {
            // Every helper puts the enum ordinal in what, matching the lookup in handleMessage;
            // the helpers differ only in payload and delay.
            this.sendMessage(Message.obtain(this, policyMessageType.ordinal()));
        }

        private void sendPolicyTypeMessage(final PolicyMessageType policyMessageType, final KPUConstants.POLICY_TYPE type) {
            this.sendMessage(Message.obtain(this, policyMessageType.ordinal(), type));
        }

        private void sendObjectMessage(final PolicyMessageType policyMessageType, final Object payload) {
            this.sendMessage(Message.obtain(this, policyMessageType.ordinal(), payload));
        }

        private void sendStringMessage(final PolicyMessageType policyMessageType, final String payload) {
            this.sendMessage(Message.obtain(this, policyMessageType.ordinal(), payload));
        }

        private void sendDelayedStringMessage(final PolicyMessageType policyMessageType, final String payload, final long delayedMillis) {
            this.sendMessageDelayed(Message.obtain(this, policyMessageType.ordinal(), payload), delayedMillis);
        }

        private void sendDelayedArrayMessage(final PolicyMessageType policyMessageType, final String[] payload, final long delayedMillis) {
            this.sendMessageDelayed(Message.obtain(this, policyMessageType.ordinal(), payload), delayedMillis);
        }

        @Override
        public void removePolicyBufferItem(final KPUConstants.POLICY_TYPE type) {
            KpuLog.logInfo(TAG, "removeKPUApplyPolicyBufferItem()", false);
            // The buffer is read through getPolicyBuffer, so the change reaches a buffer that
            // recovery has replaced.
            getPolicyBuffer(KPUAppListenerService.this).remove(type.name());
        }

        private boolean isBufferEmpty() {
            return getPolicyBuffer(KPUAppListenerService.this).isEmpty();
        }

        /**
         * Static wrappers let the service post through a given handler instance; each forwards to
         * the matching instance helper.
         */
        static void postPackageInstalled(PolicyHandler handler, PolicyMessageType type, String packageName) {
            handler.sendStringMessage(type, packageName);
        }

        static void postWithPayload(PolicyHandler handler, PolicyMessageType type, Object payload) {
            handler.sendObjectMessage(type, payload);
        }

        static void removeBufferEntry(PolicyHandler handler, KPUConstants.POLICY_TYPE type) {
            handler.removePolicyBufferItem(type);
        }

        static void postStateChecking(PolicyHandler handler, PolicyMessageType type) {
            handler.sendTypedMessage(type);
        }

        static void postApplyPolicy(PolicyHandler handler, PolicyMessageType type, KPUConstants.POLICY_TYPE policyType) {
            handler.sendPolicyTypeMessage(type, policyType);
        }

        static void postDelayedArray(PolicyHandler handler, PolicyMessageType type, String[] payload, long delay) {
            handler.sendDelayedArrayMessage(type, payload, delay);
        }
    }

    /**
     * Static bridges from PolicyHandler into the service's private handlers; each forwards to a
     * single method.
     */
    private static void runDisableApplication(KPUAppListenerService service) {
        service.handleDisableApplication();
    }

    private static void runCrossProfile(KPUAppListenerService service, String packageName) {
        service.handleCrossProfile(packageName);
    }

    private static void runAppAutoLaunch(KPUAppListenerService service) {
        service.handleAppAutoLaunch();
    }

    /**
     * Returns the live field, which is null after clearHandler.
     */
    private static PolicyHandler getPolicyHandler(KPUAppListenerService service) {
        return service.policyHandler;
    }

    private static void runKeyMapping(KPUAppListenerService service) {
        service.handleKeyMappingV2();
    }

    private static void runUcmRefresh(KPUAppListenerService service) {
        service.handleUcmRefresh();
    }

    /**
     * Applies the type right away through handlePolicyApply, on the calling thread.
     */
    public static void updatePolicyState(KPUAppListenerService service, KPUConstants.POLICY_TYPE type) {
        service.handlePolicyApply(type);
    }

    private static void runUnregisterUcmReceiver(KPUAppListenerService service) {
        service.unregisterUcmReceiver();
    }

    private static void runInjectKspCrossProfile(KPUAppListenerService service, final String[] target) {
        service.injectKspCrossProfile(target);
    }

    private static Object getLock() {
        return lock;
    }

    /**
     * Read at every use, since recoverPolicyApplyData can replace the buffer object.
     */
    private static ApplyPolicyBuffer getPolicyBuffer(KPUAppListenerService service) {
        return service.stateHandler;
    }

    private static void runInputMethod(KPUAppListenerService service) {
        service.handleInputMethod();
    }

    private static void runStopService(KPUAppListenerService service) {
        service.handleStopService();
    }

    private static void runInstallKes(KPUAppListenerService service, final String[] target) {
        service.installKes(target);
    }

    private static boolean runSendKesCrossProfile(KPUAppListenerService service, Context context, final String[] target) {
        return service.sendCrossProfileIntent(context, target);
    }

    /**
     * The ordinals serve as message what codes, so reordering the constants changes which case
     * handles a queued message; a new constant also needs a case in handleMessage, or it falls to
     * the default.
     */
    public enum PolicyMessageType {
        APPLY_POLICY, STATE_CHECKING, PACKAGE_INSTALLED, CHECK_CROSSPROFILE, SEND_CROSSPROFILE, INSTALL_KSP_CROSS_PROFILE, INSTALL_KES
    }
}
