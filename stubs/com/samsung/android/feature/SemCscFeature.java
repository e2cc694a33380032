// Stand-in for Samsung's CSC (carrier) features: each feature key is read as a system property (default as given / "").
package com.samsung.android.feature;

import android.os.SystemProperties;

public class SemCscFeature {
    private static final SemCscFeature INSTANCE = new SemCscFeature();

    public static SemCscFeature getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }

    public String getString(String key) {
        return SystemProperties.get(key, "");
    }
}
