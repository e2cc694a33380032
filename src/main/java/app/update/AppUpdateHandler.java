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
    public String downloadUrl;
    public String apkPath;
    public int retryCount = 3;

    public AppUpdateHandler(Context context, AppUpdateCallback callback, Looper looper) {
        super(looper);
        this.context = context;
        this.callback = callback;
    }

    public AppUpdateHandler(Context context, AppUpdateCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void handleMessage(Message obtain) {
        KpuLog.logInfo("AppUpdateHandler", "@handleMessage", false);
        // map the message code to its update step
        switch (StringBuilderHelper.ordinal(StringBuilderHelper.values(5)[obtain.what])) {
            case 0:
                KpuLog.logInfo("AppUpdateHandler", "@handleMessage msg: GET_DOWNLOAD_URL", false);
                String update_pkg_name = (String) obtain.obj;
                int i = PolicyConstants.policyBundleVersion;

                if ("com.sec.enterprise.knox.cloudmdm.smdms".equals(update_pkg_name)) {
                    downloadUrl = KnoxUtils.buildGslbUrl(context);
                } else if ("com.samsung.android.knox.efota".equals(update_pkg_name) || "com.samsung.android.knox.core.efota".equals(update_pkg_name)) {
                    String path = KnoxUtils.isDebuggable()
                            ? "https://gslb.example"
                            : "https://stage-gslb.example";

                    String EFOTA_FETCH_API = path.concat("/KnoxGSLB/lookup/umc-cdn");
                    path = "";
                    String fota_host = KnoxUtils.resolveGslbEndpoint(EFOTA_FETCH_API);
                    if (!TextUtils.isEmpty(fota_host)) {
                        if (KnoxUtils.isSepLite(DeviceState.getContext(), false)) {
                            path = StringBuilderHelper.builderOf(fota_host).append("/kfm/KnoxEfota_Core.apk").toString();
                        } else {
                            path = StringBuilderHelper.builderOf(fota_host).append("/kfm/KnoxEfota.apk").toString();
                        }
                    }
                    downloadUrl = path;
                }

                if (!TextUtils.isEmpty(downloadUrl)) {
                    Message obtain2 = Message.obtain(this, 1, update_pkg_name);
                    sendMessage(obtain2);
                    return;
                } else {
                    KpuLog.logError("AppUpdateHandler", "Download URL failure");
                    int i2 = this.retryCount;
                    if (i2 > 0) {
                        this.retryCount = i2 - 1;
                        Message obtain3 = Message.obtain(this, 0, update_pkg_name);
                        sendMessageDelayed(obtain3, 60000L);
                        return;
                    }
                    Message obtain4 = Message.obtain(this, 4, -2, 0);
                    sendMessage(obtain4);
                    return;
                }
            case 1:
                String pkgName = "";
                KpuLog.logInfo("AppUpdateHandler", "@handleMessage msg: DOWNLOAD_APP", false);
                String update_pkg_name2 = (String) obtain.obj;
                String download_url = downloadUrl;
                KpuLog.logInfo("NetUtils", "downloadApp  url: " + download_url, false);
                try {
                    pkgName = KnoxUtils.downloadFile(download_url, "app_download.apk");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                apkPath = pkgName;

                if (!TextUtils.isEmpty(pkgName)) {
                    Message obtain5 = Message.obtain(this, 2, update_pkg_name2);
                    sendMessage(obtain5);
                    return;
                } else {
                    int i3 = this.retryCount;
                    if (i3 > 0) {
                        KpuLog.logError("AppUpdateHandler", "Download app failure, retrying again" + this.retryCount);
                        this.retryCount--;
                        Message obtain6 = Message.obtain(this, 1, update_pkg_name2);
                        sendMessageDelayed(obtain6, 60000L);
                        return;
                    }
                    KpuLog.logError("AppUpdateHandler", "Download app failure");
                    Message obtain7 = Message.obtain(this, 4, -2, 0);
                    sendMessage(obtain7);
                    return;
                }
            case 2:
                String update_pkg_name3 = (String) obtain.obj;
                String filePath = apkPath;

                PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(filePath, 0);
                boolean z = packageArchiveInfo != null && packageArchiveInfo.packageName != null && packageArchiveInfo.packageName.equals(update_pkg_name3);
                if (z) {
                    Message obtain8 = Message.obtain(this, 3, update_pkg_name3);
                    sendMessage(obtain8);
                    return;
                } else {
                    KpuLog.logError("AppUpdateHandler", "Package name validation failure");
                    Message obtain9 = Message.obtain(this, 4, -3, 0);
                    sendMessage(obtain9);
                    return;
                }
            case 3:
                KpuLog.logInfo("AppUpdateHandler", "@handleMessage msg: INSTALL_APP", false);
                String update_pkg_name4 = (String) obtain.obj;
                ConditionVariable lBlock = new ConditionVariable(false);

                KnoxPolicyHelper knoxPolicy = null;
                boolean target = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && KPUConstants.OWNER_MODE.DO == DeviceState.getOwnerMode()) {
                    if ("com.samsung.android.knox.efota".equals(update_pkg_name4)
                            || "com.samsung.android.knox.core.efota".equals(update_pkg_name4))
                        target = true;
                }


                if (target) {
                    KpuLog.logInfo("AppUpdateHandler", "INSTALL_APP -> setKnoxDelegationEnabled(false)", false);

                    knoxPolicy = new KnoxPolicyHelper(context);
                    knoxPolicy.setKnoxDelegationEnabled(false);
                    lBlock.block(1000L);
                }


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
                try {
                    isApplicationInstalled = policyWrapper.applicationPolicy.installApplication(installPath, false);
                } catch (Exception e) {
                    KpuLog.logException("ApplicationPolicyMDMUtils", e.getMessage(), e);
                    isApplicationInstalled = false;
                }


                if (target) {
                    KpuLog.logInfo("AppUpdateHandler", "INSTALL_APP -> setKnoxDelegationEnabled(true)", false);
                    knoxPolicy.setKnoxDelegationEnabled(true);
                    lBlock.block(1000L);
                }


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


                    Message obtain10 = Message.obtain(this, 4);
                    sendMessage(obtain10);
                    return;
                } else {
                    KpuLog.logError("AppUpdateHandler", "Installation failure");
                    Message obtain11 = Message.obtain(this, 4, -1, 0);
                    sendMessage(obtain11);
                    return;
                }
            case 4:
                int i4 = obtain.arg1;
                AppUpdateCallback cb = callback;
                if (i4 != 0)
                    cb.onFailure(i4);
                else
                    cb.onSuccess();
                return;
            default:
                return;
        }
    }

}
