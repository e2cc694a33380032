// Stand-in for the Knox SDK's DeviceSecurityPolicy: keeps each value it is set to (in values, by setter name); calls succeed.
package com.samsung.android.knox.devicesecurity;

import android.content.ComponentName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DeviceSecurityPolicy {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    public boolean setExternalStorageEncryption(boolean enable) {
        values.put("setExternalStorageEncryption", enable);
        return true;
    }

    public void setRequireStorageCardEncryption(ComponentName admin, boolean require) {
        values.put("setRequireStorageCardEncryption", require);
    }
}
