// Stand-in for the Knox SDK's ProfilePolicy: keeps each restriction it is set to (default off); calls succeed.
package com.samsung.android.knox.profile;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ProfilePolicy {
    public final Map<String, Boolean> restrictions = Collections.synchronizedMap(new HashMap<>());

    public boolean setRestriction(String restriction, boolean enable) {
        restrictions.put(restriction, enable);
        return true;
    }

    public boolean getRestriction(String restriction) {
        return Boolean.TRUE.equals(restrictions.get(restriction));
    }
}
