/*
 * Holds the enums and string constants shared across the agent. These cover run state and status,
 * policy categories, targets and sources, operations, work-request identifiers, worker data keys,
 * license types, and broadcast action and extra names. The only computed value is apiLevelVariant,
 * fixed once from SDK_INT when the class loads. Every String field is public static and non-final,
 * so any code can reassign it at runtime. Because they are not compile-time constants, they cannot
 * be used as switch case labels.
 */
package com.samsung.android.knox.kpu.agent;

import android.os.Build;

public final class KPUConstants {
    // KPU overall status
    public enum KPU_STATUS {
        SUCCESS,
        POLICY_FAILURE,
        FAILURE
    }

    /**
     * UNKNOWN is the value KPUApplication holds until owner-mode detection succeeds.
     */
    public enum OWNER_MODE {
        DO,
        PO,
        UNKNOWN
    }

    // KPU state
    public enum KPU_STATE {
        IDLE,
        CHECKING_POLICIES,
        APPLYING_POLICIES,
        RETRYING_POLICIES
    }

    // POLICY CATEGORY
    public enum POLICY_TYPE {
        UCM_CATEGORY,
        CROSS_PROFILE_CATEGORY,
        DISABLE_APPLICATION_CATEGORY,
        INPUT_METHOD,
        KEY_MAPPING_GENERIC,
        APP_AUTO_LAUNCH
    }

    // POLICY TARGET
    public enum POLICY_TARGET_MODE {
        DO_POLICY,
        PO_POLICY,
        WPCOD_POLICY,
        APPSEP_POLICY
    }

    // CURRENT POLICY OPERATION
    public enum OPERATION {
        SKIP,
        APPLY,
        IDLE,
        REVOKE,
        UNKNOWN
    }

    // WHICH PART OF THE POLICY TO EXPORT
    public enum VERBOSE_EXPORT_TYPE {
        CONFIGURATION_RESULT,
        RECEIVED_POLICIES
    }

    /**
     * When the source is CROSS_PROFILE, AppUpdateReceiver returns before resuming work or posting
     * KPU_START.
     */
    public enum POLICY_SOURCE {
        FRAMEWORK,
        CROSS_PROFILE,
        KES_PCT,
        UNKNOWN
    }

    // DELAYED APPLY
    public enum DELAY_APPLIED_POLICY {
        ENFORCE_PASSWORD_CHANGE,
        PASSWORD_MULTIFACTOR,
        EFOTA_LAUNCH_CLIENT
    }

    /**
     * AppUpdateReceiver schedules ADMIN_DEACTIVATION and APP_UNINSTALL_DO in WPCOD mode, and
     * PCTPolicyTransferReceiver schedules READ_AND_SAVE_NEW_PCT_POLICY.
     */
    public enum WORK_REQUEST {
        CERTIFICATE_MANAGEMENT_RETRY,
        VPN_RETRY,
        NPA_RETRY,
        LICENSE_ACTIVATION,
        LICENSE_ACTIVATION_FOR_WIFI_CONFIG,
        LICENSE_ACTIVATION_FOR_WIFI_CONFIG_DELAY,
        START_KSP,
        START_KSP_REBOOT,
        KES_INSTALL_DELAY,
        KES_KSP_INSTALL_DELAY,
        PO_POLICY_TRANSFER_RETRY,
        COMP_WAIT_RESPONSE,
        COMP_SEND_RESPONSE,
        COMP_SEND_INVALID_DATA_RESPONSE,
        CONTAINER_EVENT,
        APP_INSTALLED_EVENT,
        COMP_UPDATE_REPORT,
        APP_SEPARATION_REPORT,
        APP_SEPARATION_VPN_RETRY,
        ADMIN_DEACTIVATION,
        APP_UNINSTALL_DO,
        READ_AND_SAVE_NEW_PCT_POLICY,
        UNKNOWN
    }

    /**
     * These are keys for data handed to scheduled work, separate from the WORK_REQUEST identifiers
     * that choose the work.
     */
    public enum WORKER_DATA_TYPE {
        WORK_DELAY,
        STOP_TRANSFER,
        INVALID_DATA,
        KES_DELAY,
        START_KSP,
        PACKAGE_NAME,
        REPORT_KEY,
        ACTION_TYPE,
        ADMIN_MIGRATION,
        LICENSE_ACTIVATE_POLICY_TYPE
    }

    public enum ACTIVATE_LICENSE_POLICY_TYPE {
        WIFI_CONFIG,
        WIFI_CONFIG_DELAY
    }

    public enum LICENSE_TYPE {
        STANDARD,
        PREMIUM
    }

    public static String gslbLookupPath = "/KnoxGSLB/lookup/";

    /**
     * For example, SDK_INT 29 gives 3 and SDK_INT 30 gives 2, and the value never changes after
     * the class loads.
     */
    public static final int apiLevelVariant = Build.VERSION.SDK_INT == 29 ? 3 : 2; // 3 on API 29, otherwise 2

    /**
     * The five actions and the extra below all share the com.samsung.android.knox.kpu prefix.
     */
    public static String actionPolicyTransfer = "com.samsung.android.knox.kpu.action.POLICY_TRANSFER";
    public static String actionStartAppInstallListen = "com.samsung.android.knox.kpu.action.START_APP_INSTALL_LISTEN";
    public static String actionAppInstallListenResponse =  "com.samsung.android.knox.kpu.action.APP_INSTALL_LISTEN_RESPONSE";
    public static String actionCrossProfileReport = "com.samsung.android.knox.kpu.action.CROSS_PROFILE_REPORT";
    public static String actionPackageAdded = "com.samsung.android.knox.kpu.action.PACKAGE_ADDED";
    public static String extraAppPackages = "com.samsung.android.knox.kpu.extra.APP_PACKAGES";

    /**
     * These use the smdms package prefix held in smdmsPackage.
     */
    public static String actionInstallKsp = "com.sec.enterprise.knox.cloudmdm.smdms.intent.action.INSTALL_KSP";
    public static String extraKspPackageName = "com.sec.enterprise.knox.cloudmdm.smdms.intent.extra.KSP_PACKAGE_NAME";
    public static String smdmsPackage = "com.sec.enterprise.knox.cloudmdm.smdms";

    /**
     * These are bundle keys, not broadcast actions.
     */
    public static String keyPolicyBundle = "POLICY_BUNDLE";
    public static String actionPolicyResponse = "com.samsung.android.knox.kpu.action.POLICY_RESPONSE";
    public static String keyPolicyResponseBundle = "POLICY_RESPONSE_BUNDLE";
    public static String callbackTagKfmUpdate = "KFM_UPDATE_INSTALL_LAUNCH_ASYNC_CALLBACK_TAG";
}
