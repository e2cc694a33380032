/*
 * Sets and handles the alarm that powers the device off after an idle period. scheduleShutdown
 * sets an exact alarm that may fire while the device is idle. After the given number of seconds,
 * it delivers an intent marked "normal" back to this receiver. When a "delay" intent arrives, the
 * receiver only sets that alarm, using the timeout carried in the intent. Any other intent makes
 * it hold a partial wake lock and ask the system manager to power off.
 */
package com.samsung.android.knox.kpu.agent.policy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.samsung.android.knox.custom.CustomDeviceManager;

import java.util.Calendar;

import app.kpu.util.KpuLog;

public class ShutdownReceiver extends BroadcastReceiver {

  /**
   * The alarm time is the wall-clock time now plus timeout seconds: timeout 600 at 10:00:00 fires
   * at 10:10:00, and RTC_WAKEUP wakes the device for it.
   */
  static public void scheduleShutdown(Context context, int timeout) {
    KpuLog.logInfo("ShutdownReceiver", "set timer intent", false);
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.SECOND, timeout);
    Intent intent = new Intent(context, ShutdownReceiver.class);
    intent.putExtra("intentType", "normal");
    intent.putExtra("timeout", 0);

    // With request code 192874 and FLAG_UPDATE_CURRENT, a new schedule replaces any pending alarm
    // of that code instead of adding another; stopIdleTimer cancels with the same code.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 192874,
                                                             intent, PendingIntent.FLAG_IMMUTABLE |
                                                                     PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.setExactAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP,
        cal.getTimeInMillis(),
        pendingIntent);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    KpuLog.logInfo("ShutdownReceiver", "@ShutdownReceiver -> onReceive", false);
    PowerManager.WakeLock wakeLock = null;
    // A missing intentType is treated as the shutdown case, not the delay case.
    if ("delay".equals(intent.getStringExtra("intentType"))) {
      KpuLog.logInfo("ShutdownReceiver", "Lockscreen timeout completed, now starting idle timer", false);
      KpuLog.logInfo(
          "ShutdownReceiver",
          "get timeout value " + intent.getIntExtra("timeout", 600), false);
      // Uses 600 seconds when the delay intent carries no timeout.
      scheduleShutdown(context, intent.getIntExtra("timeout", 600));
    } else {
      PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if (pManager != null) {
        wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KPU:ShutdownReceiver");
        // The 5000 ms timeout releases the lock on its own even if the release below is never
        // reached.
        wakeLock.acquire(5000L);
      }

      KpuLog.logInfo("ShutdownReceiver", "idle timer ends now, calling shutdown", false);
      try {
        // A SecurityException is logged as a warning, and the receiver then returns normally.
        CustomDeviceManager.getInstance().getSystemManager().powerOff();
      } catch (SecurityException e) {
        Log.w(KpuLog.TAG + "ShutdownReceiver", "SecurityException:" + e);
      }
      // Null when no PowerManager was available.
      if (wakeLock != null) {
        wakeLock.release();
      }
    }
  }

}
