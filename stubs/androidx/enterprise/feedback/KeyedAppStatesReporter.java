// Stand-in for androidx.enterprise.feedback's KeyedAppStatesReporter: keeps what the console would hold (latest state per key) in SENT_STATES.
package androidx.enterprise.feedback;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class KeyedAppStatesReporter {
    public static final Map<String, KeyedAppState> SENT_STATES = Collections.synchronizedMap(new LinkedHashMap<>());

    private KeyedAppStatesReporter() {
    }

    public static KeyedAppStatesReporter create(Context context) {
        return new KeyedAppStatesReporter();
    }

    /**
     * Stores the states and reports success at once, while the library passes them on to the
     * device's management apps.
     */
    public void setStatesImmediate(Collection<KeyedAppState> states, KeyedAppStatesCallback callback) {
        for (KeyedAppState state : states) {
            SENT_STATES.put(state.getKey(), state);
        }
        if (callback != null) {
            callback.onResult(KeyedAppStatesCallback.STATUS_SUCCESS, null);
        }
    }
}
