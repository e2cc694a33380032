/*
 * Keeps the auto-shutdown part of the battery optimization policy running as a sticky service.
 * Each start intent carries a shutdown event. OPEN turns shutdown on and stores the idle timeout.
 * CLOSE turns it off, cancels pending shutdown alarms, disables ShutdownReceiver and stops the
 * service. BOOT_UP_RESTART reloads the saved state. The state is kept both in fields and in
 * device-protected preferences, which can be read before the user unlocks the device, so a restart
 * with a null intent can restore it. While running, the service registers a
 * PolicyBroadcastReceiver built with this service for screen off, screen on and user present
 * broadcasts.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.samsung.android.knox.kpu.agent.policy.model.device.BatteryOptimizationPolicy;

import app.battery.BatteryOptimizationPolicyMDMUtils;
import certificate.PolicyBroadcastReceiver;
import app.kpu.util2.KnoxUtils;
import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

public class KPUBatteryOptimizationService extends Service {

  /**
   * Filled in registerBroadcastReceiver with the three screen-related actions.
   */
  public final IntentFilter     intentFilter     = new IntentFilter();
  /**
   * Created in onCreate.
   */
  public ShutdownReceiver       shutdownReceiver = null;
  /**
   * Idle timeout in seconds; it stays at 600 until a start intent or the saved preference replaces
   * it.
   */
  public int                    timeoutSeconds   = 600;
  /**
   * In-memory copy of SHUT_DOWN_ENABLE_KEY for this service instance.
   */
  public boolean                shutdownEnabled  = false;

  /**
   * Constructed with the value 2 and this service; registered from onCreate and unregistered in
   * onDestroy.
   */
  public final PolicyBroadcastReceiver screenReceiver = new PolicyBroadcastReceiver(
      2, this);

  @Override
  public IBinder onBind(Intent intent) {
    // Returns no binder; callers control the service with start intents.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    KpuLog.logInfo((KPUBatteryOptimizationService.class.getSimpleName()), "@onStartCommand", false);
    if (intent != null && intent.getAction() != null && intent.getAction().equals("com.samsung.android.knox.kpu.ACTION_START_SERVICE")) {
      // A missing event extra falls back to CLOSE_SHUT_DOWN, so a start intent without it turns
      // shutdown off.
      BatteryOptimizationPolicy.ShutdownEvent shutdownEvent = (BatteryOptimizationPolicy.ShutdownEvent) intent.getSerializableExtra("KEY_KPU_EVENT_EXTRA");
      if (shutdownEvent == null) {
        shutdownEvent = BatteryOptimizationPolicy.ShutdownEvent.CLOSE_SHUT_DOWN;
      }
      // Read for every start intent but used only by OPEN_SHUT_DOWN; the default is 600 seconds.
      final int timeout = intent.getIntExtra("KEY_KPU_PARAM_EXTRA", 600);

      switch (shutdownEvent) {
        case OPEN_SHUT_DOWN:
          KpuLog.logInfo((KPUBatteryOptimizationService.class.getSimpleName()), "@onStartCommand -> OPEN_SHUT_DOWN", false);
          // The enable flag and the timeout go to the same preferences file through two separate
          // editors, each applied on its own.
          shutdownEnabled = true;
          SharedPreferences.Editor enabledEditor = DeviceState.getContext().createDeviceProtectedStorageContext()
              .getSharedPreferences("BatteryOptimizationPreferences", Context.MODE_PRIVATE).edit();
          enabledEditor.putBoolean("SHUT_DOWN_ENABLE_KEY", true);
          enabledEditor.apply();
          timeoutSeconds = timeout;
          SharedPreferences.Editor lengthEditor = DeviceState.getContext().createDeviceProtectedStorageContext()
              .getSharedPreferences("BatteryOptimizationPreferences", Context.MODE_PRIVATE).edit();
          lengthEditor.putInt("SHUT_DOWN_TIME_LENGTH_KEY", timeout);
          lengthEditor.apply();
          // Turning on the ShutdownReceiver component lets its alarm broadcasts be delivered;
          // CLOSE turns it off again.
          KnoxUtils.setComponentEnabled(ShutdownReceiver.class, true);
          break;

        case CLOSE_SHUT_DOWN:
          KpuLog.logInfo((KPUBatteryOptimizationService.class.getSimpleName()), "@onStartCommand -> CLOSE_SHUT_DOWN", false);
          shutdownEnabled = false;
          SharedPreferences.Editor disabledEditor = DeviceState.getContext().createDeviceProtectedStorageContext()
              .getSharedPreferences("BatteryOptimizationPreferences", Context.MODE_PRIVATE).edit();
          disabledEditor.putBoolean("SHUT_DOWN_ENABLE_KEY", false);
          disabledEditor.apply();
          // Pending alarms are cancelled before the receiver is turned off and the service stops,
          // so no shutdown fires after the policy is closed.
          stopIdleTimer();
          KnoxUtils.setComponentEnabled(ShutdownReceiver.class, false);
          // onDestroy follows and unregisters the screen receiver.
          stopSelf();
          break;

        case BOOT_UP_RESTART:
          KpuLog.logInfo((KPUBatteryOptimizationService.class.getSimpleName()), "@onStartCommand -> BOOT_UP_RESTART revert", false);
          // Restores both fields from storage without writing them back. After a reboot with 300
          // saved, the field becomes 300; if the key is missing, it becomes 600.
          shutdownEnabled = BatteryOptimizationPolicyMDMUtils.isShutdownEnabled();
          timeoutSeconds = DeviceState.getContext().createDeviceProtectedStorageContext()
              .getSharedPreferences("BatteryOptimizationPreferences", Context.MODE_PRIVATE)
              .getInt("SHUT_DOWN_TIME_LENGTH_KEY", 600);
          break;
      }
    }
    // The system passes a null intent when it recreates a START_STICKY service after killing it;
    // this case does the same restore as BOOT_UP_RESTART.
    if (intent == null) {
      //handle service recovery case
      KpuLog.logInfo((KPUBatteryOptimizationService.class.getSimpleName()), "onStartCommand : intent == null handle service recovery case", false);
      shutdownEnabled = BatteryOptimizationPolicyMDMUtils.isShutdownEnabled();
      timeoutSeconds = DeviceState.getContext().createDeviceProtectedStorageContext()
          .getSharedPreferences("BatteryOptimizationPreferences", Context.MODE_PRIVATE)
          .getInt("SHUT_DOWN_TIME_LENGTH_KEY", 600);
    }
    // START_STICKY asks the system to recreate the service after it is killed, which leads to the
    // null-intent branch above.
    return START_STICKY;
  }

  @Override
  public void onCreate() {
    KpuLog.logInfo((KPUBatteryOptimizationService.class.getSimpleName()), "@onCreate", false);
    super.onCreate();
    // registerBroadcastReceiver also cancels both shutdown alarms, so a newly created service
    // starts with no timer pending.
    shutdownReceiver = new ShutdownReceiver();
    registerBroadcastReceiver();
    // onCreate runs before any start intent is handled, so this always logs the field default of
    // 600.
    KpuLog.logInfo(
        KPUBatteryOptimizationService.class.getSimpleName(),
        "The default idle Timer length is: " + timeoutSeconds + " seconds", false);

  }

  @Override
  public void onDestroy() {
    KpuLog.logInfo((KPUBatteryOptimizationService.class.getSimpleName()), "@onDestroy", false);
    super.onDestroy();
    if (screenReceiver != null) {
      unregisterReceiver(screenReceiver);
    }

  }

  private void registerBroadcastReceiver() {
    KpuLog.logInfo(
        (KPUBatteryOptimizationService.class.getSimpleName()), "@registerBroadcastReceiver", false);
    // Cancel any pending shutdown alarms before listening for screen events
    stopIdleTimer();
    // Screen off, user present and screen on broadcasts all go to screenReceiver.
    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    intentFilter.addAction(Intent.ACTION_USER_PRESENT);
    intentFilter.addAction(Intent.ACTION_SCREEN_ON);
    registerReceiver(screenReceiver, intentFilter);
  }

  public final void stopIdleTimer() {
    KpuLog.logInfo(KPUBatteryOptimizationService.class.getSimpleName(), "@stopIdleTimer", false);
    KpuLog.logInfo("ShutdownReceiver", "cancel timer intent", false);
    // PendingIntent matching ignores extras, so this intent without extras still matches the one
    // scheduleShutdown builds with extras.
    Intent intent = new Intent(this, ShutdownReceiver.class);
    // Request code 192874 is the one scheduleShutdown uses; 192873 covers a second alarm with the
    // same target, and cancelling both clears whichever is pending.
    PendingIntent idleTimerIntent = PendingIntent.getBroadcast(this, 192874, intent,
                                                               PendingIntent.FLAG_IMMUTABLE |
                                                               PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent lockTimerIntent = PendingIntent.getBroadcast(this, 192873, intent,
                                                               PendingIntent.FLAG_IMMUTABLE |
                                                               PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    // Cancelling a PendingIntent that has no alarm set does nothing.
    alarmManager.cancel(idleTimerIntent);
    alarmManager.cancel(lockTimerIntent);

  }
}
