package app.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.firewall.Firewall;

import kpu.owner.PolicyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The firewall and the global proxy applied from a console configuration through PolicyManager, then revoked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class FirewallPolicyApplierTest {
    private static final String FIREWALL_POLICY = "\"doFirewallPolicy\": {\"doFirewallIsControlled\": true, \"doFirewallConfigName\": \"office\"";

    private Firewall firewall;
    private GlobalProxy proxy;
    private KPUConfigurations previous;
    private int transaction;

    @Before
    public void setUp() {
        PolicyPreferences.instance = null;
        previous = new KPUConfigurations();
        EnterpriseDeviceManager device = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication());
        firewall = device.getFirewall();
        proxy = device.getGlobalProxy();
        // the console's agent holds the Knox firewall permission
        PackageInfo agent = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(ConsoleDevice.AGENT_PACKAGE);
        agent.requestedPermissions = new String[] {"com.samsung.android.knox.permission.KNOX_FIREWALL"};
        agent.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    }

    @Test
    public void rulesDomainFiltersAndProxies() throws Exception {
        String profile = "\"profileFirewall\": {\"profileFirewallConfigurationName\": \"office\","
                + " \"profileFirewallAllowRules\": [{\"profileFirewallAllowRuleIp\": \"10.0.0.1\", \"profileFirewallAllowRulePort\": \"443\"}],"
                + " \"profileFirewallDenyRules\": [{\"profileFirewallDenyRuleIp\": \"*\", \"profileFirewallDenyRulePort\": \"80\"}],"
                + " \"profileFirewallDomainFilters\": [{\"profileFirewallDomainScope\": \"ALL_APPLICATIONS\","
                + " \"profileFirewallDomainsBlocked\": \"ads.example.com\"}]}";
        apply(FIREWALL_POLICY + ", \"doFirewallProxy\": \"STATIC\"}", profile
                + ", \"configStaticProxy\": {\"configStaticProxyServer\": \"proxy.example.com\", \"configStaticProxyPort\": \"8080\"}");
        assertTrue(firewall.firewallEnabled);
        // the wildcard deny rule is set for IPv4 and IPv6
        assertEquals(3, firewall.rules.size());
        assertEquals(1, firewall.domainFilterRules.size());
        assertEquals("proxy.example.com", proxy.globalProxy.hostname);
        assertEquals(8080, proxy.globalProxy.portNumber);
        for (String key : new String[] {"doFirewallPolicy", "profileFirewallRule", "profileFirewallDomainFilters", "configStaticProxy"}) {
            assertApplied(key);
        }

        // the static proxy gives way to a PAC file
        apply(FIREWALL_POLICY + ", \"doFirewallProxy\": \"DYNAMIC\"}", profile
                + ", \"configPacProxy\": {\"configPacProxyPacUrl\": \"https://proxy.example.com/office.pac\"}");
        assertEquals("https://proxy.example.com/office.pac", proxy.globalProxy.pacFileUrl);
        assertNull(proxy.globalProxy.hostname);
        assertApplied("configPacProxy");
        assertNull(ReportManager.getInstance().getReportWithCategory("FIREWALL_CATEGORY").getKeyReport("configStaticProxy"));

        apply("", "");
        assertFalse(firewall.firewallEnabled);
        assertTrue(firewall.rules.isEmpty());
        assertTrue(firewall.domainFilterRules.isEmpty());
        assertNull(proxy.globalProxy);
        for (String key : new String[] {"doFirewallPolicy", "profileFirewallRule", "profileFirewallDomainFilters", "configPacProxy"}) {
            KeyReport report = key(key);
            assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("Removed "));
        }
    }

    @Test
    public void domainFilterWithMalformedPackageName() throws Exception {
        apply(FIREWALL_POLICY + "}", "\"profileFirewall\": {\"profileFirewallConfigurationName\": \"office\","
                + " \"profileFirewallDomainFilters\": [{\"profileFirewallDomainScope\": \"SELECTED_APPLICATIONS\","
                + " \"profileFirewallDomainApplications\": \"com.example.mail,not a package\", \"profileFirewallDomainsAllowed\": \"mail.example.com\"}]}");
        assertTrue(firewall.domainFilterRules.isEmpty());
        KeyReport filters = key("profileFirewallDomainFilters");
        assertFalse(filters.getPolicyStatus());
        assertTrue(filters.getMessage(), filters.getMessage().startsWith("[31001] "));
        KeyReport policy = key("doFirewallPolicy");
        assertFalse(policy.getPolicyStatus());
        assertTrue(policy.getMessage(), policy.getMessage().startsWith("[31001] "));
    }

    /** Parses a console configuration as the flow does after the licence step and hands it to PolicyManager. */
    private void apply(String doPolicies, String profiles) throws Exception {
        String json = "{\"profileName\": \"Firewall\", \"profileId\": \"p1\", \"transactionTs\": \"" + (++transaction) + "\","
                + (profiles.isEmpty() ? "" : profiles + ",")
                + " \"doPolicies\": {\"doPoliciesIsControlled\": true" + (doPolicies.isEmpty() ? "" : ", " + doPolicies) + "}}";
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(json));
        assertNotNull(config);
        PolicyManager.updatePolicies(config, previous);
        // the flow keeps the configuration as JSON for the next comparison
        previous = GsonProvider.gson.fromJson(GsonProvider.gson.toJson(config), KPUConfigurations.class);
    }

    private static KeyReport key(String key) {
        return ReportManager.getInstance().getReportWithCategory("FIREWALL_CATEGORY").getKeyReport(key);
    }

    private static void assertApplied(String key) {
        KeyReport report = key(key);
        assertTrue(key + ": " + report.getMessage(), report.getPolicyStatus() && report.getMessage().startsWith("Applied "));
    }
}
