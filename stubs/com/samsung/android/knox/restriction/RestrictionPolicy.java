// Stand-in for the Knox SDK's RestrictionPolicy: keeps each value it is set to (in values, by setter name); calls succeed.
package com.samsung.android.knox.restriction;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RestrictionPolicy {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    public enum USBInterface {
        OFF(0), AUD(1), CDC(1 << 1), HID(1 << 2), PHY(1 << 3), STI(1 << 4), PRI(1 << 5), MAS(1 << 6), HUB(1 << 7),
        CSM(1 << 8), VID(1 << 9), PER(1 << 10), WIR(1 << 11), MIS(1 << 12), APP(1 << 13), VEN(1 << 14), MTP(1 << 15);

        private final int value;

        USBInterface(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public boolean allowFirmwareRecovery(boolean allow) { return set("allowFirmwareRecovery", allow); }
    public boolean allowOTAUpgrade(boolean allow) { return set("allowOTAUpgrade", allow); }
    public boolean allowAndroidBeam(boolean allow) { return set("allowAndroidBeam", allow); }
    public boolean allowBluetooth(boolean allow) { return set("allowBluetooth", allow); }
    public boolean allowShareList(boolean allow) { return set("allowShareList", allow); }
    public boolean allowUWB(boolean allow) { return set("allowUWB", allow); }
    public boolean allowUsbHostStorage(boolean allow) { return set("allowUsbHostStorage", allow); }
    public boolean allowVideoRecord(boolean allow) { return set("allowVideoRecord", allow); }
    public boolean allowVpn(boolean allow) { return set("allowVpn", allow); }
    public boolean allowWiFi(boolean allow) { return set("allowWiFi", allow); }
    public boolean allowWifiDirect(boolean allow) { return set("allowWifiDirect", allow); }
    public boolean setBluetoothTethering(boolean enable) { return set("setBluetoothTethering", enable); }
    public boolean setCameraState(boolean enable) { return set("setCameraState", enable); }
    public boolean setCellularData(boolean enable) { return set("setCellularData", enable); }
    public boolean setClipboardEnabled(boolean enable) { return set("setClipboardEnabled", enable); }
    public boolean setMicrophoneState(boolean enable) { return set("setMicrophoneState", enable); }
    public boolean setEnableNFC(boolean enable) { return set("setEnableNFC", enable); }
    public boolean setNFCStateChangeAllowed(boolean allow) { return set("setNFCStateChangeAllowed", allow); }
    public boolean setSdCardState(boolean enable) { return set("setSdCardState", enable); }
    public boolean setTethering(boolean enable) { return set("setTethering", enable); }
    public boolean setUsbDebuggingEnabled(boolean enable) { return set("setUsbDebuggingEnabled", enable); }
    public boolean setUsbExceptionList(int interfaces) { return set("setUsbExceptionList", interfaces); }
    public boolean setUsbMediaPlayerAvailability(boolean enable) { return set("setUsbMediaPlayerAvailability", enable); }
    public boolean setUsbTethering(boolean enable) { return set("setUsbTethering", enable); }
    public boolean setWifiTethering(boolean enable) { return set("setWifiTethering", enable); }

    /**
     * Only the two SIM counts and the PLMN array are kept; this stub drops the ICCID and IMSI
     * lists and does not validate any of the arguments.
     */
    public boolean setMultiSimPolicy(int physicalSimCount, int embeddedSimCount, String[] plmnList, String[] iccidList, String[] imsiList) {
        return set("setMultiSimPolicy", Arrays.asList(physicalSimCount, embeddedSimCount, plmnList));
    }

    /**
     * Tethering reads as enabled until setTethering(false) is called, and only setTethering
     * affects it; the USB, Wi-Fi and Bluetooth tethering setters do not.
     */
    public boolean isTetheringEnabled() {
        Object value = values.get("setTethering");
        return value == null || (Boolean) value;
    }
}
