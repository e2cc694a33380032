// Stand-in for Samsung's SemPersonaManager ("persona" service): no Knox containers.
package com.samsung.android.knox;

import java.util.ArrayList;
import java.util.List;

public class SemPersonaManager {
    public static boolean isSecureFolderId(int userId) {
        return false;
    }

    public int getCurrentContainerType() {
        return 0;
    }

    public List<Integer> getKnoxIds(boolean running) {
        return new ArrayList<>();
    }
}
