// Stand-in for the Knox SDK's PeripheralManager: keeps the profile it is enabled with; start() calls the listener back with success.
package com.samsung.android.knox.ex.peripheral;

import android.content.Context;
import android.os.Bundle;

public class PeripheralManager {
    private static final PeripheralManager INSTANCE = new PeripheralManager();

    public volatile Bundle profile;

    public static PeripheralManager getInstance(Context context) {
        return INSTANCE;
    }

    public int enable(Bundle profile) {
        this.profile = profile;
        return 0;
    }

    public int disable() {
        profile = null;
        return 0;
    }

    public boolean isEnabled() {
        return profile != null;
    }

    public void start(PeripheralResultListener listener) {
        listener.onSuccess(new Bundle());
    }
}
