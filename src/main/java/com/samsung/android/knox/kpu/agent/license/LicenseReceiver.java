/*
 * Handles Knox license status broadcasts and passes activation results to LicenseManager. Only the
 * license status action with result type 800 is processed; the type defaults to 801, so an intent
 * without that extra is ignored. On API R and later it fetches activation info for this app's
 * package or the owner package, chosen by a preference flag. It then checks whether the masked key
 * contains the pending key from PolicyPreferences. If the info is found but does not match, an
 * error code of 0 is replaced before notifyLicenseActivation is called.
 */
package com.samsung.android.knox.kpu.agent.license;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.samsung.android.knox.kpu.PolicyPreferences;
import com.samsung.android.knox.license.ActivationInfo;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import app.license.LicenseManager;

import app.kpu.util2.KnoxUtils;

import app.kpu.util.DeviceState;
import app.kpu.util.KpuLog;

public class LicenseReceiver extends BroadcastReceiver {

    private static final String TAG = "LicenseReceiver";

    /**
     * Maps each listed code to its name and any other value to an empty string; for example 800
     * gives "LICENSE_RESULT_TYPE_ACTIVATION" and 42 gives "". Here the result is used only in log
     * lines.
     */
    public static String resultCodeToString(int resultCode) {
        String status;

        switch (resultCode) {
            case 0:
                status = "ERROR_NONE";
                break;
            case 1:
                status = "STATUS_NOT_ATTESTED";
                break;
            case 2:
                status = "STATUS_DEVICE_NOT_SUPPORTED";
                break;
            case 3:
                status = "STATUS_UNKNOWN_ERROR";
                break;
            case 101:
                status = "ERROR_NULL_PARAMS";
                break;
            case 102:
                status = "ERROR_UNKNOWN";
                break;
            case 201:
                status = "ERROR_INVALID_LICENSE";
                break;
            case 301:
                status = "ERROR_INTERNAL";
                break;
            case 401:
                status = "ERROR_INTERNAL_SERVER";
                break;
            case 501:
                status = "ERROR_NETWORK_DISCONNECTED";
                break;
            case 502:
                status = "ERROR_NETWORK_GENERAL";
                break;
            case 601:
                status = "ERROR_USER_DISAGREES_LICENSE_AGREEMENT";
                break;
            case 203:
                status = "ERROR_LICENSE_TERMINATED";
                break;
            case 204:
                status = "ERROR_INVALID_PACKAGE_NAME";
                break;
            case 205:
                status = "ERROR_NOT_CURRENT_DATE";
                break;
            case 206:
                status = "ERROR_SIGNATURE_MISMATCH";
                break;
            case 207:
                status = "ERROR_VERSION_CODE_MISMATCH";
                break;
            case 700:
                status = "ERROR_LICENSE_DEACTIVATED";
                break;
            case 701:
                status = "ERROR_LICENSE_EXPIRED";
                break;
            case 702:
                status = "ERROR_LICENSE_QUANTITY_EXHAUSTED";
                break;
            case 703:
                status = "ERROR_LICENSE_ACTIVATION_NOT_FOUND";
                break;
            case 800:
                status = "LICENSE_RESULT_TYPE_ACTIVATION";
                break;
            case 801:
                status = "LICENSE_RESULT_TYPE_VALIDATION";
                break;
            case 802:
                status = "LICENSE_RESULT_TYPE_DEACTIVATION";
                break;
            default:
                status = "";
        }

        return status;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        KpuLog.info(TAG, "@onReceive - action : " + action, true);

        if (action == null) return;

        if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
            int resultType = intent.getIntExtra(
                "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE",
                801);

            // Results of any type other than 800, including an intent that defaults to 801, are
            // dropped without notifying LicenseManager.
            if (resultType != 800) return;

            String status = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
            // A missing error code defaults to 0, which the mismatch check below treats as the
            // value to replace.
            int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 0);

            KpuLog.info(TAG, "@onReceive[KnoxEnterpriseLicenseManager] -> status : " + status, true);
            KpuLog.info(TAG, "@onReceive[KnoxEnterpriseLicenseManager] -> errorCode : " + resultCodeToString(errorCode), true);
            KpuLog.info(TAG, "@onReceive[KnoxEnterpriseLicenseManager] -> licenseResultType : " + resultCodeToString(resultType), true);

            String licenseKey = PolicyPreferences.getInstance().getOngoingLicenseKey();
            // A null or empty pending key leads to the early return in the else branch, so
            // LicenseManager is not notified at all.
            if (!TextUtils.isEmpty(licenseKey)) {
                // A short key is only logged here and processing goes on; the length test in the
                // match check makes it count as not activated when activation info is found.
                if (licenseKey.length() < 35) {
                    KpuLog.info(TAG, "Input license key does not have valid length.", true);
                }

                ActivationInfo activationInfo = null;

                String packageName;
                // The flag decides whose activation info is fetched: this app's own package when
                // true, the owner package from KnoxUtils otherwise.
                boolean licenseForKsp = PolicyPreferences.getInstance().preferences.getBoolean("KPU_FLOW_LICENSE_ACTIVATION_FOR_KSP_KEY", false);

                KpuLog.info(TAG, "License activation is for " +
                        (licenseForKsp ? "ksp package" :
                                ("owner package with " + (PolicyPreferences.getInstance().preferences.getBoolean("KPU_FLOW_LICENSE_ACTIVATION_FOR_PARTNER", false) ? "partner key" : "customer key"))), true);

                // Below API R activationInfo stays null, so the broadcast's error code is passed
                // on unchanged.
                if (KnoxUtils.isSdkAtLeast(Build.VERSION_CODES.R)) {
                    try {
                        if (licenseForKsp) {
                            packageName = DeviceState.getContext().getPackageName();
                            activationInfo = KnoxEnterpriseLicenseManager.getInstance(DeviceState.getContext()).getLicenseActivationInfo(packageName);
                        } else {
                            packageName = KnoxUtils.getPoPackageName(DeviceState.getContext());
                            activationInfo = KnoxEnterpriseLicenseManager.getInstance(DeviceState.getContext()).getLicenseActivationInfo(packageName);
                        }
                    } catch (Throwable throwable) {
                        KpuLog.error(TAG, throwable.toString());
                        throwable.printStackTrace();
                    }
                }

                if (activationInfo != null) {
                    String maskedLicenseKey = activationInfo.getMaskedLicenseKey();
                    KpuLog.info(TAG, "Activated license info -> packageName : " + activationInfo.getPackageName(), true);
                    KpuLog.info(TAG, "Activated license info -> state : " + activationInfo.getState(), true);
                    KpuLog.info(TAG, "Activated license info -> masked license key : " + maskedLicenseKey, true);
                    KpuLog.info(TAG, "Activated license info -> activation date : " + activationInfo.getActivationDate(), true);

                    // The length test comes first so that substring(0, 5) and substring(30, 35)
                    // cannot throw. The key matches only if its first five characters (index 0 to
                    // 4) and the characters at index 30 to 34 both appear in the masked key; for a
                    // 40-character key, the last five characters are never checked.
                    if (licenseKey.length() >= 35
                        && maskedLicenseKey.contains(licenseKey.substring(0, 5))
                        && maskedLicenseKey.contains(licenseKey.substring(30, 35))) {
                        KpuLog.info(TAG, "Input license key is activated", true);
                    } else {
                        KpuLog.info(TAG, "Input license key is not activated", true);
                        if (errorCode == 0) {
                            // Only a 0 code is replaced, so a mismatch is not passed on as 0; a
                            // nonzero code from the broadcast is kept as it is.
                            errorCode = 99;
                        }
                    }
                }
            } else {
                KpuLog.info(TAG, "input license key is empty", true);
                return;
            }

            // Reached for every activation result that has a non-empty pending key, whether or not
            // the lookup ran or matched.
            LicenseManager.getInstance().notifyLicenseActivation(errorCode);
        }

    }

}
