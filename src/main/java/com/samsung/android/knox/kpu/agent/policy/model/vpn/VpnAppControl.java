package com.samsung.android.knox.kpu.agent.policy.model.vpn;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

/**
 * Which apps a VPN profile routes. The type is "0" (all apps except the blacklists), "1" (all
 * work profile apps except the blacklist) or "2" (only the per-app lists). The app lists are
 * comma separated.
 */
public class VpnAppControl implements Maskable {
    private String mVpnType;
    private String mPerAppDOApps;
    private String mPerAppPOApps;
    private String mBlackListDOApps;
    private String mBlackListPOApps;

    public String getVpnType() {
        return mVpnType;
    }

    public void setVpnType(String vpnType) {
        mVpnType = vpnType;
    }

    public String getPerAppDOApps() {
        return mPerAppDOApps;
    }

    public void setPerAppDOApps(String apps) {
        mPerAppDOApps = apps;
    }

    public String getPerAppPOApps() {
        return mPerAppPOApps;
    }

    public void setPerAppPOApps(String apps) {
        mPerAppPOApps = apps;
    }

    public String getBlackListDOApps() {
        return mBlackListDOApps;
    }

    public void setBlackListDOApps(String apps) {
        mBlackListDOApps = apps;
    }

    public String getBlackListPOApps() {
        return mBlackListPOApps;
    }

    public void setBlackListPOApps(String apps) {
        mBlackListPOApps = apps;
    }

    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(mPerAppDOApps)) {
            mPerAppDOApps = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mPerAppPOApps)) {
            mPerAppPOApps = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mBlackListDOApps)) {
            mBlackListDOApps = "STRING_USED";
        }
        if (!TextUtils.isEmpty(mBlackListPOApps)) {
            mBlackListPOApps = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VpnAppControl)) {
            return false;
        }
        VpnAppControl other = (VpnAppControl) obj;
        return Objects.equals(other.mVpnType, mVpnType) && Objects.equals(other.mPerAppDOApps, mPerAppDOApps)
                && Objects.equals(other.mPerAppPOApps, mPerAppPOApps)
                && Objects.equals(other.mBlackListDOApps, mBlackListDOApps)
                && Objects.equals(other.mBlackListPOApps, mBlackListPOApps);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mVpnType, mPerAppDOApps, mPerAppPOApps, mBlackListDOApps, mBlackListPOApps);
    }
}
