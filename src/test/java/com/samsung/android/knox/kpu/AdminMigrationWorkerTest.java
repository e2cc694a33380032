/*
 * Robolectric tests of KPU started on the personal side of an organisation-owned device, where the
 * console's agent owns the work profile. Each test sends a broadcast addressed only to the app's
 * own package, then ConsoleDevice.run drives services, loopers and WorkManager until nothing is
 * left, 10 seconds of device time pass or 30 seconds of wall time pass. The results are read from
 * the Knox policy objects, DevicePolicyManager, the static KnoxContainerManager.selfUninstalled
 * flag and the log. setUp resets that flag, the stored preferences and WorkManager, since all of
 * them outlive a single test.
 */
package com.samsung.android.knox.kpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * KPU left in the personal profile of a device that now has a company-owned work profile (WPCOD) takes down its
 * device-owner protections and admin, then removes itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.OrgOwnedPersonal.class, instrumentedPackages = "androidx.work")
public class AdminMigrationWorkerTest {
    /**
     * Action of the request that asks KPU to uninstall itself; the tests send it with setPackage
     * so that only this app receives it.
     */
    private static final String UNINSTALL_KSP = "com.samsung.android.knox.kpu.action.UNINSTALL_KSP";

    private Application app;
    private ComponentName admin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Drops an earlier test's WorkManager, which would otherwise run workers against that
        // test's application.
        ConsoleDevice.resetWorkManager();
        // KPU's own admin receiver; only the first test makes it an active admin.
        admin = new ComponentName(app, KPUAdminReceiver.class);
        PolicyPreferences.getInstance().editor.clear().commit();
        // The static flag keeps its value from one test to the next within the same class loader,
        // so it starts false here.
        KnoxContainerManager.selfUninstalled = false;
    }

    @Test
    public void updateTakesDownTheAdminAndItsProtections() throws Exception {
        // what KPU's default policy left on the device when it was device owner
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(app);
        ApplicationPolicy applications = edm.getApplicationPolicy();
        // Recreates the three protections: the admin cannot be removed, uninstallation is
        // disabled, and KPU is on the force-stop blacklist.
        edm.setAdminRemovable(false, app.getPackageName());
        applications.setApplicationUninstallationDisabled(app.getPackageName());
        applications.addPackagesToForceStopBlackList(Collections.singletonList(app.getPackageName()));

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        ConsoleDevice.run(app, Duration.ofSeconds(10), Duration.ofSeconds(30));

        assertTrue(edm.getAdminRemovable(app.getPackageName()));
        // Reads the recorded flag directly from the policy's values map; expecting false rather
        // than null shows the flag was explicitly turned off.
        assertEquals(false, applications.values.get("uninstallationDisabled:" + app.getPackageName()));
        assertEquals(Collections.emptyList(), applications.getPackagesFromForceStopBlackList());
        assertFalse(app.getSystemService(DevicePolicyManager.class).isAdminActive(admin));
        // With the admin present, this run only takes down the admin and its protections; it does
        // not uninstall the app.
        assertFalse(KnoxContainerManager.selfUninstalled);
        // On this device the update must not go through the path that logs "@AppUpdateWorker".
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("@AppUpdateWorker")));
    }

    @Test
    public void withoutItsAdminKpuUninstallsItselfOnUpdateBootOrRequest() throws Exception {
        for (Intent event : new Intent[] {new Intent(Intent.ACTION_MY_PACKAGE_REPLACED), new Intent(Intent.ACTION_BOOT_COMPLETED),
                new Intent(UNINSTALL_KSP)}) {
            // Reset for every event so that each assertion reflects that event alone.
            KnoxContainerManager.selfUninstalled = false;
            app.sendBroadcast(event.setPackage(app.getPackageName()));
            ConsoleDevice.run(app, Duration.ofSeconds(10), Duration.ofSeconds(30));
            // The action is the failure message, so a failing run names the event that did not
            // lead to uninstallation.
            assertTrue(event.getAction(), KnoxContainerManager.selfUninstalled);
        }
    }

    @Test
    @Config(shadows = ConsoleDevice.DeviceOwner.class)
    public void uninstallRequestIsIgnoredOnADeviceOwnerDevice() throws Exception {
        // This test names the DeviceOwner shadow in its own @Config, and it expects the same
        // request that uninstalls KPU above to have no effect here.
        app.sendBroadcast(new Intent(UNINSTALL_KSP).setPackage(app.getPackageName()));
        ConsoleDevice.run(app, Duration.ofSeconds(10), Duration.ofSeconds(30));
        assertFalse(KnoxContainerManager.selfUninstalled);
    }
}
