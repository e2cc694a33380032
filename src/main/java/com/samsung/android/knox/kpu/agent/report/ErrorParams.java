/*
 * Immutable error details (key, description, code, extra message, value), built with a Builder and
 * passed between components as a Parcelable.
 */
package com.samsung.android.knox.kpu.agent.report;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorParams implements Parcelable {

    public final String mKey;
    public final String mDescription;
    public final int mCode;
    public final String mExtraMessage;
    public final String mValue;

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other shifts every later field.
     */
    private ErrorParams(Parcel p) {
        mKey = p.readString();
        mDescription = p.readString();
        mCode = p.readInt();
        mExtraMessage = p.readString();
        mValue = p.readString();
    }

    private ErrorParams(Builder builder) {
        mKey = builder.mKey;
        mDescription = builder.mDescription;
        mCode = builder.mCode;
        mExtraMessage = builder.mExtraMessage;
        mValue = builder.mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor; writeString and readString carry null
     * strings through as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKey);
        dest.writeString(mDescription);
        dest.writeInt(mCode);
        dest.writeString(mExtraMessage);
        dest.writeString(mValue);
    }


    /**
     * The Parcelable contract needs this field; newArray returns an array whose slots are all
     * null.
     */
    public static final Creator<ErrorParams> CREATOR = new Creator<ErrorParams>() {

        @Override
        public ErrorParams createFromParcel(Parcel source) {
            return new ErrorParams(source);
        }

        @Override
        public ErrorParams[] newArray(int size) {
            return new ErrorParams[size];
        }
    };


    /**
     * The key is always set by a constructor, while code defaults to 0 and the other fields to
     * null until set. Calling description() replaces the value passed to the two-argument
     * constructor.
     */
    public static class Builder {
        private String mKey;
        private String mDescription;
        private int mCode;
        private String mExtraMessage;
        private String mValue;

        public Builder(String key) {
            this.mKey = key;
        }

        public Builder(String key, String description) {
            this.mKey = key;
            this.mDescription = description;
        }

        public Builder code(int code) {
            this.mCode = code;
            return this;
        }

        public Builder description(String description) {
            this.mDescription = description;
            return this;
        }

        public Builder value(String value) {
            this.mValue = value;
            return this;
        }

        public Builder extraMessage(String extraMessage) {
            this.mExtraMessage = extraMessage;
            return this;
        }

        public ErrorParams build() {
            return new ErrorParams(this);
        }
    }
}
