/*
 * Policy model holding DualDAR settings: a DualDARConfig, an enabled flag, and an inner-layer
 * password with its minimum length. Setters fill these fields, getAPIValue maps a restriction name
 * to one of them, and maskFields replaces sensitive strings in place with the "STRING_USED"
 * placeholder. equals and hashCode cover the config, the minimum length and the password, but not
 * the enabled flag, so two policies that differ only in enablement compare equal.
 */
package com.samsung.android.knox.kpu.agent.policy.model.dualdar;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class DualDARPolicy implements IPolicyModel, Maskable {
    public static final String PO_DUALDAR_IS_CONTROLLED = "poDualDarIsEnabled";

    public static final String PO_DUALDAR_TIMEOUT_VALUE = "poDualDarTimeoutValue";

    public static final String PO_DUALDAR_TIMEOUT_TYPE = "poDualDarTimeoutType";

    public static final String PO_DUALDAR_RESTRICT_DE = "poDualDarRestrictDe";

    public static final String PO_DUALDAR_RESTRICT_DE_APPS = "poDualDarRestrictDeApps";

    public static final String DO_DUALDAR_IS_CONTROLLED = "doDualDarIsEnabled";

    public static final String DO_DUALDAR_TIMEOUT_VALUE = "doDualDarTimeoutValue";

    public static final String DO_DUALDAR_TIMEOUT_TYPE = "doDualDarTimeoutType";

    public static final String DO_DUALDAR_RESTRICT_DE = "doDualDarRestrictDe";

    public static final String DO_DUALDAR_RESTRICT_DE_APPS = "doDualDarRestrictDeApps";

    public static final String DO_DUALDAR_PASSWORD_MIN_LENGTH = "doDualDarPasswordMinLength";

    public static final String DO_DUALDAR_SET_NEW_PASSWORD_INNER_LAYER = "doDualDarSetNewPasswordInnerLayer";

    private DualDARConfig mDualDARConfig;

    private Boolean  mIsEnabled;

    private Integer mInnerPwdMinLen;

    private String mInnerPwd;

    @Override
    public Object getAPIValue(String restrictionName) {
        Object value = null;
        // A switch on a String throws NullPointerException for a null name, and unknown names fall
        // through to default and return null. Both "poDualDar" and "doDualDar" return the same
        // config object.
        switch(restrictionName) {
            case "poDualDar":
            case "doDualDar":
                value = mDualDARConfig;
                break;
            case DO_DUALDAR_PASSWORD_MIN_LENGTH:
                value = mInnerPwdMinLen;
                break;
            case DO_DUALDAR_SET_NEW_PASSWORD_INNER_LAYER:
                value = mInnerPwd;
                break;
            default:
                break;
        }
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof DualDARPolicy)) {
            return false;
        } else {
            DualDARPolicy dualDARPolicy = (DualDARPolicy) obj;
            if (Objects.equals(dualDARPolicy.mDualDARConfig, mDualDARConfig) &&
                    Objects.equals(dualDARPolicy.mInnerPwdMinLen, mInnerPwdMinLen) &&
                    Objects.equals(dualDARPolicy.mInnerPwd, mInnerPwd)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public DualDARConfig getDualDARConfig() {
        return mDualDARConfig;
    }

    public String getInnerPassword() {
        return mInnerPwd;
    }

    public Integer getPasswordMinLengthForInner() {
        return mInnerPwdMinLen;
    }

    @Override
    public int hashCode() {
        int result = 31 + ((mDualDARConfig == null) ? 0 : mDualDARConfig.hashCode());

        // The Integer's own value serves as its hash, so a minimum length of 6 adds 6, and null
        // adds 0 just as a length of 0 would.
        result = (31 * result) + ((mInnerPwdMinLen == null) ? 0 : mInnerPwdMinLen);

        // Null and empty passwords both add 0.
        result = (31 * result) + (!TextUtils.isEmpty(mInnerPwd) ? mInnerPwd.hashCode() : 0);
        return result;
    }

    @Override
    public boolean isPolicyEnabled() {
        // A null enabled flag reads as disabled.
        return (mIsEnabled == null) ? false : mIsEnabled;
    }

    @Override
    public void maskFields() {
        // Masking mutates this object. A new config is built that keeps the old timeout type,
        // timeout value and restrict-DE setting, and passes the placeholder as the second argument
        // of restrictDeInfo.
        if (mDualDARConfig != null) {
            DualDARConfig.Builder dualDARConfigBuilder = new DualDARConfig.Builder();
            mDualDARConfig = dualDARConfigBuilder.timeoutInfo(mDualDARConfig.mTimeoutType,
                    mDualDARConfig.mTimeoutValue).restrictDeInfo(mDualDARConfig.mRestrictDe,
                    "STRING_USED").build();
        }
        // A null or empty password is left as is, so masking never turns an absent password into a
        // set one.
        if (!TextUtils.isEmpty(mInnerPwd)) {
            mInnerPwd = "STRING_USED";
        }
    }

    public void setDualDARConfig(DualDARConfig dualDARConfig) {
        mDualDARConfig = dualDARConfig;
    }

    public void setEnabled(Boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    public void setInnerPassword(String passwordValue) {
        mInnerPwd = passwordValue;
    }

    public void setPasswordMinLengthForInner(Integer passwordMinLength) {
        mInnerPwdMinLen = passwordMinLength;
    }
}
