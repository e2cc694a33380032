/*
 * Receives the asynchronous outcome of starting the peripheral service after
 * PeripheralPolicyApplier.applyProfile. A failure builds a new key report through the applier and
 * saves it using the applier's shared reportKey, categoryReport, categoryName and status fields;
 * success is only logged.
 */
package peripheral.policy;

import android.os.Bundle;

import com.samsung.android.knox.ex.peripheral.PeripheralResultListener;
import com.samsung.android.knox.kpu.agent.report.KeyReport;
import com.samsung.android.knox.kpu.agent.report.ReportManager;

import app.kpu.util.KpuLog;

public final class ApplyResultListener implements PeripheralResultListener {
    public final PeripheralPolicyApplier applier;

    public ApplyResultListener(PeripheralPolicyApplier peripheralPolicyApplier) {
        this.applier = peripheralPolicyApplier;
    }

    /**
     * Codes other than 0 and -2 make applyKeyReport set the applier's status to POLICY_FAILURE, so
     * the saved category carries the failure.
     */
    public void onFail(int errorCode, String message) {
        KpuLog.logInfo("PeripheralPolicyApplier", "@applyProfile - onFail : " + message + "error code : " + errorCode, true);
        KeyReport report = new KeyReport();
        this.applier.applyKeyReport(report, errorCode);
        this.applier.categoryReport.setKeyReport(this.applier.reportKey, report);
        ReportManager.getInstance().saveReportWithCategory(this.applier.categoryName, this.applier.categoryReport, this.applier.status);
    }

    public void onSuccess(Bundle bundle) {
        KpuLog.logInfo("PeripheralPolicyApplier", "@applyProfile - start onSuccess", true);
    }
}
