// Stand-in for the Knox SDK's licence manager: always refuses activation (KNOX_LICENSE_STATUS broadcast, status "fail", ERROR_INVALID_LICENSE).
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class KnoxEnterpriseLicenseManager {
    private static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    private static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS";
    private static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    private static final String EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE";
    private static final int LICENSE_RESULT_TYPE_ACTIVATION = 800;
    private static final int ERROR_INVALID_LICENSE = 201;

    private static final Map<Context, KnoxEnterpriseLicenseManager> INSTANCES = new WeakHashMap<>();

    private final WeakReference<Context> context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = new WeakReference<>(context);
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        Context key = app != null ? app : context;
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(key, KnoxEnterpriseLicenseManager::new);
        }
    }

    /**
     * Both arguments are ignored and no server is contacted: each call only broadcasts a failed
     * activation with the invalid-licence code to this app's package, while Knox activates the key
     * and reports the real outcome.
     */
    public void activateLicense(String licenseKey, String packageName) {
        Context context = this.context.get();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_LICENSE_STATUS)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_LICENSE_RESULT_TYPE, LICENSE_RESULT_TYPE_ACTIVATION)
                .putExtra(EXTRA_LICENSE_STATUS, "fail")
                .putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE);
        context.sendBroadcast(intent);
    }

    public ActivationInfo getLicenseActivationInfo(String packageName) {
        return null;
    }

    public boolean isServiceAvailable(String packageName, String permission) {
        return false;
    }
}
