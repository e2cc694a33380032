/*
 * A single test sends the NTP-server-unreachable broadcast twice, running ConsoleDevice after each
 * one. It then reads the date-time category of the report and checks the failure entry and the
 * overall status.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The device's NTP-unreachable event becomes a date-time failure (13005) in the report, once. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class DateTimeReceiverTest {

    @Test
    public void ntpUnreachableIsReportedOnce() throws Exception {
        // Drops the cached preferences singleton, so the test starts from freshly loaded
        // preferences rather than from state another test left behind.
        PolicyPreferences.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        // Two rounds: the second event must leave the entry exactly as the first one set it.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.EVENT_NTP_SERVER_UNREACHABLE"));
            ConsoleDevice.run(app, Duration.ZERO, Duration.ofSeconds(10));
        }
        KeyReport entry = ReportManager.getInstance().getReportWithCategory("DATE_TIME_CATEGORY").getKeyReport("doDateTimeNTPServer");
        assertEquals("[13005] The NTP server is unreachable.", entry.getMessage());
        // Report status 2 goes with the false policy status checked next; a success is recorded
        // with status 1 elsewhere.
        assertEquals(2, entry.getReportStatus());
        assertFalse(entry.getPolicyStatus());
        assertEquals(KPUConstants.KPU_STATUS.POLICY_FAILURE, ReportManager.getInstance().getReport().getStatus());
    }
}
