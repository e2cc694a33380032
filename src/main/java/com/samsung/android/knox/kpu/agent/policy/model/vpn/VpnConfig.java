/*
 * Holds a VPN configuration made of two profile names, on-demand and chaining flags and a set of
 * VpnProfile entries, with value equality over all five fields. The name setters strip all
 * whitespace before storing. maskFields replaces each non-null name with a fixed marker string and
 * then masks every profile in the set, leaving the two flags as they were.
 */
package com.samsung.android.knox.kpu.agent.policy.model.vpn;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;
import java.util.Set;

public class VpnConfig implements Maskable {
    private String mProfileName;
    private String mProfile2Name;
    private Boolean mOnDemand;
    private Boolean mIsChaining;
    private Set<VpnProfile> mVpnProfiles;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof  VpnConfig)) {
            return false;
        }

        VpnConfig other = (VpnConfig)obj;

        return Objects.equals(mOnDemand, other.mOnDemand) &&
                Objects.equals(mProfileName, other.getProfileName()) &&
                Objects.equals(mProfile2Name, other.getProfile2Name()) &&
                Objects.equals(mIsChaining, other.mIsChaining) &&
                Objects.equals(mVpnProfiles, other.getVpnProfiles());
    }

    public String getProfile2Name() {
        return mProfile2Name;
    }

    public String getProfileName() {
        return mProfileName;
    }

    public Set<VpnProfile> getVpnProfiles() {
        return mVpnProfiles;
    }

    /**
     * Starts at 31 and folds in each field with a factor of 31. With every field null or empty the
     * result is 31*31^4 = 28629151, and with only on-demand true it is 32*31^4 = 29552672. Null
     * and empty names both add 0, and a null flag adds 0 like false, so objects that equals finds
     * unequal can still collide, which the hash contract allows.
     */
    @Override
    public int hashCode() {
        int result = 31;
        result += (isOnDemand() ? 1 : 0);
        result = (31 * result) + (TextUtils.isEmpty(mProfileName) ? 0 : mProfileName.hashCode());
        result = (31 * result) + (TextUtils.isEmpty(mProfile2Name) ? 0 : mProfile2Name.hashCode());
        result = (31 * result) + (isChaining() ? 1 : 0);
        result = (31 * result) + (mVpnProfiles != null ? mVpnProfiles.hashCode() : 0);
        return result;
    }

    public boolean isChaining() {
        return mIsChaining == null ? false : mIsChaining;
    }

    public boolean isOnDemand() {
        return mOnDemand == null ? false : mOnDemand;
    }

    @Override
    public void maskFields() {
        if(this.mProfileName != null) {
            this.mProfileName = "STRING_USED";
        }

        if(this.mProfile2Name != null) {
            this.mProfile2Name = "STRING_USED";
        }

        if(this.mVpnProfiles != null && !this.mVpnProfiles.isEmpty()) {
            for (VpnProfile instance : mVpnProfiles) {
                instance.maskFields();
            }
        }

    }

    public void setChaining(Boolean isChaining) {
        this.mIsChaining = isChaining;
    }

    public void setOnDemand(Boolean onDemand) {
        this.mOnDemand = onDemand;
    }

    /**
     * Removes every run of whitespace, so "My VPN 1" is stored as "MyVPN1". Null and empty values
     * are stored unchanged; setProfileName below does the same through TextUtils.isEmpty.
     */
    public void setProfile2Name(String profile2Name) {
        if(profile2Name != null && !profile2Name.isEmpty()) {
            profile2Name = profile2Name.replaceAll("\\s+", "");
        }

        this.mProfile2Name = profile2Name;
    }

    public void setProfileName(String profileName) {
        if (!TextUtils.isEmpty(profileName)) {
            profileName = profileName.replaceAll("\\s+", "");
        }

        this.mProfileName = profileName;
    }

    public void setVpnProfiles(Set<VpnProfile> vpnProfiles) {
        this.mVpnProfiles = vpnProfiles;
    }
}
