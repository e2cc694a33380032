package kpu.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.kpu.util.DeviceState;
import app.kpu.util2.GsonProvider;
import app.policy.parser.ManagedConfigParser;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kpu.ConsoleDevice;
import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.kpu.agent.policy.model.KPUConfigurations;

import kpu.owner.PolicyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleDevice.DeviceOwner.class)
public class ScratchT6Test {
    private KPUConfigurations previous = new KPUConfigurations();

    private void apply(String doPolicies) throws Exception {
        String json = "{\"schemaVersion\":\"12.1.0\",\"profileName\":\"p\",\"profileId\":\"p1\",\"transactionTs\":\"" + System.nanoTime() + "\",\"doPolicies\":" + doPolicies + "}";
        KPUConfigurations config = ManagedConfigParser.getInstance().processBundleToInternalModel(ConsoleDevice.bundleOf(json));
        assertNotNull(config);
        PolicyManager.updatePolicies(config, previous);
        previous = GsonProvider.gson.fromJson(GsonProvider.gson.toJson(config), KPUConfigurations.class);
    }

    @Test
    public void restrictions() throws Exception {
        Context context = DeviceState.getContext();
        PackageManager pm = context.getPackageManager();
        PackageInfo agent = pm.getPackageInfo(ConsoleDevice.AGENT_PACKAGE, PackageManager.GET_RECEIVERS);
        agent.requestedPermissions = new String[]{"com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT", "com.samsung.android.knox.permission.KNOX_BLUETOOTH",
                "com.samsung.android.knox.permission.KNOX_WIFI", "com.samsung.android.knox.permission.KNOX_HW_CONTROL"};
        agent.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(pm).installPackage(agent);
        apply("{\"doPoliciesIsControlled\":true,\"doRestrictions\":{\"doRestrictionsIsControlled\":true,\"doRestrictionBt\":false,\"doRestrictionWifiDirect\":false,\"doRestrictionUsbDebug\":false,\"doRestrictionUsbExceptionList\":[\"MTP\",\"AUD\"]}}");
        System.out.println("VALUES " + EnterpriseDeviceManager.getInstance(context).getRestrictionPolicy().values);
        System.out.println("REPORT " + PolicyPreferences.getInstance().getReport());
        apply("{\"doPoliciesIsControlled\":true}");
        System.out.println("VALUES " + EnterpriseDeviceManager.getInstance(context).getRestrictionPolicy().values);
        System.out.println("REPORT " + PolicyPreferences.getInstance().getReport());
    }
}
