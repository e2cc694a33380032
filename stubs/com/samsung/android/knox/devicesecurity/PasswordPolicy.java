// Stand-in for the Knox SDK's PasswordPolicy: keeps each value it is set to (in values, by setter name); calls succeed.
package com.samsung.android.knox.devicesecurity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PasswordPolicy {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    private boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public boolean enforcePwdChange() { return set("enforcePwdChange", true); }
    public boolean setMaximumCharacterSequenceLength(int length) { return set("setMaximumCharacterSequenceLength", length); }
    public boolean setMaximumFailedPasswordsForDeviceDisable(int count) { return set("setMaximumFailedPasswordsForDeviceDisable", count); }
    public boolean setMaximumNumericSequenceLength(int length) { return set("setMaximumNumericSequenceLength", length); }
    public boolean setMultifactorAuthenticationEnabled(boolean enable) { return set("setMultifactorAuthenticationEnabled", enable); }
    public boolean setPasswordChangeTimeout(int timeout) { return set("setPasswordChangeTimeout", timeout); }
    public boolean setPasswordVisibilityEnabled(boolean enable) { return set("setPasswordVisibilityEnabled", enable); }
    public boolean setBiometricAuthenticationEnabled(int type, boolean enable) { return set("setBiometricAuthenticationEnabled" + type, enable); }

    public boolean isBiometricAuthenticationEnabled(int type) {
        Object value = values.get("setBiometricAuthenticationEnabled" + type);
        // A biometric type that was never set reads as enabled here, while Knox reports the policy
        // actually in force on the device.
        return value == null || (Boolean) value;
    }

    public boolean isMultifactorAuthenticationEnabled() {
        return Boolean.TRUE.equals(values.get("setMultifactorAuthenticationEnabled"));
    }
}
