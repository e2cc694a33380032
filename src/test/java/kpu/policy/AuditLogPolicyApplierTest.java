/*
 * Checks the audit log applier through PolicyManager. A configuration with the doAuditLog area
 * switches the log on with its group, outcome and severity rules and schedules a dump alarm. The
 * next configuration, which lacks the area, switches the log off and leaves no alarm scheduled.
 * Results are read from the AuditLog policy object, the shadowed alarm manager and the stored
 * report.
 */
package kpu.policy;

import static kpu.owner.PolicyUpdates.apply;
import static kpu.owner.PolicyUpdates.assertApplied;
import static kpu.owner.PolicyUpdates.assertRemoved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.SystemClock;

import app.kpu.util.DeviceState;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.log.AuditLog;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import kpu.owner.PolicyUpdates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The audit log (AuditLogPolicyApplier) through PolicyManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class AuditLogPolicyApplierTest {
    private static final String CATEGORY = "KNOX_AUDIT_LOG_CATEGORY";

    /** The log is switched on with the chosen rules and a dump alarm at the chosen frequency; without the area it is off. */
    @Test
    public void appliedThenRemoved() throws Exception {
        PolicyUpdates.start("KNOX_AUDIT_LOG");
        AuditLog auditLog = EnterpriseKnoxManager.getInstance(DeviceState.getContext()).getAuditLogPolicy();
        ShadowAlarmManager alarms = shadowOf(DeviceState.getContext().getSystemService(AlarmManager.class));
        apply("""
                "doPolicies": {"doPoliciesIsControlled": true, "doAuditLog": {"doAuditLogIsControlled": true,
                  "doAuditLogPolicyConfig": {"doAuditLogPolicies": ["NETWORK", "SECURITY"], "doAuditLogOutcome": "SUCCESS",
                    "doAuditLogSeverityLevel": "ERROR", "doAuditLogFrequency": "6"}}}""");
        assertTrue(auditLog.isAuditLogEnabled());
        // The test expects the group rule values in the same order as the configuration lists
        // them, NETWORK then SECURITY.
        assertEquals(Arrays.asList(3, 1), auditLog.getAuditLogRules().getGroupsRule());
        assertEquals(1, auditLog.getAuditLogRules().getOutcomeRule());
        assertEquals(3, auditLog.getAuditLogRules().getSeverityRule());
        // The frequency "6" counts as hours, so the alarm is expected exactly 6 × 3,600,000 =
        // 21,600,000 ms after the current elapsed realtime. This only holds while the clock has
        // not moved since the apply.
        assertEquals(SystemClock.elapsedRealtime() + TimeUnit.HOURS.toMillis(6), alarms.getNextScheduledAlarm().triggerAtTime);
        // The report shows the applied configuration as "****", not its rules.
        assertApplied(CATEGORY, "doAuditLogPolicyConfig", "****");

        // Only doPoliciesIsControlled remains, so the doAuditLog area of the previous
        // configuration counts as removed.
        apply("\"doPolicies\": {\"doPoliciesIsControlled\": true}");
        assertFalse(auditLog.isAuditLogEnabled());
        assertNull(alarms.getNextScheduledAlarm());
        assertRemoved(CATEGORY, "doAuditLogPolicyConfig");
    }
}
