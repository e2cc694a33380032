package preferences;

import app.kpu.util.DeviceState;

/**
 * Reads preferences kept in device-protected storage, so they can be read before the user unlocks
 * the device.
 */
public final class PreferenceUtils {

    public static String getString(String name, int mode, String key, String defValue) {
        return DeviceState.getContext().createDeviceProtectedStorageContext().getSharedPreferences(name, mode).getString(key, defValue);
    }
}
