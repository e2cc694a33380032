/*
 * Runs an app update as a chain of messages on one handler: look up the download URL, download the
 * APK, check that the archive's package name matches the requested one, install it through the
 * application policy, then report. Each step posts the next step's message with the package name
 * as obj. Every failure ends at the report step with a negative code in arg1. The steps share
 * state through fields: the URL from the lookup, the file path from the download, and one retry
 * counter that both lookup and download spend.
 */
package app.update;

import app.knox.policy.KnoxPolicyHelper;

import app.policy.ApplicationPolicyWrapper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.common.KPUConstants;

import java.io.File;

import textutil.StringBuilderHelper;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;
import app.kpu.util.PolicyConstants;
import app.kpu.util2.KnoxUtils;

public final class AppUpdateHandler extends Handler {

    public final AppUpdateCallback callback;
    public final Context context;
    /**
     * Set by the lookup step and read by the download step; for a package name outside both lookup
     * branches it keeps whatever value it had before.
     */
    public String downloadUrl;
    /**
     * Path of the downloaded file, written by the download step and read by verification, install
     * and cleanup.
     */
    public String apkPath;
    /**
     * Shared by the lookup and download retries and never reset here, so with 3, two failed
     * lookups leave only one download retry.
     */
    public int retryCount = 3;

    /**
     * Messages are handled on the thread of the given looper.
     */
    public AppUpdateHandler(Context context, AppUpdateCallback callback, Looper looper) {
        super(looper);
        this.context = context;
        this.callback = callback;
    }

    /**
     * Without a looper argument the Handler binds to the looper of the thread that constructs it.
     */
    public AppUpdateHandler(Context context, AppUpdateCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void handleMessage(Message message) {
        KpuLog.logInfo("AppUpdateHandler", "@handleMessage", false);
        // map the message code to its update step
        switch (StringBuilderHelper.ordinal(StringBuilderHelper.values(5)[message.what])) {
            // Lookup step: obj carries the package name to update.
            case 0:
                KpuLog.logInfo("AppUpdateHandler", "@handleMessage msg: GET_DOWNLOAD_URL", false);
                String packageName = (String) message.obj;
                int bundleVersion = PolicyConstants.policyBundleVersion;

                // This package takes its URL straight from the built lookup URL; the two update
                // packages below first resolve a host.
                if ("com.sec.enterprise.knox.cloudmdm.smdms".equals(packageName)) {
                    downloadUrl = KnoxUtils.buildGslbUrl(context);
                } else if ("com.samsung.android.knox.efota".equals(packageName) || "com.samsung.android.knox.core.efota".equals(packageName)) {
                    // The lookup host depends on whether the build is debuggable.
                    String path = KnoxUtils.isDebuggable()
                            ? "https://gslb.example"
                            : "https://stage-gslb.example";

                    String EFOTA_FETCH_API = path.concat("/KnoxGSLB/lookup/umc-cdn");
                    // Reset so that an empty resolved host leaves an empty URL and sends control
                    // into the retry branch.
                    path = "";
                    String fota_host = KnoxUtils.resolveGslbEndpoint(EFOTA_FETCH_API);
                    if (!TextUtils.isEmpty(fota_host)) {
                        // The file name appended to the host depends on the device variant check.
                        if (KnoxUtils.isSepLite(DeviceState.getContext(), false)) {
                            path = StringBuilderHelper.builderOf(fota_host).append("/kfm/KnoxEfota_Core.apk").toString();
                        } else {
                            path = StringBuilderHelper.builderOf(fota_host).append("/kfm/KnoxEfota.apk").toString();
                        }
                    }
                    downloadUrl = path;
                }

                if (!TextUtils.isEmpty(downloadUrl)) {
                    Message downloadMessage = Message.obtain(this, 1, packageName);
                    sendMessage(downloadMessage);
                    return;
                } else {
                    KpuLog.logError("AppUpdateHandler", "Download URL failure");
                    // Each failed lookup is retried after 60000 ms (one minute); with the counter
                    // at 3 the lookup runs up to four times, about three minutes, before reporting
                    // -2.
                    int urlRetriesLeft = this.retryCount;
                    if (urlRetriesLeft > 0) {
                        this.retryCount = urlRetriesLeft - 1;
                        Message urlRetryMessage = Message.obtain(this, 0, packageName);
                        sendMessageDelayed(urlRetryMessage, 60000L);
                        return;
                    }
                    // arg1 -2 marks a lookup or download failure; arg2 is unused.
                    Message urlFailureMessage = Message.obtain(this, 4, -2, 0);
                    sendMessage(urlFailureMessage);
                    return;
                }
            // Download step: saves the file under a fixed name and keeps the returned path.
            case 1:
                String pkgName = "";
                KpuLog.logInfo("AppUpdateHandler", "@handleMessage msg: DOWNLOAD_APP", false);
                String downloadPackageName = (String) message.obj;
                String download_url = downloadUrl;
                KpuLog.logInfo("NetUtils", "downloadApp  url: " + download_url, false);
                try {
                    // Any exception is only printed, which leaves pkgName empty so the retry
                    // branch below handles it.
                    pkgName = KnoxUtils.downloadFile(download_url, "app_download.apk");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Stored even when empty; verification and install read the path from this field.
                apkPath = pkgName;

                if (!TextUtils.isEmpty(pkgName)) {
                    Message verifyMessage = Message.obtain(this, 2, downloadPackageName);
                    sendMessage(verifyMessage);
                    return;
                } else {
                    // Retries draw on the same counter the lookup used, again one minute apart.
                    int downloadRetriesLeft = this.retryCount;
                    if (downloadRetriesLeft > 0) {
                        KpuLog.logError("AppUpdateHandler", "Download app failure, retrying again" + this.retryCount);
                        this.retryCount--;
                        Message downloadRetryMessage = Message.obtain(this, 1, downloadPackageName);
                        sendMessageDelayed(downloadRetryMessage, 60000L);
                        return;
                    }
                    KpuLog.logError("AppUpdateHandler", "Download app failure");
                    Message downloadFailureMessage = Message.obtain(this, 4, -2, 0);
                    sendMessage(downloadFailureMessage);
                    return;
                }
            // Verify step: parse the archive and compare its package name with the requested one.
            case 2:
                String verifyPackageName = (String) message.obj;
                String filePath = apkPath;

                PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(filePath, 0);
                // A null archive info, a null name or a different name fails; this step does not
                // retry and reports -3.
                boolean packageMatches = packageArchiveInfo != null && packageArchiveInfo.packageName != null && packageArchiveInfo.packageName.equals(verifyPackageName);
                if (packageMatches) {
                    Message installMessage = Message.obtain(this, 3, verifyPackageName);
                    sendMessage(installMessage);
                    return;
                } else {
                    KpuLog.logError("AppUpdateHandler", "Package name validation failure");
                    Message verifyFailureMessage = Message.obtain(this, 4, -3, 0);
                    sendMessage(verifyFailureMessage);
                    return;
                }
            case 3:
                KpuLog.logInfo("AppUpdateHandler", "@handleMessage msg: INSTALL_APP", false);
                String installPackageName = (String) message.obj;
                // The variable is created closed and never opened, so each block(1000) simply
                // waits one second.
                ConditionVariable lBlock = new ConditionVariable(false);

                KnoxPolicyHelper knoxPolicy = null;
                boolean target = false;
                // Delegation is switched off around the install only on Android P or later in
                // device-owner mode, and only for the two update packages.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && KPUConstants.OWNER_MODE.DO == DeviceState.getOwnerMode()) {
                    if ("com.samsung.android.knox.efota".equals(installPackageName)
                            || "com.samsung.android.knox.core.efota".equals(installPackageName))
                        target = true;
                }


                if (target) {
                    KpuLog.logInfo("AppUpdateHandler", "INSTALL_APP -> setKnoxDelegationEnabled(false)", false);

                    knoxPolicy = new KnoxPolicyHelper(context);
                    knoxPolicy.setKnoxDelegationEnabled(false);
                    lBlock.block(1000L);
                }


                // Profile owner with the flag set selects one scope, plain profile owner another,
                // and every other owner mode the device-owner scope.
                KPUConstants.POLICY_TARGET_MODE scope;
                boolean flagISet = DeviceState.isFlagISet();
                if (flagISet && DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                    scope = KPUConstants.POLICY_TARGET_MODE.WPCOD_POLICY;
                } else if (DeviceState.getOwnerMode() == KPUConstants.OWNER_MODE.PO) {
                    scope = KPUConstants.POLICY_TARGET_MODE.PO_POLICY;
                } else {
                    scope = KPUConstants.POLICY_TARGET_MODE.DO_POLICY;
                }

                ApplicationPolicyWrapper policyWrapper = new ApplicationPolicyWrapper(scope);
                String installPath = this.apkPath;
                boolean isApplicationInstalled;
                // An exception from the install counts as a failed install, so the code below
                // still runs and delegation is turned back on.
                try {
                    isApplicationInstalled = policyWrapper.applicationPolicy.installApplication(installPath, false);
                } catch (Exception e) {
                    KpuLog.logException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                    isApplicationInstalled = false;
                }


                // knoxPolicy is non-null here because it was created under the same condition.
                if (target) {
                    KpuLog.logInfo("AppUpdateHandler", "INSTALL_APP -> setKnoxDelegationEnabled(true)", false);
                    knoxPolicy.setKnoxDelegationEnabled(true);
                    lBlock.block(1000L);
                }


                // The downloaded file is deleted only after a successful install; on failure it
                // stays at apkPath.
                if (isApplicationInstalled) {
                    String remove_file = apkPath;

                    String TAG = "Utils";
                    KpuLog.logDebug(TAG, "utils remove file " + remove_file, false);
                    File updatedFile = new File(remove_file);
                    if (updatedFile.exists()) {
                        updatedFile.delete();
                    } else {
                        KpuLog.logDebug(TAG, "file does not exist !", false);
                    }


                    // obtain without arguments leaves arg1 at 0, which the report step treats as
                    // success.
                    Message successMessage = Message.obtain(this, 4);
                    sendMessage(successMessage);
                    return;
                } else {
                    KpuLog.logError("AppUpdateHandler", "Installation failure");
                    // arg1 -1 marks an install failure.
                    Message installFailureMessage = Message.obtain(this, 4, -1, 0);
                    sendMessage(installFailureMessage);
                    return;
                }
            // Report step: arg1 0 means success; any other value is passed on as the failure code
            // (-1 install, -2 lookup or download, -3 package mismatch).
            case 4:
                int errorCode = message.arg1;
                AppUpdateCallback cb = callback;
                if (errorCode != 0)
                    cb.onFailure(errorCode);
                else
                    cb.onSuccess();
                return;
            // Unknown step values are ignored.
            default:
                return;
        }
    }

}
