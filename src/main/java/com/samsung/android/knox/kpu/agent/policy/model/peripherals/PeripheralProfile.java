/*
 * Holds a named peripheral together with the set of scanner profiles attached to it, and supports
 * masking, equality and hashing over both. Scanners are added one at a time into a hash set, so
 * their order is not kept and one equal to a scanner already present is dropped. Masking replaces
 * a non-empty name with a fixed marker and then masks each scanner in place.
 */
package com.samsung.android.knox.kpu.agent.policy.model.peripherals;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * One peripheral of a plugin, with the scanners configured for it.
 */
public class PeripheralProfile implements Maskable {
    private String mPeripheralName;
    /**
     * Created empty and never replaced in this class, so callers can add to it without a null
     * check.
     */
    private Set<ScannerProfile> mScannerSet = new HashSet<>();

    public PeripheralProfile(String peripheralName) {
        mPeripheralName = peripheralName;
    }

    /**
     * Never null; an unnamed peripheral gives an empty name.
     */
    public String getPeripheralName() {
        return mPeripheralName == null ? "" : mPeripheralName;
    }

    /**
     * Returns the live set, not a copy, so changes made through it change this profile and its
     * equality.
     */
    public Set<ScannerProfile> getScannerSet() {
        return mScannerSet;
    }

    public void addScanner(ScannerProfile scannerProfile) {
        mScannerSet.add(scannerProfile);
    }

    @Override
    public void maskFields() {
        if (!TextUtils.isEmpty(mPeripheralName)) {
            mPeripheralName = "STRING_USED";
        }
        if (mScannerSet != null) {
            for (ScannerProfile scannerProfile : mScannerSet) {
                scannerProfile.maskFields();
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PeripheralProfile)) {
            return false;
        }
        PeripheralProfile other = (PeripheralProfile) obj;
        return Objects.equals(other.mPeripheralName, mPeripheralName) && Objects.equals(other.mScannerSet, mScannerSet);
    }

    @Override
    public int hashCode() {
        // An empty name and a null name both contribute 0. With no name and no scanners the result
        // is 31 * 31 + 0 = 961, since an empty set hashes to 0.
        int result = 31 + (TextUtils.isEmpty(mPeripheralName) ? 0 : mPeripheralName.hashCode());
        return 31 * result + (mScannerSet == null ? 0 : mScannerSet.hashCode());
    }
}
