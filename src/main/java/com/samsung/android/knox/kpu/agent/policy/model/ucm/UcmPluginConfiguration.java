/*
 * Holds the settings of one UCM plugin policy entry in mutable fields read and written through
 * plain getters and setters, alongside string constants naming the entry's configuration keys.
 * maskFields rewrites the instance in place: each non-empty sensitive string becomes a fixed
 * placeholder, and nested certificate and provisioning entries mask themselves. equals and
 * hashCode compare settings but skip fields that do not apply to the chosen mode: app signatures
 * when the allowlist is "*", the lock-setting flag unless the purpose is SCREEN_LOCK, and the
 * timeout value unless the timeout type is TIMEOUT. The two transient alias-list fields take part
 * in neither method.
 */
package com.samsung.android.knox.kpu.agent.policy.model.ucm;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;
import com.samsung.android.knox.kpu.agent.policy.model.certificate.CertificateConfiguration;

import java.util.List;
import java.util.Objects;

public class UcmPluginConfiguration implements Maskable {
	// keys within individual ucm plugin configuration
	public static final String UCM_PLUGIN_CONFIG_NAME_KEY = "configUcmPluginName";
	public static final String UCM_PLUGIN_CONFIG_PACKAGE_NAME_KEY = "configUcmPluginPackage";
	public static final String UCM_PLUGIN_CONFIG_AUTH_TYPE_KEY = "configUcmPluginAuthType";
	public static final String UCM_PLUGIN_CONFIG_ACCESS_TYPE_KEY = "configUcmPluginAccessType";
	public static final String UCM_PLUGIN_CONFIG_PURPOSE_KEY = "configUcmPluginPurpose";
	public static final String UCM_PLUGIN_CONFIG_WHITELIST_APP_KEY = "configUcmPluginWhitelistedApps";
	public static final String UCM_PLUGIN_CONFIG_ALLOWLIST_APP_SIGNATURE_KEY = "configUcmPluginAllowlistedAppsSignature";
	public static final String UCM_PLUGIN_CONFIG_EXEMPT_APP_KEY = "configUcmPluginExemptApps";
	public static final String UCM_PLUGIN_CONFIG_CERT_LIST_KEY = "configUcmPluginCertList";
	public static final String UCM_PLUGIN_CONFIG_ACCESS_CONTROL_BUNDLE_KEY = "configUcmPluginAccessControls";
	public static final String UCM_PLUGIN_CONFIG_LOCK_ACCESS_BUNDLE_KEY = "configUcmPluginLockedAccess";
	public static final String UCM_PLUGIN_CONFIG_PIN_PROPERTY_BUNDLE_KEY = "configUcmPluginPinProperties";

	public static final String UCM_PLUGIN_CONFIG_PIN_TIMEOUT_TYPE_KEY = "configUcmPluginPinTimeoutType";
	public static final String UCM_PLUGIN_CONFIG_PIN_TIMEOUT_VALUE_KEY = "configUcmPluginPinTimeoutValue";
	public static final String DO_UCM_KEYGUARD_INITIAL_PIN_KEY = "configUCMKeyguardInitialPin";
	public static final String DO_UCM_KEYGUARD_MIN_LENGTH_KEY = "configUCMKeyguardMinLength";
	public static final String DO_UCM_KEYGUARD_MAX_LENGTH_KEY = "configUCMKeyguardMaxLength";
	public static final String DO_UCM_KEYGUARD_MAX_RETRY_COUNT_KEY = "configUCMKeyguardMaxRetryCount";
	public static final String UCM_PLUGIN_CONFIG_CERT_ALIAS_LIST_KEY = "configUcmPluginCertAliasList";
	public static final String UCM_PLUGIN_CONFIG_CERT_ALIAS_ALLOWED_APPS_KEY = "configUcmPluginCertAliasAllowedApps";
	public static final String UCM_PLUGIN_CONFIG_CERT_ALIAS_APPS_SIGNATURES_LIST_KEY = "configUcmPluginCertAliasAppsSignaturesList";
	public static final String UCM_PLUGIN_CONFIG_CERT_ACCESS_CONTROLS_BUNDLE_KEY = "configUcmPluginCertAliasAccessControls";

	public static final String UCM_PLUGIN_CONFIG_LIST_CERT_ALIAS_KEY = "configUcmPluginListCertAlias";

	// backing store for various property types
	private String mConfigName;
	private String mPackageName;
	/**
	 * Boolean wrappers keep "not set" (null) apart from false; equals distinguishes the two, while
	 * the getters and hashCode treat null as false.
	 */
	private Boolean mAuthType;
	private String mWhitelistApps;
	private String mAllowlistAppSignatures;
	private String mExemptApps;
	/**
	 * Compared and hashed in list order, so the same certificates in a different order make two
	 * configurations unequal.
	 */
	private List<CertificateConfiguration> mCertificates;
	private ACCESS_TYPE mAccessType;
	private PLUGIN_TYPE mPurpose;
	private Boolean mIsEnabled;
	private Boolean mCredStorageShowLockSetting;

	private PIN_TIMEOUT_TYPE mPinTimeoutType;
	private String mPinTimeoutValue;
	private String mPinInitialValue;
	/**
	 * Primitive ints default to 0, so an unset value cannot be told apart from an explicit 0.
	 */
	private int mPinMaxRetryCount;
	private int mPinMaximumLen;
	private int mPinMinimumLen;

	/**
	 * Compared with List.equals and hashed element by element in order, like mCertificates.
	 */
	private List<CertProvisionConfig> mCertProvisionConfigs;

	private String mCertAllowlistAliases;
	private String mCertAllowlistApps;
	private String mCertAllowlistSignatures;

	/**
	 * Marked transient and left out of equals and hashCode; of these two, maskFields masks only
	 * mCertAliasList.
	 */
	private transient String mCertProvisionAliasList;
	private transient String mCertAliasList;

	@Override
	public void maskFields() {
		if (!TextUtils.isEmpty(mConfigName)) {
			mConfigName = "STRING_USED";
		}
		if (!TextUtils.isEmpty(mPackageName)) {
			mPackageName = "STRING_USED";
		}
		if (!TextUtils.isEmpty(mWhitelistApps)) {
			mWhitelistApps = "STRING_USED";
		}
		if (!TextUtils.isEmpty(mAllowlistAppSignatures)) {
			mAllowlistAppSignatures = "STRING_USED";
		}
		if (!TextUtils.isEmpty(mExemptApps)) {
			mExemptApps = "STRING_USED";
		}
		if (!TextUtils.isEmpty(mPinTimeoutValue)) {
			mPinTimeoutValue = "STRING_USED";
		}
		if (!TextUtils.isEmpty(mCertAliasList)) {
			mCertAliasList = "STRING_USED";
		}
		// Each element masks itself in place; the list must hold no null elements or the loop
		// throws NullPointerException.
		if(mCertificates != null && !mCertificates.isEmpty()) {
			for (CertificateConfiguration cert : mCertificates) {
				cert.maskFields();
			}
		}
		if(!TextUtils.isEmpty(mPinInitialValue)) {
			mPinInitialValue = "STRING_USED";
		}
		// Same rule as the certificate list: no null elements, and an empty list is simply skipped
		// by the loop.
		if(mCertProvisionConfigs != null) {
			for (CertProvisionConfig cert : mCertProvisionConfigs) {
				cert.maskFields();
			}
		}
		if(!TextUtils.isEmpty(mCertAllowlistApps)) {
			mCertAllowlistApps = "STRING_USED";
		}
		if(!TextUtils.isEmpty(mCertAllowlistAliases)) {
			mCertAllowlistAliases = "STRING_USED";
		}
		if(!TextUtils.isEmpty(mCertAllowlistSignatures)) {
			mCertAllowlistSignatures = "STRING_USED";
		}
	}

	/**
	 * hashCode mixes in ordinal(), so reordering these constants changes hash values; equals
	 * compares them by identity.
	 */
	public enum PIN_TIMEOUT_TYPE {
		NONE,
		KEYGUARD,
		TIMEOUT
	}

	public enum ACCESS_TYPE
	{
		UNRESTRICTED,
		SELECTED_APPS
	}

	public enum PLUGIN_TYPE {
		/**
		 * Indicate that the UCM plugin is used only as a screen lock.
		 */
		SCREEN_LOCK,
		/**
		 * Used as a general-purpose UCM plugin
		 */
		GENERAL_PURPOSE
	}

	/**
	 * Every field starts as null or 0, which equals and hashCode treat as "not set".
	 */
	public UcmPluginConfiguration() {

	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if(this == obj) {
			return true;
		}

		if(obj == null) {
			return false;
		}

		if(!(obj instanceof UcmPluginConfiguration)) {
			return false;
		}

		UcmPluginConfiguration other = (UcmPluginConfiguration) obj;

		// The whitelist check above has already made both whitelists equal, so testing other's
		// value for "*" decides for both: two configurations with whitelist "*" and signatures "A"
		// and "B" are equal. The same short-circuit pattern applies to the lock flag (only for
		// SCREEN_LOCK) and the timeout value (only for TIMEOUT).
		return Objects.equals(other.mConfigName, mConfigName) &&
			Objects.equals(other.mPackageName, mPackageName) &&
			Objects.equals(other.mAuthType, mAuthType) &&
			Objects.equals(other.mWhitelistApps, mWhitelistApps) &&
			(Objects.equals(other.mWhitelistApps, "*") || Objects.equals(other.mAllowlistAppSignatures, mAllowlistAppSignatures)) &&
			Objects.equals(other.mExemptApps, mExemptApps) &&
			Objects.equals(other.mCertificates, mCertificates) &&
			Objects.equals(other.mIsEnabled, mIsEnabled) &&
			other.mAccessType == mAccessType &&
			other.mPurpose == mPurpose &&
			(other.mPurpose != PLUGIN_TYPE.SCREEN_LOCK || Objects.equals(other.mCredStorageShowLockSetting, mCredStorageShowLockSetting)) &&
			other.mPinTimeoutType == mPinTimeoutType &&
		    (other.mPinTimeoutType != PIN_TIMEOUT_TYPE.TIMEOUT || Objects.equals(other.mPinTimeoutValue, mPinTimeoutValue)) &&
			Objects.equals(other.mPinInitialValue, mPinInitialValue) &&
			other.mPinMaxRetryCount == mPinMaxRetryCount &&
			other.mPinMaximumLen == mPinMaximumLen &&
			other.mPinMinimumLen == mPinMinimumLen &&
			Objects.equals(other.mCertProvisionConfigs, mCertProvisionConfigs) &&
			Objects.equals(other.mCertAllowlistAliases, mCertAllowlistAliases) &&
			Objects.equals(other.mCertAllowlistApps, mCertAllowlistApps) &&
			Objects.equals(other.mCertAllowlistSignatures, mCertAllowlistSignatures);
	}

	@Override
	public int hashCode() {
		// Builds a 31-based rolling hash over the same fields equals compares, skipping the same
		// mode-dependent ones so equal objects always hash alike. Example: mAuthType true gives 31
		// + 1 = 32, then mIsEnabled null gives 31 * 32 + 0 = 992.
		int result = 31 + (mAuthType == null ? 0 : (mAuthType ? 1 : 0));
		result = 31 * result + (mIsEnabled == null ? 0 : (mIsEnabled ? 1 : 0));
		// TextUtils.isEmpty maps both null and "" to 0, so those two states hash the same even
		// though equals tells them apart; that only adds collisions.
		result = 31 * result + (TextUtils.isEmpty(mConfigName) ? 0 : mConfigName.hashCode());
		result = 31 * result + (TextUtils.isEmpty(mPackageName) ? 0 : mPackageName.hashCode());
		result = 31 * result + (TextUtils.isEmpty(mWhitelistApps) ? 0 : mWhitelistApps.hashCode());
		// signatures only count when the allowlist is not a wildcard
		if(!TextUtils.isEmpty(mWhitelistApps) && !mWhitelistApps.equals("*")) {
			result = 31 * result + (TextUtils.isEmpty(mAllowlistAppSignatures) ? 0 : mAllowlistAppSignatures.hashCode());
		}
		result = 31 * result + (TextUtils.isEmpty(mExemptApps) ? 0 : mExemptApps.hashCode());
		// Elements are folded in list order, matching the order-sensitive list comparison in
		// equals; a null list and an empty list both add nothing.
		if(mCertificates != null) {
			for(CertificateConfiguration cert : mCertificates) {
				result = 31 * result + cert.hashCode();
			}
		}
		// Access type, purpose and PIN timeout type contribute 0 when not set.
		result = 31 * result + (mAccessType == null ? 0 : mAccessType.ordinal());
		result = 31 * result + (mPurpose == null ? 0 : mPurpose.ordinal());
		// the lock setting flag only matters for screen lock plugins
		if(mPurpose == PLUGIN_TYPE.SCREEN_LOCK) {
			// For screen lock plugins a null flag contributes 0, the same as false.
			result = 31 * result + (Boolean.TRUE.equals(mCredStorageShowLockSetting) ? 1 : 0);
		}
		result = 31 * result + (mPinTimeoutType == null ? 0 : mPinTimeoutType.ordinal());
		// only the timeout has a timeout value
		if(mPinTimeoutType == PIN_TIMEOUT_TYPE.TIMEOUT) {
			result = 31 * result + (TextUtils.isEmpty(mPinTimeoutValue) ? 0 : mPinTimeoutValue.hashCode());
		}
		result = 31 * result + (TextUtils.isEmpty(mPinInitialValue) ? 0 : mPinInitialValue.hashCode());
		// The int settings are added directly; any int overflow simply wraps, which is harmless
		// for a hash value.
		result = 31 * result + mPinMaxRetryCount;
		result = 31 * result + mPinMaximumLen;
		result = 31 * result + mPinMinimumLen;
		// Folds each provisioning entry in order; an element must not be null, since its hashCode
		// is called directly.
		if(mCertProvisionConfigs != null) {
			for (CertProvisionConfig provisionConfig : mCertProvisionConfigs) {
				result = 31 * result + provisionConfig.hashCode();
			}
		}
		result = 31 * result + (TextUtils.isEmpty(mCertAllowlistAliases) ? 0 : mCertAllowlistAliases.hashCode());
		result = 31 * result + (TextUtils.isEmpty(mCertAllowlistApps) ? 0 : mCertAllowlistApps.hashCode());
		result = 31 * result + (TextUtils.isEmpty(mCertAllowlistSignatures) ? 0 : mCertAllowlistSignatures.hashCode());

		return result;
	}

	@Nullable
	public String getConfigName() {
		return mConfigName;
	}

	public void setConfigName(@Nullable String configName) {
		mConfigName = configName;
	}

	@Nullable
	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(@Nullable String packageName) {
		mPackageName = packageName;
	}

	@Nullable
	public ACCESS_TYPE getAccessType() {
		return mAccessType;
	}

	public void setAccessType(@Nullable ACCESS_TYPE accessType) {
		mAccessType = accessType;
	}

	/**
	 * Get a boolean of the authtype value
	 * @return The auth type value, {@code false} if not set.
	 */
	public boolean getAuthType() {
		return mAuthType == null ? false : mAuthType;
	}

	public void setAuthType(@Nullable Boolean authType) {
		mAuthType = authType;
	}

	@Nullable
	public String getWhitelistApps() {
		return mWhitelistApps;
	}

	/**
	 * Pairs with getWhitelistApps; setting "*" here makes equals and hashCode ignore the
	 * allowlisted app signatures.
	 */
	public void setUcmPluginConfigWhitelistApp(@Nullable String ucmPluginConfigWhitelistApps) {
		mWhitelistApps = ucmPluginConfigWhitelistApps;
	}

	@Nullable
	public String getAllowlistAppSignatures() {
		return mAllowlistAppSignatures;
	}

	/**
	 * Only takes part in equality when the whitelist is not "*".
	 */
	public void setAllowlistAppSignatures(@Nullable String allowlistAppSignatures) {
		mAllowlistAppSignatures = allowlistAppSignatures;
	}

	@Nullable
	public String getExemptApps() {
		return mExemptApps;
	}

	public void setExemptApps(@Nullable String exemptApps) {
		mExemptApps = exemptApps;
	}

	@Nullable
	public List<CertificateConfiguration> getCertificates() {
		return mCertificates;
	}

	public void setCertificates(@Nullable List<CertificateConfiguration> certificates) {
		mCertificates = certificates;
	}

	@Nullable
	public PLUGIN_TYPE getPurpose() {
		return mPurpose;
	}

	/**
	 * Choosing SCREEN_LOCK makes the lock-setting flag part of equals and hashCode; any other
	 * purpose or null leaves it out.
	 */
	public void setPurpose(@Nullable PLUGIN_TYPE purpose) {
		mPurpose = purpose;
	}

	/**
	 * Get a boolean indicating if credential storage should open the lock setting activity.
	 *
	 * @return {@code true} if credential storage should open the lock setting activity,
	 * 					 {@code false} otherwise or if not set
	 */
	public boolean getCredStorageShowLockSetting() {
		return mCredStorageShowLockSetting == null ? false : mCredStorageShowLockSetting;
	}

	/**
	 * Set whether credential storage should open lock settings
	 *
	 * @param credStorageShowLockSetting Boolean value of SHOWLOCKSETTING value
	 */
	public void setCredStorageShowLockSetting(@Nullable Boolean credStorageShowLockSetting) {
		this.mCredStorageShowLockSetting = credStorageShowLockSetting;
	}

	@Nullable
	public PIN_TIMEOUT_TYPE getPinTimeoutType() {
		return mPinTimeoutType;
	}

	/**
	 * Only TIMEOUT makes the timeout value count in equals and hashCode; NONE, KEYGUARD or null
	 * ignore it.
	 */
	public void setPinTimeoutType(@Nullable PIN_TIMEOUT_TYPE pinTimeoutType) {
		mPinTimeoutType = pinTimeoutType;
	}

	@Nullable
	public String getPinTimeoutValue() {
		return mPinTimeoutValue;
	}

	/**
	 * Kept as a string and masked by maskFields when non-empty; it has no effect on equality
	 * unless the type is TIMEOUT.
	 */
	public void setPinTimeoutValue(@Nullable String pinTimeoutValue) {
		mPinTimeoutValue = pinTimeoutValue;
	}

	@Nullable
	public String getPinInitialValue() {
		return mPinInitialValue;
	}

	/**
	 * Masked by maskFields when non-empty and always compared, regardless of timeout type.
	 */
	public void setPinInitialValue(@Nullable String pinInitialValue) {
		mPinInitialValue = pinInitialValue;
	}

	public int getPinMaxRetryCount() {
		return mPinMaxRetryCount;
	}

	public void setPinMaxRetryCount(int pinMaxRetryCount) {
		mPinMaxRetryCount = pinMaxRetryCount;
	}

	public int getPinMaximumLen() {
		return mPinMaximumLen;
	}

	public void setPinMaximumLen(int pinMaximumLen) {
		mPinMaximumLen = pinMaximumLen;
	}

	public int getPinMinimumLen() {
		return mPinMinimumLen;
	}

	public void setPinMinimumLen(int pinMinimumLen) {
		mPinMinimumLen = pinMinimumLen;
	}

	@Nullable
	public List<CertProvisionConfig> getCertProvisionConfig() {
		return mCertProvisionConfigs;
	}

	public void setCertProvisionConfig(@Nullable List<CertProvisionConfig> certProvisionConfigs) {
		mCertProvisionConfigs = certProvisionConfigs;
	}

	@Nullable
	public String getCertAllowlistAliases() {
		return mCertAllowlistAliases;
	}

	public void setCertAllowlistAliases(@Nullable String certAllowlistAliases) {
		mCertAllowlistAliases = certAllowlistAliases;
	}

	@Nullable
	public String getCertAllowlistApps() {
		return mCertAllowlistApps;
	}

	public void setCertAllowlistApps(@Nullable String certAllowlistApps) {
		mCertAllowlistApps = certAllowlistApps;
	}

	@Nullable
	public String getCertAllowlistSignatures() {
		return mCertAllowlistSignatures;
	}

	public void setCertAllowlistSignatures(@Nullable String certAllowlistSignatures) {
		mCertAllowlistSignatures = certAllowlistSignatures;
	}

	/**
	 * Within this class only equals and hashCode read this value; null is distinct from false in
	 * equals but hashes the same.
	 */
	public void setIsEnabled(@Nullable Boolean isEnabled) {
		mIsEnabled = isEnabled;
	}

	@Nullable
	public String getCertProvisionAliasList() {
		return mCertProvisionAliasList;
	}

	/**
	 * Backs a transient field: it is neither masked nor compared, so changing it does not affect
	 * equality.
	 */
	public void setCertProvisionAliasList(@Nullable String certProvisionAliasList) {
		mCertProvisionAliasList = certProvisionAliasList;
	}

	@Nullable
	public String getCertAliasList() {
		return mCertAliasList;
	}

	/**
	 * Transient like the provisioning alias list, but maskFields does replace a non-empty value
	 * with the placeholder.
	 */
	public void setCertAliasList(@Nullable String certAliasList) {
		mCertAliasList = certAliasList;
	}

}
