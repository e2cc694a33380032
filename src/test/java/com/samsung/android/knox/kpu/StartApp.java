package com.samsung.android.knox.kpu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;

import app.event.KPUUtils;
import app.kpu.util.DeviceState;

import com.samsung.android.knox.kpu.agent.ui.KPUReportActivity;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the app on a device-owner or profile-owner setup (-Dkpu.mode=DO|PO), opens
 * the launcher activity and saves a screenshot; given -Dkpu.config=FILE it plays the console with that
 * managed configuration, lets the app run, prints the report it stored and saves a second screenshot.
 * With -Dkpu.begin=afterLicence the try begins behind the licence check: the configuration is set, the console's
 * agent holds its Knox permissions as on a device, and the flow starts at the event that follows a successful
 * licence activation; the report screen is then opened from the start screen and saved too.
 * Left out of the normal test run (surefire excludes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.FromProperty.class, instrumentedPackages = "androidx.work")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String[] AGENT_PERMISSIONS = {"com.samsung.android.knox.permission.KNOX_APP_MGMT", "com.samsung.android.knox.permission.KNOX_AUTHORIZATION",
            "com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT", "com.samsung.android.knox.permission.KNOX_BLUETOOTH",
            "com.samsung.android.knox.permission.KNOX_WIFI", "com.samsung.android.knox.permission.KNOX_HW_CONTROL"};

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File out = new File(System.getProperty("kpu.build", "target"));
        System.out.println("Application: " + app.getClass().getName() + ", user " + UserHandle.myUserId());
        System.out.println("DeviceState: owner mode " + DeviceState.getOwnerMode() + ", Knox API level " + DeviceState.getApiLevel()
                + ", app version " + DeviceState.getAppVersion() + ", model " + DeviceState.getDeviceModel()
                + ", org-owned with work profile " + DeviceState.isFlagISet());
        Activity start = ConsoleDevice.launch(app);
        System.out.println("Launcher: " + start.getClass().getName() + ", screenshot "
                + ConsoleDevice.screenshot(start, new File(out, "start-screen.png")));
        String config = System.getProperty("kpu.config");
        if (config == null) {
            return;
        }
        Bundle restrictions = ConsoleDevice.bundleOf(new String(Files.readAllBytes(Paths.get(config)), "UTF-8"));
        boolean afterLicence = "afterLicence".equals(System.getProperty("kpu.begin"));
        if (afterLicence) {
            ConsoleDevice.grantAgentPermissions(app, AGENT_PERMISSIONS);
            shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
            shadowOf(app.getSystemService(UserManager.class)).setApplicationRestrictions(app.getPackageName(), restrictions);
            PolicyPreferences.getInstance().editor.putString("POLICY_RECEIVED_SOURCE", KPUConstants.POLICY_SOURCE.FRAMEWORK.name()).commit();
            KPUUtils.handleEvent(KPUEvent.OBTAIN_APP_RESTRICTION);
        } else {
            ConsoleDevice.push(app, restrictions);
        }
        ConsoleDevice.run(app, Duration.ofMinutes(10), Duration.ofMinutes(2));
        String report = PolicyPreferences.getInstance().getReport();
        System.out.println("Report: " + (report == null ? null
                : new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(report))));
        System.out.println("Screenshot after the configuration: " + ConsoleDevice.screenshot(start, new File(out, "start-screen-configured.png")));
        if (afterLicence) {
            start.findViewById(R.id.summary_layout).performClick();
            Intent reportScreen = shadowOf(start).getNextStartedActivity();
            Activity reportActivity = Robolectric.buildActivity(KPUReportActivity.class, reportScreen).setup().get();
            ConsoleDevice.run(app, Duration.ofSeconds(5), Duration.ofSeconds(10));
            System.out.println("Report screen: " + ConsoleDevice.screenshot(reportActivity, new File(out, "report-screen.png")));
        }
    }
}
