/*
 * Registers KaiProvider under the DaiContentProvider authority so that the app's report inserts
 * land in a static list. It then pushes config.json through ConsoleDevice, runs the flow, and
 * sends the KSP_POLICY_REQUEST broadcast. The single row inserted in answer is compared with the
 * stored report: the status is the result reason, the time stamp is the last update, and 13001
 * appears both in the result data and in the failure list. KAI_REPORT_SENT must end up true.
 */
package com.samsung.android.knox.kpu.kai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.kpu.util.PolicyPushThrottle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** KAI asks for the policy report and gets the last flow's result as a row in its provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class KAIReportRequestReceiverTest {

    /** KAI's report provider, keeping the rows inserted. */
    public static class KaiProvider extends ContentProvider {
        /**
         * Static, so the test can read the rows of the provider instance Robolectric created; it
         * is cleared in setUp and again after the flow.
         */
        static final List<ContentValues> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ROWS.add(values);
            // The row count becomes the id, so the first insert returns the uri ending in 1.
            return ContentUris.withAppendedId(uri, ROWS.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The test reads only inserted rows, so queries, types, deletes and updates return
            // nothing.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        // Drops the shared PolicyPreferences instance and sets the PolicyPushThrottle start time
        // to zero before each push.
        PolicyPreferences.instance = null;
        PolicyPushThrottle.getInstance().startTime = 0;
        ConsoleDevice.resetWorkManager();
        KaiProvider.ROWS.clear();
        app = RuntimeEnvironment.getApplication();
        // The authority must be the one the app inserts into; otherwise the rows would never reach
        // KaiProvider.
        Robolectric.setupContentProvider(KaiProvider.class, "com.samsung.android.knox.dai.framework.providers.DaiContentProvider");
    }

    @Test
    public void requestedReportInserted() throws Exception {
        // a console configuration whose flow ends at the refused licence
        ConsoleDevice.push(app, ConsoleDevice.bundleOf(new String(Files.readAllBytes(
                Paths.get("src/test/resources/com/samsung/android/knox/kpu/config.json")), "UTF-8")));
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));
        // Rows inserted by the flow itself are dropped and KAI_REPORT_SENT is removed, so the
        // count and the flag below reflect only the request.
        KaiProvider.ROWS.clear();
        PolicyPreferences.getInstance().editor.remove("KAI_REPORT_SENT").apply();

        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.KSP_POLICY_REQUEST"));
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(20));
        assertEquals(1, KaiProvider.ROWS.size());
        ContentValues row = KaiProvider.ROWS.get(0);
        JSONObject report = new JSONObject(PolicyPreferences.getInstance().getReport());
        JSONObject result = new JSONObject(row.getAsString("KEY_KSP_POLICY_RESULT"));
        assertEquals(report.getString("mStatus"), result.getString("KEY_KSP_POLICY_RESULT_REASON"));
        // The data string is passed as the failure message, so a failing run shows what was sent.
        assertTrue(result.getString("KEY_KSP_POLICY_RESULT_DATA"), result.getString("KEY_KSP_POLICY_RESULT_DATA").contains("13001"));
        String failures = new JSONObject(row.getAsString("KEY_KSP_FAILURE_POLICY_RESULT")).getString("KEY_KSP_FAILURE_POLICY");
        assertTrue(failures, failures.contains("13001"));
        // The time stamp is compared as a decimal string because the row stores it as text.
        assertEquals(String.valueOf(report.getLong("mTimeStamp")),
                new JSONObject(row.getAsString("KEY_KSP_POLICY_INFO")).getString("KEY_KSP_POLICY_INFO_LAST_UPDATE"));
        assertTrue(PolicyPreferences.getInstance().preferences.getBoolean("KAI_REPORT_SENT", false));
    }
}
