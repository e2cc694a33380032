/*
 * Checks the DualDAR applier through PolicyManager. A doDualDar section sets the data lock
 * timeout, the restriction of apps while locked with its allowed list, the inner layer minimum
 * password length and a new inner layer password. A later configuration without the section resets
 * them, and an allowed list holding an invalid package name is refused. Results are read from the
 * DualDARPolicy object's config bundle and fields and from the report of each key. The steps share
 * the configuration history PolicyUpdates keeps, so their order matters.
 */
package kpu.policy2;

import static kpu.owner.PolicyUpdates.assertReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcelable;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.ddar.DualDARPolicy;
import com.samsung.android.knox.kpu.ConsoleDevice;

import kpu.owner.PolicyUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * DualDAR of the device from a console configuration through PolicyManager: the data lock configuration, the inner
 * layer password length and a new inner layer password, then revoked; an invalid app allowed while locked is
 * rejected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class SharedPolicyApplierTest {
    private static final String CATEGORY = "DUALDAR_CATEGORY";

    /**
     * Fetched once in setUp; its config bundle is read again after each apply rather than kept
     * from an earlier step.
     */
    private DualDARPolicy dualDar;

    @Before
    public void setUp() throws Exception {
        PolicyUpdates.start("KNOX_DUAL_DAR");
        Application app = RuntimeEnvironment.getApplication();
        dualDar = EnterpriseDeviceManager.getInstance(app).getDualDARPolicy();
    }

    @Test
    public void applyAndRevoke() throws Exception {
        apply("\"doDualDarTimeoutType\": \"SPECIFIED_VALUE\", \"doDualDarTimeoutValue\": \"10\", \"doDualDarRestrictDe\": true,"
                + " \"doDualDarRestrictDeApps\": \"com.example.mail\", \"doDualDarPasswordMinLength\": \"6\","
                + " \"doDualDarSetNewPasswordInnerLayer\": \"Inner-1234\"");
        Bundle config = dualDar.config;
        // The timeout "10" counts as minutes: 10 × 60,000 = 600,000 ms.
        assertEquals(600000L, config.getLong("dualdar-config-datalock-timeout"));
        assertTrue(config.getBoolean("dualdar-config-de-restriction"));
        // The allowed apps come back as AppIdentity parcelables, one per listed package.
        Parcelable[] allowed = config.getParcelableArray("dualdar-config-datalock-whitelistpackages");
        assertEquals(1, allowed.length);
        assertEquals("com.example.mail", ((AppIdentity) allowed[0]).getPackageName());
        assertEquals(6, dualDar.getPasswordMinimumLengthForInner());
        assertEquals("Inner-1234", dualDar.passwordForInner);
        for (String key : new String[] {"doDualDar", "doDualDarPasswordMinLength", "doDualDarSetNewPasswordInnerLayer"}) {
            assertReport(CATEGORY, key, true, "Applied ");
        }

        // Without a doDualDar section every value returns to its reset state: timeout -1, no
        // restriction, an empty allowed list and minimum length 0.
        apply(null);
        config = dualDar.config;
        assertEquals(-1L, config.getLong("dualdar-config-datalock-timeout"));
        assertEquals(false, config.getBoolean("dualdar-config-de-restriction"));
        assertEquals(0, config.getParcelableArray("dualdar-config-datalock-whitelistpackages").length);
        assertEquals(0, dualDar.getPasswordMinimumLengthForInner());
        for (String key : new String[] {"doDualDar", "doDualDarPasswordMinLength", "doDualDarSetNewPasswordInnerLayer"}) {
            assertReport(CATEGORY, key, true, "Removed ");
        }

        // Cleared so that a null config afterwards shows the refused configuration wrote nothing.
        dualDar.config = null;
        // "mail app" holds a space, so the whole doDualDar key fails with 31001 even though
        // com.example.mail is valid.
        apply("\"doDualDarRestrictDe\": true, \"doDualDarRestrictDeApps\": \"com.example.mail, mail app\"");
        assertNull(dualDar.config);
        assertReport(CATEGORY, "doDualDar", false, "[31001] ");
    }

    /** Sends a configuration with these DualDAR keys (null: no DualDAR policy) and applies it. */
    private static void apply(String dualDarKeys) throws Exception {
        // Wraps the keys in a doDualDar section with doDualDarIsEnabled true; the empty second
        // argument adds no other top-level sections.
        PolicyUpdates.apply(dualDarKeys == null ? "" : "\"doDualDar\": {\"doDualDarIsEnabled\": true, " + dualDarKeys + "}", "");
    }
}
