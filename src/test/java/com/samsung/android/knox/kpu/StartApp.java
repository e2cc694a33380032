package com.samsung.android.knox.kpu;

import android.app.Activity;
import android.app.Application;
import android.os.UserHandle;

import app.kpu.util.DeviceState;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the app on a device-owner or profile-owner setup (-Dkpu.mode=DO|PO), opens
 * the launcher activity and saves a screenshot; given -Dkpu.config=FILE it plays the console with that
 * managed configuration, lets the app run, prints the report it stored and saves a second screenshot.
 * Left out of the normal test run (surefire excludes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.FromProperty.class, instrumentedPackages = "androidx.work")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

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
        ConsoleDevice.push(app, ConsoleDevice.bundleOf(new String(Files.readAllBytes(Paths.get(config)), "UTF-8")));
        ConsoleDevice.run(app, Duration.ofMinutes(10), Duration.ofMinutes(2));
        String report = PolicyPreferences.getInstance().getReport();
        System.out.println("Report: " + (report == null ? null
                : new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(report))));
        System.out.println("Screenshot after the configuration: " + ConsoleDevice.screenshot(start, new File(out, "start-screen-configured.png")));
    }
}
