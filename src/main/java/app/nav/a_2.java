/*
 * A raw activity result, a result code and its Intent, kept in the registry's bundle until its
 * key is started again.
 */
package app.nav;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelableCreator;

public final class a_2 implements Parcelable {
    public static final Parcelable.Creator<a_2> CREATOR = new ParcelableCreator(0);
    public final int a;
    public final Intent b;

    public a_2(int resultCode, Intent intent) {
        this.a = resultCode;
        this.b = intent;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.a);
        parcel.writeParcelable(this.b, i);
    }
}
