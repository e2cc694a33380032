/*
 * Holds an enabled flag and one AuditLogConfiguration, and names the keys, broadcast action and
 * extras used around audit logging. getAPIValue returns the configuration for either of the two
 * configuration keys. isPolicyEnabled treats an unset flag as off, and maskFields passes the call
 * on to the configuration when one is present.
 */
package com.samsung.android.knox.kpu.agent.policy.model.auditlog;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

public class AuditLogPolicy implements IPolicyModel, Maskable {
    /**
     * Keys come in DO and PO pairs, one for each scope. getAPIValue accepts only the two
     * configuration keys and returns null for every other key here.
     */
    public static final String DO_AUDIT_LOG_POLICY_CONFIGURATION = "doAuditLogPolicyConfig";
    public static final String PO_AUDIT_LOG_POLICY_CONFIGURATION = "poAuditLogPolicyConfig";
    public static final String DO_AUDIT_LOG_POLICY_GROUP = "doAuditLogPolicies";
    public static final String PO_AUDIT_LOG_POLICY_GROUP = "poAuditLogPolicies";
    public static final String DO_AUDIT_LOG_POLICY_SEVERITY = "doAuditLogSeverityLevel";
    public static final String PO_AUDIT_LOG_POLICY_SEVERITY = "poAuditLogSeverityLevel";
    public static final String DO_AUDIT_LOG_POLICY_OUTCOME = "doAuditLogOutcome";
    public static final String PO_AUDIT_LOG_POLICY_OUTCOME = "poAuditLogOutcome";
    public static final String DO_AUDIT_LOG_POLICY_FREQUENCY = "doAuditLogFrequency";
    public static final String PO_AUDIT_LOG_POLICY_FREQUENCY = "poAuditLogFrequency";
    public static final String DO_AUDIT_LOG_IS_CONTROLLED_KEY = "doAuditLogIsControlled";
    public static final String PO_AUDIT_LOG_IS_CONTROLLED_KEY = "poAuditLogIsControlled";
    /**
     * Intent action and extra names; they are plain strings, and nothing in this class reads them.
     */
    public static final String AUDIT_LOG_DUMP = "com.samsung.android.knox.intent.ACTION_AUDITLOG_DUMP";
    public static final String AUDIT_LOG_EXTRA_SEVERITY = "com.samsung.android.knox.intent.EXTRA_AUDITLOG_SEVERITY";
    public static final String AUDIT_LOG_EXTRA_OUTCOME = "com.samsung.android.knox.intent.EXTRA_AUDITLOG_OUTCOME";
    public static final String AUDIT_LOG_EXTRA_RESULT = "com.samsung.android.knox.intent.EXTRA_AUDITLOG_RESULT";
    public static final String AUDIT_LOG_EXTRA_POLICY_SCOPE = "com.samsung.android.knox.intent.EXTRA_AUDITLOG_POLICY_SCOPE";
    public static final String AUDIT_LOG_EXTRA_GROUP = "com.samsung.android.knox.intent.EXTRA_AUDITLOG_GROUP";
    public static final String AUDIT_LOG_EXTRA_FREQUENCY = "com.samsung.android.knox.intent.EXTRA_AUDITLOG_FREQUENCY";
    public static final String AUDIT_LOG_EXTRA_PROVISIONING_CONTENT_URI = "com.samsung.android.knox.intent.EXTRA_AUDITLOG_URI";

    /**
     * Scope values that name either the whole device or the work profile.
     */
    public static final String AUDIT_LOG_DEVICE_WIDE = "Device";
    public static final String AUDIT_LOG_WORK_PROFILE = "WorkProfile";

    /**
     * 10 * 60 * 1000 = 600000 milliseconds, which stays well within int range.
     */
    public static final int AUDIT_LOG_TEST_ALARM_TIMER = 10 * 60 * 1000; // 10 minutes
    public static final int AUDIT_LOG_FREQUENCY_TWO_HOURS = 2;

    /**
     * Boxed so an unset flag stays null and can be told apart from an explicit false.
     */
    private Boolean mIsPolicyEnabled;
    private AuditLogConfiguration mAuditLogConfiguration;

    @Override
    public void maskFields() {
        // Skips masking when no configuration has been set.
        if (mAuditLogConfiguration != null) {
            mAuditLogConfiguration.maskFields();
        }
    }

    @Override
    public boolean isPolicyEnabled() {
        // Null counts as disabled, and the null check comes first to avoid an unboxing
        // NullPointerException.
        return mIsPolicyEnabled != null && mIsPolicyEnabled;
    }

    public void setPolicyEnabled(Boolean mIsPolicyEnabled) {
        this.mIsPolicyEnabled = mIsPolicyEnabled;
    }

    @Override
    public Object getAPIValue(String policyType) {
        // A null policyType throws NullPointerException, because a switch on a String calls
        // hashCode.
        switch (policyType) {
            case DO_AUDIT_LOG_POLICY_CONFIGURATION:
            case PO_AUDIT_LOG_POLICY_CONFIGURATION:
                return mAuditLogConfiguration;
            default:
                break;
        }
        // Unrecognised keys fall through to null.
        return null;
    }

    public AuditLogConfiguration getAuditLogConfiguration() {
        return mAuditLogConfiguration;
    }

    public void setAuditLogConfiguration(AuditLogConfiguration auditLogConfiguration) {
        mAuditLogConfiguration = auditLogConfiguration;
    }
}
