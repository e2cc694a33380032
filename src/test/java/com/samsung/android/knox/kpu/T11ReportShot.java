package com.samsung.android.knox.kpu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.Spinner;

import com.samsung.android.knox.kpu.agent.ui.KPUReportActivity;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.FromProperty.class, instrumentedPackages = "androidx.work")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class T11ReportShot {
    @Test
    public void shot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity start = ConsoleDevice.launch(app);
        ConsoleDevice.push(app, ConsoleDevice.bundleOf(new String(Files.readAllBytes(Paths.get("src/test/resources/com/samsung/android/knox/kpu/config.json")), "UTF-8")));
        ConsoleDevice.run(app, Duration.ofMinutes(10), Duration.ofMinutes(2));
        start.findViewById(R.id.summary_layout).performClick();
        Activity report = Robolectric.buildActivity(KPUReportActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        ConsoleDevice.screenshot(report, new File("/tmp/kpu/b-t11/report-screen.png"));
        ((Spinner) report.findViewById(R.id.spinner_policy)).setSelection(1);
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        ConsoleDevice.screenshot(report, new File("/tmp/kpu/b-t11/report-screen-policies.png"));
    }
}
