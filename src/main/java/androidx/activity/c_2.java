package androidx.activity;

import android.view.View;

import com.google.gson.JsonParseException;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.report.Report;
import com.samsung.android.knox.kpu.agent.ui.KPUStartActivity;

import java.text.DateFormat;
import java.util.Date;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util2.GsonProvider;
import app.kpu.util2.KnoxUtils;
import app.license.LicenseManager;

/**
 * The app's merged Runnable: the case number picks the task, target is the object it runs on.
 */
public final class c_2 implements Runnable {
    public final int kind;
    public final Object target;

    public c_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 14: {
                // Checks again for the stored licence activation response of the ongoing key.
                LicenseManager licenseManager = (LicenseManager) target;
                licenseManager.handleActivationResponse(licenseManager.licenseKey);
                return;
            }
            case 15: {
                // Start screen refresh: the stored report and profile are read off the UI thread,
                // the views are set on it. Without a stored report the details stay hidden.
                KPUStartActivity activity = (KPUStartActivity) target;
                Report report = null;
                String reportJson = PolicyPreferences.getInstance().getReport();
                if (reportJson != null) {
                    try {
                        report = GsonProvider.gson.fromJson(reportJson, Report.class);
                    } catch (JsonParseException e) {
                        KpuLog.logError(activity.tag, e.getMessage());
                    }
                }
                String profileName = PolicyPreferences.getInstance().preferences.getString("PROFILE_NAME_KEY", null);
                String packageName = KnoxUtils.getPoPackageName(DeviceState.getContext());
                final Report shown = report;
                activity.runOnUiThread(() -> {
                    if (shown == null) {
                        activity.configDetailLayout.setVisibility(View.GONE);
                        return;
                    }
                    activity.configDetailLayout.setVisibility(View.VISIBLE);
                    activity.profileNameText.setText(profileName);
                    activity.configDateText.setText(DateFormat.getDateTimeInstance().format(new Date(shown.getTimeStamp())));
                    activity.packageText.setText(packageName);
                    activity.resultText.setText(shown.getStatus().name());
                });
                return;
            }
            default:
                return;
        }
    }
}
