/*
 * Value object for one USB device identity, compared and hashed by its vendor and product ids
 * only.
 */
package com.samsung.android.knox.kpu.agent.policy.model.application;

/**
 * A USB device, by vendor and product id, that an app may access by default.
 */
public class UsbDeviceConfigLocal {
    private final int mVendorId;
    private final int mProductId;

    public UsbDeviceConfigLocal(int vendorId, int productId) {
        mVendorId = vendorId;
        mProductId = productId;
    }

    public int getVendorId() {
        return mVendorId;
    }

    public int getProductId() {
        return mProductId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UsbDeviceConfigLocal)) {
            return false;
        }
        UsbDeviceConfigLocal other = (UsbDeviceConfigLocal) obj;
        return other.mVendorId == mVendorId && other.mProductId == mProductId;
    }

    @Override
    public int hashCode() {
        // Example: vendor 1, product 2 gives 31 * 32 + 2 = 994. Vendor 1, product 0 and vendor 0,
        // product 31 both give 992, and equals then separates them.
        return 31 * (31 + mVendorId) + mProductId;
    }
}
