/*
 * Opens PctPolicyTransferActivity as Android would for a download intent whose data URI has a url
 * query parameter pointing at a local policy file. open() resolves the enabled activity and runs
 * it. The first opening, with a FRAMEWORK source stored, must finish at once with no toast, no
 * started service and no saved copy. After KPUUtils.initiateKPUFlow has recorded the KES_PCT
 * source, the same intent must show a toast, start KPU_START and copy the file to
 * pct/PCTPolicy.xml in device-protected storage.
 */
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

import app.event.KPUUtils;
import app.kpu.util2.KnoxUtils;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The screen the KES agent opens with a PCT policy URL: the download starts the flow, for a PCT policy only. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class PctPolicyTransferActivityTest {
    /**
     * Name of the serializable extra that holds the KPUEvent of a started service.
     */
    private static final String EVENT = "com.samsung.android.knox.kpu.EXTRA_KPU_EVENT";
    private Application app;

    @Before
    public void freshState() {
        app = RuntimeEnvironment.getApplication();
        PolicyPreferences.getInstance().editor.clear().commit();
        // Clears the stored source and sets IDLE, so the refusal case below depends only on the
        // source this test stores.
        UIManager.getInstance().setState(KPUConstants.KPU_STATE.IDLE);
    }

    @Test
    public void downloadStartsTheFlowOnlyForAPctPolicy() throws Exception {
        File policy = new File(app.getCacheDir(), "policy.xml");
        // The policy is written to the cache directory, and its file URI goes into the url
        // parameter, so the download reads a local file.
        Files.write(policy.toPath(), "<policy profileName=\"PCT\"/>".getBytes(UTF_8));
        Intent download = new Intent().setClassName(app, PctPolicyTransferActivity.class.getName())
                .setData(Uri.parse("https://kes.example.com/pct").buildUpon()
                        .appendQueryParameter("url", policy.toURI().toString()).build());
        // Where the saved copy is expected: it must be absent after the refusal and hold the exact
        // policy text after the accepted download.
        File saved = new File(app.createDeviceProtectedStorageContext().getFilesDir(), "pct/PCTPolicy.xml");
        // the PCT receive worker enables the screen; the last policy came from the console
        KnoxUtils.setComponentEnabled(PctPolicyTransferActivity.class, true);
        PolicyPreferences.getInstance().editor.putString("POLICY_RECEIVED_SOURCE", "FRAMEWORK").commit();

        // The refused download must end the activity during setup, before any toast, service or
        // file is produced.
        assertTrue(open(download).isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(saved.exists());

        // after a PCT policy was received the flow runs with the KES_PCT source
        KPUUtils.initiateKPUFlow(KPUConstants.POLICY_SOURCE.KES_PCT, null);
        // Clearing the queue means the check below sees only services started by the screen, not
        // any started before it.
        shadowOf(app).clearStartedServices();
        open(download);

        assertEquals("Applying policies ...", ShadowToast.getTextOfLatestToast());
        // peek leaves the intent in the queue, so the next line still reads the same start.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(KPUEvent.KPU_START, shadowOf(app).getNextStartedService().getSerializableExtra(EVENT));
        assertEquals("<policy profileName=\"PCT\"/>", new String(Files.readAllBytes(saved.toPath()), UTF_8));
        assertEquals(KPUConstants.POLICY_SOURCE.KES_PCT, PolicyPreferences.getInstance().getPolicySource());
    }

    /** Opens the activity Android resolves for the intent (enabled components only) and runs its onCreate. */
    private Activity open(Intent intent) throws ClassNotFoundException {
        // MATCH_DEFAULT_ONLY matches only activities in the default category; if nothing resolves,
        // resolveActivity returns null and this line throws.
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        intent.setClassName(info.packageName, info.name);
        // The class is loaded by the resolved name, so the activity that runs is the one Android
        // chose.
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
    }
}
