// Stand-in for the Knox SDK's RCPPolicy (cross-profile sharing): keeps each value it is set to (in values, by setter name); calls succeed.
package com.samsung.android.knox.container;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RCPPolicy {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    private boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    private boolean allowed(String key) {
        Object value = values.get(key);
        return value == null || (Boolean) value;
    }

    /**
     * No permission is checked and each setter returns true; the SDK's RCPPolicy throws
     * SecurityException when the caller lacks the Knox container permission.
     */
    public boolean allowMoveAppsToContainer(boolean allow) { return set("allowMoveAppsToContainer", allow); }
    public boolean allowMoveFilesToContainer(boolean allow) { return set("allowMoveFilesToContainer", allow); }
    public boolean allowMoveFilesToOwner(boolean allow) { return set("allowMoveFilesToOwner", allow); }
    public boolean allowShareClipboardDataToOwner(boolean allow) { return set("allowShareClipboardDataToOwner", allow); }
    public boolean isMoveFilesToContainerAllowed() { return allowed("allowMoveFilesToContainer"); }
    public boolean isMoveFilesToOwnerAllowed() { return allowed("allowMoveFilesToOwner"); }
    public boolean isShareClipboardDataToOwnerAllowed() { return allowed("allowShareClipboardDataToOwner"); }

    public boolean setAllowChangeDataSyncPolicy(List<String> appNames, String property, boolean allow) {
        for (String appName : appNames) {
            set("setAllowChangeDataSyncPolicy:" + appName + ":" + property, allow);
        }
        return true;
    }

    public boolean getAllowChangeDataSyncPolicy(String appName, String property) {
        return allowed("setAllowChangeDataSyncPolicy:" + appName + ":" + property);
    }
}
