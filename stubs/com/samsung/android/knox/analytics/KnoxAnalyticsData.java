// Stand-in for the Knox SDK's KnoxAnalyticsData: an analytics event (feature, version, event name, properties) as a real Parcelable.
package com.samsung.android.knox.analytics;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class KnoxAnalyticsData implements Parcelable {
    private final String feature;
    private final int featureVersion;
    private final String eventName;
    private final Bundle properties;

    public static final Creator<KnoxAnalyticsData> CREATOR = new Creator<KnoxAnalyticsData>() {
        @Override
        public KnoxAnalyticsData createFromParcel(Parcel in) {
            return new KnoxAnalyticsData(in.readString(), in.readInt(), in.readString(), in.readBundle(KnoxAnalyticsData.class.getClassLoader()));
        }

        @Override
        public KnoxAnalyticsData[] newArray(int size) {
            return new KnoxAnalyticsData[size];
        }
    };

    public KnoxAnalyticsData(String feature, int featureVersion, String eventName) {
        this(feature, featureVersion, eventName, new Bundle());
    }

    private KnoxAnalyticsData(String feature, int featureVersion, String eventName, Bundle properties) {
        this.feature = feature;
        this.featureVersion = featureVersion;
        this.eventName = eventName;
        this.properties = properties;
    }

    public void setProperty(String key, String value) {
        properties.putString(key, value);
    }

    public void setProperty(String key, long value) {
        properties.putLong(key, value);
    }

    public void setPackageNameProperty(int pid) {
        properties.putInt("pid", pid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(feature);
        dest.writeInt(featureVersion);
        dest.writeString(eventName);
        dest.writeBundle(properties);
    }

    @Override
    public String toString() {
        return feature + "/" + featureVersion + "/" + eventName + " " + properties;
    }
}
