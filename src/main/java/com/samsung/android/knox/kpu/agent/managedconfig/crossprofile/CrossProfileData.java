/*
 * Pairs a package name with a Bundle and carries both across a Parcel. writeToParcel and the
 * Parcel constructor must keep the same field order: string first, then bundle.
 */
package com.samsung.android.knox.kpu.agent.managedconfig.crossprofile;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class CrossProfileData implements Parcelable {
    /**
     * Both fields are volatile, so a value set on one thread is visible to readers on another.
     */
    public volatile Bundle bundle;
    public volatile String packageName;

    public Bundle getBundle() {
        return bundle;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setBundle(Bundle newBundle) {
        bundle = newBundle;
    }

    public void setPackageName(String newPackageName) {
        packageName = newPackageName;
    }

    public CrossProfileData(Parcel parcel) {
        packageName = parcel.readString();
        // The class's own loader is passed so that Parcelable values inside the bundle can be
        // resolved when read.
        bundle = parcel.readBundle(CrossProfileData.class.getClassLoader());
    }

    public CrossProfileData(Bundle data, String pkg) {
        packageName = pkg;
        bundle = data;
    }

    public static final Creator<CrossProfileData> CREATOR = new Creator<CrossProfileData>() {

        @Override
        public CrossProfileData createFromParcel(Parcel source) {
            return new CrossProfileData(source);
        }

        @Override
        public CrossProfileData[] newArray(int size) {
            return new CrossProfileData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeBundle(bundle);
    }
}
