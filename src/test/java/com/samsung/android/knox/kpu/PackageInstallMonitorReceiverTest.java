/*
 * Tests what KPU does when an app named by its applied policy is removed from a device-owner
 * device. setUp installs the mail app, parses POLICY into the internal model, stores it as the
 * current policy, and applies the battery allow list and the special permission directly through
 * ApplicationPolicyApplier. It then clears the report and the states sent to the console, so the
 * tests see only what the removal causes. After the removal, both policies are applied again and
 * wait in the retry-after-install map, and the permission line is reported. Reinstalling the app
 * and sending ACTION_PACKAGE_ADDED restores the allow-list entry and the overlay app-op. The
 * second test covers a removal that should trigger nothing.
 */
package com.samsung.android.knox.kpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.enterprise.feedback.KeyedAppStatesReporter;

import app.kpu.util2.GsonProvider;
import app.policy.ApplicationPolicyApplier;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.DeviceOwnerPolicy;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An app a policy names is removed: KPU re-applies that policy (special permissions, battery allow list) and tells the console. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class PackageInstallMonitorReceiverTest {
    private static final String MAIL = "com.example.mail";
    /**
     * A device-owner policy with app management and permission control turned on, which puts MAIL
     * on the battery optimisation allow list and gives MAIL one special access permission code.
     */
    private static final String POLICY = "{\"profileName\": \"Apps\", \"doPolicies\": {\"doPoliciesIsControlled\": true,"
            + " \"doAppMgmt\": {\"doAppMgmtIsControlled\": true, \"doAppMgmtIsPermissionControlled\": true,"
            + " \"doAppMgmtBatteryWhitelist\": \"" + MAIL + "\"}},"
            + " \"profilePermissionControl\": [{\"profileSpecialAccessComponentName\": \"" + MAIL + "\","
            + " \"profileSpecialAccessPermission\": [\"24\"]}]}";

    private Application app;
    private ApplicationPolicy device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConsoleDevice.resetWorkManager();
        device = EnterpriseDeviceManager.getInstance(app).getApplicationPolicy();
        PolicyPreferences.getInstance().editor.clear().commit();
        // The source is stored as the enum's name, as a console push through the framework would
        // leave it.
        PolicyPreferences.getInstance().editor.putString("POLICY_RECEIVED_SOURCE", KPUConstants.POLICY_SOURCE.FRAMEWORK.name()).commit();
        // Installed before the applier runs, so the permission and the allow-list entry can be
        // applied right away instead of being queued for retry.
        install(MAIL);
        // the flow stored the console's policy and the application applier applied it
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(POLICY));
        // Stored as Gson JSON of the internal model, in the same form the flow stores the current
        // policy.
        PolicyPreferences.getInstance().setCurrentPolicy(GsonProvider.gson.toJson(config));
        ApplicationPolicyApplier applier = new ApplicationPolicyApplier();
        // The target mode is set before applyValues.
        applier.setTargetMode(KPUConstants.POLICY_TARGET_MODE.DO_POLICY);
        // The values are applied against an empty DeviceOwnerPolicy.
        applier.applyValues(config.getDoPolicy(), new DeviceOwnerPolicy());
        applier.addBatteryOptimizationWhitelist();
        applier.setSpecialPermissions();
        // Lets any service, looper or WorkManager task started by applying the policy finish
        // before the baseline is taken.
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(30));
        // Clears the report and the sent states from applying the policy, so the assertions below
        // see only the effects of the removal.
        PolicyPreferences.getInstance().setReport(null);
        KeyedAppStatesReporter.SENT_STATES.clear();
    }

    @Test
    public void reinstalledAppGetsItsPermissionAndAllowListBack() throws Exception {
        // The package is removed first, so that when the removal is handled again the app is
        // missing and both policies have to wait for its return.
        shadowOf(app.getPackageManager()).removePackage(MAIL);
        removed(MAIL);
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));

        // both policies were applied again; they wait for the app to come back
        assertEquals(Collections.singletonList(app.getPackageName()), device.getPackagesFromBatteryOptimizationWhiteList());
        // The retry map is keyed by policy name and holds the set of packages each policy is
        // waiting for.
        assertEquals(Collections.singleton(MAIL), PolicyPreferences.getInstance().getRetryAfterPackageInstall().get("APP_SPECIAL_PERMISSION"));
        assertEquals(Collections.singleton(MAIL), PolicyPreferences.getInstance().getRetryAfterPackageInstall().get("BATTERY_OPTIMIZATION_WHITELIST"));
        // The permission line in the APPLICATION_CATEGORY report must match exactly the state sent
        // to the console through KeyedAppStatesReporter.
        String line = ReportManager.getInstance().getReportWithCategory("APPLICATION_CATEGORY").getKeyReport("profilePermissionControl").getMessage();
        assertEquals(line, KeyedAppStatesReporter.SENT_STATES.get("profilePermissionControl").getMessage());

        // install resets the overlay op to MODE_DEFAULT, so MODE_ALLOWED afterwards proves the
        // grant was applied again after the reinstall.
        int uid = install(MAIL);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MAIL)));
        ConsoleDevice.run(app, Duration.ofSeconds(30), Duration.ofSeconds(30));
        // KPU's package comes first and MAIL is appended after it.
        assertEquals(Arrays.asList(app.getPackageName(), MAIL), device.getPackagesFromBatteryOptimizationWhiteList());
        assertEquals(AppOpsManager.MODE_ALLOWED, app.getSystemService(AppOpsManager.class)
                .unsafeCheckOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, MAIL));
    }

    @Test
    public void removalWithoutPackageOrOfAnotherAppReappliesNothing() throws Exception {
        // This package is not named by the policy, so its removal must not lead to any application
        // report.
        removed("com.example.game");
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));
        assertNull(ReportManager.getInstance().getReportWithCategory("APPLICATION_CATEGORY"));

        // An explicit broadcast to the receiver with no package data URI.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED).setClass(app, PackageInstallMonitorReceiver.class));
        // The receiver runs when the main looper delivers the broadcast, so the
        // NullPointerException surfaces from idle() rather than from sendBroadcast.
        assertThrows(NullPointerException.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    /** The device's package event: KPU hears of it through the PendingIntent it registered for package removals. */
    private void removed(String packageName) {
        // An implicit broadcast with a "package:" data URI.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
    }

    /** Installs the app, without special permissions; returns its uid. */
    private int install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A fixed uid, so the reinstalled app gets the same uid as before and the app-op check
        // uses it.
        info.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The overlay op starts at MODE_DEFAULT, so only KPU's grant can make it allowed.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_SYSTEM_ALERT_WINDOW, info.applicationInfo.uid, packageName, AppOpsManager.MODE_DEFAULT);
        return info.applicationInfo.uid;
    }
}
