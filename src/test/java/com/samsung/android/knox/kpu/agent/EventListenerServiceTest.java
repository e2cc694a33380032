package com.samsung.android.knox.kpu.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import app.event.KPUUtils;
import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** dumpsys of the event listener service prints the stored policy with its names and keys masked, and the report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class EventListenerServiceTest {

    @Test
    public void dumpPrintsMaskedPolicyAndReport() throws Exception {
        PolicyPreferences.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        Bundle config = ConsoleDevice.bundleOf(new String(Files.readAllBytes(
                Paths.get("src/test/resources/com/samsung/android/knox/kpu/config.json")), "UTF-8"));
        // the policy as the flow stores it once it has read the configuration, and the service it starts then
        PolicyPreferences.getInstance().setCurrentPolicy(GsonProvider.gson.toJson(
                ManagedConfigParser.getInstance().processBundleToInternalModel(config)));
        KPUUtils.startEventListenerService();
        // the console sends the configuration again: this flow ends at the refused licence and leaves a report
        ConsoleDevice.push(app, config);
        ConsoleDevice.run(app, Duration.ofMinutes(1), Duration.ofSeconds(30));
        ConsoleDevice.run(app, Duration.ZERO, Duration.ofSeconds(10));
        EventListenerService service = ConsoleDevice.service(EventListenerService.class);
        assertNotNull(service);

        StringWriter out = new StringWriter();
        try (PrintWriter writer = new PrintWriter(out)) {
            service.dump(new FileDescriptor(), writer, new String[0]);
        }
        String dump = out.toString();
        int resultsAt = dump.indexOf("==================== [Configuration Results] ====================");
        String policy = dump.substring(0, resultsAt);
        assertTrue(dump, policy.startsWith("==================== [Profile Config] ===================="));
        assertTrue(policy, policy.contains("\"mProfileName\": \"STRING_USED\""));
        assertTrue(policy, policy.contains("\"mAllowBluetooth\": true"));
        assertFalse(policy, policy.contains("Sample device-owner profile"));
        assertFalse(policy, policy.contains("com.example.game"));
        // the report is printed as stored
        String results = dump.substring(resultsAt);
        assertTrue(results, results.contains(PolicyPreferences.getInstance().getReport()));
        assertTrue(results, results.contains("[13001]"));
    }
}
