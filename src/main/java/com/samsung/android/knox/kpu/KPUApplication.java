/*
 * Initializes the app process. It sets up DeviceState, logs build and device facts, and
 * initializes the UI manager. Below API 28 it also registers the managed-config restrictions
 * receiver. It also supplies WorkManager's configuration through Configuration.Provider.
 */
package com.samsung.android.knox.kpu;

import android.app.Application;
import android.os.Build;
import android.os.UserHandle;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.policy.parser.ManagedConfigManager;
import com.samsung.android.knox.kpu.agent.ui.UIManager;

import androidx.work.Configuration;

public final class KPUApplication extends Application implements Configuration.Provider {

  @Override
  public void onCreate() {
    super.onCreate();

    try {
      final DeviceState deviceState = DeviceState.getInstance();
      // Initialization runs before any of the DeviceState getters logged below.
      deviceState.initialize(this);

      final int sdkVersion = Build.VERSION.SDK_INT;
      KpuLog.logInfo("KPUApplication", "Binary version : " + Build.VERSION.INCREMENTAL, true);
      KpuLog.logInfo("KPUApplication", "Android version : " + sdkVersion, true);
      KpuLog.logInfo("KPUApplication", "KNOX API LEVEL : " + DeviceState.getApiLevel(),
          true);
      KpuLog.logInfo("KPUApplication", "KPU Package Name : " + getPackageName(), true);
      KpuLog.logInfo("KPUApplication", "KPU Package Version : " + DeviceState.getAppVersion(),
          true);
      KpuLog.logInfo("KPUApplication", "My User ID : " + UserHandle.myUserId(), true);
      KpuLog.logInfo("KPUApplication", "Owner mode : " + DeviceState.getOwnerMode(), true);
      KpuLog.logInfo("KPUApplication", "Ship Binary : " + DeviceState.isKnoxSupported(), true);
      KpuLog.logInfo("KPUApplication", "Eng Binary : " + DeviceState.isLicenseActive(), true);
      KpuLog.logInfo("KPUApplication", "Build flavor : prod", true);
      KpuLog.logInfo("KPUApplication", "sPid : " + DeviceState.getProcessId(), true);
      KpuLog.logInfo("KPUApplication", "Model number : " + DeviceState.getDeviceModel(), true);
      KpuLog.logInfo("KPUApplication", "isWPCODMode ? " + DeviceState.isFlagISet(), true);

      UIManager.getInstance().init();

      // Only SDK levels below 28 register the dynamic receiver; 28 and above log instead.
      if (sdkVersion < Build.VERSION_CODES.P) {
        ManagedConfigManager.getInstance().registerRestrictionsReceiver();
      } else {
        KpuLog.info("KPUApplication",
            "Not registering dynamic receiver. Only for Android O(26) and below...");
      }

    } catch (Throwable e) {
      KpuLog.info("KPUApplication", "Can't extract information : " + e.getMessage());
    }
    KpuLog.info("KPUApplication", "######################## ONCREATE DONE ########################");
  }

  @Override
  public Configuration getWorkManagerConfiguration() {
    // A default Configuration is built. Because the class implements Configuration.Provider,
    // WorkManager takes its configuration from this method when initialized on demand.
    return new Configuration.Builder().build();
  }
}
