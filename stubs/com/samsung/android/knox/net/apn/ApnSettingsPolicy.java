// Stand-in for the Knox SDK's ApnSettingsPolicy: keeps the APNs it creates (by id) and the preferred APN id; calls succeed.
package com.samsung.android.knox.net.apn;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApnSettingsPolicy {
    public final Map<Long, ApnSettings> apns = Collections.synchronizedMap(new LinkedHashMap<>());
    public long preferredApnId = -1;
    private long nextId = 1;

    public synchronized long createApnSettings(ApnSettings settings) {
        settings.id = nextId++;
        apns.put(settings.id, settings);
        return settings.id;
    }

    public boolean deleteApn(long apnId) {
        apns.remove(apnId);
        if (preferredApnId == apnId) {
            preferredApnId = -1;
        }
        return true;
    }

    public boolean setPreferredApn(long apnId) {
        preferredApnId = apnId;
        return true;
    }
}
