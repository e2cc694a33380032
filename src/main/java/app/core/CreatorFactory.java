/*
 * Turns a Parcel back into a TaggedBundle through its Parcel constructor, and makes empty arrays
 * for Android's parceling.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import app.policy.parser.TaggedBundle;

/**
 * Parcelable.Creator of TaggedBundle.
 */
public final class CreatorFactory implements Parcelable.Creator<TaggedBundle> {

    @Override
    public final TaggedBundle createFromParcel(Parcel source) {
        return new TaggedBundle(source);
    }

    @Override
    public final TaggedBundle[] newArray(int size) {
        // Slots start null; the caller fills them.
        return new TaggedBundle[size];
    }
}
