/*
 * Carries a string key together with a Bundle through a Parcel; writeToParcel writes the key first
 * and the bundle second, and the Parcel constructor must read them in that same order.
 */
package app.policy.parser;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.core.CreatorFactory;

public final class TaggedBundle implements Parcelable {

    public static final Creator<TaggedBundle> CREATOR = new CreatorFactory();
    public volatile String key;
    public volatile Bundle extras;

    public TaggedBundle(Parcel input) {
        key = input.readString();
        // The class's own loader lets Parcelable types inside the bundle be resolved when it is
        // unmarshalled.
        extras = input.readBundle(TaggedBundle.class.getClassLoader());
    }

    public TaggedBundle(String key, Bundle extras) {
        this.key = key;
        this.extras = extras;
    }

    public final String getKey() {
        return key;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel output, int flags) {
        output.writeString(key);
        output.writeBundle(extras);
    }
}
