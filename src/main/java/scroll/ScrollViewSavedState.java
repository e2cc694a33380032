/*
 * Saved view state that carries one scroll position. It is written after the superclass state and
 * read back in the same order by the Parcel constructor; CREATOR comes from SavedStateCreator(1).
 */
package scroll;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import core.SavedStateCreator;

public final class ScrollViewSavedState extends View.BaseSavedState {
    public static final Parcelable.Creator<ScrollViewSavedState> CREATOR = new SavedStateCreator(1);
    public int scrollPosition;

    public ScrollViewSavedState(Parcel parcel) {
        super(parcel);
        this.scrollPosition = parcel.readInt();
    }

    /**
     * Built when saving; scrollPosition stays 0 until it is assigned.
     */
    public ScrollViewSavedState(Parcelable superState) {
        super(superState);
    }

    @Override
    public final String toString() {
        return "HorizontalScrollView.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " scrollPosition=" + this.scrollPosition + "}";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int n) {
        // The int must follow the superclass data, because the Parcel constructor reads it in that
        // order.
        super.writeToParcel(parcel, n);
        parcel.writeInt(this.scrollPosition);
    }
}
