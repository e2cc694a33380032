package com.samsung.android.knox.kpu.common;

public final class KPUConstants {

    /**
     * Conditions under which license activation is scheduled for Wi-Fi configuration.
     */
    public enum ACTIVATE_LICENSE_POLICY_TYPE {
      WIFI_CONFIG,
      WIFI_CONFIG_DELAY
    }

    /**
     * License kinds that can be activated; the premium variant is first.
     */
    public enum ACTIVATE_LICENSE_TYPE {
      UEM_PREMIUM_LICENSE,
      UEM_PARTNER_LICENSE
    }

    /**
     * Policies whose application is held back until a later step.
     */
    public enum DELAY_APPLIED_POLICY {
      ENFORCE_PASSWORD_CHANGE,
      PASSWORD_MULTIFACTOR,
      EFOTA_LAUNCH_CLIENT,
      APP_AUTO_LAUNCH
    }

    /**
     * Agent processing phases; IDLE is first, so its ordinal is 0.
     */
    public enum KPU_STATE {
      IDLE,
      CHECKING_POLICIES,
      APPLYING_POLICIES,
      RETRYING_POLICIES
    }

    /**
     * Overall run outcome, from full success down to complete failure.
     */
    public enum KPU_STATUS {
      SUCCESS,
      POLICY_FAILURE,
      FAILURE
    }

    /**
     * License tiers; STANDARD comes first, so its ordinal is 0.
     */
    public enum LICENSE_TYPE {
      STANDARD,
      PREMIUM
    }

    /**
     * Device management mode; UNKNOWN covers anything neither DO nor PO.
     */
    public enum OWNER_MODE {
      DO,
      PO,
      UNKNOWN
    }

    /**
     * Policy kinds that are applied again after an app reinstall.
     */
    public enum POLICY_APP_REINSTALL_TYPE {
      APP_SPECIAL_PERMISSION,
      BATTERY_OPTIMIZATION_ALLOWLIST
    }

    /**
     * Where a policy came from; UNKNOWN is used when the origin is unmatched.
     */
    public enum POLICY_SOURCE {
      FRAMEWORK,
      CROSS_PROFILE,
      KES_PCT,
      UNKNOWN
    }

    /**
     * Management mode that a policy applies to.
     */
    public enum POLICY_TARGET_MODE {
      DO_POLICY,
      PO_POLICY,
      WPCOD_POLICY,
      APPSEP_POLICY
    }

    /**
     * Policy categories, each of which can be handled on its own.
     */
    public enum POLICY_TYPE {
      UCM_CATEGORY,
      CROSS_PROFILE_CATEGORY,
      DISABLE_APPLICATION_CATEGORY,
      INPUT_METHOD,
      KEY_MAPPING_GENERIC,
      APP_AUTO_LAUNCH,
      APP_SPECIAL_PERMISSION,
      APP_AUTHORIZATION_ACCESS,
      PERIPHERAL_PLUGIN,
      BATTERY_OPTIMIZATION_WHITELIST,
      FIREWALL_CATEGORY,
      UCM_BSI_CATEGORY
    }

    /**
     * Kinds of data that a verbose export can include.
     */
    public enum VERBOSE_EXPORT_TYPE {
      CONFIGURATION_RESULT,
      RECEIVED_POLICIES,
      HISTORICAL_EVENTS
    }

    /**
     * Keys for the data that is passed to scheduled work.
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
      LICENSE_ACTIVATE_TYPE,
      LICENSE_ACTIVATE_POLICY_TYPE,
      RETRY_LICENSE_ACTIVATION,
      REMOVED_PACKAGE
    }

    /**
     * Identifiers for scheduled background jobs. UNKNOWN is the last constant, so adding new constants
     * before it shifts its ordinal.
     */
    public enum WORK_REQUEST {
      CERTIFICATE_MANAGEMENT_RETRY,
      VPN_RETRY,
      NPA_RETRY,
      LICENSE_ACTIVATION,
      LICENSE_ACTIVATION_FOR_PARTNER,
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
      CHECK_AND_SEND_KAI_REPORT,
      APP_UPDATE,
      HANDLE_PACKAGE_REMOVE_REAPPLY_POLICY,
      UNKNOWN
    }

    // CURRENT POLICY OPERATION
    public enum OPERATION {
        SKIP,
        APPLY,
        IDLE,
        REVOKE,
        UNKNOWN
    }
}
