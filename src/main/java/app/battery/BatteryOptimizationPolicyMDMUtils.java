/*
 * Static helpers for the battery optimization shutdown feature. One reads the shutdown-enabled
 * flag from device-protected preferences, and the other hands a shutdown event and its parameter
 * to KPUBatteryOptimizationService through a start-service intent.
 */
package app.battery;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.kpu.agent.policy.KPUBatteryOptimizationService;
import com.samsung.android.knox.kpu.agent.policy.model.device.BatteryOptimizationPolicy;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.policy2.KnoxMdmBase;

public abstract class BatteryOptimizationPolicyMDMUtils extends KnoxMdmBase {
    private static final String TAG = "BatteryOptimizationPolicyMDMUtils";

    /**
     * Device-protected storage can be read before the user unlocks the device. The flag is false
     * when it has never been written.
     */
    public static boolean isShutdownEnabled() {
        return DeviceState.getContext()
                .createDeviceProtectedStorageContext()
                .getSharedPreferences("BatteryOptimizationPreferences", Context.MODE_PRIVATE)
                .getBoolean("SHUT_DOWN_ENABLE_KEY", false);
    }

    /**
     * The result is true once startService returns without throwing, and any Throwable is logged
     * and gives false. The enum event travels as a Serializable extra, and opt is sent as an int:
     * a length in seconds for opening, 0 for closing.
     */
    public static boolean handleShutdownEvent(BatteryOptimizationPolicy.ShutdownEvent event, int opt) {
        KpuLog.logInfo(TAG, "@handleShutdownForBatteryOptimization: event = "
                + event.name() + "  time = " + opt,
                false);
        boolean status = false;
        try {
            Context context = DeviceState.getContext();
            Intent serviceIntent = new Intent(context, KPUBatteryOptimizationService.class);
            serviceIntent.setAction("com.samsung.android.knox.kpu.ACTION_START_SERVICE");
            serviceIntent.putExtra("KEY_KPU_EVENT_EXTRA", event);
            serviceIntent.putExtra("KEY_KPU_PARAM_EXTRA", opt);
            DeviceState.getContext().startService(serviceIntent);
            status = true;
        } catch (Throwable e) {
            androidx.activity.b_2.logInfoMessage(e, new StringBuilder("@handleShutdownForBatteryOptimization - exception : "),
                    TAG);
        }

        return status;
    }
}
