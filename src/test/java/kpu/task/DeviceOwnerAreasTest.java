/*
 * Drives four areas on a device-owner device through the PolicyUpdates harness. Each test applies
 * a console configuration, checks the values stored in the enterprise managers, and revokes them
 * with an empty configuration. Two tests also send values that must be rejected with a failed
 * report. Fixtures such as installed packages, an account authenticator and an input method are
 * set up with Robolectric shadows before apply, so that they exist when the appliers run. The set
 * helper builds the expected sets, which compare by their elements alone.
 */
package kpu.task;

import static kpu.owner.PolicyUpdates.apply;
import static kpu.owner.PolicyUpdates.assertReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SettingsManager;
import com.samsung.android.knox.custom.SystemManager;
import com.samsung.android.knox.kpu.ConsoleDevice;

import kpu.owner.PolicyUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Client certificates, device accounts, firmware updates and device settings (PolicyApplier kinds 3, 7, 8 and 12)
 * applied from a console configuration through PolicyManager on a device-owner device, then revoked by a
 * configuration without the area, and the inputs the appliers reject.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class DeviceOwnerAreasTest {
    /**
     * The Robolectric application shared by the manager lookups, shadows and package installs in
     * each test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test runs after the harness has been started with these three values.
        PolicyUpdates.start("KNOX_RESTRICTION_MGMT", "KNOX_ADVANCED_RESTRICTION", "KNOX_CUSTOM_SETTING");
    }

    @Test
    public void clientCertificates() throws Exception {
        // A live set of exempt packages; the assertions read it after every apply that follows.
        Set<String> exempt = EnterpriseKnoxManager.getInstance(app).getClientCertificateManagerPolicy().exemptPackages;
        // The comma-and-space separated string is split into two package names, with the
        // surrounding spaces dropped, as the equality below shows.
        apply("\"doClientCertificatePolicy\": {\"doClientCertificatePolicyIsControlled\": true,"
                + " \"doClientCertificatePolicyExemptPackages\": \"com.example.mail, com.example.vpn\"}", "");
        assertEquals(set("com.example.mail", "com.example.vpn"), exempt);
        assertReport("CLIENT_CERTIFICATE_CATEGORY", "doClientCertificatePolicyExemptPackages", true, "Applied ");

        // a package no longer named leaves the list
        apply("\"doClientCertificatePolicy\": {\"doClientCertificatePolicyIsControlled\": true,"
                + " \"doClientCertificatePolicyExemptPackages\": \"com.example.mail\"}", "");
        assertEquals(set("com.example.mail"), exempt);

        apply("", "");
        assertTrue(exempt.isEmpty());
        assertReport("CLIENT_CERTIFICATE_CATEGORY", "doClientCertificatePolicyExemptPackages", true, "Removed ");

        // With mail app in the list, the key fails as a whole: even com.example.mail, which was
        // accepted before, is not added, and the failure message starts with [31001].
        apply("\"doClientCertificatePolicy\": {\"doClientCertificatePolicyIsControlled\": true,"
                + " \"doClientCertificatePolicyExemptPackages\": \"com.example.mail, mail app\"}", "");
        assertTrue(exempt.isEmpty());
        assertReport("CLIENT_CERTIFICATE_CATEGORY", "doClientCertificatePolicyExemptPackages", false, "[31001] ");
    }

    @Test
    public void deviceAccounts() throws Exception {
        // an account type the device knows and one the console names
        shadowOf(AccountManager.get(app)).addAuthenticator("com.example.mail");
        // Its addition blacklists and whitelists are maps from account type to a set of entries.
        DeviceAccountPolicy accounts = EnterpriseDeviceManager.getInstance(app).getDeviceAccountPolicy();
        // Disabling account addition puts the match-all pattern .* on the blacklist of both types:
        // the one known from the authenticator and the console-named com.example.work. The two
        // listed accounts go into the whitelist of com.example.work.
        apply("\"doDeviceAccountPolicy\": {\"doDeviceAccountPolicyIsControlled\": true, \"doDeviceAccountAdditionIsEnabled\": false}",
                "\"profileDeviceAccountPolicyConfigurations\": [{\"profileDeviceAccountPolicyAddAccountType\": \"com.example.work\","
                        + " \"profileDeviceAccountPolicyAddAccountsToAdditionList\": \"alice@example.com, bob@example.com\"}]");
        assertEquals(set(".*"), accounts.additionBlackLists.get("com.example.mail"));
        assertEquals(set(".*"), accounts.additionBlackLists.get("com.example.work"));
        assertEquals(set("alice@example.com", "bob@example.com"), accounts.additionWhiteLists.get("com.example.work"));
        assertReport("DEVICE_ACCOUNT_CATEGORY", "doDeviceAccountAdditionIsEnabled", true, "Applied ");
        assertReport("DEVICE_ACCOUNT_CATEGORY", "profileDeviceAccountPolicyConfigurations", true, "Applied ");

        // Removal empties both maps entirely, not just the entries of the two types.
        apply("", "");
        assertTrue(accounts.additionBlackLists.isEmpty());
        assertTrue(accounts.additionWhiteLists.isEmpty());
        assertReport("DEVICE_ACCOUNT_CATEGORY", "doDeviceAccountAdditionIsEnabled", true, "Removed ");
        assertReport("DEVICE_ACCOUNT_CATEGORY", "profileDeviceAccountPolicyConfigurations", true, "Removed ");
    }

    @Test
    public void firmwareUpgrade() throws Exception {
        // The E-FOTA package is installed first so that the launch-client member has a package to
        // start; the launch appears as a startApp entry in the application policy.
        installPackage("com.samsung.android.knox.efota");
        EnterpriseDeviceManager device = EnterpriseDeviceManager.getInstance(app);
        Map<String, Object> restrictions = device.getRestrictionPolicy().values;
        Map<String, Object> advanced = EnterpriseKnoxManager.getInstance(app).getAdvancedRestrictionPolicy().values;
        // Three members turn off OTA, automatic and recovery-mode updates across two managers.
        // allowFirmwareAutoUpdate lives in the advanced restriction policy, and the other two live
        // in the restriction policy.
        apply("\"doFotaUpdate\": {\"doFotaUpdateIsControlled\": true, \"doFotaUpdateOTA\": false, \"doFotaUpdateAutoUpdate\": false,"
                + " \"doFotaUpdateRecoveryMode\": false, \"doFotaUpdateInstallLaunchClient\": true}", "");
        assertEquals(false, restrictions.get("allowOTAUpgrade"));
        assertEquals(false, restrictions.get("allowFirmwareRecovery"));
        assertEquals(false, advanced.get("allowFirmwareAutoUpdate"));
        assertTrue(device.getApplicationPolicy().values.containsKey("startApp:com.samsung.android.knox.efota"));
        for (String key : new String[] {"doFotaUpdateOTA", "doFotaUpdateAutoUpdate", "doFotaUpdateRecoveryMode", "doFotaUpdateInstallLaunchClient"}) {
            assertReport("FIRMWARE_UPGRADE_CATEGORY", key, true, "Applied ");
        }

        // Removal allows all three again. The startApp entry is not asserted to go away.
        apply("", "");
        assertEquals(true, restrictions.get("allowOTAUpgrade"));
        assertEquals(true, restrictions.get("allowFirmwareRecovery"));
        assertEquals(true, advanced.get("allowFirmwareAutoUpdate"));
        for (String key : new String[] {"doFotaUpdateOTA", "doFotaUpdateAutoUpdate", "doFotaUpdateRecoveryMode", "doFotaUpdateInstallLaunchClient"}) {
            assertReport("FIRMWARE_UPGRADE_CATEGORY", key, true, "Removed ");
        }
    }

    @Test
    public void settings() throws Exception {
        // The keyboard is installed both as a package and as an input method, so the input method
        // member can resolve the package name to an installed input method id.
        installPackage("com.example.keyboard");
        InputMethodInfo keyboard = new InputMethodInfo("com.example.keyboard", "com.example.keyboard.Ime", "Keyboard", null);
        shadowOf(app.getSystemService(InputMethodManager.class)).setInputMethodInfoList(Collections.singletonList(keyboard));
        SettingsManager settings = CustomDeviceManager.getInstance().getSettingsManager();
        SystemManager system = CustomDeviceManager.getInstance().getSystemManager();
        // One area sets eight members, each reported separately. Brightness arrives as the string
        // 200 and is stored as the int 200, and language de with country AT is joined with an
        // underscore into de_AT.
        apply("\"doSettings\": {\"doSettingsIsControlled\": true, \"doSettingsHideWiFi\": true, \"doSettingsHideDeveloper\": true,"
                + " \"doSettingsAutoStartUp\": true, \"doSettingsMobileDataEnable\": false, \"doSettingsScreenBrightness\": \"200\","
                + " \"doSettingsSystemLocale\": {\"doSettingsSystemLocaleLanguage\": \"de\", \"doSettingsSystemLocaleCountry\": \"AT\"},"
                + " \"doSettingsPowerSavings\": {\"doSettingsPowerSavingIsEnabled\": true, \"doSettingsPowerSavingLimitCPU\": true},"
                + " \"doSettingsInputMethod\": {\"doSettingsInputMethodPackageName\": \"com.example.keyboard\"}}", "");
        assertEquals(true, settings.values.get("setSettingsHiddenState" + CustomDeviceManager.SETTINGS_WIFI));
        assertEquals(true, settings.values.get("setSettingsHiddenState" + CustomDeviceManager.SETTINGS_DEVELOPER));
        assertEquals(CustomDeviceManager.ON, system.values.get("setForceAutoStartUpState"));
        assertEquals(false, settings.values.get("setMobileDataState"));
        assertEquals(200, settings.values.get("setBrightness"));
        assertEquals("de_AT", settings.values.get("setSystemLocale"));
        // Power saving is stored as three comma-joined booleans: the two configured flags are true
        // and the third is false.
        assertEquals("true,true,false", settings.values.get("setPowerSavingMode"));
        // The package name is replaced by the input method's id, and the method is also forced.
        assertEquals(keyboard.getId(), settings.values.get("setInputMethod"));
        assertEquals(true, settings.values.get("setInputMethodForce"));
        for (String key : new String[] {"doSettingsHideWiFi", "doSettingsHideDeveloper", "doSettingsAutoStartUp", "doSettingsMobileDataEnable",
                "doSettingsScreenBrightness", "doSettingsSystemLocale", "doSettingsPowerSavings", "doSettingsInputMethod"}) {
            assertReport("SETTINGS_CATEGORY", key, true, "Applied ");
        }

        // Removal unhides Wi-Fi, turns forced auto start-up off, re-enables mobile data, clears
        // all three power-saving flags and stops forcing the input method. Only four of the eight
        // keys have their Removed reports checked.
        apply("", "");
        assertEquals(false, settings.values.get("setSettingsHiddenState" + CustomDeviceManager.SETTINGS_WIFI));
        assertEquals(CustomDeviceManager.OFF, system.values.get("setForceAutoStartUpState"));
        assertEquals(true, settings.values.get("setMobileDataState"));
        assertEquals("false,false,false", settings.values.get("setPowerSavingMode"));
        assertEquals(false, settings.values.get("setInputMethodForce"));
        for (String key : new String[] {"doSettingsHideWiFi", "doSettingsAutoStartUp", "doSettingsScreenBrightness", "doSettingsInputMethod"}) {
            assertReport("SETTINGS_CATEGORY", key, true, "Removed ");
        }

        // Cleared so that the null checks below can pass only if the rejected values were never
        // written.
        settings.values.clear();
        // Brightness 256 and the bare name keyboard for the input method are both rejected. Each
        // key reports failure with a [31001] prefix, and neither value is stored.
        apply("\"doSettings\": {\"doSettingsIsControlled\": true, \"doSettingsScreenBrightness\": \"256\","
                + " \"doSettingsInputMethod\": {\"doSettingsInputMethodPackageName\": \"keyboard\"}}", "");
        assertNull(settings.values.get("setBrightness"));
        assertNull(settings.values.get("setInputMethod"));
        assertReport("SETTINGS_CATEGORY", "doSettingsScreenBrightness", false, "[31001] ");
        assertReport("SETTINGS_CATEGORY", "doSettingsInputMethod", false, "[31001] ");
    }

    /**
     * Gives the shadow package manager a PackageInfo that carries only the package name, which is
     * enough for the package to count as installed.
     */
    private void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Keeps insertion order; comparison with the stored sets depends only on the elements.
     */
    private static Set<String> set(String... values) {
        return new java.util.LinkedHashSet<>(Arrays.asList(values));
    }
}
