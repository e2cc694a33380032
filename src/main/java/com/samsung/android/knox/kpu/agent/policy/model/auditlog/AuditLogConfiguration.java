/*
 * Carries one audit log setting: policy groups, a severity and an outcome from the two enums, and
 * a frequency, each behind a getter and setter. Equality covers all four fields. The frequency
 * setter parses text and falls back to a fixed default when the text is empty, and maskFields
 * leaves every field as it is.
 */
package com.samsung.android.knox.kpu.agent.policy.model.auditlog;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Arrays;

public class AuditLogConfiguration implements Maskable {
    public enum AUDIT_LOG_SEVERITY {
        ALL,
        ALERT,
        CRITICAL,
        ERROR,
        WARNING;
    }

    public enum AUDIT_LOG_OUTCOME {
        ALL,
        FAILURE,
        SUCCESS;
    }

    /**
     * Frequency stored when the setter receives null or an empty string.
     */
    private static final int AUDIT_LOG_FREQUENCY = 6;

    private String[] mAuditLogPolicyGroup;
    private AUDIT_LOG_SEVERITY mAuditLogSeverity;
    private AUDIT_LOG_OUTCOME mAuditLogOutcome;
    /**
     * Stays 0 until setAuditLogFrequency is called, since no constructor sets it.
     */
    private int mAuditLogFrequency;

    @Override
    public void maskFields() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof AuditLogConfiguration)) {
            return false;
        }

        AuditLogConfiguration auditLogConfiguration = (AuditLogConfiguration) o;
        // Groups compare element by element through deepEquals, so two distinct arrays holding the
        // same names in the same order count as equal. Enums compare by identity.
        return !(!Arrays.deepEquals(auditLogConfiguration.mAuditLogPolicyGroup, mAuditLogPolicyGroup) ||
                auditLogConfiguration.mAuditLogOutcome != mAuditLogOutcome ||
                auditLogConfiguration.mAuditLogSeverity != mAuditLogSeverity ||
                auditLogConfiguration.mAuditLogFrequency != mAuditLogFrequency);
    }

    @Override
    public int hashCode() {
        int result = 1;
        if (mAuditLogPolicyGroup != null && mAuditLogPolicyGroup.length > 0) {
            for (String group : mAuditLogPolicyGroup) {
                // Mixes the groups in order, so reordering them changes the hash. Null and empty
                // entries both count as 0, and a null array hashes like an empty one.
                result = 31 * result + (TextUtils.isEmpty(group) ? 0 : group.hashCode());
            }
        }
        // Uses ordinals, so reordering the enum constants changes every hash value.
        result = 31 * result + (mAuditLogOutcome == null ? 0 : mAuditLogOutcome.ordinal());
        result = 31 * result + (mAuditLogSeverity == null ? 0 : mAuditLogSeverity.ordinal());
        result = 31 * result + mAuditLogFrequency;
        return result;
    }

    public String[] getAuditLogPolicyGroup() {
        return mAuditLogPolicyGroup;
    }

    public void setAuditLogPolicyGroup(String[] auditLogPolicyGroup) {
        mAuditLogPolicyGroup = auditLogPolicyGroup;
    }

    public AUDIT_LOG_SEVERITY getAuditLogSeverity() {
        return mAuditLogSeverity;
    }

    public void setAuditLogSeverity(AUDIT_LOG_SEVERITY auditLogSeverity) {
        mAuditLogSeverity = auditLogSeverity;
    }

    public AUDIT_LOG_OUTCOME getAuditLogOutcome() {
        return mAuditLogOutcome;
    }

    public void setAuditLogOutcome(AUDIT_LOG_OUTCOME auditLogOutcome) {
        mAuditLogOutcome = auditLogOutcome;
    }

    public int getAuditLogFrequency() {
        return mAuditLogFrequency;
    }

    public void setAuditLogFrequency(String auditLogFrequency) {
        // For example, "12" stores 12 and "" stores 6. Text that is not an integer makes parseInt
        // throw NumberFormatException, leaving the old value in place.
        mAuditLogFrequency = TextUtils.isEmpty(auditLogFrequency)
                ? AUDIT_LOG_FREQUENCY
                : Integer.parseInt(auditLogFrequency);
    }
}
