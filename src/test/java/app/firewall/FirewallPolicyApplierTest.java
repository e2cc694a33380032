/*
 * Runs the firewall and global proxy policies through a console configuration and reads the
 * results back from the Firewall and GlobalProxy test objects. The first test applies the
 * policies, switches the proxy from static to PAC, and then sends an empty configuration that
 * revokes everything. Each step is checked against both the device state and the per-key report.
 * The second test shows that one malformed package name in a domain filter fails the filter and
 * its parent policy with code 31001.
 */
package app.firewall;

import static kpu.owner.PolicyUpdates.apply;
import static kpu.owner.PolicyUpdates.assertReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.agent.report.ReportManager;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.firewall.Firewall;

import kpu.owner.PolicyUpdates;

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
    private static final String CATEGORY = "FIREWALL_CATEGORY";
    /**
     * The closing brace is left off on purpose, so each test can add the proxy type or simply
     * close the object.
     */
    private static final String FIREWALL_POLICY = "\"doFirewallPolicy\": {\"doFirewallIsControlled\": true, \"doFirewallConfigName\": \"office\"";

    private Firewall firewall;
    private GlobalProxy proxy;

    @Before
    public void setUp() throws Exception {
        // The handles are taken before any apply, and the test reads their fields afterwards, so
        // they must be the same objects the appliers change.
        PolicyUpdates.start("KNOX_FIREWALL");
        EnterpriseDeviceManager device = EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication());
        firewall = device.getFirewall();
        proxy = device.getGlobalProxy();
    }

    @Test
    public void rulesDomainFiltersAndProxies() throws Exception {
        // One allow rule, one wildcard deny rule and one domain filter that blocks a single domain
        // for all applications.
        String profile = "\"profileFirewall\": {\"profileFirewallConfigurationName\": \"office\","
                + " \"profileFirewallAllowRules\": [{\"profileFirewallAllowRuleIp\": \"10.0.0.1\", \"profileFirewallAllowRulePort\": \"443\"}],"
                + " \"profileFirewallDenyRules\": [{\"profileFirewallDenyRuleIp\": \"*\", \"profileFirewallDenyRulePort\": \"80\"}],"
                + " \"profileFirewallDomainFilters\": [{\"profileFirewallDomainScope\": \"ALL_APPLICATIONS\","
                + " \"profileFirewallDomainsBlocked\": \"ads.example.com\"}]}";
        // The static proxy is chosen in the device section, and its server and port come from
        // configStaticProxy in the profile section.
        apply(FIREWALL_POLICY + ", \"doFirewallProxy\": \"STATIC\"}", profile
                + ", \"configStaticProxy\": {\"configStaticProxyServer\": \"proxy.example.com\", \"configStaticProxyPort\": \"8080\"}");
        assertTrue(firewall.firewallEnabled);
        // the wildcard deny rule is set for IPv4 and IPv6
        assertEquals(3, firewall.rules.size());
        assertEquals(1, firewall.domainFilterRules.size());
        assertEquals("proxy.example.com", proxy.globalProxy.hostname);
        // The port is sent as the string "8080" but stored as an int.
        assertEquals(8080, proxy.globalProxy.portNumber);
        // All four parts report Applied on their own key.
        for (String key : new String[] {"doFirewallPolicy", "profileFirewallRule", "profileFirewallDomainFilters", "configStaticProxy"}) {
            assertReport(CATEGORY, key, true, "Applied ");
        }

        // the static proxy gives way to a PAC file
        apply(FIREWALL_POLICY + ", \"doFirewallProxy\": \"DYNAMIC\"}", profile
                + ", \"configPacProxy\": {\"configPacProxyPacUrl\": \"https://proxy.example.com/office.pac\"}");
        // Only the proxy changes. The same profile is sent again, so the firewall keys are not
        // checked here.
        assertEquals("https://proxy.example.com/office.pac", proxy.globalProxy.pacFileUrl);
        // A null hostname shows that the PAC proxy replaced the static one rather than being added
        // beside it.
        assertNull(proxy.globalProxy.hostname);
        assertReport(CATEGORY, "configPacProxy", true, "Applied ");
        // The static proxy's entry is dropped from the report entirely rather than marked Removed.
        assertNull(ReportManager.getInstance().getReportWithCategory(CATEGORY).getKeyReport("configStaticProxy"));

        // Both sections empty revoke the firewall, the rules, the filters and the proxy.
        apply("", "");
        assertFalse(firewall.firewallEnabled);
        assertTrue(firewall.rules.isEmpty());
        assertTrue(firewall.domainFilterRules.isEmpty());
        assertNull(proxy.globalProxy);
        // configPacProxy is listed, not configStaticProxy, because the static proxy's entry was
        // already dropped.
        for (String key : new String[] {"doFirewallPolicy", "profileFirewallRule", "profileFirewallDomainFilters", "configPacProxy"}) {
            assertReport(CATEGORY, key, true, "Removed ");
        }
        // the console never set the domain filter priority
        assertNull(ReportManager.getInstance().getReportWithCategory(CATEGORY).getKeyReport("profileFirewallDomainFilterPriority"));
    }

    @Test
    public void domainFilterWithMalformedPackageName() throws Exception {
        // The policy object is closed with no proxy type, and the application list holds one valid
        // name and one containing spaces.
        apply(FIREWALL_POLICY + "}", "\"profileFirewall\": {\"profileFirewallConfigurationName\": \"office\","
                + " \"profileFirewallDomainFilters\": [{\"profileFirewallDomainScope\": \"SELECTED_APPLICATIONS\","
                + " \"profileFirewallDomainApplications\": \"com.example.mail,not a package\", \"profileFirewallDomainsAllowed\": \"mail.example.com\"}]}");
        // The valid package is not kept on its own: no filter rule is set at all.
        assertTrue(firewall.domainFilterRules.isEmpty());
        assertReport(CATEGORY, "profileFirewallDomainFilters", false, "[31001] ");
        // The filter's error code also marks the parent firewall policy as failed.
        assertReport(CATEGORY, "doFirewallPolicy", false, "[31001] ");
    }
}
