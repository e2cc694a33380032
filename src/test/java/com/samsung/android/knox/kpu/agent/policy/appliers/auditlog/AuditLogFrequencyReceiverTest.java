/*
 * Tests drive the audit log receiver on a simulated device-owner device. setUp applies an
 * audit-log policy with a frequency of "6", which schedules an alarm. Each test fires that alarm
 * through the shadow AlarmManager, lets ConsoleDevice run the resulting work, and then inspects
 * the ACTION_AUDITLOG_DUMP broadcasts Robolectric recorded. The app and the alarm shadow are
 * fields set before every test. The order of steps matters: a dump is only announced once an alarm
 * has fired, and firing the alarm also sets it again, so the first test checks the broadcast and
 * then the next trigger time.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.auditlog;

import static kpu.owner.PolicyUpdates.apply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.samsung.android.knox.kpu.ConsoleDevice;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kpu.owner.PolicyUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The audit log dump at the console's frequency: the alarm dumps the log, the device's result is announced to the log
 * reader with the dump's URI, which the app's provider serves; the alarm is set again for the next dump.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class AuditLogFrequencyReceiverTest {
    private static final String DUMP_LOG_RESULT = "com.samsung.android.knox.intent.action.DUMP_LOG_RESULT";
    /**
     * Content URI under which the provider must serve the device dump; its last segment matches
     * the file name the first test writes into the app's file directory.
     */
    private static final Uri DEVICE_DUMP = Uri.parse("content://com.samsung.android.knox.kpu.ProvisioningContentProvider/dump-device.gz");

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        PolicyUpdates.start("KNOX_AUDIT_LOG");
        // The frequency "6" is read as hours: the dump carries 6 h = 21,600,000 ms, and the alarm
        // is set again that far ahead.
        apply("\"doPolicies\": {\"doPoliciesIsControlled\": true, \"doAuditLog\": {\"doAuditLogIsControlled\": true,"
                + " \"doAuditLogPolicyConfig\": {\"doAuditLogPolicies\": [\"NETWORK\", \"SECURITY\"], \"doAuditLogFrequency\": \"6\"}}}");
    }

    @Test
    public void dumpOfferedThroughProvider() throws Exception {
        // Fires the alarm the policy in setUp scheduled, in place of waiting out the interval.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        run();
        List<Intent> dumps = dumpBroadcasts();
        assertEquals(1, dumps.size());
        Intent dump = dumps.get(0);
        assertEquals(DEVICE_DUMP, dump.getParcelableExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_URI"));
        assertEquals(DEVICE_DUMP, dump.getClipData().getItemAt(0).getUri());
        assertEquals(true, dump.getBooleanExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_RESULT", false));
        // The two policy names from setUp arrive as the numeric group list [3, 1], in the order
        // they were configured.
        assertEquals(Arrays.asList(3, 1), dump.getSerializableExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_GROUP"));
        assertEquals(TimeUnit.HOURS.toMillis(6), dump.getLongExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_FREQUENCY", 0));
        assertEquals("Device", dump.getStringExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_POLICY_SCOPE"));

        // the device writes the dump into the file the app opened for it; the reader gets it through the URI
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("dump-device.gz"))) {
            out.write("dump".getBytes(StandardCharsets.UTF_8));
        }
        try (ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(
                app.getContentResolver().openFileDescriptor(DEVICE_DUMP, "r"))) {
            // Reading through the content resolver shows that the provider maps DEVICE_DUMP onto
            // the app file dump-device.gz and returns its bytes unchanged.
            assertArrayEquals("dump".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
        // After the dump the alarm is set one interval ahead: elapsedRealtime() plus 21,600,000
        // ms.
        assertEquals(SystemClock.elapsedRealtime() + TimeUnit.HOURS.toMillis(6), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    /**
     * A result without its code is announced as a failed dump; a result before any dump (no mode stored) is dropped;
     * the provider serves no other file.
     */
    @Test
    public void resultWithoutCodeOrDump() throws Exception {
        // A result that arrives before any alarm has fired finds no stored mode, so it produces no
        // dump broadcast.
        app.sendBroadcast(new Intent(DUMP_LOG_RESULT).setPackage(app.getPackageName()));
        run();
        assertTrue(dumpBroadcasts().isEmpty());

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        run();
        app.sendBroadcast(new Intent(DUMP_LOG_RESULT).setPackage(app.getPackageName()));
        run();
        List<Intent> dumps = dumpBroadcasts();
        // Broadcasts are counted from the start of the test: the first comes from the
        // alarm-triggered dump, the second from the result sent without a code.
        assertEquals(2, dumps.size());
        // The default here is true, so the check passes only if the extra is present and false.
        assertEquals(false, dumps.get(1).getBooleanExtra("com.samsung.android.knox.intent.EXTRA_AUDITLOG_RESULT", true));

        try {
            // A path other than the dump file must not resolve; the provider answers it with
            // FileNotFoundException.
            app.getContentResolver().openFileDescriptor(Uri.parse("content://com.samsung.android.knox.kpu.ProvisioningContentProvider/report.txt"), "r");
            fail("served a file it does not hold");
        } catch (FileNotFoundException expected) {
            // the URI names no dump
        }
    }

    /**
     * Scans every broadcast recorded since the test began and keeps only the dump action, so
     * earlier announcements are included in the count.
     */
    private List<Intent> dumpBroadcasts() {
        List<Intent> dumps = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.samsung.android.knox.intent.ACTION_AUDITLOG_DUMP".equals(intent.getAction())) {
                dumps.add(intent);
            }
        }
        return dumps;
    }

    private void run() throws Exception {
        // Passes Duration.ZERO as the time to advance, so pending broadcasts and work run without
        // bringing the next alarm due.
        ConsoleDevice.run(app, Duration.ZERO, Duration.ofSeconds(10));
    }
}
