package kpu.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.kpu.util.DeviceState;
import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.R;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.kpu.common.KPUConstants;

/**
 * The flow after the licence step, for the applier tests: each configuration the console sends is parsed with
 * ManagedConfigParser and handed to PolicyManager.updatePolicies with the one applied before it, which the flow
 * keeps as Gson JSON. The results are read from the stored report.
 */
public final class PolicyUpdates {
    private static KPUConfigurations previous;
    private static int transaction;

    private PolicyUpdates() {}

    /** A device with no stored report or previous configuration, whose console agent holds these Knox permissions. */
    public static void start(String... knoxPermissions) throws Exception {
        PolicyPreferences.instance = null;
        previous = new KPUConfigurations();
        String[] permissions = new String[knoxPermissions.length];
        for (int i = 0; i < permissions.length; i++) {
            permissions[i] = "com.samsung.android.knox.permission." + knoxPermissions[i];
        }
        ConsoleDevice.grantAgentPermissions(DeviceState.getContext(), permissions);
    }

    /** Sends a configuration with these policy sections (members of the top-level JSON object) and applies it. */
    public static void apply(String policies) throws Exception {
        KPUConfigurations config = configuration(policies);
        PolicyManager.updatePolicies(config, previous);
        previous = GsonProvider.gson.fromJson(GsonProvider.gson.toJson(config), KPUConfigurations.class);
    }

    /** Sends a configuration with these device-owner policies (members of doPolicies) and other top-level sections (none when empty) and applies it. */
    public static void apply(String doPolicies, String profiles) throws Exception {
        apply((profiles.isEmpty() ? "" : profiles + ", ") + "\"doPolicies\": {\"doPoliciesIsControlled\": true"
                + (doPolicies.isEmpty() ? "" : ", " + doPolicies) + "}");
    }

    /** A configuration with these policy sections, parsed as the flow does. */
    public static KPUConfigurations configuration(String policies) throws Exception {
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(
                "{\"schemaVersion\": \"12.1.0\", \"profileName\": \"Test profile\", \"profileId\": \"test-1\", \"transactionTs\": \""
                        + ++transaction + "\", " + policies + "}"));
        assertNotNull("the parser refused the configuration", config);
        return config;
    }

    public static KeyReport keyReport(String category, String key) {
        KeyReport report = ReportManager.getInstance().getReportWithCategory(category).getKeyReport(key);
        assertNotNull(key + " not reported", report);
        return report;
    }

    /** The key's report line has this policy status and begins with these words. */
    public static void assertReport(String category, String key, boolean status, String start) {
        KeyReport report = keyReport(category, key);
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() == status && report.getMessage().startsWith(start));
    }

    /** The key's report line says the value was applied. */
    public static void assertApplied(String category, String key, Object value) {
        KeyReport report = keyReport(category, key);
        assertTrue(report.getMessage(), report.getPolicyStatus());
        assertTrue(report.getMessage(), report.getMessage().startsWith(text(R.string.policy_success_new, title(key), String.valueOf(value), policies())));
    }

    /** The key's report line says the policy was removed. */
    public static void assertRemoved(String category, String key) {
        KeyReport report = keyReport(category, key);
        assertTrue(report.getMessage(), report.getPolicyStatus());
        assertEquals(text(R.string.policy_success_revoke, title(key), policies()), report.getMessage());
    }

    /** The key's report line is a failure with this error code whose message ends with these words. */
    public static void assertRejected(String category, String key, int code, String words) {
        KeyReport report = keyReport(category, key);
        assertFalse(report.getMessage(), report.getPolicyStatus());
        assertEquals(String.valueOf(code), report.getData());
        assertTrue(report.getMessage(), report.getMessage().startsWith("[" + code + "] ") && report.getMessage().endsWith(words));
    }

    public static String text(int id, Object... args) {
        return DeviceState.getContext().getString(id, args);
    }

    private static String title(String key) {
        return ReportManager.getInstance().getTitleForApiKey(key);
    }

    private static String policies() {
        Context context = DeviceState.getContext();
        return context.getString(DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.DO ? R.string.device_policies_new_title : R.string.profile_policies_new_title);
    }
}
