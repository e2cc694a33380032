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
    public final List<IntentFilter> crossProfileIntentFilters = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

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
