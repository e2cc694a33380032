/*
 * Runs one deferred admin-migration step in the background. It reads the owner mode from
 * KPUApplication, builds an AdminMigrationHandler for that mode, and dispatches on the
 * WORK_REQUEST name stored in the input data. A deactivation request deactivates the admin and
 * then clears its data. A DO uninstall request uninstalls apps, and any other request does
 * nothing. The work always reports success, so WorkManager never reschedules it.
 */
package com.samsung.android.knox.kpu.agent.retry.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.kpu.agent.KPUApplication;
import com.samsung.android.knox.kpu.agent.KPUConstants;
import kpu.agent.internal.core.base.common.AppLogger;
import kpu.agent.internal.core.base.common.policy.handler.AdminMigrationHandler;

public class AdminMigrationWorker extends Worker {

    private static final String TAG = "AdminMigrationWorker";

    public AdminMigrationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        AppLogger.debug(TAG, "@AdminMigrationWorker >> doWork() ");
        KPUConstants.OWNER_MODE ownerMode = KPUApplication.getOwnerMode();

        AdminMigrationHandler adminMigrationHandler =
                new AdminMigrationHandler(getApplicationContext(), ownerMode);
        // The value must be the exact name of a WORK_REQUEST constant, because valueOf throws on
        // any other string, including null when the key is absent.
        String requestType = getInputData().getString(KPUConstants.WORKER_DATA_TYPE.ADMIN_MIGRATION.name());
        callAdminMigrationHandler(adminMigrationHandler, KPUConstants.WORK_REQUEST.valueOf(requestType));

        return Result.success();
    }

    private void callAdminMigrationHandler(AdminMigrationHandler adminMigrationHandler, KPUConstants.WORK_REQUEST requestType) {
        switch (requestType) {
            // Deactivation is always followed by clearing the admin data, and both steps run on
            // the same handler in this order.
            case ADMIN_DEACTIVATION:
                AppLogger.debug(TAG, "@AdminMigrationWorker >> admin deactivation ");
                adminMigrationHandler.deactivateAdmin();
                adminMigrationHandler.clearAdminData();
                break;

            case APP_UNINSTALL_DO:
                AppLogger.debug(TAG, "@AdminMigrationWorker >> app uninstallation ");
                adminMigrationHandler.uninstallApps();
                break;

            default:
                break;
        }
    }
}
