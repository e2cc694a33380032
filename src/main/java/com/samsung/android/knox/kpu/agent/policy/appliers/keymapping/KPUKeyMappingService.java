/*
 * A started service that listens for hard-key press and report broadcasts and keeps the
 * key-mapping settings those keys use. onCreate starts a background HandlerThread and registers
 * keyPressReceiver, an ActionReceiver built with this service, for two hard-key actions. Each
 * onStartCommand reloads enabled flags from KeyMappingPolicy and package and intent strings from
 * the KeyMappingPreferences store into public fields, and stops the service when it gets the stop
 * action. sendHardKeyBroadcast forwards key down and up to the MS Teams package, and
 * launchApplication starts an app through Knox ApplicationPolicy. onDestroy unregisters the
 * receiver and quits the thread.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.keymapping;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.device.keymapping.MSTeams;
import com.samsung.android.knox.kpu.common.KPUConstants;

import preferences.PreferenceUtils;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

import keymapping.KeyMappingPolicy;

import app.receiver.ActionReceiver;

public class KPUKeyMappingService extends Service {

    /**
     * Set from KeyMappingPolicy.isPttPressEnabled() on each start command.
     */
    public boolean keyMappingEnabled = false;
    public final String tag = KPUKeyMappingService.class.getSimpleName();
    public IntentFilter intentFilter;
    public Handler handler;
    /**
     * Created with the service, started in onCreate, and set to null in onDestroy after quitting.
     */
    public HandlerThread handlerThread = new HandlerThread(tag);
    public boolean pttEnabled = false;
    public boolean topKeyEnabled = false;
    public volatile boolean stopped = false;

    public volatile boolean receiverRegistered = false;
    public String topLongPressKeyMapping = null;
    public String topPressKeyMapping = null;
    public String topPressKey = null;
    public String topLongPressKey = null;
    /**
     * Each group of package and intent fields is read only while its key is enabled; otherwise it
     * keeps the value from an earlier start, or null.
     */
    public String pttPackage = null, pttPressIntent = null, pttReleaseIntent = null;
    public String topPackage = null, topPressIntent = null, topReleaseIntent = null;
    public String sidePackage = null, sidePressIntent = null, sideReleaseIntent = null;
    /**
     * Built with the service so the same instance can be registered in onCreate and unregistered
     * in onDestroy.
     */
    public final ActionReceiver keyPressReceiver = new ActionReceiver(2, this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        KpuLog.logInfo(tag, "@onCreate", false);
        super.onCreate();
        // The thread must be started before getLooper(), which returns null for a thread that is
        // not running, and a Handler cannot be built on a null looper.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Registering here happens once per service instance, whereas onStartCommand may run many
        // times.
        registerBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        KpuLog.logInfo(tag, "@onDestroy", false);
        super.onDestroy();

        if (keyPressReceiver != null) {
            // Pairs with the registration in onCreate; unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            unregisterReceiver(keyPressReceiver);
        }

        if (handlerThread != null) {
            // quit() stops the looper and drops any messages still queued on it.
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * Runs for every start request and re-reads all settings, so a new start picks up changed
     * policy. With START_STICKY the system may recreate the service after killing it and call this
     * with a null intent, which reloads from stored preferences.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        KpuLog.logInfo(tag, "@onStartCommand", false);

        keyMappingEnabled = KeyMappingPolicy.isPttPressEnabled();
        pttEnabled = KeyMappingPolicy.isGenericPttEnabled();
        topKeyEnabled = KeyMappingPolicy.isTopKeyEnabled();

        if (pttEnabled) {
            pttPackage = PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "GENERIC_PTT_PACKAGE_KEY", null);
            pttPressIntent = PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "GENERIC_PTT_PRESS_INTENT_KEY", null);
            pttReleaseIntent = PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "GENERIC_PTT_RELEASE_INTENT_KEY", null);
        }

        if (topKeyEnabled) {
            topPackage = PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "GENERIC_TOP_PACKAGE_KEY", null);
            topPressIntent = PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "GENERIC_TOP_PRESS_INTENT_KEY", null);
            topReleaseIntent = PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "GENERIC_TOP_RELEASE_INTENT_KEY", null);
        }

        if (KeyMappingPolicy.isSideKeyEnabled()) {
            sidePackage = PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "GENERIC_SIDE_PACKAGE_KEY", null);
            sidePressIntent = PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "GENERIC_SIDE_PRESS_INTENT_KEY", null);
            sideReleaseIntent = PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "GENERIC_SIDE_RELEASE_INTENT_KEY", null);
        }

        topPressKeyMapping = KeyMappingPolicy.getPttLongPressKey();
        topLongPressKeyMapping = KeyMappingPolicy.getPttPressKey();
        // Read on every start, whatever the policy flags; each is null when nothing is stored
        // under its key.
        topLongPressKey = PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "TOP_LONG_PRESS_KEY", null);
        topPressKey = PreferenceUtils.getString("KeyMappingPreferences", Context.MODE_PRIVATE, "TOP_PRESS_KEY", null);

        // The stop action is checked after loading; stopSelf() leads to onDestroy, while this call
        // still returns START_STICKY.
        if (intent != null && intent.getAction() != null) {
            if ("com.samsung.android.knox.kpu.ACTION_STOP_SERVICE".equals(intent.getAction())) {
                stopSelf();
            }
        }
        return START_STICKY;
    }

    private void registerBroadcastReceiver() {
        KpuLog.logInfo(tag, "@registerBroadcastReceiver", false);
        // Create a new filter for the broadcast receiver
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.samsung.android.knox.intent.action.HARD_KEY_PRESS");
        intentFilter.addAction("com.samsung.android.knox.intent.action.HARD_KEY_REPORT");
        // RECEIVER_EXPORTED lets senders outside this app, such as the framework, deliver these
        // actions to the receiver.
        registerReceiver(keyPressReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Static, and takes the service only for its log tag. State 1 sets the key-down action and 2
     * the key-up action; any other value sends the intent with no action. The broadcast is limited
     * to the Teams package, and FLAG_INCLUDE_STOPPED_PACKAGES lets it reach that package even when
     * it is stopped.
     */
    static public void sendHardKeyBroadcast(KPUKeyMappingService thiz, Context ctx, final int state) {
        String label = "@handleMSTeamsPTTHardKeyPress" + state;
        KpuLog.logInfo(thiz.tag, label, false);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setPackage(MSTeams.APP_PACKAGE_NAME);
        broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        broadcastIntent.putExtra(MSTeams.EXTRA_KEY_PRESS_TIMESTAMP, System.currentTimeMillis());
        switch (state) {
            case 1: {
                broadcastIntent.setAction(MSTeams.ACTION_KEY_PRESS_DOWN);
                break;
            }
            case 2: {
                broadcastIntent.setAction(MSTeams.ACTION_KEY_PRESS_UP);
                break;
            }
            default:
                break;
        }
        ctx.getApplicationContext().sendBroadcast(broadcastIntent);
    }

    /**
     * The ApplicationPolicy comes from the plain instance when Knox is reported unsupported.
     * Otherwise a profile owner uses the parent instance and any other owner mode uses the plain
     * instance.
     */
    public void launchApplication(Context context, String componentName) {
        KpuLog.logInfo(tag, "@launchApplication", false);
        ApplicationPolicy mAppPolicy;

        if (!DeviceState.isKnoxSupported()) {
            mAppPolicy = EnterpriseDeviceManager.getInstance(context).getApplicationPolicy();
        } else {
            mAppPolicy = (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO) ? EnterpriseDeviceManager.getParentInstance(context).getApplicationPolicy() :
                    EnterpriseDeviceManager.getInstance(context).getApplicationPolicy();
        }
        try {
            boolean result;
            // A value like "com.example/.Main" becomes package "com.example" and activity ".Main",
            // and any part after a second slash is dropped. A value with no slash starts the
            // package with a null activity.
            if (componentName.contains("/")) {
                String component = componentName.split("/")[0];
                String activity = componentName.split("/")[1];
                result = mAppPolicy.startApp(component, activity);
            } else {
                result = mAppPolicy.startApp(componentName, null);
            }
            String value = result ? "application package is running on device" : "application " +
                    "package is not running on device";
            KpuLog.logInfo(tag, value, false);
        } catch (SecurityException e) {
            KpuLog.logInfo(tag, "SecurityException: " + e, false);
        }
    }

}
