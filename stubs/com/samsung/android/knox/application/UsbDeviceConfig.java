// Stand-in for the Knox SDK's UsbDeviceConfig: a USB vendor/product id pair.
package com.samsung.android.knox.application;

public class UsbDeviceConfig {
    public int vendorId;
    public int productId;
}
