/*
 * Tests run the KES-delay work chain in a simulated work profile, with WorkManager instrumented so
 * that ConsoleDevice can advance its delays. setUp resets WorkManager and preferences, installs a
 * KES package and keeps the device's application-policy value map, where install requests are
 * recorded. The first test follows the delayed steps in order: the KES install within 30 s, the
 * INSTALL_KSP request only after a further 40 s, and the cross-profile policy after another 20 s.
 * The second test makes activity starts fail, so the request is never taken, and expects the flow
 * to fall back to updating KES instead of sending the policy.
 */
package com.samsung.android.knox.kpu.agent.policy.manager;

import static com.samsung.android.knox.kpu.ConsoleDevice.handled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.event.KPUUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.common.KPUEvent;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** From the work profile, KPU has KES installed and asks it to install KPU on the device side, then sends the policy over. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.ProfileOwner.class, instrumentedPackages = "androidx.work")
public class KESDelayWorkerTest {
    private static final String KES = "com.sec.enterprise.knox.cloudmdm.smdms";
    private static final String INSTALL_KSP = "com.sec.enterprise.knox.cloudmdm.smdms.intent.action.INSTALL_KSP";

    private Application app;
    private Map<String, Object> device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConsoleDevice.resetWorkManager();
        PolicyPreferences.getInstance().editor.clear().commit();
        // Install requests show up in this map under "installApplication:" plus the package name.
        device = EnterpriseDeviceManager.getInstance(app).getApplicationPolicy().values;
        PackageInfo kes = new PackageInfo();
        kes.packageName = KES;
        kes.applicationInfo = new ApplicationInfo();
        kes.applicationInfo.packageName = KES;
        kes.setLongVersionCode(2);
        shadowOf(app.getPackageManager()).installPackage(kes);
    }

    @Test
    public void kesIsInstalledThenAskedToInstallKpuThenThePolicyIsSent() throws Exception {
        KPUUtils.handleEvent(KPUEvent.UPDATE_KES);
        ConsoleDevice.run(app, Duration.ofSeconds(30), Duration.ofSeconds(30));
        assertEquals(true, device.get("installApplication:" + KES));
        // KES has not been asked anything yet; the INSTALL_KSP request comes only after a later
        // delay.
        assertNull(shadowOf(app).getNextStartedActivity());

        ConsoleDevice.run(app, Duration.ofSeconds(40), Duration.ofSeconds(30));
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(INSTALL_KSP, request.getAction());
        // The request names this app's own package as the one KES should install.
        assertEquals(app.getPackageName(), request.getStringExtra("com.sec.enterprise.knox.cloudmdm.smdms.intent.extra.KSP_PACKAGE_NAME"));
        // The policy must not go over before the later delay has passed.
        assertFalse(handled("SEND_CROSS_PROFILE_POLICY"));

        ConsoleDevice.run(app, Duration.ofSeconds(20), Duration.ofSeconds(30));
        assertTrue(handled("SEND_CROSS_PROFILE_POLICY"));
    }

    @Test
    public void kesThatDoesNotTakeTheRequestIsInstalledAgain() throws Exception {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an activity
        // intent that nothing resolves, so the INSTALL_KSP request cannot be delivered.
        shadowOf(app).checkActivities(true);
        KPUUtils.handleEvent(KPUEvent.INSTALL_KSP_CROSS_PROFILE);
        ConsoleDevice.run(app, Duration.ofSeconds(20), Duration.ofSeconds(30));
        // The failed request leads back to the KES update event, which installs KES again rather
        // than sending the policy.
        assertTrue(handled("UPDATE_KES"));
        assertEquals(true, device.get("installApplication:" + KES));
        assertFalse(handled("SEND_CROSS_PROFILE_POLICY"));
    }
}
