// Stand-in for the Knox SDK's ContainerConfigurationPolicy: keeps the filters and values it is given (in values, by setter name); calls succeed.
package com.samsung.android.knox.container;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContainerConfigurationPolicy {
    public static final int RES_TYPE_PERSONAL_MODE_NAME = 1;
    public static final int RES_TYPE_PROFILE_NAME = 2;
    public static final String CUSTOM_RESOURCE_LABEL = "label";

    public final List<IntentFilter> crossProfileIntentFilters = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    /**
     * Admin and flags are ignored and no permission is checked; the SDK class throws
     * SecurityException when the caller lacks the Knox container permission.
     */
    public boolean addCrossProfileIntentFilter(ComponentName admin, IntentFilter filter, int flags) {
        crossProfileIntentFilters.add(filter);
        return true;
    }

    public int setCustomResource(int type, Bundle data) {
        values.put("setCustomResource" + type, data);
        return 0;
    }

    public boolean enableBluetooth(boolean enable, Bundle data) {
        values.put("enableBluetooth", enable);
        return true;
    }

    public boolean isBluetoothEnabled() {
        Object value = values.get("enableBluetooth");
        return value == null || (Boolean) value;
    }
}
