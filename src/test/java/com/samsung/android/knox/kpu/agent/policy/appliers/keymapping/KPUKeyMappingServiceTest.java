package com.samsung.android.knox.kpu.agent.policy.appliers.keymapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.input.InputManager;
import android.os.SystemProperties;
import android.view.KeyEvent;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.KPUApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kpu.owner.PolicyUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The key mapping service acting on the device's hard key reports: on a Knox API level 33 device it launches the app
 * mapped to a key press (short or held), on a newer one it sends the generic PTT app its press and release intents.
 */
@RunWith(RobolectricTestRunner.class)
public class KPUKeyMappingServiceTest {
    private static final String HARD_KEY_REPORT = "com.samsung.android.knox.intent.action.HARD_KEY_REPORT";

    /** A device-owner device of Knox API level 33, where the key mapping service launches the mapped apps. */
    @Implements(KPUApplication.class)
    public static class KnoxApi33Device extends ConsoleDevice.DeviceOwner {
        @Implementation
        @Override
        protected void onCreate() {
            SystemProperties.set("knox.api_level", "33");
            super.onCreate();
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        PolicyUpdates.start("KNOX_CUSTOM_SYSTEM");
        app = RuntimeEnvironment.getApplication();
        // the device's PTT (1015) and top (1079) keys; the home screen is in front
        ReflectionHelpers.callInstanceMethod(shadowOf(app.getSystemService(InputManager.class)), "addDeviceKeys",
                ClassParameter.from(int.class, -1), ClassParameter.from(int[].class, new int[] {1015, 1079}));
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(home));
    }

    @Test
    @Config(shadows = KnoxApi33Device.class)
    public void mappedKeyPressLaunchesApp() throws Exception {
        try {
            apply("\"profileDevControlKeyMappingConfigurations\": [{\"profileDevControlKeyMappingPackageName\": \"com.example.camera\","
                    + " \"profileDevControlKeyMapping\": \"TOP_PRESS\"}, {\"profileDevControlKeyMappingPackageName\": \"com.example.ptt\","
                    + " \"profileDevControlKeyMapping\": \"PTT_LONG_PRESS\"}]",
                    "\"doDevControlKeyMappingIsControlled\": true, \"doDevControlKeyMappingGenericIsControlled\": true");
            Map<String, Object> launched = EnterpriseDeviceManager.getInstance(app).getApplicationPolicy().values;

            // a short top key press launches its app
            key(1079, "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 1, Duration.ofMillis(200));
            key(1079, "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 2, Duration.ZERO);
            assertTrue(launched.containsKey("startApp:com.example.camera"));
            // a short PTT press has no app; holding the key for a second launches the long-press app
            key(1015, "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 1, Duration.ofMillis(200));
            key(1015, "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 2, Duration.ZERO);
            assertFalse(launched.containsKey("startApp:com.example.ptt"));
            key(1015, "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 1, Duration.ofSeconds(2));
            key(1015, "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 2, Duration.ZERO);
            assertTrue(launched.containsKey("startApp:com.example.ptt"));
        } finally {
            SystemProperties.set("knox.api_level", "");
        }
    }

    /** The press and release of the PTT key reach the generic PTT app; the report type falls back to the older extra. */
    @Test
    @Config(shadows = ConsoleDevice.DeviceOwner.class)
    public void genericPttKeySendsIntents() throws Exception {
        PackageInfo ptt = new PackageInfo();
        ptt.packageName = "com.example.ptt";
        shadowOf(app.getPackageManager()).installPackage(ptt);
        apply("", "\"doDevControlKeyMappingIsControlled\": true, \"doDevControlKeyMappingGenericIsControlled\": true,"
                + " \"doDevControlPTTKeyMappingForApplication\": {\"doDevControlPTTKeyMappingForApplicationPackageName\": \"com.example.ptt\","
                + " \"doDevControlPTTKeyMappingForApplicationPressIntent\": \"com.example.ptt.action.PRESS\","
                + " \"doDevControlPTTKeyMappingForApplicationReleaseIntent\": \"com.example.ptt.action.RELEASE\"}");

        key(1015, "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 1, Duration.ZERO);
        key(1015, "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE_NEW", 2, Duration.ZERO);
        key(1015, "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE", 1, Duration.ZERO);
        List<Intent> sent = sentTo("com.example.ptt");
        assertEquals(3, sent.size());
        assertEquals("com.example.ptt.action.PRESS", sent.get(0).getAction());
        assertEquals(KeyEvent.ACTION_DOWN, sent.get(0).<KeyEvent>getParcelableExtra("android.intent.extra.KEY_EVENT").getAction());
        assertEquals("com.example.ptt.action.RELEASE", sent.get(1).getAction());
        assertEquals(KeyEvent.ACTION_UP, sent.get(1).<KeyEvent>getParcelableExtra("android.intent.extra.KEY_EVENT").getAction());
        assertEquals("com.example.ptt.action.PRESS", sent.get(2).getAction());
    }

    /** The device reports a hard key event to the app, then time passes. */
    private void key(int keyCode, String typeExtra, int type, Duration held) throws Exception {
        app.sendBroadcast(new Intent(HARD_KEY_REPORT).setPackage(app.getPackageName())
                .putExtra("com.samsung.android.knox.intent.extra.KEY_CODE", keyCode).putExtra(typeExtra, type));
        ConsoleDevice.run(app, held, Duration.ofSeconds(10));
    }

    private List<Intent> sentTo(String packageName) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (packageName.equals(intent.getPackage())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /**
     * Sends a configuration with these profile sections and key mapping keys, applies it and lets Android start the
     * key mapping service asked for.
     */
    private void apply(String profiles, String keyMapping) throws Exception {
        PolicyUpdates.apply("\"doDevControlKeyMapping\": {" + keyMapping + "}", profiles);
        ConsoleDevice.run(app, Duration.ofSeconds(1), Duration.ofSeconds(20));
        assertNotNull(ConsoleDevice.service(KPUKeyMappingService.class));
    }
}
