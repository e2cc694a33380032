// Stand-in for Samsung's SemIrisManager: a device without iris hardware.
package com.samsung.android.bio.iris;

import android.content.Context;

public class SemIrisManager {
    private static final SemIrisManager INSTANCE = new SemIrisManager();

    public static SemIrisManager getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isHardwareDetected() {
        return false;
    }
}
