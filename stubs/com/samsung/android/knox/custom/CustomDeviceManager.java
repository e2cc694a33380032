// Stand-in for the Knox SDK's CustomDeviceManager: one instance, the same managers each time.
package com.samsung.android.knox.custom;

import com.samsung.android.knox.dex.DexManager;

public class CustomDeviceManager {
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
