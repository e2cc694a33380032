package kpu.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.UserManager;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesReporter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.KPUAdminReceiver;
import com.samsung.android.knox.kpu.agent.report.CategoryReport;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.Report;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;
import com.samsung.android.knox.kpu.common.KPUEvent;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.event.KPUUtils;
import app.kpu.util.PolicyPushThrottle;
import security.ReflectionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The flow behind the licence check. The licence stand-in refuses every activation, so each test starts at the
 * event the flow posts after a successful activation: OBTAIN_APP_RESTRICTION (LicenseActivationCallback.onSuccess
 * with the admin active) or ACTIVATE_ADMIN (the same with the admin not active). The console's own agent holds the
 * Knox permissions of its licence: that is what the flow reads after the licence steps (the partner step needs no
 * activation when the owner app holds it and no partner key is configured; the appliers check the owner app's
 * permissions). The app's own licence stays refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class, instrumentedPackages = "androidx.work")
public class FlowHandlerTest {
    /** A console's configuration with two areas: restrictions and application management. */
    private static final String TWO_AREAS = "{\"profileName\": \"Two areas\", \"profileId\": \"flow-2\", \"transactionTs\": \"1767225600000\","
            + " \"doPolicies\": {\"doPoliciesIsControlled\": true,"
            + "  \"doRestrictions\": {\"doRestrictionsIsControlled\": true, \"doRestrictionBt\": false, \"doRestrictionUsbDebug\": false},"
            + "  \"doAppMgmt\": {\"doAppMgmtIsControlled\": true, \"doAppMgmtBlacklistAppByName\": \"com.example.game\"}}}";
    private static final String[] AGENT_PERMISSIONS = {"com.samsung.android.knox.permission.KNOX_APP_MGMT",
            "com.samsung.android.knox.permission.KNOX_AUTHORIZATION", "com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT",
            "com.samsung.android.knox.permission.KNOX_BLUETOOTH", "com.samsung.android.knox.permission.KNOX_WIFI",
            "com.samsung.android.knox.permission.KNOX_HW_CONTROL"};

    @Test
    public void configurationIsStoredAppliedAndReported() throws Exception {
        Application app = device(TWO_AREAS);
        runFrom(app, KPUEvent.OBTAIN_APP_RESTRICTION);

        // the policy is stored encrypted; the app's own helper reads it back
        String stored = PolicyPreferences.getInstance().preferences.getString("KPU_MASKED_CURRENT_POLICY_PREF_KEY", null);
        assertFalse(stored.contains("Two areas"));
        JsonObject policy = JsonParser.parseString(ReflectionUtils.decrypt(stored)).getAsJsonObject();
        assertEquals("Two areas", policy.get("mProfileName").getAsString());
        JsonObject doPolicy = policy.getAsJsonObject("doPolicy");
        assertFalse(doPolicy.getAsJsonObject("restrictionPolicy").get("mAllowBluetooth").getAsBoolean());
        assertEquals("com.example.game", doPolicy.getAsJsonObject("applicationPolicy").get("mBlacklistPackageToInstall").getAsString());
        // both areas reached the device
        assertEquals(false, EnterpriseDeviceManager.getInstance(app).getRestrictionPolicy().values.get("allowBluetooth"));
        assertTrue(appPolicy(app).values.get("appPackageNameBlackList").toString().contains("com.example.game"));
        // one keyed app state per reported key, as the report holds it
        Map<String, KeyReport> reported = reportedKeys();
        assertEquals(reported.keySet(), KeyedAppStatesReporter.SENT_STATES.keySet());
        for (KeyedAppState state : KeyedAppStatesReporter.SENT_STATES.values()) {
            assertEquals(state.getKey(), 1, state.getSeverity());
            assertEquals(reported.get(state.getKey()).getMessage(), state.getMessage());
        }
        assertTrue(reported.keySet().containsAll(Arrays.asList("profileName", "profileId", "transactionTs",
                "doRestrictionBt", "doRestrictionUsbDebug", "doAppMgmtBlacklistAppByName")));
        assertTrue(KeyedAppStatesReporter.SENT_STATES.get("profileName").getMessage().contains("Two areas"));
        // completed: the policy becomes the previous one
        assertEquals(KPUConstants.KPU_STATUS.SUCCESS, ReportManager.getInstance().getReport().getStatus());
        assertTrue(PolicyPreferences.getInstance().preferences.getBoolean("KPU_FLOW_COMPLETE_PREF_KEY", false));
        assertTrue(PolicyPreferences.getInstance().getPreviousPolicy().contains("com.example.game"));
    }

    @Test
    public void unchangedConfigurationIsNotAppliedAgain() throws Exception {
        Application app = device(TWO_AREAS);
        runFrom(app, KPUEvent.OBTAIN_APP_RESTRICTION);
        appPolicy(app).values.remove("appPackageNameBlackList");
        KeyedAppStatesReporter.SENT_STATES.clear();

        // same transaction: completes with 10000, nothing applied, nothing sent
        runFrom(app, KPUEvent.OBTAIN_APP_RESTRICTION);
        assertNull(appPolicy(app).values.get("appPackageNameBlackList"));
        assertTrue(KeyedAppStatesReporter.SENT_STATES.isEmpty());
        assertTrue(PolicyPreferences.getInstance().preferences.getBoolean("KPU_FLOW_COMPLETE_PREF_KEY", false));

        // a new transaction with the same policies: still nothing applied, but the report is sent again
        configure(app, ConsoleDevice.bundleOf(TWO_AREAS.replace("1767225600000", "1767225660000")));
        runFrom(app, KPUEvent.OBTAIN_APP_RESTRICTION);
        assertNull(appPolicy(app).values.get("appPackageNameBlackList"));
        assertTrue(KeyedAppStatesReporter.SENT_STATES.get("transactionTs").getMessage().contains("1767225660000"));
    }

    @Test
    public void emptyOrMissingConfigurationIsReportedAs12006() throws Exception {
        Application app = device(TWO_AREAS);
        runFrom(app, KPUEvent.OBTAIN_APP_RESTRICTION);
        PolicyPushThrottle.getInstance().startTime = System.currentTimeMillis(); // the push that brought it

        // the console clears the configuration
        configure(app, new Bundle());
        runFrom(app, KPUEvent.OBTAIN_APP_RESTRICTION);
        assertFailure(app, "12006", R.string.restriction_empty);
        assertNull(PolicyPreferences.getInstance().getCurrentPolicy());
        assertEquals(0, PolicyPushThrottle.getInstance().startTime);

        // a PCT flow whose policy file was never saved
        PolicyPreferences.getInstance().editor.putString("POLICY_RECEIVED_SOURCE", KPUConstants.POLICY_SOURCE.KES_PCT.name()).commit();
        runFrom(app, KPUEvent.OBTAIN_APP_RESTRICTION);
        assertFailure(app, "12006", R.string.restriction_null);

        // one whose saved policy file is cut off
        String cut = Files.writeString(app.getFilesDir().toPath().resolve("pct.xml"), "<restrictions><entry key=\"profileName\">PCT</entry>").toString();
        PolicyPreferences.getInstance().editor.putString("PCT_POLICY_SAVE_PATH", cut).commit();
        KeyedAppStatesReporter.SENT_STATES.clear();
        runFrom(app, KPUEvent.OBTAIN_APP_RESTRICTION);
        assertFailure(app, "12006", R.string.restriction_null);
    }

    @Test
    public void adminActivation() throws Exception {
        Application app = device(TWO_AREAS);
        ComponentName kpuAdmin = new ComponentName(app, KPUAdminReceiver.class);

        // not active: activated silently, the admin receiver is told, and the flow goes on to the configuration
        runFrom(app, KPUEvent.ACTIVATE_ADMIN);
        assertTrue(EnterpriseDeviceManager.getInstance(app).isAdminActive(kpuAdmin));
        assertEquals(1, KeyedAppStatesReporter.SENT_STATES.get("profileName").getSeverity());
        assertTrue(appPolicy(app).values.get("appPackageNameBlackList").toString().contains("com.example.game"));
    }

    @Test
    public void partnerKeyIsMaskedInTheStoredPolicyAndItsRefusalReported() throws Exception {
        String key = "PARTN-ER000-SECRT-HIDDN-00000-01234";
        Application app = device(TWO_AREAS.replace("{\"profileName\"", "{\"kpePartnerLicenseKey\": \"" + key + "\", \"profileName\""));
        runFrom(app, KPUEvent.OBTAIN_APP_RESTRICTION);

        String masked = ReflectionUtils.decrypt(PolicyPreferences.getInstance().preferences.getString("KPU_MASKED_CURRENT_POLICY_PREF_KEY", null));
        String current = ReflectionUtils.decrypt(PolicyPreferences.getInstance().preferences.getString("KPU_CURRENT_POLICY_PREF_KEY", null));
        assertTrue(masked, masked.contains("\"PARTN-ER000-*****-*****-00000-01234\""));
        assertTrue(masked.contains("Two areas"));
        assertTrue(current.contains(key));
        KeyedAppState refusal = KeyedAppStatesReporter.SENT_STATES.get("kpePartnerLicenseKey");
        assertEquals("13001", refusal.getData());
        assertTrue(refusal.getMessage(), refusal.getMessage().contains("1234"));
        assertNull(appPolicy(app).values.get("appPackageNameBlackList"));
        assertNull(PolicyPreferences.getInstance().getPreviousPolicy());
    }

    private static void assertFailure(Application app, String code, int description) {
        KeyedAppState state = KeyedAppStatesReporter.SENT_STATES.get("profileName");
        assertEquals(2, state.getSeverity());
        assertEquals(code, state.getData());
        assertTrue(state.getMessage(), state.getMessage().startsWith("[" + code + "] ")
                && state.getMessage().contains(app.getString(description)));
    }

    private static Map<String, KeyReport> reportedKeys() {
        Map<String, KeyReport> keys = new HashMap<>();
        Report report = ReportManager.getInstance().getReport();
        for (CategoryReport category : report.getCategoryMap().values()) {
            if (category != null && category.getKeyMap() != null) {
                category.getKeyMap().forEach((key, keyReport) -> {
                    if (keyReport.getReportStatus() != 0) {
                        keys.put(key, keyReport);
                    }
                });
            }
        }
        return keys;
    }

    private static ApplicationPolicy appPolicy(Application app) {
        return EnterpriseDeviceManager.getInstance(app).getApplicationPolicy();
    }

    /** A fresh device as the console leaves it, holding the configuration, its agent holding its Knox permissions. */
    private static Application device(String configuration) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PolicyPreferences.getInstance().editor.clear().commit();
        PolicyPushThrottle.getInstance().startTime = 0;
        KeyedAppStatesReporter.SENT_STATES.clear();
        ConsoleDevice.resetWorkManager();
        ConsoleDevice.grantAgentPermissions(app, AGENT_PERMISSIONS);
        configure(app, ConsoleDevice.bundleOf(configuration));
        return app;
    }

    /** The configuration as the device holds it, and the source as KPUUtils.initiateKPUFlow records it. */
    private static void configure(Application app, Bundle restrictions) {
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        shadowOf(app.getSystemService(UserManager.class)).setApplicationRestrictions(app.getPackageName(), restrictions);
        PolicyPreferences.getInstance().editor.putString("POLICY_RECEIVED_SOURCE", KPUConstants.POLICY_SOURCE.FRAMEWORK.name()).commit();
    }

    private static void runFrom(Application app, KPUEvent event) throws InterruptedException {
        KPUUtils.handleEvent(event);
        ConsoleDevice.run(app, Duration.ofMinutes(10), Duration.ofSeconds(60));
    }
}
