/*
 * Robolectric test of the receiver for the enrolment-received broadcast: with the receiver enabled
 * and the response flag cleared, the broadcast must set ApplicationPolicyWrapper's flag and leave
 * the receiver disabled.
 */
package com.samsung.android.knox.kpu.agent.policy.appliers.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.policy.ApplicationPolicyWrapper;

import com.samsung.android.knox.kpu.ConsoleDevice;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** KAI confirms the enrolment request the auto-launch policy sent it: the app records it and stops listening. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class ApplicationFeedbackReceiverTest {

    @Test
    public void enrolmentConfirmed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as ApplicationPolicyApplier leaves it when it asks KAI to enrol
        ComponentName receiver = new ComponentName(app, ApplicationFeedbackReceiver.class);
        // DONT_KILL_APP applies the change without stopping the app's process.
        app.getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // Clears the flag, so a true afterwards can come only from this broadcast.
        ApplicationPolicyWrapper.setKaiResponseReceived(false);

        app.sendBroadcast(new Intent("com.samsung.android.knox.dai.intent.action.ENROLLMENT_REQUEST_RECEIVED"));
        // The run with Duration.ZERO and ten seconds lets the receiver's work finish before the
        // flag and the component setting are checked.
        ConsoleDevice.run(app, Duration.ZERO, Duration.ofSeconds(10));
        assertTrue(ApplicationPolicyWrapper.getKaiResponseReceived());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }
}
