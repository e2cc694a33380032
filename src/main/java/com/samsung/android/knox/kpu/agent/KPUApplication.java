/*
 * Records device and package facts into static fields when the process is created, and starts the
 * state machine. Other classes read these values through the static getters, so they hold their
 * defaults until onCreate runs: ownerMode is UNKNOWN, the booleans are false, the numbers are 0
 * and the strings are null. Every step after instance is set runs inside one try block that
 * catches Throwable. If any step fails, the later fields keep their defaults, the state machine
 * may stay unstarted, and only the message is logged.
 */
package com.samsung.android.knox.kpu.agent;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;
import android.os.SemSystemProperties;
import android.os.UserHandle;

import com.samsung.android.knox.EnterpriseDeviceManager;

import lib.agent.base.common.engine.core.AppLogger;
import lib.agent.base.common.engine.core.KpuController;
import lib.agent.base.common.engine.core.profile.ProfileState;
import lib.agent.base.common.engine.core.state.KpuStateMachine;
import lib.agent.base.common.engine.util.DeviceChecks;

public final class KPUApplication extends Application {

    // Application instance
    public static KPUApplication instance;
    // current UEM owner mode
    public static KPUConstants.OWNER_MODE ownerMode = KPUConstants.OWNER_MODE.UNKNOWN;

    public static int pid;
    public static String packageVersion;
    public static boolean engBinary;
    public static boolean shipBinary;
    public static boolean wpcodMode;
    public static boolean containerReady;

    public static String model;
    public static int knoxApiLevel;

    // Retrieves app context
    public static synchronized Context getAppContext() {
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }
    public static int getKnoxApiLevel() { return knoxApiLevel; }
    public static String getModel() { return model; }
    public static KPUConstants.OWNER_MODE getOwnerMode() {
        return ownerMode;
    }
    public static int getPid() {return pid; }
    public static String getPackageVersion() { return packageVersion; }
    public static boolean isEngBinary() { return engBinary; }
    public static boolean isShipBinary() { return shipBinary; }
    public static boolean isContainerReady() { return containerReady; }
    public static boolean isWpcodMode() { return wpcodMode; }
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            // Detection runs first, so if it throws, ownerMode stays UNKNOWN and every field after
            // it keeps its default.
            ownerMode = KpuController.detectOwnerMode(this);
            int sdkVersion = Build.VERSION.SDK_INT;

            AppLogger.debug("KPUApplication", "Android version : " + sdkVersion);
            knoxApiLevel = EnterpriseDeviceManager.getAPILevel();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // Android allows versionName to be null when the manifest omits it.
            packageVersion = packageInfo.versionName;
            AppLogger.debug("KPUApplication",
                    "KNOX API LEVEL : " + knoxApiLevel);
            AppLogger.debug("KPUApplication",
                    "KPU Package Name : " + this.getPackageName());
            AppLogger.debug("KPUApplication",
                    "KPU Package Version : " + packageVersion);
            AppLogger.debug("KPUApplication",
                    "My User ID : " + UserHandle.semGetMyUserId());
            AppLogger.debug("KPUApplication",
                    "Owner mode : " + ownerMode);
            shipBinary = DeviceChecks.checkShipBinary();
            AppLogger.debug("KPUApplication", "Ship Binary : " + shipBinary);
            engBinary = DeviceChecks.checkEngBinary();
            AppLogger.debug("KPUApplication", "Eng Binary : " + engBinary);
            AppLogger.debug("KPUApplication", "Build flavor : prod");
            pid = Process.myPid();
            AppLogger.debug("KPUApplication", "sPid : " + pid);
            // "Unknown" is used when the system property is not set.
            model = SemSystemProperties.get("ro.product.model", "Unknown");
            AppLogger.debug("KPUApplication", "Model number : " + model);
            // Both checks take the application context, not this instance.
            containerReady = (DeviceChecks.checkContainerReady(getApplicationContext()));
            wpcodMode = (DeviceChecks.checkWpcodMode(getApplicationContext()));
            AppLogger.debug("KPUApplication", "isWPCODMode ? " + wpcodMode);
            // init state machine
            KpuStateMachine.getInstance().start();
            // P is API 28, so the receiver is registered only on API levels up to 27.
            if(sdkVersion < Build.VERSION_CODES.P) {
                // register dynamic broadcast receivers
                ProfileState.getInstance().registerDynamicReceiver();
            } else {
                AppLogger.debug("KPUApplication", "Not registering dynamic receiver. Only for Android O(26) and below...");
            }
        } catch (Throwable e) {
            AppLogger.debug("KPUApplication", "Can't extract information : " + e.getMessage());
        }
        AppLogger.debug("KPUApplication", "######################## ONCREATE DONE ########################");
    }
}
