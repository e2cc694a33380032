/*
 * Holds one NPA configuration: an enabled flag, a client string, a profile name and an NPAProfile
 * of data-point flags, plus the string keys that name those values. Setters store values as given,
 * except setProfileName, which removes whitespace. maskFields overwrites each non-null string with
 * a fixed marker and passes the call on to the profile. It changes this object in place, so equals
 * and hashCode then compare the masked values. equals and hashCode cover the same four fields.
 */
package com.samsung.android.knox.kpu.agent.policy.model.npa;

import android.text.TextUtils;

import androidx.activity.b_2;

import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;
import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class NPAPolicy implements IPolicyModel, Maskable {
    /**
     * The DO_ and PO_ keys form two parallel sets with matching suffixes, and both sets share the
     * profile keys below.
     */
    public static final String DO_NPA_KEY = "doNPA";
    public static final String PO_NPA_KEY = "poNPA";

    //Top Level keys
    public static final String DO_NPA_IS_CONTROLLED_KEY = "doNPAIsControlled";
    public static final String DO_NPA_CLIENT_KEY = "doNPAClient";
    public static final String DO_NPA_DATA_POINTS_PROFILE_KEY = "doNPADataPointsProfile";

    public static final String PO_NPA_IS_CONTROLLED_KEY = "poNPAIsControlled";
    public static final String PO_NPA_CLIENT_KEY = "poNPAClient";
    public static final String PO_NPA_DATA_POINTS_PROFILE_KEY = "poNPADataPointsProfile";

    //NPAProfile keys
    public static final String PROFILE_NPA_DATA_POINTS_NAME_KEY = "profileNPADataPointsName";
    public static final String PROFILE_NPA_DATA_POINTS_KEY = "profileNPADataPoints";
    public static final String PROFILE_NPA_DATA_POINTS_CONFIGURATION_KEY = "profileNPADataPointsConfiguration";

    //NPAProfile Data Point keys
    public static final String PROFILE_NPA_DATA_POINTS_SELECT_ALL_KEY = "profileNPADataPointsSelectAll";
    public static final String PROFILE_NPA_DATA_POINTS_APPLICATION_ID_KEY = "profileNPADataPointsApplicationId";
    public static final String PROFILE_NPA_DATA_POINTS_PROCESS_ID_KEY = "profileNPADataPointsProcessId";
    public static final String PROFILE_NPA_DATA_POINTS_PARENT_APPLICATION_ID_KEY = "profileNPADataPointsParentApplicaitonId";
    public static final String PROFILE_NPA_DATA_POINTS_PARENT_PROCESS_KEY = "profileNPADataPointsParentProcess";
    public static final String PROFILE_NPA_DATA_POINTS_APPLICATION_ID_DNS_REQUEST_KEY = "profileNPADataPointsApplicationIdDNSRequest";
    public static final String PROFILE_NPA_DATA_POINTS_HOST_IP_ADDRESS_KEY = "profileNPADataPointsHostIPAddress";
    public static final String PROFILE_NPA_DATA_POINTS_RECEIVING_HOST_IP_ADDRESS_KEY = "profileNPADataPointsReceivingHostIPAddress";
    public static final String PROFILE_NPA_DATA_POINTS_SOURCE_PORT_NUMBER_KEY = "profileNPADataPointsSourcePortNumber";
    public static final String PROFILE_NPA_DATA_POINTS_DESTINATION_PORT_NUMBER_KEY = "profileNPADataPointsDesitnationPortNumber";
    public static final String PROFILE_NPA_DATA_POINTS_FQDN_DESTINATION_IP_ADDRESS_KEY = "profileNPADataPointsFQDNDestinationIPAddress";
    public static final String PROFILE_NPA_DATA_POINTS_TRANSPORT_LAYER_PROTOCOL_KEY = "profileNPADataPointsTransportLayerProtocol";
    public static final String PROFILE_NPA_DATA_POINTS_PROCESS_NAME_KEY = "profileNPADataPointsProcessName";
    public static final String PROFILE_NPA_DATA_POINTS_PARENT_PROCESS_NAME_KEY = "profileNPADataPointsParentProcessName";
    public static final String PROFILE_NPA_DATA_POINTS_ENCRYPTION_HASH_APPLICATION_KEY = "profileNPADataPointsEncryptionHashApplication";
    public static final String PROFILE_NPA_DATA_POINTS_ENCRYPTION_HASH_PARENT_APPLICATION_KEY = "profileNPADataPointsEncryptionHashParentApplication";
    public static final String PROFILE_NPA_DATA_POINTS_NUMBER_L4_BYTES_SENT_KEY = "profileNPADataPointsNumberL4BytesSent";
    public static final String PROFILE_NPA_DATA_POINTS_NUMBER_L4_BYTES_RECEIVED_KEY = "profileNPADataPointsNumberL4BytesReceived";
    public static final String PROFILE_NPA_DATA_POINTS_NETWORK_INTERFACE_KEY = "profileNPADataPointsNetworkInterface";
    public static final String PROFILE_NPA_DATA_POINTS_START_TIME_KEY = "profileNPADataPointsStartTime";
    public static final String PROFILE_NPA_DATA_POINTS_END_TIME_KEY = "profileNPADataPointsEndTime";

    /**
     * Null marks a value that was not set. isEnabled returns it unchanged, while isPolicyEnabled
     * reads null as false.
     */
    private Boolean mIsEnabled;
    private String mProfileName;
    private NPAProfile mNPAProfile;
    private String mNPAClient;

    /**
     * Answers null for every key, so none of this policy's fields can be reached through this
     * lookup.
     */
    @Override
    public Object getAPIValue(String key) {
        return null;
    }

    public Boolean isEnabled() {
        return mIsEnabled;
    }

    public void setEnabled(Boolean enabled) {
        mIsEnabled = enabled;
    }

    public String getNPAClient() {
        return mNPAClient;
    }

    public void setNPAClient(String pkg) {
        mNPAClient = pkg;
    }

    public String getProfileName() {
        return mProfileName;
    }

    /**
     * Every run of whitespace is removed, not just the ends: " My  Profile 1 " becomes
     * "MyProfile1". Null and "" are stored unchanged.
     */
    public void setProfileName(String name) {
        mProfileName = name;
        // "Strip" white space characters
        if (mProfileName != null && !mProfileName.isEmpty()) {
            mProfileName = mProfileName.replaceAll("\\s+", "");
        }
    }

    public NPAProfile getNPAProfile() {
        return mNPAProfile;
    }

    public void setNPAProfile(NPAProfile profile) {
        mNPAProfile = profile;
    }

    @Override
    public boolean isPolicyEnabled() {
        return mIsEnabled == null ? false : mIsEnabled;
    }

    /**
     * Only non-null values are replaced, so a field that was null stays null and the masked object
     * still shows which fields were set. The profile masks its own name.
     */
    @Override
    public void maskFields() {
        if (mNPAClient != null) {
            mNPAClient = "STRING_USED";
        }
        if (mProfileName != null) {
            mProfileName = "STRING_USED";
        }
        if (mNPAProfile != null) {
            mNPAProfile.maskFields();
        }
    }

    /**
     * Compares field by field with Objects.equals, where null equals only null. A null mIsEnabled
     * therefore differs from FALSE, even though isPolicyEnabled treats both as false. The
     * instanceof test also lets a subclass instance compare equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (!(other instanceof NPAPolicy)) {
            return false;
        }

        NPAPolicy otherNPAPolicy = (NPAPolicy) other;
        return Objects.equals(this.mIsEnabled, otherNPAPolicy.isEnabled())
                && Objects.equals(this.mNPAClient, otherNPAPolicy.getNPAClient())
                && Objects.equals(this.mProfileName, otherNPAPolicy.getProfileName())
                && Objects.equals(this.mNPAProfile, otherNPAPolicy.getNPAProfile());
    }

    @Override
    public int hashCode() {
        // The seed comes from b_2.hashBoolean applied to mIsEnabled with 31 and 31. Each later
        // string term is added first and then multiplied by 31.
        int result = b_2.hashBoolean(mIsEnabled, 31, 31);
        // Null and "" both add 0 here. equals still tells them apart, which is allowed because
        // only equal objects must share a hash.
        result = (result + (TextUtils.isEmpty(mNPAClient) ? 0 : mNPAClient.hashCode())) * 31;
        result = (result + (TextUtils.isEmpty(mProfileName) ? 0 : mProfileName.hashCode())) * 31;
        // Objects.hashCode gives 0 for a null profile. The profile hash is added last, with no
        // further multiply.
        return Objects.hashCode(mNPAProfile) + result;
    }
}
