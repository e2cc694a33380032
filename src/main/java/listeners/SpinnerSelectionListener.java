/*
 * Passes spinner selections to the report activity held as target: the chosen position becomes its
 * current item, then the fragment for that position is refreshed.
 */
package listeners;

import android.view.View;
import android.widget.AdapterView;

import com.samsung.android.knox.kpu.agent.ui.KPUReportActivity;

/**
 * Kind 2: the report screen's spinner; the selected entry picks the fragment shown.
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object target;

    public SpinnerSelectionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any target other than a KPUReportActivity throws ClassCastException here.
        KPUReportActivity activity = (KPUReportActivity) this.target;
        activity.currentItem = position;
        activity.refreshFragment(position);
    }

    /**
     * Losing the selection leaves the current item and fragment as they are.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
