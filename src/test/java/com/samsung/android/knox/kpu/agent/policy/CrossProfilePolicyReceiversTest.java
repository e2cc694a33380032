/*
 * Robolectric tests of the broadcasts exchanged between the two profiles: a policy transfer
 * carrying a bundle and the sender's user id, a request to watch for app installs and its answer,
 * and the other side's report. Each test sends intents, then calls ConsoleDevice.run so the
 * receivers' work can finish. The assertions then read PolicyPreferences, the package manager's
 * component settings, started activities and services, or KeyedAppStatesReporter.SENT_STATES.
 * setUp resets these shared singletons first, so stored preferences, the throttle's start or sent
 * states from one test do not carry into the next.
 */
package com.samsung.android.knox.kpu.agent.policy;

import static com.samsung.android.knox.kpu.ConsoleDevice.handled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.enterprise.feedback.KeyedAppStatesReporter;

import app.event.KPUUtils;
import app.kpu.util.PolicyPushThrottle;
import app.kpu.util2.KnoxUtils;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.ui.CrossProfilePolicyResponseActivity;
import com.samsung.android.knox.kpu.agent.ui.KPUStartActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;

import java.time.Duration;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The broadcasts the two profiles' KPUs exchange on Android 10. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.work")
public class CrossProfilePolicyReceiversTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Resets the WorkManager the tests share, so work queued by one test cannot run during
        // another.
        ConsoleDevice.resetWorkManager();
        // The preferences live in a singleton that outlives a test; commit clears them
        // synchronously before any broadcast is sent.
        PolicyPreferences.getInstance().editor.clear().commit();
        // Puts the shared PolicyPushThrottle back to a zero start time, so a start left by an
        // earlier test does not carry over.
        PolicyPushThrottle.getInstance().startTime = 0;
        // SENT_STATES collects the keyed states sent to the console; the report test asserts on
        // it, so it must start empty.
        KeyedAppStatesReporter.SENT_STATES.clear();
    }

    @Test
    @Config(shadows = ConsoleDevice.DeviceOwner.class)
    public void transferRecordsTheSendingProfileAndRunsThePolicy() throws Exception {
        // The transfer carries the policy as a bundle built from JSON, a flow id and the sending
        // profile's user id, 10; setPackage limits delivery to this app.
        app.sendBroadcast(new Intent("com.samsung.android.knox.kpu.action.POLICY_TRANSFER").setPackage(app.getPackageName())
                .putExtra("POLICY_BUNDLE", ConsoleDevice.bundleOf("{\"profileName\": \"Work\"}"))
                .putExtra("KEY_UNIQUE_FLOW_ID", "flow-1")
                .putExtra("KEY_USER_ID", 10));
        // The checks below depend on this run having let the receiver and the policy run it starts
        // complete.
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));

        // The user id from KEY_USER_ID must be stored as the cross-profile peer, and the policy
        // source must be CROSS_PROFILE rather than the console.
        assertEquals(10, PolicyPreferences.getInstance().getCrossProfileUserId());
        assertEquals(KPUConstants.POLICY_SOURCE.CROSS_PROFILE, PolicyPreferences.getInstance().getPolicySource());
        // handled("KPU_START") must be true, so the transfer also started the policy flow and was
        // not only recorded.
        assertTrue(handled("KPU_START"));
    }

    @Test
    @Config(shadows = ConsoleDevice.DeviceOwner.class)
    public void appTheOtherProfileWaitsForIsReportedOnceInstalled() throws Exception {
        // Asks this side to watch for com.example.vpn for user 10; here the package list is sent
        // as a String array.
        app.sendBroadcast(new Intent("com.samsung.android.knox.kpu.action.START_APP_INSTALL_LISTEN").setPackage(app.getPackageName())
                .putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", new String[] {"com.example.vpn"})
                .putExtra("KEY_USER_ID", 10));
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(30));
        // KPUStartActivity must be disabled while the listen request is pending.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, KPUStartActivity.class)));

        PackageInfo vpn = new PackageInfo();
        vpn.packageName = "com.example.vpn";
        vpn.applicationInfo = new ApplicationInfo();
        vpn.applicationInfo.packageName = vpn.packageName;
        // The package is installed through the shadow package manager, and PACKAGE_ADDED is then
        // sent explicitly with the name in a package: URI.
        shadowOf(app.getPackageManager()).installPackage(vpn);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.vpn")));
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(30));

        // The answer is a started activity, not a broadcast, and its package extra is a single
        // string, although the request sent an array.
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals("com.samsung.android.knox.kpu.action.APP_INSTALL_LISTEN_RESPONSE", answer.getAction());
        assertEquals("com.example.vpn", answer.getStringExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES"));
    }

    @Test
    @Config(shadows = ConsoleDevice.ProfileOwner.class)
    public void appsTheOtherProfileIsAskedToListenForAreAskedAgainUntilInstalled() throws Exception {
        // Unlike the other installs in these tests, this PackageInfo gets no applicationInfo; only
        // its package name is registered.
        PackageInfo kes = new PackageInfo();
        kes.packageName = "com.sec.enterprise.knox.cloudmdm.smdms";
        shadowOf(app.getPackageManager()).installPackage(kes);
        // the UCM plugins are missing in the profile: the other profile is asked to listen for them
        KPUUtils.handleAppInstallListener(KPUConstants.POLICY_TYPE.UCM_CATEGORY, new String[] {"com.example.ucm", "com.example.lock"});
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(30));
        // Called after the run so it sees the listener state recorded there; the service it starts
        // must carry both missing packages.
        KPUUtils.checkCrossProfileAppListen();
        // The two packages may come in either order, so the array is compared as a set.
        assertEquals(Set.of("com.example.ucm", "com.example.lock"),
                Set.of(shadowOf(app).getNextStartedService().getStringArrayExtra("com.samsung.android.knox.kpu.EXTRA_KPU_PACKAGE_NAME")));

        // each answer says one is installed: a broadcast on Android 10, an activity on other versions
        String answer = "com.samsung.android.knox.kpu.action.APP_INSTALL_LISTEN_RESPONSE";
        // The ucm answer comes by broadcast and the lock answer through
        // CrossProfilePolicyResponseActivity, built directly from the intent, so both routes are
        // used.
        app.sendBroadcast(new Intent(answer).setPackage(app.getPackageName()).putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", "com.example.ucm"));
        Robolectric.buildActivity(CrossProfilePolicyResponseActivity.class,
                new Intent(answer).putExtra("com.samsung.android.knox.kpu.extra.APP_PACKAGES", "com.example.lock")).create();
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(30));
        KPUUtils.checkCrossProfileAppListen();
        // With both packages answered, a second check must start no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    @Config(shadows = ConsoleDevice.ProfileOwner.class)
    public void reportOfTheDeviceSideIsKeptAndTheReportSentAgain() throws Exception {
        // A first policy is pushed and run so that there is a report to send again; SENT_STATES is
        // cleared afterwards so only states caused by the incoming report count.
        ConsoleDevice.push(app, ConsoleDevice.bundleOf("{\"profileName\": \"Work\"}"));
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));
        KeyedAppStatesReporter.SENT_STATES.clear();
        // enabled while a transfer is under way, as the flow does on Android 10
        KnoxUtils.setComponentEnabled(CrossProfilePolicyResponseReceiver.class, true);

        // A minimal report, status SUCCESS and an empty category map, passed as a JSON string
        // extra.
        String report = "{\"mStatus\":\"SUCCESS\",\"mCategoryMap\":{}}";
        app.sendBroadcast(new Intent("com.samsung.android.knox.kpu.action.CROSS_PROFILE_REPORT").setPackage(app.getPackageName())
                .putExtra("POLICY_RESPONSE_BUNDLE", report));
        ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(30));

        // The report string must be stored unchanged, and at least one keyed state must be sent
        // after it arrives.
        assertEquals(report, PolicyPreferences.getInstance().getCrossProfileReport());
        assertFalse(KeyedAppStatesReporter.SENT_STATES.isEmpty());
    }
}
