/*
 * Persists the agent's policy, report, license and flow state in one private SharedPreferences
 * file in device-protected storage, so the values can be read before the user first unlocks the
 * device. Callers reach it through the getInstance singleton. Each setter writes through the
 * single shared Editor and calls apply(), which updates the in-memory values at once and writes to
 * disk in the background. Policy and report strings pass through ReflectionUtils.encrypt, and a
 * companion boolean key records whether the stored text is ciphertext. The matching getter reads
 * that flag to decide whether to call ReflectionUtils.decrypt, and the retry maps are stored as
 * JSON text and rebuilt with Gson.
 */
package com.samsung.android.knox.kpu;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.samsung.android.knox.kpu.common.KPUConstants;

import security.ReflectionUtils;

import app.kpu.util.DeviceState;

import app.kpu.util2.GsonProvider;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class PolicyPreferences {
    /**
     * Holds the lazily created singleton; volatile so a write made under LOCK is visible to
     * threads that read the public field directly.
     */
    public static volatile PolicyPreferences instance;
    /**
     * One Editor is created in the constructor and reused by every setter, so puts from different
     * calls go into the same pending batch until an apply() runs.
     */
    public final SharedPreferences.Editor editor;
    public static final Object LOCK = new Object();
    public final SharedPreferences preferences;

    /**
     * The null check and the creation both run inside LOCK, so concurrent first calls through this
     * method construct only one instance.
     */
    public static PolicyPreferences getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new PolicyPreferences();
            }
            return instance;
        }
    }

    public PolicyPreferences() {
        // Device-protected storage can be read and written before credential storage is unlocked;
        // the fixed file name and MODE_PRIVATE decide which file each instance opens.
        this.preferences = DeviceState.getContext().createDeviceProtectedStorageContext()
                .getSharedPreferences("KPUSharedPreferences", Context.MODE_PRIVATE);
        this.editor = preferences.edit();
    }

    public boolean isCrossProfileTransferStopped() {
        return preferences.getBoolean("STOP_CROSS_PROFILE_TRANSFER_PREF_KEY", false);
    }

    public boolean isOnPremise() {
        return preferences.getBoolean("ON_PREMISE_KEY", false);
    }

    public boolean isEventListenerServiceStarted() {
        return preferences.getBoolean("EVENT_LISTENER_SERVICE_STARTED_KEY", false);
    }

    /**
     * Returns null for both a missing and an empty stored report, because TextUtils.isEmpty covers
     * both; for example, a stored "" yields null rather than "". When REPORT_ENCRYPTED_PREF_KEY is
     * true but decryption returns null, the stored text is returned unchanged.
     */
    public String getReport() {
        String result = preferences.getString("KPU_REPORT_PREF_KEY", null);
        if (!TextUtils.isEmpty(result)) {
            boolean encrypted = preferences.getBoolean("REPORT_ENCRYPTED_PREF_KEY", false);
            if (encrypted) {
                String decrypted = ReflectionUtils.decrypt(result);
                if (decrypted != null) {
                    result = decrypted;
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Same lookup as getReport, but against the cross-profile report key and its own encryption
     * flag, both written by setCrossProfileReport.
     */
    public String getCrossProfileReport() {
        String result = preferences.getString("CROSS_PROFILE_REPORT_PREF_KEY", null);
        if (!TextUtils.isEmpty(result)) {
            boolean encrypted = preferences.getBoolean("REPORT_ENCRYPTED_CROSS_PROFILE_PREF_KEY", false);
            if (encrypted) {
                String decrypted = ReflectionUtils.decrypt(result);
                if (decrypted != null) {
                    result = decrypted;
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    public int getCrossProfileUserId() {
        // Returns 0 when no cross-profile user id has been stored.
        return preferences.getInt("CROSS_PROFILE_USER_ID", 0);
    }

    public KPUConstants.POLICY_SOURCE getPolicySource() {
        // Falls back to UNKNOWN when the key is absent; a stored string that names no
        // POLICY_SOURCE constant makes valueOf throw IllegalArgumentException.
        return KPUConstants.POLICY_SOURCE.valueOf(preferences.getString("POLICY_RECEIVED_SOURCE", KPUConstants.POLICY_SOURCE.UNKNOWN.name()));
    }

    /**
     * Returns a fresh empty set when the key is absent; otherwise returns the set
     * SharedPreferences holds, which callers must not modify in place and should copy before
     * writing it back.
     */
    public Set getAsyncCallbackTracker() {
        Set<String> defaultVal = new HashSet<>();
        return preferences.getStringSet("ASYNC_CALL_BACK_TRACKER_KEY", defaultVal);
    }

    /**
     * Same behaviour as getAsyncCallbackTracker, for the delayed-policies key.
     */
    public Set getDelayedPolicies() {
        Set<String> defaultVal = new HashSet<>();
        return preferences.getStringSet("DELAYED_POLICIES_KEY", defaultVal);
    }

    public ConcurrentHashMap getRetryAfterPackageInstall() {
        ConcurrentHashMap<String, Set<String>> retryMap = new ConcurrentHashMap<>();
        try {
            // The default "{}" parses to an empty map, so a missing key yields an empty map rather
            // than null.
            String res = preferences.getString("RETRY_AFTER_PACKAGE_INSTALL_KEY", new JSONObject().toString());
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds a
            // ConcurrentHashMap of string sets instead of a raw map.
            Type type = new TypeToken<ConcurrentHashMap<String, Set<String>>>() {
            }.getType();
            retryMap = GsonProvider.gson.fromJson(res, type);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return retryMap;
    }

    public ConcurrentHashMap getRetryAfterPackageUninstallReinstall() {
        ConcurrentHashMap<String, Set<String>> retryMap = new ConcurrentHashMap<>();
        try {
            // Same decoding as getRetryAfterPackageInstall, against the uninstall-reinstall key.
            String res = preferences.getString("RETRY_AFTER_PACKAGE_UNINSTALL_REINSTALL_KEY", new JSONObject().toString());
            Type type = new TypeToken<ConcurrentHashMap<String, Set<String>>>() {
            }.getType();
            retryMap = GsonProvider.gson.fromJson(res, type);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return retryMap;
    }

    public void setRetryAfterPackageInstall(ConcurrentHashMap retryMap) {
        String res = null;
        if (retryMap != null) {
            // JSONObject writes each Set value as a JSON array, so a map of pkgA to {p1, p2}
            // becomes {"pkgA":["p1","p2"]}, which getRetryAfterPackageInstall reads back through
            // Gson.
            JSONObject json = new JSONObject(retryMap);
            res = json.toString();
            // Removes the old entry and applies that removal; the put below then stores the new
            // text in a second apply.
            editor.remove("RETRY_AFTER_PACKAGE_INSTALL_KEY").apply();
        }
        // When retryMap is null, res stays null, and putting a null string removes the key. The
        // next read then falls back to "{}" and returns an empty map.
        editor.putString("RETRY_AFTER_PACKAGE_INSTALL_KEY", res);
        editor.apply();
    }

    /**
     * Read back by isEventListenerServiceStarted, which reports false when this has never been
     * set.
     */
    public void setEventListenerServiceStarted(boolean success) {
        editor.putBoolean("EVENT_LISTENER_SERVICE_STARTED_KEY", success);
        editor.apply();
    }

    public void setRevokePolicyFlag(boolean enable) {
        editor.putBoolean("REVOKE_POLICY_FLAG_KEY", enable);
        editor.apply();
    }

    public void setProfileName(String profileName) {
        editor.putString("PROFILE_NAME_KEY", profileName);
        editor.apply();
    }

    public void setReport(String resultContent) {
        // Falls back to plain text when encryption returns null
        String encrypted = ReflectionUtils.encrypt(resultContent);
        if (encrypted != null) {
            editor.putBoolean("REPORT_ENCRYPTED_PREF_KEY", true);
            editor.putString("KPU_REPORT_PREF_KEY", encrypted);
        } else {
            editor.putBoolean("REPORT_ENCRYPTED_PREF_KEY", false);
            editor.putString("KPU_REPORT_PREF_KEY", resultContent);
        }
        editor.apply();
    }

    /**
     * Uses the same encrypt-or-plain scheme as setReport, with POLICY_ENCRYPTED_PREF_KEY as the
     * flag that getPreviousPolicy reads.
     */
    public void setPreviousPolicy(String policy) {
        String encrypted = ReflectionUtils.encrypt(policy);
        if (encrypted != null) {
            editor.putBoolean("POLICY_ENCRYPTED_PREF_KEY", true);
            editor.putString("KPU_PREVIOUS_POLICY_PREF_KEY", encrypted);
        } else {
            editor.putBoolean("POLICY_ENCRYPTED_PREF_KEY", false);
            editor.putString("KPU_PREVIOUS_POLICY_PREF_KEY", policy);
        }
        editor.apply();
    }

    /**
     * Unlike getReport, an empty stored value is returned as it is rather than mapped to null. If
     * decryption returns null, the raw stored text is returned.
     */
    public String getPreviousPolicy() {
        String previousPolicy = preferences.getString("KPU_PREVIOUS_POLICY_PREF_KEY", null);
        boolean encrypted = preferences.getBoolean("POLICY_ENCRYPTED_PREF_KEY", false);
        if (encrypted) {
            String decrypted = ReflectionUtils.decrypt(previousPolicy);
            if (decrypted != null) {
                previousPolicy = decrypted;
            }
        }
        return previousPolicy;
    }

    public void setFrameworkPolicyApplied(boolean applied) {
        editor.putBoolean("KEY_FRAMEWORK_POLICY_APPLIED", applied);
        editor.apply();
    }

    public void setLicenseActivationForPartner(boolean isActivating) {
        editor.putBoolean("KPU_FLOW_LICENSE_ACTIVATION_FOR_PARTNER", isActivating);
        editor.apply();
    }

    public void setPartnerLicenseCallbackSuccess(boolean success) {
        editor.putBoolean("KPU_PARTNER_LICENSE_CALLBACK_SUCCESS_FLAG_KEY", success);
        editor.apply();
    }

    public void setPartnerLicenseActivationCalled(boolean calledBefore) {
        editor.putBoolean("KPU_PARTNER_LICENSE_ACTIVATION_CALLED_KEY", calledBefore);
        editor.apply();
    }

    public void setPolicyContentUri(String uri) {
        editor.putString("PCT_POLICY_CONTENT_URI_KEY", uri);
        editor.apply();
    }

    /**
     * Reads the value written by setCurrentPolicy and decrypts only when
     * CURRENT_POLICY_ENCRYPTED_PREF_KEY is true. Returns the raw text if decryption returns null,
     * and null when nothing is stored.
     */
    public String getCurrentPolicy() {
        String currProfileConfig = preferences.getString("KPU_CURRENT_POLICY_PREF_KEY", null);
        boolean encrypted = preferences.getBoolean("CURRENT_POLICY_ENCRYPTED_PREF_KEY", false);
        if (encrypted) {
            String decrypted = ReflectionUtils.decrypt(currProfileConfig);
            if (decrypted != null) {
                currProfileConfig = decrypted;
            }
        }
        return currProfileConfig;
    }

    /**
     * Stores the JSON encrypted when encrypt returns a non-null value and as plain text otherwise,
     * recording which form was used in the flag that getCurrentPolicy checks.
     */
    public void setCurrentPolicy(String profileContentsJson) {
        String encoded = ReflectionUtils.encrypt(profileContentsJson);
        if (encoded != null) {
            editor.putBoolean("CURRENT_POLICY_ENCRYPTED_PREF_KEY", true);
            editor.putString("KPU_CURRENT_POLICY_PREF_KEY", encoded);
        } else {
            editor.putBoolean("CURRENT_POLICY_ENCRYPTED_PREF_KEY", false);
            editor.putString("KPU_CURRENT_POLICY_PREF_KEY", profileContentsJson);
        }
        editor.apply();
    }

    /**
     * Mirrors getCurrentPolicy for the masked copy, which has its own encryption flag.
     */
    public String getMaskedCurrentPolicy() {
        String maskedCurrPolicy = preferences.getString("KPU_MASKED_CURRENT_POLICY_PREF_KEY", null);
        boolean encrypted = preferences.getBoolean("MASKED_CURRENT_POLICY_ENCRYPTED_PREF_KEY", false);
        if (encrypted) {
            String decrypted = ReflectionUtils.decrypt(maskedCurrPolicy);
            if (decrypted != null) {
                maskedCurrPolicy = decrypted;
            }
        }
        return maskedCurrPolicy;
    }

    /**
     * The masked copy keeps a separate flag, so it can be stored as plain text while the current
     * policy is encrypted, or the other way round.
     */
    public void setMaskedCurrentPolicy(String maskedPolicyJson) {
        String encoded = ReflectionUtils.encrypt(maskedPolicyJson);
        if (encoded != null) {
            editor.putBoolean("MASKED_CURRENT_POLICY_ENCRYPTED_PREF_KEY", true);
            editor.putString("KPU_MASKED_CURRENT_POLICY_PREF_KEY", encoded);
        } else {
            editor.putBoolean("MASKED_CURRENT_POLICY_ENCRYPTED_PREF_KEY", false);
            editor.putString("KPU_MASKED_CURRENT_POLICY_PREF_KEY", maskedPolicyJson);
        }
        editor.apply();
    }

    /**
     * Read back by isLicenseActivationStarted, which reports false when this has never been set.
     */
    public void setLicenseActivationStarted(boolean isActivating) {
        editor.putBoolean("KPU_FLOW_LICENSE_ACTIVATION_STARTED", isActivating);
        editor.apply();
    }

    public boolean isLicenseActivationStarted() {
        return preferences.getBoolean("KPU_FLOW_LICENSE_ACTIVATION_STARTED", false);
    }

    public boolean isDualDarOrUcmLicenseActivated() {
        return preferences.getBoolean("DUAL_DAR_OR_UCM_LICENSE_ACTIVATED", false);
    }

    public void setDualDarOrUcmLicenseActivated(boolean activated) {
        editor.putBoolean("DUAL_DAR_OR_UCM_LICENSE_ACTIVATED", activated);
        editor.apply();
    }

    public void setOngoingLicenseKey(String licenseKey) {
        editor.putString("KPU_LICENSE_KEY_FOR_ONGOING_ACTIVATION", licenseKey);
        editor.apply();
    }

    /**
     * Returns the literal "DEFAULT_LICENSE_KEY" rather than null when no ongoing key is stored.
     */
    public String getOngoingLicenseKey() {
        String licenseKey = preferences.getString("KPU_LICENSE_KEY_FOR_ONGOING_ACTIVATION", "DEFAULT_LICENSE_KEY");
        return licenseKey;
    }

    public void setUemLicenseCallbackSuccess(boolean success) {
        editor.putBoolean("KPU_UEM_LICENSE_CALLBACK_SUCCESS_FLAG_KEY", success);
        editor.apply();
    }

    public void setLicenseActivationForKsp(boolean success) {
        editor.putBoolean("KPU_FLOW_LICENSE_ACTIVATION_FOR_KSP_KEY", success);
        editor.apply();
    }

    public void setRealPolicyChangeFlag(boolean isPolicyChange) {
        editor.putBoolean("KPU_REAL_POLICY_CHANGE_FLAG_KEY", isPolicyChange);
        editor.apply();
    }

    public void setCrossProfileResponseReceived(boolean success) {
        editor.putBoolean("KSP_CROSS_PROFILE_RESPONSE_RECEIVED", success);
        editor.apply();
    }

    public void setApplyManagedConfig(boolean applyManagedConfig) {
        editor.putBoolean("KPU_APPLY_MANAGED_CONFIG", applyManagedConfig);
        editor.apply();
    }

    /**
     * Decrypts only when CROSS_PROFILE_POLICY_ENCRYPTED_PREF_KEY is true. Returns null when the
     * key is absent and the stored text when decryption returns null.
     */
    public String getCrossProfilePolicy() {
        String currCrossPolicy = preferences.getString("CROSS_PROFILE_POLICY_PREF_KEY", null);
        boolean encrypted = preferences.getBoolean("CROSS_PROFILE_POLICY_ENCRYPTED_PREF_KEY", false);
        if (encrypted) {
            String decrypted = ReflectionUtils.decrypt(currCrossPolicy);
            if (decrypted != null) {
                currCrossPolicy = decrypted;
            }
        }
        return currCrossPolicy;
    }

    /**
     * Writes the text and REPORT_ENCRYPTED_CROSS_PROFILE_PREF_KEY together; getCrossProfileReport
     * reads that flag to choose whether to decrypt.
     */
    public void setCrossProfileReport(String resultContent) {
        String encrypted = ReflectionUtils.encrypt(resultContent);
        if (encrypted != null) {
            editor.putBoolean("REPORT_ENCRYPTED_CROSS_PROFILE_PREF_KEY", true);
            editor.putString("CROSS_PROFILE_REPORT_PREF_KEY", encrypted);
        } else {
            editor.putBoolean("REPORT_ENCRYPTED_CROSS_PROFILE_PREF_KEY", false);
            editor.putString("CROSS_PROFILE_REPORT_PREF_KEY", resultContent);
        }
        editor.apply();
    }

    public void setFlowComplete(boolean flowState) {
        editor.putBoolean("KPU_FLOW_COMPLETE_PREF_KEY", flowState);
        editor.apply();
    }

    public void setFlowId(String flowId) {
        editor.putString("KPU_FLOW_ID_PREF_KEY", flowId);
        editor.apply();
    }

    public void setProfileOwnerFlow(boolean isProfileOwnerFlow) {
        editor.putBoolean("KPU_PROFILE_OWNER_FLOW_PREF_KEY", isProfileOwnerFlow);
        editor.apply();
    }


}
