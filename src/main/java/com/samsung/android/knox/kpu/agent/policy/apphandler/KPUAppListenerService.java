package com.samsung.android.knox.kpu.agent.policy.apphandler;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.samsung.android.knox.kpu.agent.KPUApplication;
import com.samsung.android.knox.kpu.agent.KPUConstants;
import com.samsung.android.knox.kpu.agent.policy.model.BaseOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.policy.model.ProfileOwnerPolicy;
import com.samsung.android.knox.kpu.agent.report.RxBus;
import com.samsung.android.knox.kpu.agent.report.UpdateReportEvent;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyResponseActivity;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyTransferActivity;
import com.samsung.android.knox.ucm.core.UniversalCredentialUtil;

import lib.agent.base.shared.core.common.AppLogger;
import lib.agent.base.shared.core.common.AppState;
import lib.agent.base.shared.core.common.KpuController;
import lib.agent.base.shared.core.common.installer.InstallCallback;
import lib.agent.base.shared.core.common.installer.KesInstaller;
import lib.agent.base.shared.core.common.policy.buffer.PolicyBuffer;
import lib.agent.base.shared.core.common.policy.buffer.PolicyBufferImpl;
import lib.agent.base.shared.core.common.policy.handler.DeviceVersion;
import lib.agent.base.shared.core.common.policy.handler.app.ApplicationPolicyHandler;
import lib.agent.base.shared.core.common.policy.handler.inputmethod.InputMethodPolicyHandler;
import lib.agent.base.shared.core.common.policy.handler.keymapping.KeyMappingPolicyHandler;
import lib.agent.base.shared.core.common.policy.handler.ucm.UcmPolicyHandler;
import lib.agent.base.shared.core.common.policy.status.KesInstallState;
import lib.agent.base.shared.core.device.SystemUtils;

import java.util.LinkedList;
import java.util.Objects;

/**
 * Waits for target packages to be installed and applies their pending policies.
 */
public class KPUAppListenerService extends Service {
    private static final String TAG = "KPUAppListenerService";

    private HandlerThread handlerThread;
    private PolicyHandler policyHandler;
    private static final Object lock = new Object();

    private PolicyBuffer policyBuffer;

    private PackageInstallReceiver packageReceiver;
    private LocalPackageInstallReceiver localReceiver;
    private BroadcastReceiver ucmRefreshReceiver;
    private Context appContext;

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        AppLogger.debug(TAG, "@onCreate");

        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        // Policy work runs on this dedicated thread. Receivers run on the main thread and only
        // post messages.
        policyHandler = new PolicyHandler(handlerThread.getLooper());

        policyBuffer = new PolicyBufferImpl();
        // Must be set before registerBroadcastReceivers, which passes it to LocalBroadcastManager.
        appContext = this;

        registerBroadcastReceivers();
    }

    @Override
    public void onDestroy() {
        AppLogger.debug(TAG, "@onDestroy");
        super.onDestroy();

        clearHandler();
        unregisterBroadcastReceivers();
        unregisterUcmReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug(TAG, "@onStartCommand");
        if (null != intent) {
            if (null != intent.getAction()) {
                final String action = intent.getAction();
                final String[] targetApp = intent.getStringArrayExtra("com.samsung.android.knox.kpu.EXTRA_KPU_PACKAGE_NAME");
                final KPUConstants.POLICY_TYPE policyType = (KPUConstants.POLICY_TYPE) intent.getSerializableExtra("com.samsung.android.knox.kpu.EXTRA_KPU_POLICY_TYPE");

                if (action.equals("com.samsung.android.knox.kpu.ACTION_START_SERVICE")) {
                    if (null != policyType && null != targetApp && targetApp.length > 0) {
                        if (KPUConstants.POLICY_TYPE.CROSS_PROFILE_CATEGORY == policyType) {
                            // A cross-profile request replaces any earlier one instead of being
                            // added next to it.
                            policyBuffer.remove(policyType.toString());
                        }

                        // add app data to policy buffer
                        policyBuffer.add(policyType.name(), targetApp);

                        // Queued before the install checks below, so in profile owner mode the UCM
                        // cross-profile message runs first on the handler.
                        checkCrossProfile(policyType, targetApp);

                        // check target app install state
                        for (String packageName : targetApp) {
                            // A package that is already installed will not send
                            // ACTION_PACKAGE_ADDED, so its pending policy is triggered here
                            // directly.
                            if (SystemUtils.isPackageInstalled(packageName)) {
                                PolicyHandler.postPackageInstalled(policyHandler, PolicyMessageType.PACKAGE_INSTALLED, packageName);
                            }
                        }
                    }

                } else if ("com.samsung.android.knox.kpu.ACTION_STOP_SERVICE".equals(action)) {
                    handleStopService();
                }
            }
        }

        // A sticky restart delivers a null intent, so the buffer is rebuilt from saved apply data.
        if (null == intent) {
            AppLogger.debug(TAG, "onStartCommand : intent == null handle service recovery case");
            recoverPolicyApplyData();
        }

        // START_STICKY makes the system restart the service after it is killed, which leads to the
        // null-intent recovery path above.
        return START_STICKY;
    }

    /**
     * Register broadcast receiver to get package install event
     */
    private void registerBroadcastReceivers() {
        AppLogger.debug(TAG, "@registerBroadcastReceiver");
        packageReceiver = new PackageInstallReceiver();
        final IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED carries a "package:" data URI, and a filter without this scheme
        // never matches it.
        packageFilter.addDataScheme("package"); // Don't forget data scheme
        this.registerReceiver(packageReceiver, packageFilter);

        localReceiver = new LocalPackageInstallReceiver();
        final IntentFilter localFilter = new IntentFilter();
        localFilter.addAction(KPUConstants.ACTION_PACKAGE_ADDED);
        LocalBroadcastManager.getInstance(appContext)
                .registerReceiver(localReceiver, localFilter);
    }

    /**
     * Unregister broadcast receiver
     */
    private void unregisterBroadcastReceivers() {
        AppLogger.debug(TAG, "@unRegisterBroadcastReceiver");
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
        AppLogger.debug(TAG, "");
        if (null != ucmRefreshReceiver) {
            this.unregisterReceiver(ucmRefreshReceiver);
            ucmRefreshReceiver = null;
        }
    }

    /**
     * Load the current and saved policy and apply the given policy type
     */
    private synchronized void handlePolicyApply(final KPUConstants.POLICY_TYPE type) {
        AppLogger.debug(TAG, "@handlePolicyApply: policyType == " + type.name());

        try {
            KPUConfigurations appConfig;
            KPUConfigurations saveAppConfig;

            appConfig = KpuController.getAppConfigurations();
            saveAppConfig = KpuController.getSavedConfigurations();

            final BaseOwnerPolicy enforcePolicy = KPUApplication.getOwnerMode() == KPUConstants.OWNER_MODE.PO
                    ? (null == saveAppConfig || null == saveAppConfig.getPoPolicy()) ? new ProfileOwnerPolicy() : saveAppConfig.getPoPolicy()
                    : (null == saveAppConfig || null == saveAppConfig.getDoPolicy()) ? new DeviceOwnerPolicy() : saveAppConfig.getDoPolicy();

            final BaseOwnerPolicy newPolicy = KPUApplication.getOwnerMode() == KPUConstants.OWNER_MODE.PO
                    ? (null == appConfig || null == appConfig.getPoPolicy() || !appConfig.getPoPolicy().getEnabled()) ? new ProfileOwnerPolicy() : appConfig.getPoPolicy()
                    : (null == appConfig || null == appConfig.getDoPolicy() || !appConfig.getDoPolicy().getEnabled()) ? new DeviceOwnerPolicy() : appConfig.getDoPolicy();

            switch (type) {
                case APP_AUTO_LAUNCH:
                    final ApplicationPolicyHandler AppPolicy = new ApplicationPolicyHandler();
                    if (KPUApplication.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                        AppPolicy.setTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
                    }
                    AppPolicy.setPolicies(newPolicy, enforcePolicy);
                    AppPolicy.applyAppAutoLaunch();
                    break;

                case UCM_CATEGORY:
                    final UcmPolicyHandler AppUCMPolicy = new UcmPolicyHandler();
                    if (KPUApplication.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                        AppUCMPolicy.setTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                    }
                    AppUCMPolicy.setPolicies(newPolicy, enforcePolicy);
                    AppUCMPolicy.applyUcmPolicy();
                    break;

                case INPUT_METHOD:
                    final InputMethodPolicyHandler inputPolicy = new InputMethodPolicyHandler();
                    if (KPUApplication.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                        inputPolicy.setTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                    } else {
                        if (KPUApplication.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                            inputPolicy.setTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
                        }
                    }
                    inputPolicy.setPolicies(newPolicy, enforcePolicy);
                    inputPolicy.apply();
                    break;

                case KEY_MAPPING_GENERIC:
                    final KeyMappingPolicyHandler keyMappingPolicy = new KeyMappingPolicyHandler();
                    if (KPUApplication.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                        keyMappingPolicy.setTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                    } else {
                        if (KPUApplication.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                            keyMappingPolicy.setTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
                        }
                    }
                    keyMappingPolicy.setPolicies(newPolicy, enforcePolicy);
                    keyMappingPolicy.apply();
                    break;

                case DISABLE_APPLICATION_CATEGORY:
                    final ApplicationPolicyHandler disablePolicy = new ApplicationPolicyHandler();
                    if (KPUApplication.getOwnerMode() == KPUConstants.OWNER_MODE.DO) {
                        disablePolicy.setTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
                    } else if (KPUApplication.getOwnerMode() == KPUConstants.OWNER_MODE.PO){
                        disablePolicy.setTargetMode(KPUConstants.POLICY_TARGET_MODE.PO_POLICY);
                    }
                    disablePolicy.setPolicies(newPolicy, enforcePolicy);
                    disablePolicy.applyDisableApplication();
                    break;

                default:
                    break;
            }

            // Runs after every handled type, including unlisted ones that fall into default.
            KpuController.updateDeviceStatus();
            RxBus.getInstance().post(new UpdateReportEvent());

        } catch (Throwable e) {
            AppLogger.debug(TAG, "@handlePolicyApply - exception : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Clear buffer if exist and stop service
     */
    private void handleStopService() {
        AppLogger.debug(TAG, "@handleStopService");
        releaseResources();
        stopSelf();
    }

    /**
     * Set receiver to get callback for UCM refresh
     * Start refresh UCM plugin flow
     */
    private void handleUcmRefresh() {
        AppLogger.debug(TAG, "@handleUCMRefresh");

        // The receiver is created only once while it exists. It is registered before the refresh
        // starts, so the done broadcast cannot arrive before anyone listens.
        if (ucmRefreshReceiver == null) {
            ucmRefreshReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    AppLogger.info(TAG, "Received : " + intent.getAction());
                    if ("com.samsung.android.knox.intent.action.UCM_REFRESH_AGENT_DONE".equals(intent.getAction())) {
                        AppLogger.info(TAG, "Plugin refresh is done");
                        // UCM is applied only if its entry is still buffered when the plugin
                        // refresh finishes.
                        if (getPolicyBuffer(KPUAppListenerService.this).contains(KPUConstants.POLICY_TYPE.UCM_CATEGORY.name())) {
                            PolicyHandler.postApplyPolicy(getPolicyHandler(KPUAppListenerService.this), PolicyMessageType.APPLY_POLICY, KPUConstants.POLICY_TYPE.UCM_CATEGORY);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter("com.samsung.android.knox.intent.action.UCM_REFRESH_AGENT_DONE");
            registerReceiver(ucmRefreshReceiver, filter);
        }
        refreshUcm();
    }

    /**
     * Clear entry in buffer and change state
     */
    private void handleCrossProfile(String packageName) {
        AppLogger.debug(TAG, "@handleCrossProfile");
        KpuController.onCrossProfilePackageInstalled(packageName);
        if (policyBuffer.contains(KPUConstants.POLICY_TYPE.CROSS_PROFILE_CATEGORY.name())) {
            PolicyHandler.removeBufferEntry(policyHandler, KPUConstants.POLICY_TYPE.CROSS_PROFILE_CATEGORY);
            PolicyHandler.postStateChecking(policyHandler, PolicyMessageType.STATE_CHECKING);
        }
    }

    /**
     * Apply app auto launch policy
     */
    private void handleAppAutoLaunch() {
        AppLogger.debug(TAG, "@handleAppAutoLaunch");
        PolicyHandler.postApplyPolicy(policyHandler, PolicyMessageType.APPLY_POLICY, KPUConstants.POLICY_TYPE.APP_AUTO_LAUNCH);
    }

    private void handleDisableApplication() {
        AppLogger.debug(TAG, "@handleDisableApplication");
        PolicyHandler.postApplyPolicy(policyHandler, PolicyMessageType.APPLY_POLICY, KPUConstants.POLICY_TYPE.DISABLE_APPLICATION_CATEGORY);
    }

    /**
     * Apply input method policy
     */
    private void handleInputMethod() {
        AppLogger.debug(TAG, "@handleInputMethod");
        PolicyHandler.postApplyPolicy(policyHandler, PolicyMessageType.APPLY_POLICY, KPUConstants.POLICY_TYPE.INPUT_METHOD);
    }

    /**
     * Apply key mapping policy
     */
    private void handleKeyMappingV2() {
        AppLogger.debug(TAG, "@handleKeyMappingV2");
        PolicyHandler.postApplyPolicy(policyHandler, PolicyMessageType.APPLY_POLICY, KPUConstants.POLICY_TYPE.KEY_MAPPING_GENERIC);
    }

    /**
     * Queue a cross profile check for UCM policy in profile owner mode
     */
    private void checkCrossProfile(KPUConstants.POLICY_TYPE policyType, String[] packageName) {
        // A cross-profile check is needed only for UCM policy in profile owner mode. Every other
        // combination is a no-op.
        if (policyType == KPUConstants.POLICY_TYPE.UCM_CATEGORY && KPUApplication.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
            PolicyHandler.postWithPayload(policyHandler, PolicyMessageType.CHECK_CROSSPROFILE, packageName);
        }
    }

    /**
     * Stop handler messages and set it as null to handle for entry destroy
     */
    private void clearHandler() {
        AppLogger.debug(TAG, "@clearHandler");
        if (null != policyHandler) {
            policyHandler.removeCallbacksAndMessages(null);
            policyHandler = null;
        }

        if (null != handlerThread) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
    }

    /**
     * Clear buffer and set it to null
     */
    private void releaseResources() {
        // Leaves policyBuffer null, so nothing may read the buffer after the service is stopped.
        if (null != policyBuffer) {
            policyBuffer.clear();
            policyBuffer = null;
        }

        AppState.getInstance().reset();
    }

    /**
     * Start the KES cross profile activity, adding the cross profile filter if it is not found
     * @param cpData target app list
     */
    private boolean sendCrossProfileIntent(Context context, String[] cpData) {
        Intent startActivityIntent =
                new Intent(KPUConstants.ACTION_START_APP_INSTALL_LISTEN);
        // NEW_TASK is required because the start comes from a non-activity context.
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityIntent.putExtra(KPUConstants.EXTRA_APP_PACKAGES, cpData);

        KpuController.setComponentEnabled(false, CrossProfilePolicyTransferActivity.class);
        KpuController.setComponentEnabled(true, CrossProfilePolicyResponseActivity.class);

        boolean needToAddFilter = false;
        try {
            context.startActivity(startActivityIntent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error(TAG, "Activity not found, adding cross profile filter");
            needToAddFilter = true;
        }

        if (needToAddFilter) {
            DeviceVersion.addCrossProfileFilter();
            try {
                context.startActivity(startActivityIntent);
            } catch (ActivityNotFoundException e) {
                AppLogger.error(TAG, "Activity not found");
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

        AppLogger.debug(TAG, "Install KSP cross profile");

        // On Q and later, cross-profile setup goes through KpuController. Below Q the filter is
        // set up and a first intent is sent. If that send fails, no SEND_CROSSPROFILE is
        // scheduled.
        if (SystemUtils.checkApiLevel(Build.VERSION_CODES.Q)) {
            KpuController.prepareCrossProfile();
        } else {
            DeviceVersion.setupCrossProfileFilter();
            if (!KpuController.sendKesCrossProfileIntentFirstTime()) {
                AppLogger.debug(TAG, "@sendKesCrossProfileIntentFirstTime : sending failed. start retry worker");
                return;
            }
        }
        // The cross-profile data is sent 15 s after preparation.
        PolicyHandler.postDelayedArray(policyHandler, PolicyMessageType.SEND_CROSSPROFILE, packageNames, 15000L);
    }

    /**
     * Start install KES process
     *
     * @param packageNames for installation
     */
    private void installKes(final String[] packageNames) {
        KesInstaller installer = new KesInstaller(new InstallCallback() {
            @Override
            public void onInstallComplete() {
                AppLogger.debug(TAG, "Install complete");
                PolicyHandler.postDelayedArray(getPolicyHandler(KPUAppListenerService.this), PolicyMessageType.INSTALL_KSP_CROSS_PROFILE, packageNames, 35000L);
            }

            @Override
            public void onInstallStatus(int returnCode) {
            }
        });

        installer.init();
        if (installer.isLatestVersionSupported(KPUApplication.getAppContext(), KPUConstants.apiLevelVariant)) {
            AppLogger.debug(TAG, "KES latest version supported");
            PolicyHandler.postDelayedArray(policyHandler, PolicyMessageType.INSTALL_KSP_CROSS_PROFILE, packageNames, 5000L);
        } else {
            AppLogger.debug(TAG, "Downloading KES");
            installer.download(KPUApplication.getAppContext(), KPUConstants.smdmsPackage);
        }
    }

    /**
     * Recreate the policy buffer and recover the saved policy apply data into it
     */
    private void recoverPolicyApplyData() {
        AppLogger.debug(TAG, "recoverPolicyApplyData");
        policyBuffer = new PolicyBufferImpl();
        policyBuffer.recover();
    }

    /**
     * Trigger UCM refresh plugin flow
     */
    private void refreshUcm() {
        AppLogger.debug(TAG, "@refreshUCM");
        UniversalCredentialUtil.getInstance().refreshUCMPlugin();
    }


    /**
     * Define policy handler methods
     */
    private class PolicyHandler extends Handler {

        PolicyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message "what" values are PolicyMessageType ordinals, so the index is valid only
            // while every message is sent through the helpers below. Messages from
            // postDelayed(Runnable) never reach this method, because Handler runs their callback
            // instead.
            PolicyMessageType policyMessageType = PolicyMessageType.values()[msg.what];

            switch (policyMessageType) {
                case APPLY_POLICY:
                    final KPUConstants.POLICY_TYPE type = (KPUConstants.POLICY_TYPE) msg.obj;
                    switch (type) {
                        // Auto-launch is applied after a 1 s delay. The handler is fetched at run
                        // time, inside the Runnable.
                        case APP_AUTO_LAUNCH:
                            getPolicyHandler(KPUAppListenerService.this).postDelayed( new Runnable() {
                                @Override
                                public void run() {
                                    runApplyPolicy(KPUAppListenerService.this, KPUConstants.POLICY_TYPE.APP_AUTO_LAUNCH);
                                    // Removal and the stop check happen only if the entry is still
                                    // present, so a repeated apply does not post a second
                                    // STATE_CHECKING.
                                    if (getPolicyBuffer(KPUAppListenerService.this).contains(KPUConstants.POLICY_TYPE.APP_AUTO_LAUNCH.name())) {
                                        removeBufferEntry(getPolicyHandler(KPUAppListenerService.this), KPUConstants.POLICY_TYPE.APP_AUTO_LAUNCH);
                                        postStateChecking(getPolicyHandler(KPUAppListenerService.this), PolicyMessageType.STATE_CHECKING);
                                    }
                                }
                            }, 1000);
                            break;

                        case UCM_CATEGORY:
                            // UCM removes its entry unconditionally, drops its refresh receiver
                            // and then checks for stop.
                            runApplyPolicy(KPUAppListenerService.this, KPUConstants.POLICY_TYPE.UCM_CATEGORY);
                            removePolicyBufferItem(KPUConstants.POLICY_TYPE.UCM_CATEGORY);
                            runUnregisterUcmReceiver(KPUAppListenerService.this);
                            sendTypedMessage(PolicyMessageType.STATE_CHECKING);
                            break;

                        case INPUT_METHOD:
                            // Input method is applied after a 2 s delay, with the same
                            // entry-present guard as auto-launch.
                            getPolicyHandler(KPUAppListenerService.this).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runApplyPolicy(KPUAppListenerService.this, KPUConstants.POLICY_TYPE.INPUT_METHOD);

                                    if (getPolicyBuffer(KPUAppListenerService.this).contains(KPUConstants.POLICY_TYPE.INPUT_METHOD.name())) {
                                        removeBufferEntry(getPolicyHandler(KPUAppListenerService.this), KPUConstants.POLICY_TYPE.INPUT_METHOD);
                                        postStateChecking(getPolicyHandler(KPUAppListenerService.this), PolicyMessageType.STATE_CHECKING);
                                    }
                                }
                            }, 2000);
                            break;

                        case KEY_MAPPING_GENERIC:
                            runApplyPolicy(KPUAppListenerService.this, KPUConstants.POLICY_TYPE.KEY_MAPPING_GENERIC);

                            if (getPolicyBuffer(KPUAppListenerService.this).contains(KPUConstants.POLICY_TYPE.KEY_MAPPING_GENERIC.name())) {
                                removeBufferEntry(getPolicyHandler(KPUAppListenerService.this), KPUConstants.POLICY_TYPE.KEY_MAPPING_GENERIC);
                                postStateChecking(getPolicyHandler(KPUAppListenerService.this), PolicyMessageType.STATE_CHECKING);
                            }
                            break;

                        case DISABLE_APPLICATION_CATEGORY:
                            runApplyPolicy(KPUAppListenerService.this, KPUConstants.POLICY_TYPE.DISABLE_APPLICATION_CATEGORY);
                            if (getPolicyBuffer(KPUAppListenerService.this).contains(KPUConstants.POLICY_TYPE.DISABLE_APPLICATION_CATEGORY.name())) {
                                removeBufferEntry(getPolicyHandler(KPUAppListenerService.this), KPUConstants.POLICY_TYPE.DISABLE_APPLICATION_CATEGORY);
                                postStateChecking(getPolicyHandler(KPUAppListenerService.this), PolicyMessageType.STATE_CHECKING);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case CHECK_CROSSPROFILE:
                    final String[] payload = (String[]) msg.obj;
                    PolicyMessageType pMessage;

                    // While KES is still installing, the same check is re-posted every 10 s. If it
                    // is not installing, KES is installed. If it is installed, the data is sent.
                    if (!AppState.getInstance().isKesInstalled()) {
                        if (KesInstallState.getInstance().isInstalling()) {
                            // installation still running, check again later
                            this.postDelayed(new Runnable() {
                                @Override
                                public void run() {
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

                    sendObjectMessage(pMessage, payload);
                    break;

                case INSTALL_KSP_CROSS_PROFILE:
                    final String[] packageName = (String[]) msg.obj;
                    runInjectKspCrossProfile(KPUAppListenerService.this, packageName);
                    break;

                case PACKAGE_INSTALLED:
                    // The lock is static, so it is shared by every instance of this service, not
                    // only the current one.
                    synchronized (getLock()) {

                        final String targetKey = (String) msg.obj;

                        LinkedList<Object[]> policies = getPolicyBuffer(KPUAppListenerService.this).getPolicies(targetKey);

                        // Only the head entry for a package is handled per message. If more
                        // remain, the same package is posted again 10 s later. For example, three
                        // entries are handled at about 0 s, 10 s and 20 s, assuming each applied
                        // entry has left the buffer by the next pass.
                        if (policies.size() > 1) {
                            sendDelayedStringMessage(PolicyMessageType.PACKAGE_INSTALLED, targetKey, 10000L);
                        }

                        Object[] policyContext = policies.peek();
                        // Entry layout is [0] an InstallStatus and [1] a POLICY_TYPE name. Entries
                        // marked NOT_EXIST are skipped, and an empty list yields a null head.
                        if (null != policyContext && InstallStatus.NOT_EXIST != policyContext[0]) {
                            final String typeName = (String) policyContext[1];

                            KPUConstants.POLICY_TYPE policyType = null;
                            // A null or unknown type name throws here. It is only logged, so that
                            // entry is ignored instead of stopping the handler thread.
                            try {
                                policyType = KPUConstants.POLICY_TYPE.valueOf(typeName);
                            } catch (IllegalArgumentException | NullPointerException e) {
                                e.printStackTrace();
                                AppLogger.debug(TAG, e.getMessage());
                            }

                            if (null != policyType) {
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
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    break;

                case STATE_CHECKING:
                    // The service stops itself only once every buffered policy entry has been
                    // handled.
                    if (isBufferEmpty()) {
                        runStopService(KPUAppListenerService.this);
                    }
                    break;

                case INSTALL_KES:
                    final String[] packageNames = (String[]) msg.obj;
                    runInstallKes(KPUAppListenerService.this, packageNames);
                    break;

                case SEND_CROSSPROFILE:
                    final String[] packageN = (String[]) msg.obj;
                    AppLogger.debug(TAG, "Sending cross profile");
                    // On Q and later the data goes through KpuController. Below Q it goes through
                    // the intent path.
                    if (SystemUtils.checkApiLevel(Build.VERSION_CODES.Q)) {
                        KpuController.sendCrossProfile(packageN);
                        break;
                    }
                    runSendKesCrossProfile(KPUAppListenerService.this, KPUAppListenerService.this.getApplicationContext(), packageN);
                    break;

                default:
                    break;
            }

        }

        private void sendTypedMessage(final PolicyMessageType policyMessageType) {
            this.sendMessage(Message.obtain(this, policyMessageType.ordinal()));
        }

        private void sendPolicyTypeMessage(final PolicyMessageType policyMessageType, final KPUConstants.POLICY_TYPE type) {
            this.sendMessage(Message.obtain(this, policyMessageType.ordinal(), type));
        }

        private void sendObjectMessage(final PolicyMessageType policyMessageType, final Object obj) {
            this.sendMessage(Message.obtain(this, policyMessageType.ordinal(), obj));
        }

        private void sendStringMessage(final PolicyMessageType policyMessageType, final String str) {
            this.sendMessage(Message.obtain(this, policyMessageType.ordinal(), str));
        }

        private void sendDelayedStringMessage(final PolicyMessageType policyMessageType, final String str, final long delayedMillis) {
            this.sendMessageDelayed(Message.obtain(this, policyMessageType.ordinal(), str), delayedMillis);
        }

        private void sendDelayedArrayMessage(final PolicyMessageType policyMessageType, final String[] string, final long delayedMillis) {
            this.sendMessageDelayed(Message.obtain(this, policyMessageType.ordinal(), string), delayedMillis);
        }

        private void removePolicyBufferItem(final KPUConstants.POLICY_TYPE type) {
            AppLogger.debug(TAG, "removeKPUApplyPolicyBufferItem()");
            getPolicyBuffer(KPUAppListenerService.this).remove(type.name());
        }

        private boolean isBufferEmpty() {
            return getPolicyBuffer(KPUAppListenerService.this).isEmpty();
        }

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

    private static void runDisableApplication(KPUAppListenerService service) {
        service.handleDisableApplication();
    }

    private static void runCrossProfile(KPUAppListenerService service, String packageName) {
        service.handleCrossProfile(packageName);
    }

    private static void runAppAutoLaunch(KPUAppListenerService service) {
        service.handleAppAutoLaunch();
    }

    private static PolicyHandler getPolicyHandler(KPUAppListenerService service) {
        return service.policyHandler;
    }

    private static void runKeyMapping(KPUAppListenerService service) {
        service.handleKeyMappingV2();
    }

    private static void runUcmRefresh(KPUAppListenerService service) {
        service.handleUcmRefresh();
    }

    private static void runApplyPolicy(KPUAppListenerService service, KPUConstants.POLICY_TYPE type) {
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

    private static PolicyBuffer getPolicyBuffer(KPUAppListenerService service) {
        return service.policyBuffer;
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

    private class PackageInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug(TAG, "PackageInstallMonitorBroadcastReceiver @onReceive()");
            if (null != intent && Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // The package name is the part after "package:". A broadcast without data throws
                // here.
                String targetPackageName = Objects.requireNonNull(intent.getData()).getEncodedSchemeSpecificPart();
                PolicyHandler.postPackageInstalled(policyHandler, PolicyMessageType.PACKAGE_INSTALLED, targetPackageName);
            }
        }
    }

    private class LocalPackageInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug(TAG, "PackageInstallMonitorLocalBroadcastReceiver @onReceive()");
            if (null != intent && KPUConstants.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // The local broadcast carries a single package name as a String extra.
                final String targetPackageN = intent.getStringExtra(KPUConstants.EXTRA_APP_PACKAGES);
                PolicyHandler.postPackageInstalled(policyHandler, PolicyMessageType.PACKAGE_INSTALLED, targetPackageN);
            }
        }
    }

    public enum PolicyMessageType {
        /**
         * Each constant's ordinal is the Message "what" code decoded in handleMessage, so every
         * sender and receiver must use this same enum.
         */
        APPLY_POLICY, STATE_CHECKING, PACKAGE_INSTALLED, CHECK_CROSSPROFILE, SEND_CROSSPROFILE, INSTALL_KSP_CROSS_PROFILE, INSTALL_KES
    }

    /**
     * Stored at index 0 of each buffer entry and compared by identity, which is valid for enum
     * constants.
     */
    public enum InstallStatus {
        ALL_INSTALLED, PARTIAL_INSTALLED, NOT_EXIST
    }
}
