/*
 * Holds the advanced restriction settings of one policy as nullable fields, which are filled
 * through setters and read in two ways. The is/get accessors turn an unset Boolean into a fixed
 * default. That default is true for the eSIM, dual SIM, SOS call, RC and both scanning flags, and
 * false for the enabled, CC mode, on-device processing and block-all flags. getAPIValue instead
 * maps a string key to the raw field, so an unset value comes back there as null. The nested enum
 * pairs each USB connection type with an int code and a name.
 */
package com.samsung.android.knox.kpu.agent.policy.model.restriction;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

/**
 * Model class for Restriction policy CP
 */

public class AdvancedRestrictionPolicy implements IPolicyModel, Maskable {

    // Device owner and profile owner keys
    public static final String DO_ADV_RES_ISCONTROLLED_KEY = "doAdvancedRestrictionsIsControlled";
    public static final String DO_USB_CONNECTION_TYPE_KEY = "doRestrictionUsbConnectionType";
    public static final String DO_ALLOW_COPY_CONTACT_TO_SIM_KEY = "doAdvancedRestrictionsCopycontacttoSim";
    /**
     * In getAPIValue, DO_WIPS_BUNDLE_KEY returns the whole WIPSConfigItem. The WIPS control,
     * enforcement and advance protection keys below have no case there, nor does
     * DO_ADV_RES_ISCONTROLLED_KEY above, so each of them falls to the default branch and yields
     * null.
     */
    public static final String DO_WIPS_BUNDLE_KEY = "doAdvancedRestrictionWIPS";
    public static final String DO_WIPS_ISCONTROLLED_KEY = "doAdvancedRestrictionWIPSIsControlled";
    public static final String DO_WIPS_ENFORCEMENT_KEY = "doAdvancedRestrictionWIPSEnforcement";
    public static final String DO_WIPS_ADVANCE_PROTECTION_KEY = "doAdvancedRestrictionWIPSAdvanceProtection";
    public static final String DO_ALLOW_ESIM_KEY = "doAdvancedRestrictionsESim";
    public static final String DO_ALLOW_DUAL_SIM_KEY = "doAdvancedRestrictionsDualSim";
    public static final String DO_ALLOW_SOS_CALL_KEY = "doAdvancedRestrictionsSosCallWithSideKey";
    public static final String DO_ALLOW_CC_MODE_KEY = "doAdvancedRestrictionsCCmode";
    /**
     * Each PO_ key is paired with its DO_ key in getAPIValue, so both keys of a pair read the same
     * field.
     */
    public static final String DO_ALLOW_REMOTE_CONTROL_KEY = "doAdvancedRestrictionsRemoteControl";
    public static final String PO_ALLOW_REMOTE_CONTROL_KEY = "poAdvancedRestrictionsRemoteControl";
    public static final String DO_ALLOW_PROCESS_DATA_ONLY_ON_DEVICE_KEY = "doAdvancedRestrictionsOnDeviceAi";
    public static final String PO_ALLOW_PROCESS_DATA_ONLY_ON_DEVICE_KEY = "poAdvancedRestrictionsOnDeviceAi";
    public static final String DO_BLOCK_ALL_GALAXY_AI_OPERATION_KEY = "doAdvancedRestrictionsAllGalaxyAi";
    public static final String PO_BLOCK_ALL_GALAXY_AI_OPERATION_KEY = "poAdvancedRestrictionsAllGalaxyAi";
    public static final String DO_BLOCK_GALAXY_AI_OPERATION_KEY = "doAdvancedRestrictionsGalaxyAiOperation";
    public static final String PO_BLOCK_GALAXY_AI_OPERATION_KEY = "poAdvancedRestrictionsGalaxyAiOperation";
    public static final String DO_ALLOW_BLUETOOTH_SCANNING_KEY = "doAdvancedRestrictionsBLEScan";
    public static final String DO_ALLOW_WIFI_SCANNING_KEY = "doAdvancedRestrictionsWifiScan";
    public static final String DO_ADVANCED_RESTRICTIONS_PHYSICAL_SIM_CONTROL_KEY = "doAdvancedRestrictionsPhysicalSimControl";
    public static final String DO_ADVANCED_RESTRICTIONS_ESIM_CONTROL_KEY = "doAdvancedRestrictionsEsimControl";
    public static final String DO_ADVANCED_RESTRICTIONS_SIM_MANAGEMENT_OPERATION_KEY = "doAdvancedRestrictionsSimManagementOperation";
    public static final String DO_ADVANCED_RESTRICTIONS_SIM_LOCK_WITH_PLMN_KEY = "doAdvancedRestrictionsSimLockWithPlmn";

    // Profile Owner
    public static final String PO_ADV_RES_ISCONTROLLED_KEY = "poAdvancedRestrictionsIsControlled";

    /**
     * Null means the flag was never set; isPolicyEnabled reads null as false.
     */
    private Boolean mIsPolicyEnabled;
    private USB_CONNECTION_TYPE mUsbConnectionType;
    private WIPSConfigItem mWIPSConfigItem;
    private Boolean mAllowCopyContactToSim;
    private Boolean mAllowESim;
    private Boolean mAllowDualSim;
    private Boolean mAllowSosCall;
    private Boolean mAllowCCMode;
    private Boolean mAllowRC;
    private Boolean mAllowProcessDataOnlyOnDevice;
    private Boolean mBlockAllGalaxyAiOperations;
    /**
     * The getter and getAPIValue hand back this same array reference, so a caller that edits the
     * returned array changes this model.
     */
    private String[] mBlockGalaxyAiOperations;
    private Boolean mAllowBluetoothScanning;
    private Boolean mAllowWiFiScanning;
    /**
     * The three SIM management strings are stored and returned as given, with no check on their
     * content, and are null while unset.
     */
    private String mSimManagementControlPSim;
    private String mSimManagementControlESim;
    private String mSimManagementSimLockWithPlmn;

    public void setPolicyEnabled(Boolean isPolicyEnabled) {
        this.mIsPolicyEnabled = isPolicyEnabled;
    }

    /**
     * The null check comes before unboxing, so an unset flag gives false instead of a
     * NullPointerException.
     */
    @Override
    public boolean isPolicyEnabled() {
        if (mIsPolicyEnabled == null)
            return false;
        else
            return mIsPolicyEnabled.booleanValue();
    }

    public void setUsbConnectionType(USB_CONNECTION_TYPE connectionType) {
        this.mUsbConnectionType = connectionType;
    }

    public USB_CONNECTION_TYPE getUsbConnectionType() {
        return mUsbConnectionType;
    }

    public void setWIPSConfigItem(WIPSConfigItem mWIPSConfigItem) {
        this.mWIPSConfigItem = mWIPSConfigItem;
    }

    public WIPSConfigItem getWIPSConfigItem() {
        return mWIPSConfigItem;
    }

    public void setAllowCopyContactToSim(Boolean allowCopyContactToSim) {
        this.mAllowCopyContactToSim = allowCopyContactToSim;
    }

    public Boolean getAllowCopyContactToSim() {
        return mAllowCopyContactToSim;
    }

    public void setAllowESim(Boolean allowESim) {
        this.mAllowESim = allowESim;
    }

    /**
     * An unset eSIM flag counts as allowed, and auto-unboxing of mAllowESim is reached only when
     * the field is non-null.
     */
    public boolean isAllowESim() {
        if (mAllowESim == null)
            return true;
        else
            return mAllowESim;
    }

    public void setAllowDualSim(Boolean allowDualSim) {
        this.mAllowDualSim = allowDualSim;
    }

    /**
     * An unset dual SIM flag defaults to allowed, as with eSIM.
     */
    public boolean isAllowDualSim() {
        if (mAllowDualSim == null)
            return true;
        else
            return mAllowDualSim;
    }

    public void setAllowSosCall(Boolean allowSosCall) {
        this.mAllowSosCall = allowSosCall;
    }

    /**
     * An unset SOS call flag defaults to true.
     */
    public boolean isAllowSosCall() {
        if (mAllowSosCall == null)
            return true;
        else
            return mAllowSosCall;
    }

    public void setAllowCCMode(Boolean allowCCMode) {
        this.mAllowCCMode = allowCCMode;
    }

    /**
     * Unlike most allow flags here, an unset CC mode flag defaults to false, so it reads as not
     * allowed until it is set to true.
     */
    public boolean isAllowCCMode() {
        if (mAllowCCMode == null)
            return false;
        else
            return mAllowCCMode;
    }

    public void setAllowRC(Boolean allowRC) {
        this.mAllowRC = allowRC;
    }

    /**
     * An unset RC flag defaults to true.
     */
    public boolean isAllowRC() {
        if (mAllowRC == null)
            return true;
        else
            return mAllowRC;
    }

    public void setAllowProcessDataOnlyOnDevice(Boolean allowProcessDataOnlyOnDevice) {
        this.mAllowProcessDataOnlyOnDevice = allowProcessDataOnlyOnDevice;
    }

    /**
     * Returns false when unset, while getAPIValue returns null for the same state.
     */
    public boolean getAllowProcessDataOnlyOnDevice() {
        if (mAllowProcessDataOnlyOnDevice == null)
            return false;
        else
            return mAllowProcessDataOnlyOnDevice;
    }

    public void setBlockAllGalaxyAiOperations(Boolean blockAllGalaxyAiOperations) {
        this.mBlockAllGalaxyAiOperations = blockAllGalaxyAiOperations;
    }

    /**
     * Returns false when unset. The per-operation list in mBlockGalaxyAiOperations is kept
     * separately and is not consulted here.
     */
    public boolean getBlockAllGalaxyAiOperations() {
        if (mBlockAllGalaxyAiOperations == null)
            return false;
        else
            return mBlockAllGalaxyAiOperations;
    }

    public void setBlockGalaxyAiOperations(String[] blockGalaxyAiOperations) {
        this.mBlockGalaxyAiOperations = blockGalaxyAiOperations;
    }

    public String[] getBlockGalaxyAiOperations() {
        return mBlockGalaxyAiOperations;
    }

    public void setAllowBluetoothScanning(Boolean allowBluetoothScanning) {
        this.mAllowBluetoothScanning = allowBluetoothScanning;
    }

    /**
     * Both scanning flags default to true when unset.
     */
    public boolean isAllowBluetoothScanning() {
        if (mAllowBluetoothScanning == null)
            return true;
        else
            return mAllowBluetoothScanning;
    }

    public void setAllowWiFiScanning(Boolean allowWiFiScanning) {
        this.mAllowWiFiScanning = allowWiFiScanning;
    }

    public boolean isAllowWiFiScanning() {
        if (mAllowWiFiScanning == null)
            return true;
        else
            return mAllowWiFiScanning;
    }

    public void setSimManagementControlPSim(String psimManagementRestrictionMode) {
        this.mSimManagementControlPSim = psimManagementRestrictionMode;
    }

    public String getSimManagementControlPSim() {
        return mSimManagementControlPSim;
    }

    public void setSimManagementControlESim(String esimManagementRestrictionMode) {
        this.mSimManagementControlESim = esimManagementRestrictionMode;
    }

    public String getSimManagementControlESim() {
        return mSimManagementControlESim;
    }

    public void setSimManagementSimLockWithPlmn(String simlockPlmnRestrictionMode) {
        this.mSimManagementSimLockWithPlmn = simlockPlmnRestrictionMode;
    }

    public String getSimManagementSimLockWithPlmn() {
        return mSimManagementSimLockWithPlmn;
    }

    /**
     * No field is replaced, so masking leaves every value exactly as it was set.
     */
    @Override
    public void maskFields() {
        // No need to mask any field
    }

    /**
     * Returns the raw field, not the defaulted accessor result. For example, with mAllowESim
     * unset, isAllowESim() gives true but getAPIValue(DO_ALLOW_ESIM_KEY) gives null. A null key
     * throws NullPointerException from the string switch.
     */
    @Override
    public Object getAPIValue(String key) {
        switch (key) {
            case PO_ALLOW_REMOTE_CONTROL_KEY:
            case DO_ALLOW_REMOTE_CONTROL_KEY:
                return mAllowRC;
            // This key, and the SIM management operation key further down, return null explicitly,
            // which is the same result as an unknown key.
            case PO_ADV_RES_ISCONTROLLED_KEY:
                return null;
            case DO_ALLOW_BLUETOOTH_SCANNING_KEY:
                return mAllowBluetoothScanning;
            case DO_ALLOW_WIFI_SCANNING_KEY:
                return mAllowWiFiScanning;
            case DO_ALLOW_COPY_CONTACT_TO_SIM_KEY:
                return mAllowCopyContactToSim;
            case DO_ALLOW_CC_MODE_KEY:
                return mAllowCCMode;
            case DO_ALLOW_ESIM_KEY:
                return mAllowESim;
            case DO_ALLOW_DUAL_SIM_KEY:
                return mAllowDualSim;
            case DO_ALLOW_SOS_CALL_KEY:
                return mAllowSosCall;
            // Returns the WIPSConfigItem object itself rather than any of its parts.
            case DO_WIPS_BUNDLE_KEY:
                return mWIPSConfigItem;
            // Returns the enum constant; a caller needing the int code or the name calls getValue
            // or getInputValue on it.
            case DO_USB_CONNECTION_TYPE_KEY:
                return mUsbConnectionType;
            case DO_ALLOW_PROCESS_DATA_ONLY_ON_DEVICE_KEY:
            case PO_ALLOW_PROCESS_DATA_ONLY_ON_DEVICE_KEY:
                return mAllowProcessDataOnlyOnDevice;
            case DO_BLOCK_ALL_GALAXY_AI_OPERATION_KEY:
            case PO_BLOCK_ALL_GALAXY_AI_OPERATION_KEY:
                return mBlockAllGalaxyAiOperations;
            case DO_BLOCK_GALAXY_AI_OPERATION_KEY:
            case PO_BLOCK_GALAXY_AI_OPERATION_KEY:
                return mBlockGalaxyAiOperations;
            case DO_ADVANCED_RESTRICTIONS_PHYSICAL_SIM_CONTROL_KEY:
                return mSimManagementControlPSim;
            case DO_ADVANCED_RESTRICTIONS_ESIM_CONTROL_KEY:
                return mSimManagementControlESim;
            case DO_ADVANCED_RESTRICTIONS_SIM_MANAGEMENT_OPERATION_KEY:
                return null;
            case DO_ADVANCED_RESTRICTIONS_SIM_LOCK_WITH_PLMN_KEY:
                return mSimManagementSimLockWithPlmn;
            // Unknown keys end here, and so do the WIPS sub-keys and DO_ADV_RES_ISCONTROLLED_KEY.
            default:
                return null;
        }
    }

    /**
     * Each constant carries an int code from 0 to 4, given by its constructor argument.
     */
    public enum USB_CONNECTION_TYPE {
        DEFAULT(0),
        MTP(1),
        PTP(2),
        MIDI(3),
        CHARGING(4);

        int connectionType;

        USB_CONNECTION_TYPE(int connectionType) {
            this.connectionType = connectionType;
        }

        /* get input value name of the connection type */
        public String getInputValue() {
            String inputValue;
            // Switches on the stored code, not on the constant itself. PTP holds 2, so case 2
            // gives "PTP"; each returned name matches its constant's name.
            switch (this.connectionType) {
                case 0:
                    inputValue = "DEFAULT";
                    break;
                case 1:
                    inputValue = "MTP";
                    break;
                case 2:
                    inputValue = "PTP";
                    break;
                case 3:
                    inputValue = "MIDI";
                    break;
                case 4:
                    inputValue = "CHARGING";
                    break;
                // Only a code outside 0 to 4 reaches here, and it yields an empty string.
                default:
                    inputValue = "";
                    break;
            }
            return inputValue;
        }

        /**
         * Returns the stored code, for example 4 for CHARGING.
         */
        public int getValue() { return connectionType; }
    }
}
