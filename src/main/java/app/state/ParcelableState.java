/*
 * Base for saved-state objects that carry a parent Parcelable state and write it to a parcel,
 * using the EMPTY sentinel to stand for "no parent".
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.ParcelableStateCreator;

public abstract class ParcelableState implements Parcelable {
  // Stands in for a super state that was missing when read from a parcel.
  public static final EmptyStateSentinel EMPTY = new EmptyStateSentinel();
  public static final Parcelable.Creator<ParcelableState> CREATOR = new ParcelableStateCreator(2);
  public final Parcelable superState;

  public ParcelableState() {
    superState = null;
  }

  public ParcelableState(Parcelable parcelable) {
    // Callers with no parent state pass EMPTY, which is stored as null; a null argument is
    // rejected.
    if (parcelable == null) {
      throw new IllegalArgumentException("superState must not be null");
    }
    superState = parcelable != EMPTY ? parcelable : null;
  }

  public ParcelableState(Parcel parcel, ClassLoader classLoader) {
    Parcelable readSuperState = parcel.readParcelable(classLoader);
    // A null read-back becomes EMPTY, so superState is null only after the no-argument constructor
    // or an EMPTY argument.
    superState = (readSuperState != null) ? readSuperState : EMPTY;
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel writeTo, int flags) {
    writeTo.writeParcelable(superState, flags);
  }
}
