/*
 * Tests exercise ReportManager through a minimal applier on a simulated device-owner device.
 * RestrictionsApplier records one success and one failure with the base applier's helpers and
 * saves them as one category. The tests then check four things: what sendReport turns into keyed
 * app states, how the overall status keeps the worst result until resetStatus, how
 * PolicyManager.runPolicyList removes skipped keys, and what the filtered report keeps.
 * ReportManager and SENT_STATES are shared statics, so each test starts from no stored report, a
 * reset status and an empty SENT_STATES map. RxBus delivery is checked on its own.
 */
package com.samsung.android.knox.kpu.agent.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesReporter;

import app.policy2.BasePolicyApplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.common.KPUConstants;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kpu.owner.PolicyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Results an applier records per policy key, stored as the report and sent to the console as keyed app states. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class ReportManagerTest {

    /** An applier of the restrictions category as far as the report goes: it records results with the base helpers. */
    static final class RestrictionsApplier extends BasePolicyApplier {
        /**
         * Sets the category, the keys and the target mode first; initializeReport then prepares
         * the category report that the helpers record into.
         */
        RestrictionsApplier() {
            categoryName = "GENERAL_RESTRICTION_CATEGORY";
            deviceKeys = new String[] {"doRestrictionBt", "doRestrictionCamera"};
            setTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
            initializeReport();
        }

        @Override
        public void applyPolicy() {
            // Success for Bluetooth with the value false; the sent message ends with ": false"
            // because of this value.
            reportSuccess("doRestrictionBt", null, false);
            // Failure with code 23000 and the value true; the code becomes the "[23000] " message
            // prefix and the state's data, and the text follows the value.
            reportFailureWithValue("doRestrictionCamera", 23000, "camera is locked by the carrier", true);
            // The recorded results appear in ReportManager's report only after this save.
            ReportManager.getInstance().saveReportWithCategory(categoryName, categoryReport, status);
        }

        @Override
        public void applyValues(Object value, Object previousValue) {
        }
    }

    @Before
    public void startWithoutReport() {
        // Clears the stored report, the status latch and the static SENT_STATES map, so one test's
        // results do not count in the next.
        PolicyPreferences.getInstance().setReport(null);
        ReportManager.getInstance().resetStatus();
        KeyedAppStatesReporter.SENT_STATES.clear();
    }

    @Test
    public void appliedResultsReachTheConsoleAsKeyedAppStates() {
        Context context = RuntimeEnvironment.getApplication();
        new RestrictionsApplier().applyPolicy();

        ReportManager.getInstance().sendReport(context);

        assertEquals(2, KeyedAppStatesReporter.SENT_STATES.size());
        // The category title comes from resources, so the message check follows the app's own
        // string.
        String policies = context.getString(R.string.device_policies_new_title);
        KeyedAppState bluetooth = KeyedAppStatesReporter.SENT_STATES.get("doRestrictionBt");
        assertEquals(1, bluetooth.getSeverity());
        assertTrue(bluetooth.getMessage(), bluetooth.getMessage().endsWith(" in " + policies + ": false"));
        assertNull(bluetooth.getData());
        KeyedAppState camera = KeyedAppStatesReporter.SENT_STATES.get("doRestrictionCamera");
        // Severity 2 for the failure, against 1 for the success above.
        assertEquals(2, camera.getSeverity());
        assertTrue(camera.getMessage(), camera.getMessage().startsWith("[23000] "));
        assertTrue(camera.getMessage(), camera.getMessage().endsWith(" in " + policies + ": true camera is locked by the carrier"));
        assertEquals("23000", camera.getData());
    }

    @Test
    public void reportEventReachesASubscriber() {
        List<UpdateReportEvent> received = new ArrayList<>();
        Disposable subscription = RxBus.getInstance().register(UpdateReportEvent.class).subscribe(received::add);
        // A String post must not reach a subscriber registered for UpdateReportEvent, because the
        // bus delivers by type.
        RxBus.getInstance().post("not a report event");
        UpdateReportEvent event = new UpdateReportEvent();
        RxBus.getInstance().post(event);
        // Disposed only after both posts; the one-element list below shows exactly one delivery.
        subscription.dispose();

        assertEquals(Collections.singletonList(event), received);
    }

    @Test
    public void worstStatusLatchesUntilTheNextFlow() {
        new RestrictionsApplier().applyPolicy();
        CategoryReport fine = new CategoryReport();
        fine.setKeyReport("doAppMgmtBatteryWhitelist", KeyReport.setKeyReport(1, true, "Applied"));
        ReportManager.getInstance().saveReportWithCategory("APPLICATION_CATEGORY", fine, KPUConstants.KPU_STATUS.SUCCESS);
        // The failed restrictions category outweighs the later successful application category, so
        // the status stays POLICY_FAILURE.
        assertEquals(KPUConstants.KPU_STATUS.POLICY_FAILURE, ReportManager.getInstance().getReport().getStatus());

        // FlowHandler resets the status when a flow completes
        ReportManager.getInstance().resetStatus();
        ReportManager.getInstance().saveReportWithCategory("APPLICATION_CATEGORY", fine, KPUConstants.KPU_STATUS.SUCCESS);
        // After the reset only the new successful save counts toward the status.
        assertEquals(KPUConstants.KPU_STATUS.SUCCESS, ReportManager.getInstance().getReport().getStatus());
    }

    @Test
    public void skippedPolicyKeysLeaveTheReport() {
        new RestrictionsApplier().applyPolicy();

        // the next configuration no longer holds the restrictions: every decision is SKIP
        RestrictionsApplier next = new RestrictionsApplier();
        // SKIP for both keys stands for a configuration that no longer contains them.
        next.decisionMap.put("doRestrictionBt", KPUConstants.OPERATION.SKIP);
        next.decisionMap.put("doRestrictionCamera", KPUConstants.OPERATION.SKIP);
        assertEquals(2, PolicyManager.runPolicyList(Collections.singletonList(next)));

        assertTrue(ReportManager.getInstance().getReportWithCategory("GENERAL_RESTRICTION_CATEGORY").getKeyMap().isEmpty());
        ReportManager.getInstance().sendReport(RuntimeEnvironment.getApplication());
        // With no keys left, sendReport sends no states at all.
        assertTrue(KeyedAppStatesReporter.SENT_STATES.isEmpty());
    }

    @Test
    public void filteredReportLeavesOutSensitiveDataAndPlainSuccesses() {
        RestrictionsApplier applier = new RestrictionsApplier();
        // Recorded before applyPolicy, so the saved category also holds a warning for a key
        // outside deviceKeys.
        applier.reportFailureWarning("doRestrictionMic", 23000, null, false);
        applier.applyPolicy();

        JsonObject keys = JsonParser.parseString(ReportUtils.generateFilteredReport(ReportManager.getInstance().getReport()))
                .getAsJsonObject().getAsJsonObject("mCategoryMap").getAsJsonObject("GENERAL_RESTRICTION_CATEGORY")
                .getAsJsonObject("mKeyMap");
        // a warning is not reported, a success keeps no message, a failure keeps its message; no data at all
        assertFalse(keys.has("doRestrictionMic"));
        // isJsonNull means the key is still present but its message was nulled rather than
        // removed.
        assertTrue(keys.getAsJsonObject("doRestrictionBt").get("mMessage").isJsonNull());
        assertTrue(keys.getAsJsonObject("doRestrictionCamera").get("mMessage").getAsString().startsWith("[23000] "));
        assertFalse(keys.getAsJsonObject("doRestrictionCamera").has("mData"));
    }
}
