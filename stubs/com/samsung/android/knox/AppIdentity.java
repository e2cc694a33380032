// Stand-in for the Knox SDK's AppIdentity: a package name with an optional signature (Parcelable, as the app puts it in a Bundle).
package com.samsung.android.knox;

import android.os.Parcel;
import android.os.Parcelable;

public class AppIdentity implements Parcelable {
    private String packageName;
    private String signature;

    public static final Creator<AppIdentity> CREATOR = new Creator<AppIdentity>() {
        @Override
        public AppIdentity createFromParcel(Parcel in) {
            return new AppIdentity(in.readString(), in.readString());
        }

        @Override
        public AppIdentity[] newArray(int size) {
            return new AppIdentity[size];
        }
    };

    public AppIdentity() {
    }

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(signature);
    }

    @Override
    public String toString() {
        return "AppIdentity{" + packageName + ", " + signature + "}";
    }
}
