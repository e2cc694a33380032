/*
 * Builds the report screen's rows on a worker thread, as an AsyncTaskLoader does, by asking
 * ReportManager's single instance for its verbose report.
 */
package report;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.samsung.android.knox.kpu.agent.report.ReportManager;

import java.util.List;

/**
 * Loads the report screen's rows off the UI thread.
 */
public final class ReportLoader extends AsyncTaskLoader<List> {
    public ReportLoader(Context context) {
        super(context);
    }

    @Override
    public final List loadInBackground() {
        // The result goes back to the loader's callbacks on the UI thread.
        return ReportManager.getInstance().generateVerboseReportModelV2();
    }
}
