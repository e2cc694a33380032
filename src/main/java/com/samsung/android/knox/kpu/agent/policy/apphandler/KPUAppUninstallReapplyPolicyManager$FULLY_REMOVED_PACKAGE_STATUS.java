package com.samsung.android.knox.kpu.agent.policy.apphandler;

/**
 * Status kept in element 0 of each task array; NOT_EXIST makes the worker skip the reapply.
 */
public enum KPUAppUninstallReapplyPolicyManager$FULLY_REMOVED_PACKAGE_STATUS {
    ALL_UNINSTALLED,
    PARTIAL_UNINSTALLED,
    NOT_EXIST,
}
