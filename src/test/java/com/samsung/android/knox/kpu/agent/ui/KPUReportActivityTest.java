/*
 * Opens KPUReportActivity the way a user does. It seeds a stored configuration result, launches
 * the start screen, waits for its detail panel, taps the summary, and builds the report activity
 * from the intent that tap started. rows() reads the screen by joining each visible list row's
 * title and message. The tests check the title, the rows across rotation and re-creation, the
 * received-policy view, the three exports driven through export(), and a refresh triggered by an
 * UpdateReportEvent posted on RxBus. The before step clears the shared preferences, report status,
 * UI state and log instance, and the after step destroys the activity.
 */
package com.samsung.android.knox.kpu.agent.ui;

import static com.samsung.android.knox.kpu.agent.ui.KPUStartActivityTest.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.event.KPUUtils;
import app.kpu.util.FileLogManager;
import app.kpu.util2.KnoxUtils;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.agent.report.RxBus;
import com.samsung.android.knox.kpu.agent.report.UpdateReportEvent;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The report screen opened from the start screen: rows, received policies, the exports, refresh on a report event. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class KPUReportActivityTest {
    private Application app;
    /**
     * The configuration as KnoxUtils turns it into JSON; the policy view and the policy export
     * must reproduce it exactly.
     */
    private String maskedPolicy;
    /**
     * Date text from the start screen, expected as the report screen's action bar title.
     */
    private String title;
    private ActivityController<KPUReportActivity> controller;
    private KPUReportActivity report;

    @Before
    public void openAfterAConfiguration() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PolicyPreferences.getInstance().editor.clear().commit();
        ReportManager.getInstance().resetStatus();
        UIManager.getInstance().setState(KPUConstants.KPU_STATE.IDLE);
        // Cleared with the other shared singletons before the log entry below is written.
        FileLogManager.instance = null;
        // what a flow leaves: the masked configuration, the results, the event log
        maskedPolicy = KnoxUtils.bundleToJsonString(ConsoleDevice.bundleOf(new String(Files.readAllBytes(
                Paths.get("src/test/resources/com/samsung/android/knox/kpu/config.json")), UTF_8)));
        PolicyPreferences.getInstance().setMaskedCurrentPolicy(maskedPolicy);
        KPUUtils.saveKeyReportToCategory("profileName", "Applied Profile name: Sample device-owner profile");
        // Puts the stored report into the event log, so the historical-events export can be
        // checked for it.
        FileLogManager.logInfo("KPUFlowHandler", PolicyPreferences.getInstance().getReport());

        KPUStartActivity start = (KPUStartActivity) ConsoleDevice.launch(app);
        // The summary is tapped only after the start screen has loaded the stored result and shown
        // its detail panel.
        waitFor(() -> start.configDetailLayout.getVisibility() == View.VISIBLE);
        title = start.configDateText.getText().toString();
        start.findViewById(R.id.summary_layout).performClick();
        // The report activity is built from the intent the tap started, not a fresh one, so it
        // receives the extras the start screen set, including the title.
        controller = Robolectric.buildActivity(KPUReportActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        report = controller.get();
    }

    @After
    public void close() {
        // Each test's activity is paused, stopped and destroyed here, so no instance survives into
        // the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void showsTheResultsAndTheReceivedPolicies() throws Exception {
        assertEquals(title, report.getSupportActionBar().getTitle().toString());
        waitFor(() -> rows().size() == 1);
        // The saved key "profileName" appears as the title "Profile name" followed by the saved
        // message, joined with ": " as rows() builds it.
        assertEquals(Set.of("Profile name: Applied Profile name: Sample device-owner profile"), rows());
        // the screen stays as it is when the device is rotated
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(1, rows().size());
        // and Android re-creates it, with the results shown, after a change it does not handle or a process restore
        report = controller.recreate().get();
        waitFor(() -> rows().size() == 1);

        // Spinner position 1 switches to the received-policies view; policy_detail does not exist
        // until that view is shown.
        report.mSpinner.setSelection(1);
        waitFor(() -> report.findViewById(R.id.policy_detail) != null);
        assertEquals(maskedPolicy, ((TextView) report.findViewById(R.id.policy_detail)).getText().toString());
    }

    @Test
    public void exportsWriteTheReportsContent() throws Exception {
        // The results export must equal the stored report exactly; the toast then confirms
        // success.
        assertEquals(PolicyPreferences.getInstance().getReport(), export(R.id.action_export_result, "ConfigurationResults_"));
        assertEquals(app.getString(R.string.export_configuration_success), ShadowToast.getTextOfLatestToast());

        assertEquals(maskedPolicy, export(R.id.action_export_policy_received, "ReceivedPolicies_"));
        assertEquals(app.getString(R.string.export_received_policy_success), ShadowToast.getTextOfLatestToast());

        String events = export(R.id.action_export_historical_events, "HistoricalEvents_");
        // The events export must equal the current log file KspHistoricalEvents.log.0 in the files
        // directory and include the report logged in the before step.
        assertEquals(new String(Files.readAllBytes(new File(app.getFilesDir(), "KspHistoricalEvents.log.0").toPath()), UTF_8), events);
        assertTrue(events.contains(PolicyPreferences.getInstance().getReport()));
        assertEquals(app.getString(R.string.export_historical_events_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReportEventRefreshesTheRows() throws Exception {
        waitFor(() -> rows().size() == 1);
        // Saving a second key changes the stored report, but the test expects the list to show two
        // rows only after the event is posted below.
        KPUUtils.saveKeyReportToCategory("kpePremiumLicenseKey", "...0001");

        RxBus.getInstance().post(new UpdateReportEvent());

        waitFor(() -> rows().size() == 2);
        assertTrue(rows().contains(app.getString(R.string.restriction_premium_license_key_title) + ": ...0001"));
    }

    /** Picks the menu item, answers the document picker with a file and waits for the export's toast. */
    private String export(int menuItem, String suggestedName) throws Exception {
        // Toasts are reset first so that waitFor reacts only to this export's toast; this matters
        // because one test calls export three times in a row.
        ShadowToast.reset();
        assertTrue(shadowOf(report).clickMenuItem(menuItem));
        // The menu item must ask for ACTION_CREATE_DOCUMENT with a result, suggesting a name that
        // starts with suggestedName, for example "ConfigurationResults_".
        ShadowActivity.IntentForResult picker = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE).startsWith(suggestedName));
        // The picker's answer points to a file in the cache directory named suggestedName plus
        // ".txt", so each export writes to its own file.
        File file = new File(app.getCacheDir(), suggestedName + ".txt");
        shadowOf(report).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The file is read only after the toast appears, which the test takes as the sign that the
        // export has finished.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private Set<String> rows() {
        RecyclerView list = report.findViewById(R.id.recyclerView);
        Set<String> rows = new HashSet<>();
        // A missing list yields an empty set, so waitFor keeps polling instead of failing; because
        // this is a set, two identical rows count once.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.report_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.report_message)).getText());
        }
        return rows;
    }
}
