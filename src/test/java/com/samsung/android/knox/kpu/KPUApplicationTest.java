/*
 * Checks that the application Robolectric builds from the manifest finds the owner mode that the
 * console's shadow set up before KPUApplication.onCreate ran. Each test names one shadow,
 * DeviceOwner or ProfileOwner, and assertStartedIn confirms that the app is the real
 * KPUApplication, that DeviceState reports the matching mode, that the start-up log lines appear
 * without an extraction error, and that WorkManager can be obtained.
 */
package com.samsung.android.knox.kpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.kpu.util.DeviceState;

import androidx.work.WorkManager;

import com.samsung.android.knox.kpu.common.KPUConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The app as Robolectric creates it from the manifest finds the owner mode the console left. */
@RunWith(RobolectricTestRunner.class)
public class KPUApplicationTest {

    @Test
    @Config(shadows = ConsoleDevice.DeviceOwner.class)
    public void deviceOwnerSetup() {
        assertStartedIn(KPUConstants.OWNER_MODE.DO);
    }

    @Test
    @Config(shadows = ConsoleDevice.ProfileOwner.class)
    public void profileOwnerSetup() {
        assertStartedIn(KPUConstants.OWNER_MODE.PO);
    }

    private static void assertStartedIn(KPUConstants.OWNER_MODE mode) {
        // The shadow only wraps onCreate; the application object is still the manifest's
        // KPUApplication class itself.
        assertSame(KPUApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals(mode, DeviceState.getOwnerMode());
        // The log line uses the enum's toString, for example "Owner mode : DO".
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Owner mode : " + mode)));
        // No log line may start with "Can't extract information", so start-up must not have failed
        // to read the device state.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Can't extract information")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("ONCREATE DONE")));
        // WorkManager initialises on demand through the application's Configuration.Provider
        assertNotNull(WorkManager.getInstance(RuntimeEnvironment.getApplication()));
    }
}
