// Stand-in for the Knox SDK's BootBanner: keeps the banner state and text it is set to; calls succeed.
package com.samsung.android.knox.lockscreen;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BootBanner {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    public boolean enableRebootBanner(boolean enable) {
        return enableRebootBanner(enable, null);
    }

    public boolean enableRebootBanner(boolean enable, String bannerText) {
        values.put("enableRebootBanner", enable);
        values.put("bannerText", bannerText);
        return true;
    }
}
