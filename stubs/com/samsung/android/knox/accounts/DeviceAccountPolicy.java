// Stand-in for the Knox SDK's DeviceAccountPolicy: keeps the account addition deny (black) and allow (white) lists per
// account type; calls succeed.
package com.samsung.android.knox.accounts;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceAccountPolicy {
    public final Map<String, Set<String>> additionBlackLists = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, Set<String>> additionWhiteLists = Collections.synchronizedMap(new HashMap<>());

    /**
     * Each method here returns true without any permission check, while the Knox calls throw
     * SecurityException when the caller lacks the required permission.
     */
    public boolean addAccountsToAdditionBlackList(String type, List<String> accounts) {
        additionBlackLists.computeIfAbsent(type, key -> new LinkedHashSet<>()).addAll(accounts);
        return true;
    }

    public boolean clearAccountsFromAdditionBlackList(String type) {
        additionBlackLists.remove(type);
        return true;
    }

    public boolean addAccountsToAdditionWhiteList(String type, List<String> accounts) {
        additionWhiteLists.computeIfAbsent(type, key -> new LinkedHashSet<>()).addAll(accounts);
        return true;
    }

    public boolean clearAccountsFromAdditionWhiteList(String type) {
        additionWhiteLists.remove(type);
        return true;
    }
}
