/*
 * Describes one NPA profile: a name plus 21 Boolean data-point flags, each of which may be null
 * when it was not given. Instances come only from the nested Builder, whose hand-off to the
 * private constructor copies every builder field into a public field of the same name. Callers set
 * profileName and dataPoints in any order and then call build. The fields stay public and mutable
 * after construction, and maskFields rewrites the name in place. equals and hashCode both cover
 * all 22 fields, and NPAPolicy's own equals and hashCode call them for its nested profile.
 */
package com.samsung.android.knox.kpu.agent.policy.model.npa;

import android.text.TextUtils;

import androidx.activity.b_2;

import com.samsung.android.knox.kpu.agent.policy.model.Maskable;

import java.util.Objects;

public class NPAProfile implements Maskable {

    /**
     * Set only from the Builder, where Builder.profileName has already stripped the whitespace.
     * Writing to this public field directly skips that step.
     */
    public String mProfileName;
    /**
     * Each flag keeps the value passed to Builder.dataPoints, or null when dataPoints was never
     * called.
     */
    public Boolean mSelectAll;
    public Boolean mAppId;
    public Boolean mProcessId;
    public Boolean mParentAppId;
    public Boolean mParentProcess;
    public Boolean mAppIdDnsRequest;
    public Boolean mHostIpAddr;
    public Boolean mReceivingHostIpAddr;
    public Boolean mSrcPortNum;
    public Boolean mDstPortNum;
    public Boolean mFQDNDstIpAddr;
    public Boolean mTransportLayerProtocol;
    public Boolean mProcessName;
    public Boolean mParentProcessName;
    public Boolean mEncryptionHashApp;
    public Boolean mEncryptionHashParentApp;
    public Boolean mNumL4BytesSent;
    public Boolean mNumL4BytesReceived;
    public Boolean mNetworkInterface;
    public Boolean mStartTime;
    public Boolean mEndTime;

    /**
     * Private, so Builder.build is the only way to create an instance. It copies the builder's
     * values, so later changes to the builder do not reach a profile already built.
     */
    private NPAProfile(Builder builder) {
        mProfileName = builder.mProfileName;
        mSelectAll = builder.mSelectAll;
        mAppId = builder.mAppId;
        mProcessId = builder.mProcessId;
        mParentAppId = builder.mParentAppId;
        mParentProcess = builder.mParentProcess;
        mAppIdDnsRequest = builder.mAppIdDnsRequest;
        mHostIpAddr = builder.mHostIpAddr;
        mReceivingHostIpAddr = builder.mReceivingHostIpAddr;
        mSrcPortNum = builder.mSrcPortNum;
        mDstPortNum = builder.mDstPortNum;
        mFQDNDstIpAddr = builder.mFQDNDstIpAddr;
        mTransportLayerProtocol = builder.mTransportLayerProtocol;
        mProcessName = builder.mProcessName;
        mParentProcessName = builder.mParentProcessName;
        mEncryptionHashApp = builder.mEncryptionHashApp;
        mEncryptionHashParentApp = builder.mEncryptionHashParentApp;
        mNumL4BytesSent = builder.mNumL4BytesSent;
        mNumL4BytesReceived = builder.mNumL4BytesReceived;
        mNetworkInterface = builder.mNetworkInterface;
        mStartTime = builder.mStartTime;
        mEndTime = builder.mEndTime;
    }

    @Override
    public void maskFields() {
        if (mProfileName != null) {
            mProfileName = "STRING_USED";
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (!(other instanceof NPAProfile)) {
            return false;
        }

        NPAProfile otherNPAProfile = (NPAProfile) other;
        return Objects.equals(mProfileName, otherNPAProfile.mProfileName)
                && Objects.equals(mSelectAll, otherNPAProfile.mSelectAll)
                && Objects.equals(mAppId, otherNPAProfile.mAppId)
                && Objects.equals(mProcessId, otherNPAProfile.mProcessId)
                && Objects.equals(mParentAppId, otherNPAProfile.mParentAppId)
                && Objects.equals(mParentProcess, otherNPAProfile.mParentProcess)
                && Objects.equals(mAppIdDnsRequest, otherNPAProfile.mAppIdDnsRequest)
                && Objects.equals(mHostIpAddr, otherNPAProfile.mHostIpAddr)
                && Objects.equals(mReceivingHostIpAddr, otherNPAProfile.mReceivingHostIpAddr)
                && Objects.equals(mSrcPortNum, otherNPAProfile.mSrcPortNum)
                && Objects.equals(mDstPortNum, otherNPAProfile.mDstPortNum)
                && Objects.equals(mFQDNDstIpAddr, otherNPAProfile.mFQDNDstIpAddr)
                && Objects.equals(mTransportLayerProtocol, otherNPAProfile.mTransportLayerProtocol)
                && Objects.equals(mProcessName, otherNPAProfile.mProcessName)
                && Objects.equals(mParentProcessName, otherNPAProfile.mParentProcessName)
                && Objects.equals(mEncryptionHashApp, otherNPAProfile.mEncryptionHashApp)
                && Objects.equals(mEncryptionHashParentApp, otherNPAProfile.mEncryptionHashParentApp)
                && Objects.equals(mNumL4BytesSent, otherNPAProfile.mNumL4BytesSent)
                && Objects.equals(mNumL4BytesReceived, otherNPAProfile.mNumL4BytesReceived)
                && Objects.equals(mNetworkInterface, otherNPAProfile.mNetworkInterface)
                && Objects.equals(mStartTime, otherNPAProfile.mStartTime)
                && Objects.equals(mEndTime, otherNPAProfile.mEndTime);
    }

    @Override
    public int hashCode() {
        // Starts from the name's hash, counting null or "" as 0. An unnamed profile gives (0 + 31)
        // * 31 = 961, and the name "a" (hash 97) gives (97 + 31) * 31 = 3968.
        int result = ((TextUtils.isEmpty(mProfileName) ? 0 : mProfileName.hashCode()) + 31) * 31;
        // Each flag is folded in through b_2.hashBoolean with the running result and 31, in the
        // same field order that equals uses.
        result = b_2.hashBoolean(mSelectAll, result, 31);
        result = b_2.hashBoolean(mAppId, result, 31);
        result = b_2.hashBoolean(mProcessId, result, 31);
        result = b_2.hashBoolean(mParentAppId, result, 31);
        result = b_2.hashBoolean(mParentProcess, result, 31);
        result = b_2.hashBoolean(mAppIdDnsRequest, result, 31);
        result = b_2.hashBoolean(mHostIpAddr, result, 31);
        result = b_2.hashBoolean(mReceivingHostIpAddr, result, 31);
        result = b_2.hashBoolean(mSrcPortNum, result, 31);
        result = b_2.hashBoolean(mDstPortNum, result, 31);
        result = b_2.hashBoolean(mFQDNDstIpAddr, result, 31);
        result = b_2.hashBoolean(mTransportLayerProtocol, result, 31);
        result = b_2.hashBoolean(mProcessName, result, 31);
        result = b_2.hashBoolean(mParentProcessName, result, 31);
        result = b_2.hashBoolean(mEncryptionHashApp, result, 31);
        result = b_2.hashBoolean(mEncryptionHashParentApp, result, 31);
        result = b_2.hashBoolean(mNumL4BytesSent, result, 31);
        result = b_2.hashBoolean(mNumL4BytesReceived, result, 31);
        result = b_2.hashBoolean(mNetworkInterface, result, 31);
        result = b_2.hashBoolean(mStartTime, result, 31);
        // The last flag is added without the helper: TRUE adds 1, while FALSE and null both add 0.
        // So FALSE and null hash alike even though equals separates them.
        return (Boolean.TRUE.equals(mEndTime) ? 1 : 0) + result;
    }

    /**
     * Collects values before build, and fields left untouched stay null. A builder can be reused,
     * and each build call makes a new profile from its current values.
     */
    public static class Builder {
        String mProfileName;
        Boolean mSelectAll;
        Boolean mAppId;
        Boolean mProcessId;
        Boolean mParentAppId;
        Boolean mParentProcess;
        Boolean mAppIdDnsRequest;
        Boolean mHostIpAddr;
        Boolean mReceivingHostIpAddr;
        Boolean mSrcPortNum;
        Boolean mDstPortNum;
        Boolean mFQDNDstIpAddr;
        Boolean mTransportLayerProtocol;
        Boolean mProcessName;
        Boolean mParentProcessName;
        Boolean mEncryptionHashApp;
        Boolean mEncryptionHashParentApp;
        Boolean mNumL4BytesSent;
        Boolean mNumL4BytesReceived;
        Boolean mNetworkInterface;
        Boolean mStartTime;
        Boolean mEndTime;

        public Builder() {

        }

        /**
         * Removes every whitespace run, as NPAPolicy.setProfileName does: "Net Profile" becomes
         * "NetProfile". Null and "" are kept as given, and the builder is returned for chaining.
         */
        public Builder profileName(final String profileName) {
            mProfileName = profileName;
            // "Strip" white space characters
            if (mProfileName != null && !mProfileName.isEmpty()) {
                mProfileName = profileName.replaceAll("\\s+", "");
            }
            return this;
        }

        /**
         * Sets all 21 flags at once, in a fixed positional order that matches the field order.
         * Every parameter is a Boolean, so swapping two arguments still compiles and silently
         * gives a flag to the wrong data point. Calling it again replaces every flag, even with
         * null.
         */
        public Builder dataPoints(Boolean selectAll,
                                  Boolean appId,
                                  Boolean processId,
                                  Boolean parentAppId,
                                  Boolean parentProcess,
                                  Boolean appIdDnsRequest,
                                  Boolean hostIpAddr,
                                  Boolean receivingHostIpAddr,
                                  Boolean srcPortNum,
                                  Boolean dstPortNum,
                                  Boolean fQDNDstIpAddr,
                                  Boolean transportLayerProtocol,
                                  Boolean processName,
                                  Boolean parentProcessName,
                                  Boolean encryptionHashApp,
                                  Boolean encryptionHashParentApp,
                                  Boolean numL4BytesSent,
                                  Boolean numL4BytesReceived,
                                  Boolean networkInterface,
                                  Boolean startTime,
                                  Boolean endTime) {
            this.mSelectAll = selectAll;
            this.mAppId = appId;
            this.mProcessId = processId;
            this.mParentAppId = parentAppId;
            this.mParentProcess = parentProcess;
            this.mAppIdDnsRequest = appIdDnsRequest;
            this.mHostIpAddr = hostIpAddr;
            this.mReceivingHostIpAddr = receivingHostIpAddr;
            this.mSrcPortNum = srcPortNum;
            this.mDstPortNum = dstPortNum;
            this.mFQDNDstIpAddr = fQDNDstIpAddr;
            this.mTransportLayerProtocol = transportLayerProtocol;
            this.mProcessName = processName;
            this.mParentProcessName = parentProcessName;
            this.mEncryptionHashApp = encryptionHashApp;
            this.mEncryptionHashParentApp = encryptionHashParentApp;
            this.mNumL4BytesSent = numL4BytesSent;
            this.mNumL4BytesReceived = numL4BytesReceived;
            this.mNetworkInterface = networkInterface;
            this.mStartTime = startTime;
            this.mEndTime = endTime;
            return this;
        }

        /**
         * No validation is done, so a builder with nothing set yields a profile whose name and
         * flags are all null.
         */
        public NPAProfile build() {
            return new NPAProfile(this);
        }
    }
}
