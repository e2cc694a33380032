/*
 * Shows the report screen's rows, one per ReportItem, each with the item's title and message.
 * onCreateViewHolder inflates report_item and RowHolder finds its two text views once, so
 * onBindViewHolder only fills them in. Rows come from the public reports list, which starts empty.
 */
package report;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.knox.kpu.R;

import java.util.ArrayList;
import java.util.List;

import model.ReportItem;

/**
 * One row per ReportItem: the policy's title and its report message.
 */
public final class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.RowHolder> {
    /**
     * The list is read only at bind and count time, so whoever fills it decides what shows; each
     * element is cast to ReportItem when bound.
     */
    public List reports = new ArrayList();

    public static final class RowHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView message;

        public RowHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.report_title);
            this.message = (TextView) view.findViewById(R.id.report_message);
        }
    }

    @Override
    public final RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets the RecyclerView attach the row itself, while the parent still
        // supplies the layout parameters.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.report_item, parent, false));
    }

    @Override
    public final void onBindViewHolder(RowHolder holder, int position) {
        ReportItem item = (ReportItem) this.reports.get(position);
        holder.title.setText(item.title);
        holder.message.setText(item.message);
    }

    @Override
    public final int getItemCount() {
        return this.reports.size();
    }
}
