/*
 * Holds one advanced Wi-Fi roaming setup: a name, three integer roaming values with preset
 * defaults, and two optional flags. equals and hashCode compare setups by value. maskFields
 * overwrites a non-empty name with a fixed marker string. The flag getters read a missing flag as
 * true, and equals goes through those getters, so an unset flag matches an explicit true.
 */
package com.samsung.android.knox.kpu.agent.policy.model.device.advancedWifi;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class AdvancedWifiConfig implements Maskable {
    private String mAdvancedWifiName;
    /**
     * The defaults -75, 10 and 10 stay in force until the matching setter runs, and the setters
     * accept any int without a range check.
     */
    private int mAdvancedWifiRoamTrigger = -75;
    private int mAdvancedWifiRoamDelta = 10;
    private int mAdvancedWifiRoamScanPeriod = 10;
    /**
     * Boxed so that an unset value (null) can be told apart from false; both flag getters turn
     * null into true.
     */
    private Boolean mAdvancedWifiWifiDHCPRenewalControl;
    private Boolean mAdvancedWifiDisableNetworkBlacklisting;

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AdvancedWifiConfig)) {
            return false;
        }
        AdvancedWifiConfig mCompardTo = (AdvancedWifiConfig) obj;
        boolean same = true;
        // Flags are compared through their getters, so null on one side equals true on the other.
        // Names use Objects.equals, so two null names match but a null name and an empty name do
        // not.
        if (!Objects.equals(this.mAdvancedWifiName, mCompardTo.getAdvancedWifiName()) || !Objects.equals(Integer.valueOf(this.mAdvancedWifiRoamTrigger), Integer.valueOf(mCompardTo.getAdvancedWifiRoamTrigger())) || !Objects.equals(Integer.valueOf(this.mAdvancedWifiRoamDelta), Integer.valueOf(mCompardTo.getAdvancedWifiRoamDelta())) || !Objects.equals(Integer.valueOf(this.mAdvancedWifiRoamScanPeriod), Integer.valueOf(mCompardTo.getAdvancedWifiRoamScanPeriod())) || getAdvancedWifiWifiDHCPRenewalControl() != mCompardTo.getAdvancedWifiWifiDHCPRenewalControl() || getAdvancedWifiDisableNetworkBlacklisting() != mCompardTo.getAdvancedWifiDisableNetworkBlacklisting()) {
            same = false;
        }
        return same;
    }

    public String getAdvancedWifiName() {
        return this.mAdvancedWifiName;
    }

    public void setAdvancedWifiName(String mAdvancedWifiName) {
        this.mAdvancedWifiName = mAdvancedWifiName;
    }

    public boolean getAdvancedWifiWifiDHCPRenewalControl() {
        Boolean dhcpRenewalControl = this.mAdvancedWifiWifiDHCPRenewalControl;
        return dhcpRenewalControl == null || dhcpRenewalControl.booleanValue();
    }

    public void setAdvancedWifiWifiDHCPRenewalControl(Boolean mAdvancedWifiWifiDHCPRenewalControl) {
        this.mAdvancedWifiWifiDHCPRenewalControl = mAdvancedWifiWifiDHCPRenewalControl;
    }

    public boolean getAdvancedWifiDisableNetworkBlacklisting() {
        Boolean networkBlacklisting = this.mAdvancedWifiDisableNetworkBlacklisting;
        return networkBlacklisting == null || networkBlacklisting.booleanValue();
    }

    public void setAdvancedWifiDisableNetworkBlacklisting(Boolean mAdvancedWifiDisableNetworkBlacklisting) {
        this.mAdvancedWifiDisableNetworkBlacklisting = mAdvancedWifiDisableNetworkBlacklisting;
    }

    public int getAdvancedWifiRoamTrigger() {
        return this.mAdvancedWifiRoamTrigger;
    }

    public void setAdvancedWifiRoamTrigger(int mAdvancedWifiRoamTrigger) {
        this.mAdvancedWifiRoamTrigger = mAdvancedWifiRoamTrigger;
    }

    public int getAdvancedWifiRoamDelta() {
        return this.mAdvancedWifiRoamDelta;
    }

    public void setAdvancedWifiRoamDelta(int mAdvancedWifiRoamDelta) {
        this.mAdvancedWifiRoamDelta = mAdvancedWifiRoamDelta;
    }

    public int getAdvancedWifiRoamScanPeriod() {
        return this.mAdvancedWifiRoamScanPeriod;
    }

    public void setAdvancedWifiRoamScanPeriod(int mAdvancedWifiRoamScanPeriod) {
        this.mAdvancedWifiRoamScanPeriod = mAdvancedWifiRoamScanPeriod;
    }

    public int hashCode() {
        // Null and empty names both add 0. Example with a null name, default roaming values and
        // both flags unset: 961, then (961-75)*31+10 = 27476, *31+10 = 851766, *31+0 and *31 again
        // = 818547126, plus 1 for the blacklisting flag read as true, giving 818547127.
        int nameResult = ((TextUtils.isEmpty(this.mAdvancedWifiName) ? 0 : this.mAdvancedWifiName.hashCode()) + 31) * 31;
        int roamTrigger = this.mAdvancedWifiRoamTrigger;
        int roamDelta = this.mAdvancedWifiRoamDelta;
        int roamResult = (((nameResult + roamTrigger) * 31 + roamDelta) * 31) + this.mAdvancedWifiRoamScanPeriod;
        Boolean dhcpRenewalControl = this.mAdvancedWifiWifiDHCPRenewalControl;
        int dhcpResult = ((roamResult * 31) + (dhcpRenewalControl == null ? 0 : dhcpRenewalControl.hashCode())) * 31;
        return dhcpResult + (getAdvancedWifiDisableNetworkBlacklisting() ? 1 : 0);
    }

    public void maskFields() {
        // Null or empty names are left as they are. Any other name becomes the fixed marker, so
        // after masking every named setup carries the same name.
        if (!TextUtils.isEmpty(this.mAdvancedWifiName)) {
            this.mAdvancedWifiName = "STRING_USED";
        }
    }
}
