package callbacks;

import com.samsung.android.knox.kpu.agent.ui.KPUReportActivity;

import io.reactivex.functions.Consumer;

/**
 * Kind 15: the report screen's subscriber to UpdateReportEvent. Events come on the poster's
 * thread, so the shown fragment is rebuilt on the UI thread.
 */
public final class CallbackAdapter implements Consumer<Object> {
    public final int kind;
    public final Object target;

    public CallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object event) {
        KPUReportActivity activity = (KPUReportActivity) this.target;
        activity.runOnUiThread(() -> activity.refreshFragment(activity.currentItem));
    }
}
