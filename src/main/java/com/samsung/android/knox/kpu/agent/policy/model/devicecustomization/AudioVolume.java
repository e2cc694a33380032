/*
 * Immutable pairing of an audio stream type with a volume level string, created through the nested
 * Builder. The enum gives each stream an integer code and a display label. equals and hashCode
 * match on both stream and level, so instances can be compared and kept in hash sets.
 */
package com.samsung.android.knox.kpu.agent.policy.model.devicecustomization;

import android.text.TextUtils;

import java.util.Objects;

public class AudioVolume {
    private static int AUDIO_VOLUME_NA = -1;

    public static int AUDIO_VOLUME_SKIP = 1;
    public enum AUDIO_STREAM_TYPE {
        RINGER(2),
        VOICE_CALL(0),
        SYSTEM_SOUND(1),
        MEDIA(3),
        NOTIFICATIONS(5),
        /**
         * NA carries -1, which no case in getInputValue matches, so its label is "".
         */
        NA(AUDIO_VOLUME_NA);

        int streamType;

        AUDIO_STREAM_TYPE(int value) {
            streamType = value;
        }

        public int getValue() {
            return streamType;
        }

        /**
         * The label is picked by the numeric code, not by the constant. Any code without a case
         * leaves the empty string.
         */
        public String getInputValue() {
            String retVal = "";
            switch (streamType) {
                case 0:
                    retVal = "Voice Call";
                    break;
                case 1:
                    retVal = "System Sounds";
                    break;
                case 2:
                    retVal = "Ringer";
                    break;
                case 3:
                    retVal = "Media Playback";
                    break;
                case 5:
                    retVal = "Notifications";
                    break;
            }
            return retVal;
        }
    }

    public final AUDIO_STREAM_TYPE mStreamType;
    public final String mVolumeLevel;

    private AudioVolume(Builder builder) {
        mStreamType = builder.mStreamType;
        mVolumeLevel = builder.mVolumeLevel;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null)
            return false;
        if (!(object instanceof AudioVolume))
            return false;
        AudioVolume other = (AudioVolume) object;
        // Enum constants are compared by identity, and Objects.equals lets two null levels match.
        return Objects.equals(other.mVolumeLevel, mVolumeLevel) && other.mStreamType == mStreamType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // TextUtils.isEmpty gives 0 for both null and "". The stream adds its ordinal, not its
        // code. For level "5" with RINGER (ordinal 0), the result is 31*(31+53)+0 = 2604.
        result = prime * result + ((TextUtils.isEmpty(mVolumeLevel)) ? 0 : mVolumeLevel.hashCode());
        result = prime * result + ((mStreamType == null) ? 0 : mStreamType.ordinal());
        return result;
    }

    public static class Builder {
        private AUDIO_STREAM_TYPE mStreamType;
        private String mVolumeLevel;

        public Builder() {
        }

        /**
         * Stream and level are always set together. Nulls are accepted, and calling build()
         * without this call leaves both fields null.
         */
        public Builder audioVolumeInfo(AUDIO_STREAM_TYPE stream, String volume) {
            mStreamType = stream;
            mVolumeLevel = volume;
            return this;
        }

        public AudioVolume build() {
            // The new instance copies the builder's current values, so later builder calls do not
            // change it.
            return new AudioVolume(this);
        }
    }
}
