// Stand-in for the Knox SDK's BasePasswordPolicy: keeps each value it is set to (in values, by setter name).
package com.samsung.android.knox.container;

import android.content.ComponentName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BasePasswordPolicy {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    /**
     * The admin argument is ignored, so all admins share one value per setter; the SDK's methods
     * act for the given admin.
     */
    public void setKeyguardDisabledFeatures(ComponentName admin, int features) { values.put("setKeyguardDisabledFeatures", features); }
    public void setMaximumFailedPasswordsForWipe(ComponentName admin, int count) { values.put("setMaximumFailedPasswordsForWipe", count); }
    public void setMaximumTimeToLock(ComponentName admin, long timeMs) { values.put("setMaximumTimeToLock", timeMs); }
    public void setPasswordMinimumLength(ComponentName admin, int length) { values.put("setPasswordMinimumLength", length); }
    public void setPasswordQuality(ComponentName admin, int quality) { values.put("setPasswordQuality", quality); }

    public int getPasswordQuality(ComponentName admin) {
        Object value = values.get("setPasswordQuality");
        return value == null ? 0 : (Integer) value;
    }

    public int getPasswordMinimumLength(ComponentName admin) {
        Object value = values.get("setPasswordMinimumLength");
        return value == null ? 0 : (Integer) value;
    }
}
