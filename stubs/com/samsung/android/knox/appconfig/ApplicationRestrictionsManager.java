// Stand-in for the Knox SDK's ApplicationRestrictionsManager: one instance per application; keeps the restrictions per package and user.
package com.samsung.android.knox.appconfig;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ApplicationRestrictionsManager {
    private static final Map<Context, ApplicationRestrictionsManager> INSTANCES = new WeakHashMap<>();

    private final Map<String, Bundle> restrictions = new HashMap<>();

    public static ApplicationRestrictionsManager getInstance(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        Context key = app != null ? app : context;
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(key, k -> new ApplicationRestrictionsManager());
        }
    }

    public synchronized Bundle getApplicationRestrictions(String packageName, int userId) {
        Bundle bundle = restrictions.get(packageName + "/" + userId);
        return bundle == null ? new Bundle() : new Bundle(bundle);
    }

    public synchronized Bundle setApplicationRestrictions(String packageName, Bundle settings, int userId) {
        restrictions.put(packageName + "/" + userId, settings == null ? null : new Bundle(settings));
        return new Bundle();
    }
}
