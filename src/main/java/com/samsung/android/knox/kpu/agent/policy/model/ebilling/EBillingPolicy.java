/*
 * Holds an e-billing policy: an enabled flag, roaming permission, an application scope with an app
 * string, VPN profiles with a package map, and APN configs and profiles. Equality and hashing
 * compare the configuration fields. maskFields replaces each non-empty value with a fixed
 * placeholder, so logs can show whether a value was set without showing the value itself. Both
 * isEnabled and isPolicyEnabled treat an unset flag as false.
 */
package com.samsung.android.knox.kpu.agent.policy.model.ebilling;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;
import com.samsung.android.knox.kpu.agent.policy.model.device.ApnProfile;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class EBillingPolicy implements IPolicyModel, Maskable {

    public static final String DO_EBILLING_ROAMING = "doEBillingRoaming";
    public static final String DO_EBILLING_APPS = "doEBillingApps";
    public static final String DO_EBILLING_VPN_PROFILES = "doEBillingVpnProfiles";
    public static final String DO_EBILLING_APN_CONFIGS = "doEBillingApnConfigs";
    public static final String DO_EBILLING_IS_CONTROLLED = "doEBillingIsControlled";

    public static final String PO_EBILLING_ROAMING = "poEBillingRoaming";
    public static final String PO_EBILLING_ADD_ALL_APPS = "poEBillingAddAllApps";
    public static final String PO_EBILLING_APPS = "poEBillingApps";
    public static final String PO_EBILLING_VPN_PROFILES = "poEBillingVpnProfiles";
    public static final String PO_EBILLING_APN_CONFIGS = "poEBillingApnConfigs";
    public static final String PO_EBILLING_IS_CONTROLLED = "poEBillingIsControlled";

    /**
     * Boxed so that an unset flag stays distinguishable from an explicit false; the getters map
     * null to false.
     */
    public Boolean mIsEnabled;

    public Boolean mRoamingAllowed;

    public enum APPS_SCOPE {
        ALL_APPLICATIONS,
        SELECTED_APPLICATIONS
    }

    /**
     * Defaults to SELECTED_APPLICATIONS; hashCode reads its ordinal, so it must never be set to
     * null.
     */
    public APPS_SCOPE mAppsScope = APPS_SCOPE.SELECTED_APPLICATIONS;
    public String mApps;

    public List<String> mVpnProfiles;
    public Map<String, String> mVpnPackageMap;
    public List<String> mApnConfigs;
    public List<ApnProfile> mApnProfiles;

    @Override
    public Object getAPIValue(String apiName) {
        // No API name maps to a value; every lookup returns null.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        boolean out = true;

        if (o == null) return false;
        if (!(o instanceof EBillingPolicy))
            return false;


        EBillingPolicy instance = (EBillingPolicy) o;
        // The enabled flag takes no part in equality, so two policies differing only in
        // `mIsEnabled` compare equal.
        out = out && (Objects.equals(this.mApnConfigs, instance.mApnConfigs) &&
                Objects.equals(this.mVpnProfiles, instance.mVpnProfiles) &&
                Objects.equals(this.mVpnPackageMap, instance.mVpnPackageMap) &&
                Objects.equals(this.mRoamingAllowed, instance.mRoamingAllowed) &&
                this.mAppsScope == instance.mAppsScope &&
                Objects.equals(this.mApnProfiles, instance.mApnProfiles) &&
                Objects.equals(this.mApps, instance.mApps));

        return out;
    }

    @Override
    public int hashCode() {

        // Null and empty collections both hash to 0, so they are not told apart.
        int mVpnHash = mVpnProfiles != null && !mVpnProfiles.isEmpty() ? mVpnProfiles.hashCode() : 0;
        int mVpnPackageHash = mVpnPackageMap != null && !mVpnPackageMap.isEmpty() ? mVpnPackageMap.hashCode() : 0;
        int mApnConfigHash = mApnConfigs != null && !mApnConfigs.isEmpty() ? mApnConfigs.hashCode() : 0;
        int mRoamingAllowedHash = mRoamingAllowed != null ? mRoamingAllowed.hashCode() : 0;
        // A non-empty app string contributes the scope's hash rather than its own, so policies
        // differing only in `mApps` hash alike. `mApnProfiles` is not hashed at all.
        int mAppsHash = !TextUtils.isEmpty(mApps) ? mAppsScope.hashCode() : 0;


        int prime = 31;
        int noise = 0;
        // Starts from 31 and folds each part in as `result * 31 + part`; overflow simply wraps.
        int result = prime + noise;
        result = result * prime + mVpnHash;
        result = result * prime + mVpnPackageHash;
        result = result * prime + mApnConfigHash;
        result = result * prime + mRoamingAllowedHash;
        result = result * prime + mAppsScope.ordinal();
        result = result * prime + mAppsHash;
        return result;
    }

    public List<String> getApnConfigs() {
        return mApnConfigs;
    }

    public List<ApnProfile> getApnProfiles() {
        return mApnProfiles;
    }

    public String getApps() {
        return mApps;
    }

    public APPS_SCOPE getAppsScope() {
        return mAppsScope;
    }

    public Map<String, String> getVpnPackageMap() {
        return mVpnPackageMap;
    }


    public List<String> getVpnProfiles() {
        return mVpnProfiles;
    }

    public boolean isEnabled() {
        return (mIsEnabled == null)? false : mIsEnabled;
    }

    public boolean isRoamingAllowed() {
        return (mRoamingAllowed == null)? false : mRoamingAllowed;
    }

    public void setApnConfigs(List<String> mApnConfigs) {
        this.mApnConfigs = mApnConfigs;
    }

    public void setApnProfiles(List<ApnProfile> mApnProfiles) {
        this.mApnProfiles = mApnProfiles;
    }

    public void setApps(String mApps) {
        this.mApps = mApps;
    }

    public void setAppsScope(APPS_SCOPE mAppsScope) {
        this.mAppsScope = mAppsScope;
    }

    public void setEnabled(boolean enabled) {
        this.mIsEnabled = enabled;
    }

    public void setRoamingAllowed(boolean mRoamingAllowed) {
        this.mRoamingAllowed = mRoamingAllowed;
    }

    public void setVpnPackageMap(Map<String, String> mVpnPackageMap) {
        this.mVpnPackageMap = mVpnPackageMap;
    }

    public void setVpnProfiles(List<String> mVpnProfiles) {
        this.mVpnProfiles = mVpnProfiles;
    }

    @Override
    public boolean isPolicyEnabled() {
        return (mIsEnabled == null)? false : mIsEnabled;
    }

    @Override
    public void maskFields() {
        // The placeholder is written only where a value exists, so null or empty fields stay as
        // they were and presence stays visible.
        if (!TextUtils.isEmpty(mApps)) {
            mApps = "STRING_USED";
        }

        if (mVpnProfiles != null && !mVpnProfiles.isEmpty()) {
            // The list is replaced with an immutable single-element list, so later adds to
            // `mVpnProfiles` would throw.
            mVpnProfiles = Collections.singletonList("STRING_USED");
        }

        if (mApnConfigs != null && !mApnConfigs.isEmpty()) {
            mApnConfigs = Collections.singletonList("STRING_USED");
        }

        if (mApnProfiles != null) {
            for (ApnProfile apn : mApnProfiles) {
                // Each APN profile masks its own fields in place.
                apn.maskFields();
            }
        }

        if (mVpnPackageMap != null) {
            // all entries collapse into a single masked entry
            if (!mVpnPackageMap.isEmpty()) {
                // The map is cleared and refilled in place, so it must be mutable, and any other
                // holder of the same map sees the masked contents.
                mVpnPackageMap.clear();
                mVpnPackageMap.put("STRING_USED", "STRING_USED");
            }
        }
    }
}
