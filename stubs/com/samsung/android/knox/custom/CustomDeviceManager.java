// Stand-in for the Knox SDK's CustomDeviceManager: one instance, the same managers each time.
package com.samsung.android.knox.custom;

import com.samsung.android.knox.dex.DexManager;

public class CustomDeviceManager {
    public static final int OFF = 0;
    public static final int ON = 1;
    public static final int SETTINGS_WIFI = 1;
    public static final int SETTINGS_BLUETOOTH = 2;
    public static final int SETTINGS_FLIGHT_MODE = 4;
    public static final int SETTINGS_DEVELOPER = 8;
    public static final int SETTINGS_LANGUAGE = 16;
    public static final int SETTINGS_BACKUP_RESET = 32;
    public static final int SETTINGS_LOCKSCREEN = 64;

    private static final CustomDeviceManager INSTANCE = new CustomDeviceManager();

    private final DexManager dexManager = new DexManager();
    private final SettingsManager settingsManager = new SettingsManager();
    private final SystemManager systemManager = new SystemManager();

    public static CustomDeviceManager getInstance() {
        return INSTANCE;
    }

    public DexManager getDexManager() {
        return dexManager;
    }

    public SettingsManager getSettingsManager() {
        return settingsManager;
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }
}
