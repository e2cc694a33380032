// Stand-in for Samsung's floating features: each feature key is read as a system property (default false / "").
package com.samsung.android.feature;

import android.os.SystemProperties;

public class SemFloatingFeature {
    private static final SemFloatingFeature INSTANCE = new SemFloatingFeature();

    public static SemFloatingFeature getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String key) {
        return SystemProperties.getBoolean(key, false);
    }

    public String getString(String key) {
        return SystemProperties.get(key, "");
    }
}
