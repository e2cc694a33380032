/*
 * Holds one scanner's settings, made of five text fields and three on/off flags. equals needs all
 * eight fields to match and compares the raw text, so an unset field and an empty string differ
 * there, although each text getter returns an empty string for null. hashCode folds unset and
 * empty text into 0, which keeps it consistent with equals, because equal profiles still hash
 * alike. maskFields replaces each non-null text field with the fixed text STRING_USED and keeps
 * the flags. After masking, two profiles whose set text differed compare equal.
 */
package com.samsung.android.knox.kpu.agent.policy.model.peripherals;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class ScannerProfile implements Maskable {
    private boolean scannerBeepSound;
    private boolean scannerCheckDuplicate;
    private String scannerConnectivityID;
    private String scannerConnectivityType;
    private String scannerDataMode;

    private String scannerPrefix;
    private String scannerSuffix;
    private boolean scannerTimeStamp;

    @Override
    public boolean equals(Object object) {
        if (object == this) return true;
        if (object == null) return false;

        if (!(object instanceof ScannerProfile)) return false;

        ScannerProfile compareObj = (ScannerProfile) object;

        // Any single mismatch makes the whole expression false. Objects.equals boxes the boolean
        // fields and compares them by value.
        return (!Objects.equals(this.scannerConnectivityID, compareObj.scannerConnectivityID)
                || !Objects.equals(
                        this.scannerConnectivityType, compareObj.scannerConnectivityType)
                || !Objects.equals(this.scannerPrefix, compareObj.scannerPrefix)
                || !Objects.equals(this.scannerSuffix, compareObj.scannerSuffix)
                || !Objects.equals(this.scannerTimeStamp, compareObj.scannerTimeStamp)
                || !Objects.equals(this.scannerBeepSound, compareObj.scannerBeepSound)
                || !Objects.equals(this.scannerDataMode, compareObj.scannerDataMode)
                || !Objects.equals(this.scannerCheckDuplicate, compareObj.scannerCheckDuplicate))
                ? false : true;
    }

    public boolean getScannerBeepSound() {
        return scannerBeepSound;
    }

    public boolean getScannerCheckDuplicate() {
        return scannerCheckDuplicate;
    }

    /**
     * Null reads as an empty string here and in the other four text getters, so callers never get
     * null from them.
     */
    public String getScannerConnectivityID() {
        return scannerConnectivityID == null ? "" : scannerConnectivityID;
    }

    public String getScannerConnectivityType() {
        return scannerConnectivityType == null ? "" : scannerConnectivityType;
    }

    public String getScannerDataMode() {
        return scannerDataMode == null ? "" : scannerDataMode;
    }

    public String getScannerPrefix() {
        return scannerPrefix == null ? "" : scannerPrefix;
    }

    public String getScannerSuffix() {
        return scannerSuffix == null ? "" : scannerSuffix;
    }

    public boolean getScannerTimeStamp() {
        return scannerTimeStamp;
    }

    @Override
    public int hashCode() {
        int prime_val = 31;
        int hash = 1;

        // TextUtils.isEmpty turns unset and empty text into 0. With every field unset, each of the
        // eight steps multiplies by 31 and adds 0, so the result is 31 to the eighth power wrapped
        // to int, -1807454463.
        hash = prime_val * hash + ((TextUtils.isEmpty(scannerConnectivityID)
                ? 0 : scannerConnectivityID.hashCode()));
        hash = prime_val * hash + ((TextUtils.isEmpty(scannerConnectivityType)
                ? 0 : scannerConnectivityType.hashCode()));
        hash = prime_val * hash + ((TextUtils.isEmpty(scannerPrefix)
                ? 0 : scannerPrefix.hashCode()));
        hash = prime_val * hash + ((TextUtils.isEmpty(scannerSuffix)
                ? 0 : scannerSuffix.hashCode()));
        hash = prime_val * hash + ((TextUtils.isEmpty(scannerDataMode)
                ? 0 : scannerDataMode.hashCode()));
        // Each flag adds 1 when true and 0 when false, in the order timestamp, beep, duplicate
        // check. Reordering these lines changes every hash.
        hash = prime_val * hash + (getScannerTimeStamp() ? 1 : 0);
        hash = prime_val * hash + (getScannerBeepSound() ? 1 : 0);
        hash = prime_val * hash + (getScannerCheckDuplicate() ? 1 : 0);

        return hash;
    }

    @Override
    public void maskFields() {
        if (scannerConnectivityID != null) {
            scannerConnectivityID = "STRING_USED";
        }

        if (scannerConnectivityType != null) {
            scannerConnectivityType = "STRING_USED";
        }

        if (scannerPrefix != null) {
            scannerPrefix = "STRING_USED";
        }

        if (scannerSuffix != null) {
            scannerSuffix = "STRING_USED";
        }

        if (scannerDataMode != null) {
            scannerDataMode = "STRING_USED";
        }
    }

    public void setScannerBeepSound(boolean scannerBeepSound) {
        this.scannerBeepSound = scannerBeepSound;
    }

    public void setScannerCheckDuplicate(boolean scannerCheckDuplicate) {
        this.scannerCheckDuplicate = scannerCheckDuplicate;
    }

    /**
     * Accepts null, after which the getter returns an empty string.
     */
    public void setScannerConnectivityID(String scannerConnectivityID) {
        this.scannerConnectivityID = scannerConnectivityID;
    }

    public void setScannerConnectivityType(String scannerConnectivityType) {
        this.scannerConnectivityType = scannerConnectivityType;
    }

    public void setScannerDataMode(String scannerDataMode) {
        this.scannerDataMode = scannerDataMode;
    }

    public void setScannerPrefix(String scannerPrefix) {
        this.scannerPrefix = scannerPrefix;
    }

    public void setScannerSuffix(String scannerSuffix) {
        this.scannerSuffix = scannerSuffix;
    }

    public void setScannerTimeStamp(boolean scannerTimeStamp) {
        this.scannerTimeStamp = scannerTimeStamp;
    }
}
