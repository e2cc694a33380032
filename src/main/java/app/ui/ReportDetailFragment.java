/*
 * Fragment that lists reports in a vertical RecyclerView. onCreateView builds the list with an
 * empty ReportAdapter, onActivityCreated starts loader 0, and the ReportLoader loads in the
 * background. onLoadFinished then hands the resulting list to the adapter and redraws it. Results
 * reach the screen only if the view, and with it the adapter, exists when they arrive.
 */
package app.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.samsung.android.knox.kpu.R;

import app.kpu.util.KpuLog;

import java.util.List;

import report.ReportAdapter;
import report.ReportLoader;

public final class ReportDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    public ReportAdapter adapter;
    /**
     * Null when the no-argument constructor is used, as on framework re-creation; both users of
     * this field then fall back to getActivity().
     */
    public final Context context;

    public ReportDetailFragment() {
        this.context = null;
    }

    public ReportDetailFragment(Context context) {
        this.context = context;
    }

    @Override // android.app.Fragment
    public void onActivityCreated(Bundle bundle) {
        KpuLog.logDebug("ReportDetailFragment", "onActivityCreated()", false);
        super.onActivityCreated(bundle);
        // This runs after onCreateView, so the adapter already exists. initLoader reuses an
        // existing loader with id 0 instead of starting a second one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override // android.app.LoaderManager.LoaderCallbacks
    public void onLoaderReset(Loader loader) {
    }

    @Override // android.app.Fragment
    public void onCreate(Bundle bundle) {
        KpuLog.logDebug("ReportDetailFragment", "onCreate()", false);
        super.onCreate(bundle);
    }

    @Override // android.app.LoaderManager.LoaderCallbacks
    public Loader onCreateLoader(int id, Bundle bundle) {
        ReportLoader reportLoader = new ReportLoader(this.context != null ? this.context : getActivity());
        // forceLoad starts the background load at once instead of waiting for content to be
        // reported as changed.
        reportLoader.forceLoad();
        return reportLoader;
    }

    @Override // android.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        KpuLog.logDebug("ReportDetailFragment", "onCreateView()", false);
        View inflate = layoutInflater.inflate(R.layout.fragment_recyclerview, viewGroup, false);
        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context != null ? this.context : getActivity());
        // Orientation 1 is vertical.
        linearLayoutManager.setOrientation(1);
        // reset the pending scroll position to the top of the list
        linearLayoutManager.scrollToPosition(0);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Tells the RecyclerView that changes to the adapter's contents do not change its own
        // size.
        recyclerView.setHasFixedSize(true);
        this.adapter = new ReportAdapter();
        recyclerView.setAdapter(this.adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        return inflate;
    }

    @Override // android.app.Fragment
    public void onDestroy() {
        KpuLog.logInfo("ReportDetailFragment", "@onDestroy", false);
        super.onDestroy();
    }

    @Override // android.app.LoaderManager.LoaderCallbacks
    public void onLoadFinished(Loader loader, Object obj) {
        // The loader's result is cast to a List of reports. If the adapter has not been created
        // yet, the result is dropped; otherwise it replaces the adapter's whole list.
        List list = (List) obj;
        ReportAdapter reportAdapter = this.adapter;
        if (reportAdapter != null) {
            reportAdapter.reports = list;
            reportAdapter.notifyDataSetChanged();
        }
    }
}
