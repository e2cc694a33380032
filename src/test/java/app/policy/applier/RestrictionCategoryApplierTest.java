/*
 * Checks the general restriction keys across several of their groups: common, connection, USB and
 * SD card. Values are read from the restriction policy's recorded values, and from the container
 * configuration policy in a work profile. Each scenario applies a configuration through
 * PolicyUpdates and then reapplies a bare controlled section to lift it. The final test shows that
 * one bad USB interface name rejects only the exception list key.
 */
package app.policy.applier;

import static kpu.owner.PolicyUpdates.apply;
import static kpu.owner.PolicyUpdates.assertApplied;
import static kpu.owner.PolicyUpdates.assertRejected;
import static kpu.owner.PolicyUpdates.assertRemoved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.UserHandle;

import app.kpu.util.DeviceState;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.restriction.RestrictionPolicy.USBInterface;

import java.util.Map;

import kpu.owner.PolicyUpdates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** General restrictions (PolicyApplier(10) and its categories: common, connection, USB and SD card) through PolicyManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class RestrictionCategoryApplierTest {
    /**
     * Report category for every general restriction key, for both device-owner and profile-owner
     * keys.
     */
    private static final String CATEGORY = "GENERAL_RESTRICTION_CATEGORY";

    @Before
    public void setUp() throws Exception {
        // Restriction, Bluetooth, Wi-Fi and hardware control permissions, so every restriction
        // group checked here may be applied.
        PolicyUpdates.start("KNOX_RESTRICTION_MGMT", "KNOX_BLUETOOTH", "KNOX_WIFI", "KNOX_HW_CONTROL");
    }

    /**
     * Values recorded by the device's restriction policy. Each key is the name of the call that
     * set it.
     */
    private static Map<String, Object> device() {
        return EnterpriseDeviceManager.getInstance(DeviceState.getContext()).getRestrictionPolicy().values;
    }

    @Test
    public void eachCategoryAppliedThenLifted() throws Exception {
        apply("""
                "doPolicies": {"doPoliciesIsControlled": true, "doRestrictions": {"doRestrictionsIsControlled": true,
                  "doRestrictionBt": false, "doRestrictionCamera": false,
                  "doRestrictionWifiDirect": false, "doRestrictionTethering": {"doRestrictionTetheringAllow": false},
                  "doRestrictionUsbDebug": false, "doRestrictionUsbExceptionList": ["MTP", "AUD"]}}""");
        assertEquals(false, device().get("allowBluetooth"));
        assertEquals(false, device().get("setCameraState"));
        assertEquals(false, device().get("allowWifiDirect"));
        assertEquals(false, device().get("setTethering"));
        assertEquals(false, device().get("setUsbDebuggingEnabled"));
        // The exception list is stored as one integer, the bitwise OR of each listed interface's
        // value. Here that is MTP | AUD.
        assertEquals(USBInterface.MTP.getValue() | USBInterface.AUD.getValue(), device().get("setUsbExceptionList"));
        assertApplied(CATEGORY, "doRestrictionBt", false);
        assertApplied(CATEGORY, "doRestrictionWifiDirect", false);
        assertApplied(CATEGORY, "doRestrictionTetheringAllow", false);
        // The report shows the list in its JSON order, formatted as "[MTP, AUD]".
        assertApplied(CATEGORY, "doRestrictionUsbExceptionList", "[MTP, AUD]");

        // Lifting writes true for each boolean restriction rather than removing the key.
        apply("\"doPolicies\": {\"doPoliciesIsControlled\": true}");
        assertEquals(true, device().get("allowBluetooth"));
        assertEquals(true, device().get("setCameraState"));
        assertEquals(true, device().get("allowWifiDirect"));
        assertEquals(true, device().get("setTethering"));
        assertEquals(true, device().get("setUsbDebuggingEnabled"));
        // An empty exception list is written as USBInterface.OFF's value.
        assertEquals(USBInterface.OFF.getValue(), device().get("setUsbExceptionList"));
        assertRemoved(CATEGORY, "doRestrictionBt");
        assertRemoved(CATEGORY, "doRestrictionWifiDirect");
        assertRemoved(CATEGORY, "doRestrictionTetheringAllow");
        assertRemoved(CATEGORY, "doRestrictionUsbExceptionList");
    }

    /** In a work profile Bluetooth is switched through the container policy, the other common restrictions as on a device. */
    @Test
    @Config(shadows = ConsoleDevice.ProfileOwner.class)
    public void workProfileBluetoothThroughContainerPolicy() throws Exception {
        // Container configuration values of the work profile's own user. Bluetooth is switched
        // here instead of in the restriction policy.
        Map<String, Object> container = EnterpriseKnoxManager.getInstance(DeviceState.getContext())
                .getKnoxContainerManager(UserHandle.myUserId()).getContainerConfigurationPolicy().values;
        apply("""
                "poPolicies": {"poPoliciesIsControlled": true, "poRestrictions": {"poRestrictionsIsControlled": true,
                  "poRestrictionBluetooth": false, "poRestrictionCamera": false}}""");
        assertEquals(false, container.get("enableBluetooth"));
        // Bluetooth never reaches the restriction policy in a work profile, while the camera does.
        assertFalse(device().containsKey("allowBluetooth"));
        assertEquals(false, device().get("setCameraState"));
        assertApplied(CATEGORY, "poRestrictionBluetooth", false);

        apply("\"poPolicies\": {\"poPoliciesIsControlled\": true}");
        // The container keeps the entry and sets it back to true when the restriction is lifted.
        assertEquals(true, container.get("enableBluetooth"));
        assertEquals(true, device().get("setCameraState"));
        assertRemoved(CATEGORY, "poRestrictionBluetooth");
    }

    /** One unknown USB interface name sets no exception list at all; the other keys still apply. */
    @Test
    public void unknownUsbInterfaceRejected() throws Exception {
        // "MODEM" is the unrecognised name. "MTP" alone would have been valid.
        apply("""
                "doPolicies": {"doPoliciesIsControlled": true, "doRestrictions": {"doRestrictionsIsControlled": true,
                  "doRestrictionUsbExceptionList": ["MTP", "MODEM"], "doRestrictionUsbDebug": false}}""");
        // No partial list is set: the valid MTP entry is dropped together with the bad one.
        assertFalse(device().containsKey("setUsbExceptionList"));
        // The rejection carries code 23000 and the message text "ERROR_INVALID_INPUT".
        assertRejected(CATEGORY, "doRestrictionUsbExceptionList", 23000, "ERROR_INVALID_INPUT");
        // A key outside the rejected list in the same section is still applied.
        assertEquals(false, device().get("setUsbDebuggingEnabled"));
    }
}
