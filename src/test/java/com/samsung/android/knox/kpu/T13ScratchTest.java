package com.samsung.android.knox.kpu;

import android.app.Application;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class T13ScratchTest {
    @Test
    public void scratch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConsoleDevice.push(app, ConsoleDevice.bundleOf(new String(Files.readAllBytes(Paths.get("src/test/resources/com/samsung/android/knox/kpu/config.json")), "UTF-8")));
        ConsoleDevice.run(app, Duration.ofMinutes(10), Duration.ofMinutes(2));
        System.out.println("REPORT " + PolicyPreferences.getInstance().getReport());
        System.out.println("CURRENT " + PolicyPreferences.getInstance().getCurrentPolicy());
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) System.out.println("LOG " + l.tag + " " + l.msg);
        System.out.println("INSERTS " + shadowOf(app.getContentResolver()).getInsertStatements().size());
    }
}
