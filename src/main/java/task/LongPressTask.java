package task;

import android.content.Context;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.appliers.keymapping.KPUKeyMappingService;

import app.kpu.util.KpuLog;
import keymapping.KeyMappingPolicy;

/**
 * Long press of a mapped hard key, posted on the press and run 1000 ms later unless the release
 * cancels it first. 1079 launches topLongPressKey and 1015 launches topPressKeyMapping. Kind 4 is
 * the only one posted.
 */
public final class LongPressTask implements Runnable {
    public final KPUKeyMappingService service;
    public final int keyCode;
    public final Context context;
    public final int kind;

    public LongPressTask(KPUKeyMappingService service, int keyCode, Context context, int kind) {
        this.service = service;
        this.keyCode = keyCode;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        KpuLog.logInfo(service.tag, "keyPressType == KEY_ACTION_DOWN, Long press", false);
        // The release that follows sees this flag and launches nothing more.
        service.receiverRegistered = true;
        if (keyCode == 1079) {
            KpuLog.logInfo(service.tag, "@onLongPress -> KEYCODE_EMERGENCY", false);
            if (!TextUtils.isEmpty(service.topLongPressKey) && !KeyMappingPolicy.isTopActivity(service.topLongPressKey.split("/")[0])) {
                service.launchApplication(context, service.topLongPressKey);
            }
        } else if (keyCode == 1015) {
            KpuLog.logInfo(service.tag, "@onLongPress -> KEYCODE_PTT", false);
            if (!TextUtils.isEmpty(service.topPressKeyMapping) && !KeyMappingPolicy.isTopActivity(service.topPressKeyMapping.split("/")[0])) {
                service.launchApplication(context, service.topPressKeyMapping);
            }
        }
    }
}
