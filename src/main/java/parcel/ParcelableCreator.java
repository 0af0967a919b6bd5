/*
 * Creates the app's parcelables from a Parcel: 8 an app.nav.h, 0 an app.nav.ActivityResult, read
 * in the order that their writeToParcel writes.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.nav.ActivityResult;
import app.nav.h;

public final class ParcelableCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelableCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        ClassLoader loader = h.class.getClassLoader();
        if (kind == 8) {
            return new h(parcel.readParcelable(loader), parcel.readParcelable(loader), parcel.readInt(), parcel.readInt());
        }
        return new ActivityResult(parcel.readInt(), parcel.readParcelable(loader));
    }

    @Override
    public final Object[] newArray(int size) {
        return kind == 8 ? new h[size] : new ActivityResult[size];
    }
}
