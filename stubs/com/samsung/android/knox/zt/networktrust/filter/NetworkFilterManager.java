// Stand-in for the Knox SDK's NetworkFilterManager: keeps the registered filter packages; calls succeed (0).
package com.samsung.android.knox.zt.networktrust.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NetworkFilterManager {
    private final Map<String, String> registered = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * The config argument is ignored; only the signature is stored.
     */
    public int registerNetworkFilter(String packageName, String signature, String config) {
        registered.put(packageName, signature);
        return 0;
    }

    public int unregisterNetworkFilter(String packageName) {
        registered.remove(packageName);
        return 0;
    }

    public List<String> getRegisteredPackageList() {
        synchronized (registered) {
            return new ArrayList<>(registered.keySet());
        }
    }
}
