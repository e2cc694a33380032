/*
 * Carries an owner's on/off restriction settings, each as a nullable Boolean, plus a USB exception
 * list, and exposes them in two ways. The typed getters substitute a default when a value is
 * unset, while getAPIValue maps a string key to the raw stored value. Several profile-owner keys
 * share a field with their device-owner counterpart, so both keys read the same setting. Equality
 * and hashing cover every field and compare the array by content, and masking leaves everything as
 * it is.
 */
package com.samsung.android.knox.kpu.agent.policy.model.restriction;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Arrays;
import java.util.Objects;

/**
 * General restrictions of an owner. A restriction that was not configured stays null: its allow
 * getter then reads true (nothing restricted) and getAPIValue gives null, so the key is skipped.
 */
public class RestrictionPolicy implements IPolicyModel, Maskable {
    /**
     * The two "is controlled" keys and the tethering bundle key are not cases in getAPIValue, so
     * passing any of them returns null, just as an unknown key does.
     */
    public static final String DO_RESTRICTIONS_IS_CONTROLLED_KEY = "doRestrictionsIsControlled";
    public static final String PO_RESTRICTIONS_IS_CONTROLLED_KEY = "poRestrictionsIsControlled";
    public static final String DO_RESTRICTION_TETHERING_BUNDLE_KEY = "doRestrictionTethering";
    public static final String DO_RESTRICTION_USB_EXCEPTION_LIST_KEY = "doRestrictionUsbExceptionList";
    public static final String DO_RESTRICTION_WIFI_KEY = "doRestrictionWifi";
    public static final String DO_RESTRICTION_WIFI_DIRECT_KEY = "doRestrictionWifiDirect";
    public static final String DO_RESTRICTION_CELLULAR_KEY = "doRestrictionCellular";
    public static final String DO_RESTRICTION_TETHERING_ALLOW_KEY = "doRestrictionTetheringAllow";
    public static final String DO_RESTRICTION_TETHERING_ALLOW_WIFI_KEY = "doRestrictionTetheringAllowWifi";
    public static final String DO_RESTRICTION_TETHERING_ALLOW_BT_KEY = "doRestrictionTetheringAllowBt";
    public static final String DO_RESTRICTION_TETHERING_ALLOW_USB_KEY = "doRestrictionTetheringAllowUsb";
    public static final String DO_RESTRICTION_VPN_KEY = "doRestrictionVPN";
    public static final String DO_RESTRICTION_ANDROID_BEAM_KEY = "doRestrictionAndroidBeam";
    public static final String DO_RESTRICTION_UWB_KEY = "doRestrictionUWB";
    public static final String DO_RESTRICTION_USB_MEDIA_PLAYER_KEY = "doRestrictionUsbMediaPlayer";
    public static final String DO_RESTRICTION_USB_HOST_STORAGE_KEY = "doRestrictionUsbHostStorage";
    public static final String DO_RESTRICTION_USB_DEBUG_KEY = "doRestrictionUsbDebug";
    public static final String DO_RESTRICTION_ENCRYPT_SDCARD_KEY = "doRestrictionEncryptSdcard";
    public static final String DO_RESTRICTION_SDCARD_ACCESS_KEY = "doRestrictionSDCardAccess";
    public static final String DO_RESTRICTION_BT_KEY = "doRestrictionBt";
    /**
     * PO_ keys exist only for Bluetooth, microphone, share via, camera, video recording and
     * clipboard. Each one resolves to the same field as its DO_ key.
     */
    public static final String PO_RESTRICTION_BLUETOOTH_KEY = "poRestrictionBluetooth";
    public static final String DO_RESTRICTION_MIC_KEY = "doRestrictionMic";
    public static final String PO_RESTRICTION_MIC_KEY = "poRestrictionMic";
    public static final String DO_RESTRICTION_SHARE_VIA_KEY = "doRestrictionShareVia";
    public static final String PO_RESTRICTION_SHARE_VIA_KEY = "poRestrictionShareVia";
    public static final String DO_RESTRICTION_CAMERA_KEY = "doRestrictionCamera";
    public static final String PO_RESTRICTION_CAMERA_KEY = "poRestrictionCamera";
    public static final String DO_RESTRICTION_VIDEO_RECORDING_KEY = "doRestrictionVideoRecording";
    public static final String PO_RESTRICTION_VIDEO_RECORDING_KEY = "poRestrictionVideoRecording";
    public static final String DO_RESTRICTION_CLIPBOARD_KEY = "doRestrictionClipboard";
    public static final String PO_RESTRICTION_CLIPBOARD_KEY = "poRestrictionClipboard";

    /**
     * Each setting is a Boolean rather than a boolean so that null can mean not configured, which
     * is distinct from an explicit false.
     */
    private Boolean mIsPolicyEnabled;
    private Boolean mAllowWifi;
    private Boolean mAllowWifiDirect;
    private Boolean mAllowCellular;
    /**
     * The overall tethering switch and the three per-transport switches below are stored and
     * returned independently; nothing in this class combines them.
     */
    private Boolean mAllowTethering;
    private Boolean mAllowWifiTethering;
    private Boolean mAllowBluetoothTethering;
    private Boolean mAllowUsbTethering;
    private Boolean mAllowVPN;
    private Boolean mAllowAndroidBeam;
    private Boolean mAllowUwb;
    private Boolean mAllowUsbMediaPlayer;
    private Boolean mAllowUsbHostStorage;
    private Boolean mAllowUsbDebug;
    private Boolean mExternalStorageEncryption;
    private Boolean mAllowSdcardAccess;
    private Boolean mAllowBluetooth;
    private Boolean mAllowMicrophone;
    private Boolean mAllowShareVia;
    private Boolean mAllowCamera;
    private Boolean mAllowVideoRecord;
    private Boolean mAllowClipboard;
    /**
     * Stored as passed in, and null when not configured.
     */
    private String[] mUsbExceptionList;

    @Override
    public boolean isPolicyEnabled() {
        // Defaults the other way from the allow getters: an unset flag reads as disabled.
        return mIsPolicyEnabled == null ? false : mIsPolicyEnabled;
    }

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        // Like every setter in this class, it stores the value as given, including null. Null
        // returns the setting to unconfigured, so the getter falls back to its default.
        mIsPolicyEnabled = isPolicyEnabled;
    }

    public boolean isAllowWifi() {
        // For example, after setAllowWifi(null) this returns true, and after setAllowWifi(false)
        // it returns false.
        return mAllowWifi == null ? true : mAllowWifi;
    }

    public void setAllowWifi(Boolean value) {
        mAllowWifi = value;
    }

    public boolean isAllowWifiDirect() {
        return mAllowWifiDirect == null ? true : mAllowWifiDirect;
    }

    public void setAllowWifiDirect(Boolean value) {
        mAllowWifiDirect = value;
    }

    public boolean isAllowCellular() {
        return mAllowCellular == null ? true : mAllowCellular;
    }

    public void setAllowCellular(Boolean value) {
        mAllowCellular = value;
    }

    public boolean isAllowTethering() {
        return mAllowTethering == null ? true : mAllowTethering;
    }

    public void setAllowTethering(Boolean value) {
        mAllowTethering = value;
    }

    public boolean isAllowWifiTethering() {
        return mAllowWifiTethering == null ? true : mAllowWifiTethering;
    }

    public void setAllowWifiTethering(Boolean value) {
        mAllowWifiTethering = value;
    }

    public boolean isAllowBluetoothTethering() {
        return mAllowBluetoothTethering == null ? true : mAllowBluetoothTethering;
    }

    public void setAllowBluetoothTethering(Boolean value) {
        mAllowBluetoothTethering = value;
    }

    public boolean isAllowUsbTethering() {
        return mAllowUsbTethering == null ? true : mAllowUsbTethering;
    }

    public void setAllowUsbTethering(Boolean value) {
        mAllowUsbTethering = value;
    }

    public boolean isAllowVPN() {
        return mAllowVPN == null ? true : mAllowVPN;
    }

    public void setAllowVPN(Boolean value) {
        mAllowVPN = value;
    }

    public boolean isAllowAndroidBeam() {
        return mAllowAndroidBeam == null ? true : mAllowAndroidBeam;
    }

    public void setAllowAndroidBeam(Boolean value) {
        mAllowAndroidBeam = value;
    }

    public boolean isAllowUwb() {
        return mAllowUwb == null ? true : mAllowUwb;
    }

    public void setAllowUwb(Boolean value) {
        mAllowUwb = value;
    }

    public boolean isAllowUsbMediaPlayer() {
        return mAllowUsbMediaPlayer == null ? true : mAllowUsbMediaPlayer;
    }

    public void setAllowUsbMediaPlayer(Boolean value) {
        mAllowUsbMediaPlayer = value;
    }

    public boolean isAllowUsbHostStorage() {
        return mAllowUsbHostStorage == null ? true : mAllowUsbHostStorage;
    }

    public void setAllowUsbHostStorage(Boolean value) {
        mAllowUsbHostStorage = value;
    }

    public boolean isAllowUsbDebug() {
        return mAllowUsbDebug == null ? true : mAllowUsbDebug;
    }

    public void setAllowUsbDebug(Boolean value) {
        mAllowUsbDebug = value;
    }

    public boolean isExternalStorageEncryption() {
        // An unset value reads false, unlike the allow getters, so an unconfigured policy reports
        // encryption as off.
        return mExternalStorageEncryption == null ? false : mExternalStorageEncryption;
    }

    public void setExternalStorageEncryption(Boolean value) {
        mExternalStorageEncryption = value;
    }

    public boolean isAllowSdcardAccess() {
        return mAllowSdcardAccess == null ? true : mAllowSdcardAccess;
    }

    public void setAllowSdcardAccess(Boolean value) {
        mAllowSdcardAccess = value;
    }

    public boolean isAllowBluetooth() {
        return mAllowBluetooth == null ? true : mAllowBluetooth;
    }

    public void setAllowBluetooth(Boolean value) {
        mAllowBluetooth = value;
    }

    public boolean isAllowMicrophone() {
        return mAllowMicrophone == null ? true : mAllowMicrophone;
    }

    public void setAllowMicrophone(Boolean value) {
        mAllowMicrophone = value;
    }

    public boolean isAllowShareVia() {
        return mAllowShareVia == null ? true : mAllowShareVia;
    }

    public void setAllowShareVia(Boolean value) {
        mAllowShareVia = value;
    }

    public boolean isAllowCamera() {
        return mAllowCamera == null ? true : mAllowCamera;
    }

    public void setAllowCamera(Boolean value) {
        mAllowCamera = value;
    }

    public boolean isAllowVideoRecord() {
        return mAllowVideoRecord == null ? true : mAllowVideoRecord;
    }

    public void setAllowVideoRecord(Boolean value) {
        mAllowVideoRecord = value;
    }

    public boolean isAllowClipboard() {
        return mAllowClipboard == null ? true : mAllowClipboard;
    }

    public void setAllowClipboard(Boolean value) {
        mAllowClipboard = value;
    }

    /**
     * Returns the stored array itself, so writing into it changes this policy and its equality.
     */
    public String[] getUsbExceptionList() {
        return mUsbExceptionList;
    }

    /**
     * Keeps the caller's array, so changes the caller later makes to it show up here.
     */
    public void setUsbExceptionList(String[] usbExceptionList) {
        mUsbExceptionList = usbExceptionList;
    }

    @Override
    public Object getAPIValue(String key) {
        // A null key throws NullPointerException, because a switch on a String dereferences it. An
        // unknown key falls through to the default and gives null.
        switch (key) {
            // Returns the raw field, not the defaulted getter value: for an unconfigured Wi-Fi
            // setting this yields null while isAllowWifi() yields true.
            case DO_RESTRICTION_WIFI_KEY:
                return mAllowWifi;
            case DO_RESTRICTION_WIFI_DIRECT_KEY:
                return mAllowWifiDirect;
            case DO_RESTRICTION_CELLULAR_KEY:
                return mAllowCellular;
            case DO_RESTRICTION_TETHERING_ALLOW_KEY:
                return mAllowTethering;
            case DO_RESTRICTION_TETHERING_ALLOW_WIFI_KEY:
                return mAllowWifiTethering;
            case DO_RESTRICTION_TETHERING_ALLOW_BT_KEY:
                return mAllowBluetoothTethering;
            case DO_RESTRICTION_TETHERING_ALLOW_USB_KEY:
                return mAllowUsbTethering;
            case DO_RESTRICTION_VPN_KEY:
                return mAllowVPN;
            case DO_RESTRICTION_ANDROID_BEAM_KEY:
                return mAllowAndroidBeam;
            case DO_RESTRICTION_UWB_KEY:
                return mAllowUwb;
            case DO_RESTRICTION_USB_MEDIA_PLAYER_KEY:
                return mAllowUsbMediaPlayer;
            case DO_RESTRICTION_USB_HOST_STORAGE_KEY:
                return mAllowUsbHostStorage;
            case DO_RESTRICTION_USB_DEBUG_KEY:
                return mAllowUsbDebug;
            // Also returns the raw value, so an unset setting gives null even though
            // isExternalStorageEncryption() reads false.
            case DO_RESTRICTION_ENCRYPT_SDCARD_KEY:
                return mExternalStorageEncryption;
            case DO_RESTRICTION_SDCARD_ACCESS_KEY:
                return mAllowSdcardAccess;
            // The DO and PO Bluetooth keys fall through to one return, so after
            // setAllowBluetooth(false) both keys give Boolean.FALSE.
            case DO_RESTRICTION_BT_KEY:
            case PO_RESTRICTION_BLUETOOTH_KEY:
                return mAllowBluetooth;
            case DO_RESTRICTION_MIC_KEY:
            case PO_RESTRICTION_MIC_KEY:
                return mAllowMicrophone;
            case DO_RESTRICTION_SHARE_VIA_KEY:
            case PO_RESTRICTION_SHARE_VIA_KEY:
                return mAllowShareVia;
            case DO_RESTRICTION_CAMERA_KEY:
            case PO_RESTRICTION_CAMERA_KEY:
                return mAllowCamera;
            case DO_RESTRICTION_VIDEO_RECORDING_KEY:
            case PO_RESTRICTION_VIDEO_RECORDING_KEY:
                return mAllowVideoRecord;
            case DO_RESTRICTION_CLIPBOARD_KEY:
            case PO_RESTRICTION_CLIPBOARD_KEY:
                return mAllowClipboard;
            // Returns the array reference itself rather than a copy.
            case DO_RESTRICTION_USB_EXCEPTION_LIST_KEY:
                return mUsbExceptionList;
            default:
                // This null is the same value an unconfigured setting gives, so a caller cannot
                // tell an unknown key from an unset one by the result alone.
                return null;
        }
    }

    /**
     * Only the USB exception list holds text; it is kept, since its entries are interface names
     * rather than user data.
     */
    @Override
    public void maskFields() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RestrictionPolicy)) {
            return false;
        }
        RestrictionPolicy other = (RestrictionPolicy) obj;
        // Boolean fields are compared with Objects.equals, so two unset values match but an unset
        // value and false do not. The array goes through Arrays.equals, which compares elements,
        // whereas Objects.equals would compare only references.
        return Objects.equals(other.mIsPolicyEnabled, mIsPolicyEnabled)
                && Objects.equals(other.mAllowWifi, mAllowWifi)
                && Objects.equals(other.mAllowWifiDirect, mAllowWifiDirect)
                && Objects.equals(other.mAllowCellular, mAllowCellular)
                && Objects.equals(other.mAllowTethering, mAllowTethering)
                && Objects.equals(other.mAllowWifiTethering, mAllowWifiTethering)
                && Objects.equals(other.mAllowBluetoothTethering, mAllowBluetoothTethering)
                && Objects.equals(other.mAllowUsbTethering, mAllowUsbTethering)
                && Objects.equals(other.mAllowVPN, mAllowVPN)
                && Objects.equals(other.mAllowAndroidBeam, mAllowAndroidBeam)
                && Objects.equals(other.mAllowUwb, mAllowUwb)
                && Objects.equals(other.mAllowUsbMediaPlayer, mAllowUsbMediaPlayer)
                && Objects.equals(other.mAllowUsbHostStorage, mAllowUsbHostStorage)
                && Objects.equals(other.mAllowUsbDebug, mAllowUsbDebug)
                && Objects.equals(other.mExternalStorageEncryption, mExternalStorageEncryption)
                && Objects.equals(other.mAllowSdcardAccess, mAllowSdcardAccess)
                && Objects.equals(other.mAllowBluetooth, mAllowBluetooth)
                && Objects.equals(other.mAllowMicrophone, mAllowMicrophone)
                && Objects.equals(other.mAllowShareVia, mAllowShareVia)
                && Objects.equals(other.mAllowCamera, mAllowCamera)
                && Objects.equals(other.mAllowVideoRecord, mAllowVideoRecord)
                && Objects.equals(other.mAllowClipboard, mAllowClipboard)
                && Arrays.equals(other.mUsbExceptionList, mUsbExceptionList);
    }

    @Override
    public int hashCode() {
        // Objects.hash covers the Boolean fields. The array is folded in separately with
        // Arrays.hashCode so that arrays equal by content hash alike, which matches equals.
        int result = Objects.hash(mIsPolicyEnabled, mAllowWifi, mAllowWifiDirect, mAllowCellular, mAllowTethering,
                mAllowWifiTethering, mAllowBluetoothTethering, mAllowUsbTethering, mAllowVPN, mAllowAndroidBeam,
                mAllowUwb, mAllowUsbMediaPlayer, mAllowUsbHostStorage, mAllowUsbDebug, mExternalStorageEncryption,
                mAllowSdcardAccess, mAllowBluetooth, mAllowMicrophone, mAllowShareVia, mAllowCamera,
                mAllowVideoRecord, mAllowClipboard);
        // Arrays.hashCode of a null array is 0, so an unset list adds nothing beyond the
        // multiplication by 31.
        return 31 * result + Arrays.hashCode(mUsbExceptionList);
    }
}
