/*
 * Robolectric tests of the listener that applies a special-access policy as the apps it names are
 * installed. setUp stores the policy as the current one in its gson form, sets the source to
 * FRAMEWORK and passes NOTES and DOCS to handleAppInstallListener, leaving both waiting under
 * APP_SPECIAL_PERMISSION. Each PACKAGE_ADDED for a waiting app must allow the checked app op,
 * remove that app from the waiting set, and send the report line to the console; an unrelated
 * package changes nothing. After the last app the service must be gone, and a request that arrives
 * just after it stops itself must still be recorded.
 */
package com.samsung.android.knox.kpu.agent.policy.apphandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.enterprise.feedback.KeyedAppStatesReporter;

import app.event.KPUUtils;
import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A policy names apps that are not installed yet: KPU applies it as each app is installed and tells the console. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class KPUAppListenerServiceTest {
    private static final String NOTES = "com.example.notes";
    private static final String DOCS = "com.example.docs";
    /**
     * Policy naming NOTES and DOCS in profilePermissionControl, each with the same permission
     * value, under doAppMgmt with permission control turned on.
     */
    private static final String POLICY = "{\"profileName\": \"Apps\", \"doPolicies\": {\"doPoliciesIsControlled\": true,"
            + " \"doAppMgmt\": {\"doAppMgmtIsControlled\": true, \"doAppMgmtIsPermissionControlled\": true}},"
            + " \"profilePermissionControl\": [{\"profileSpecialAccessComponentName\": \"" + NOTES + "\","
            + " \"profileSpecialAccessPermission\": [\"24\"]}, {\"profileSpecialAccessComponentName\": \"" + DOCS + "\","
            + " \"profileSpecialAccessPermission\": [\"24\"]}]}";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConsoleDevice.resetWorkManager();
        PolicyPreferences.getInstance().editor.clear().commit();
        // The source is stored under POLICY_RECEIVED_SOURCE as the enum's name.
        PolicyPreferences.getInstance().editor.putString("POLICY_RECEIVED_SOURCE", KPUConstants.POLICY_SOURCE.FRAMEWORK.name()).commit();
        // the flow stored the console's policy; the application applier found the app missing and started the listener
        PolicyPreferences.getInstance().setCurrentPolicy(GsonProvider.gson.toJson(
                ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(POLICY))));
        // Both apps are registered as waiting, so the retry map starts as APP_SPECIAL_PERMISSION
        // -> {NOTES, DOCS}.
        KPUUtils.handleAppInstallListener(KPUConstants.POLICY_TYPE.APP_SPECIAL_PERMISSION, new String[] {NOTES, DOCS});
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(30));
    }

    @Test
    public void installedAppsGetThePermissionOneAfterTheOther() throws Exception {
        // install returns the uid it gave the app, which is needed to read the app-op mode.
        int notes = install(NOTES);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + NOTES)));
        ConsoleDevice.run(app, Duration.ofSeconds(10), Duration.ofSeconds(30));
        assertEquals(AppOpsManager.MODE_ALLOWED, mode(notes, NOTES));
        // NOTES is allowed and leaves the waiting set, DOCS stays, and the console's state must
        // already match the report line.
        assertEquals(Collections.singleton(DOCS), PolicyPreferences.getInstance().getRetryAfterPackageInstall().get("APP_SPECIAL_PERMISSION"));
        assertConsoleHasTheReport();

        // Cleared so the next check sees only states sent for DOCS.
        KeyedAppStatesReporter.SENT_STATES.clear();
        int docs = install(DOCS);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + DOCS)));
        ConsoleDevice.run(app, Duration.ofSeconds(10), Duration.ofSeconds(30));
        assertEquals(AppOpsManager.MODE_ALLOWED, mode(docs, DOCS));
        // After the last app the key goes away altogether, leaving the map empty rather than
        // holding an empty set.
        assertTrue(PolicyPreferences.getInstance().getRetryAfterPackageInstall().isEmpty());
        assertTrue(assertConsoleHasTheReport().getPolicyStatus());
        // Both apps are handled and no KPUAppListenerService is left running.
        assertNull(ConsoleDevice.service(KPUAppListenerService.class));
    }

    @Test
    public void aStartRequestArrivingRightAfterTheSelfStopIsTaken() throws Exception {
        // Both apps are installed before either broadcast, so both can be handled in one run of
        // the service.
        install(NOTES);
        install(DOCS);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + NOTES)));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + DOCS)));
        KPUAppListenerService service = ConsoleDevice.service(KPUAppListenerService.class);
        // Advances the main looper a second at a time and drains the service's policyHandler
        // looper, for at most 30 rounds, until the service calls stopSelf.
        for (int i = 0; i < 30 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(service.policyHandler.getLooper()).idle();
        }
        // Fails if 30 rounds pass without the service stopping itself.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // the service has stopped itself; a new request reaches it before Android destroys it
        KPUUtils.handleAppInstallListener(KPUConstants.POLICY_TYPE.APP_SPECIAL_PERMISSION, new String[] {"com.example.maps"});
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(30));
        // The new package must be waiting under the same key, in place of the finished apps.
        assertEquals(Collections.singleton("com.example.maps"), PolicyPreferences.getInstance().getRetryAfterPackageInstall().get("APP_SPECIAL_PERMISSION"));
    }

    /** The console's keyed state for the permission key is the stored report's line; returns that line. */
    private static KeyReport assertConsoleHasTheReport() {
        KeyReport report = ReportManager.getInstance().getReportWithCategory("APPLICATION_CATEGORY").getKeyReport("profilePermissionControl");
        // Compares messages only; callers check the status through the returned report.
        assertEquals(report.getMessage(), KeyedAppStatesReporter.SENT_STATES.get("profilePermissionControl").getMessage());
        return report;
    }

    private int mode(int uid, String packageName) {
        // unsafeCheckOpNoThrow returns the mode for this uid and package instead of throwing.
        return app.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, packageName);
    }

    @Test
    public void otherAppsDoNotTriggerIt() throws Exception {
        install("com.example.game");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        ConsoleDevice.run(app, Duration.ofSeconds(10), Duration.ofSeconds(30));
        assertTrue(PolicyPreferences.getInstance().getRetryAfterPackageInstall().containsKey("APP_SPECIAL_PERMISSION"));
        // The game is not listed, so the waiting entry stays and no APPLICATION_CATEGORY report is
        // created.
        assertNull(ReportManager.getInstance().getReportWithCategory("APPLICATION_CATEGORY"));
    }

    /** Installs the app, without the permission; returns its uid. */
    private int install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The uid is 10100 plus the name's length: com.example.notes (17) gives 10117 and
        // com.example.docs (16) gives 10116, so the two listed apps differ.
        info.applicationInfo.uid = 10100 + packageName.length();
        shadowOf(app.getPackageManager()).installPackage(info);
        // MODE_DEFAULT leaves the op unset, so MODE_ALLOWED later can come only from the policy.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_SYSTEM_ALERT_WINDOW, info.applicationInfo.uid, packageName, AppOpsManager.MODE_DEFAULT);
        return info.applicationInfo.uid;
    }
}
