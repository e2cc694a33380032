/*
 * Pushes one UI update to every callback in the UIManager's activities collection, either a
 * state's progress text or a toast message, picked by mode.
 */
package app.core;

import com.samsung.android.knox.kpu.agent.ui.UIManager;
import com.samsung.android.knox.kpu.agent.ui.UiCallback;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.util.Iterator;

// mode 15 = {show the state's progress text}, 14 = {show a toast}
public final class UpdateRunnable implements Runnable {
    public final int mode;
    public final UIManager manager;
    public final Object value;

    public UpdateRunnable(int mode, UIManager uIManager, Object value) {
        this.mode = mode;
        this.manager = uIManager;
        this.value = value;
    }

    public final void run() {
        Iterator activityIterator = this.manager.activities.iterator();
        switch (this.mode) {
            case 15:
                // The state text is computed once and then passed to every callback.
                String text = UIManager.getStateText((KPUConstants.KPU_STATE) this.value);
                while (activityIterator.hasNext()) {
                    ((UiCallback) activityIterator.next()).updateProgress(text);
                }
                return;
            // Any mode other than 15, not only 14, lands here and casts value to String, so a
            // non-String value throws ClassCastException.
            default:
                while (activityIterator.hasNext()) {
                    ((UiCallback) activityIterator.next()).showToast((String) this.value);
                }
                return;
        }
    }
}
