package com.samsung.android.knox.kpu.agent.ui;

import static com.samsung.android.knox.kpu.agent.ui.KPUStartActivityTest.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import app.event.KPUUtils;
import app.kpu.util2.KnoxUtils;
import app.policy.parser.ManagedConfigManager;
import app.policy.parser.TaggedBundle;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.flow.KPUService;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import kpu.flow.FlowHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The pass-through screens other profiles and the KES agent open: each starts the flow or refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class PolicyTransferActivitiesTest {
    private static final String EVENT = "com.samsung.android.knox.kpu.EXTRA_KPU_EVENT";
    private Application app;

    @Before
    public void freshState() {
        app = RuntimeEnvironment.getApplication();
        PolicyPreferences.getInstance().editor.clear().commit();
        UIManager.getInstance().setState(KPUConstants.KPU_STATE.IDLE);
    }

    @Test
    public void policyTransferFromTheWorkProfileStartsACrossProfileFlow() throws Exception {
        Bundle policy = config();
        // as the work profile sends it (KPUUtils.sendCrossProfilePolicy)
        Intent transfer = new Intent("com.samsung.android.knox.kpu.action.POLICY_TRANSFER")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("POLICY_BUNDLE", policy)
                .putExtra("KEY_UNIQUE_FLOW_ID", "5d0f3c1e-2b7a-4e8e-9a51-0c6f3b2d9e77");

        assertTrue(open(transfer) instanceof CrossProfilePolicyTransferActivity);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KPUService.class.getName(), started.getComponent().getClassName());
        assertEquals(KPUEvent.KPU_START, started.getSerializableExtra(EVENT));
        TaggedBundle data = started.getParcelableExtra("com.samsung.android.knox.kpu.EXTRA_KPU_PAYLOAD");
        assertEquals("5d0f3c1e-2b7a-4e8e-9a51-0c6f3b2d9e77", data.key);
        assertEquals("Sample device-owner profile", data.extras.getString("profileName"));
        assertEquals(KPUConstants.POLICY_SOURCE.CROSS_PROFILE, PolicyPreferences.getInstance().getPolicySource());
    }

    @Test
    @Config(shadows = ConsoleDevice.ProfileOwner.class)
    public void policyResponseIsTakenOnlyForTheCurrentTransfer() throws Exception {
        // the work profile sends its policy to the device owner and waits for the answer
        ManagedConfigManager.getInstance().policyBundle = config();
        FlowHandler.sendCrossProfilePolicy();
        String flowId = shadowOf(app).getNextStartedActivity().getStringExtra("KEY_UNIQUE_FLOW_ID");
        String report = "{\"mStatus\":\"SUCCESS\",\"mCategoryMap\":{},\"mTimeStamp\":1767225600000}";

        assertTrue(open(response(report, "0b9e6a44-1c3d-4f5e-8a7b-6c5d4e3f2a19")) instanceof CrossProfilePolicyResponseActivity);
        assertTrue(PolicyPreferences.getInstance().preferences.getBoolean("KSP_CROSS_PROFILE_RESPONSE_RECEIVED", false));
        assertNull(PolicyPreferences.getInstance().getCrossProfileReport());
        assertNull(shadowOf(app).getNextStartedService());

        open(response(report, flowId));
        assertEquals(report, PolicyPreferences.getInstance().getCrossProfileReport());
        assertEquals("{\"restrictions\":1}", PolicyPreferences.getInstance().getCrossProfilePolicy());
        assertEquals(KPUEvent.SEND_REPORT, shadowOf(app).getNextStartedService().getSerializableExtra(EVENT));
        assertEquals("", ManagedConfigManager.getInstance().currentRestrictionKey);
    }

    @Test
    public void pctDownloadStartsTheFlowOnlyForAPctPolicy() throws Exception {
        File policy = new File(app.getCacheDir(), "policy.xml");
        Files.write(policy.toPath(), "<policy profileName=\"PCT\"/>".getBytes(UTF_8));
        Intent download = new Intent().setClassName(app, PctPolicyTransferActivity.class.getName())
                .setData(Uri.parse("https://kes.example.com/pct").buildUpon()
                        .appendQueryParameter("url", policy.toURI().toString()).build());
        File saved = new File(app.createDeviceProtectedStorageContext().getFilesDir(), "pct/PCTPolicy.xml");
        // the PCT receive worker enables the screen; the last policy came from the console
        KnoxUtils.setComponentEnabled(PctPolicyTransferActivity.class, true);
        PolicyPreferences.getInstance().editor.putString("POLICY_RECEIVED_SOURCE", "FRAMEWORK").commit();

        assertTrue(open(download).isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(saved.exists());

        // after a PCT policy was received the flow runs with the KES_PCT source
        KPUUtils.initiateKPUFlow(KPUConstants.POLICY_SOURCE.KES_PCT, null);
        shadowOf(app).clearStartedServices();
        open(download);

        assertEquals("Applying policies ...", ShadowToast.getTextOfLatestToast());
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(KPUEvent.KPU_START, shadowOf(app).getNextStartedService().getSerializableExtra(EVENT));
        assertEquals("<policy profileName=\"PCT\"/>", new String(Files.readAllBytes(saved.toPath()), UTF_8));
        assertEquals(KPUConstants.POLICY_SOURCE.KES_PCT, PolicyPreferences.getInstance().getPolicySource());
    }

    private static Intent response(String report, String flowId) {
        // as the device owner answers (KPUUtils.sendCrossProfileResponseWithPolicy)
        return new Intent("com.samsung.android.knox.kpu.action.POLICY_RESPONSE")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("POLICY_RESPONSE_BUNDLE", report)
                .putExtra("CROSS_PROFILE_STOP_TRANSFER", false)
                .putExtra("KEY_CROSS_PROFILE_POLICY", "{\"restrictions\":1}")
                .putExtra("KEY_UNIQUE_FLOW_ID", flowId);
    }

    private static Bundle config() throws Exception {
        return ConsoleDevice.bundleOf(new String(Files.readAllBytes(
                Paths.get("src/test/resources/com/samsung/android/knox/kpu/config.json")), UTF_8));
    }

    /** Opens the activity Android resolves for the intent (enabled components only) and runs its onCreate. */
    private Activity open(Intent intent) throws ClassNotFoundException {
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        intent.setClassName(info.packageName, info.name);
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
    }
}
