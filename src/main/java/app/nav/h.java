/*
 * Parcelable holding an IntentSender, an Intent and two ints. writeToParcel writes them in the
 * fixed order a, b, c, d, so the reading side must use that same order. CREATOR is a
 * ParcelableCreator built with 8.
 */
package app.nav;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelableCreator;

public final class h implements Parcelable {
    public static final Parcelable.Creator<h> CREATOR = new ParcelableCreator(8);
    public final IntentSender a;
    public final Intent b;
    public final int c;
    public final int d;

    public h(IntentSender intentSender, Intent intent, int i, int j) {
        this.a = intentSender;
        this.b = intent;
        this.c = i;
        this.d = j;
    }

    @Override
    public final int describeContents() {
        // 0 reports no special contents, such as file descriptors, in the parcel.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(parcel, "dest");
        // The two parcelables go first, then c and then d. Reordering these writes changes the
        // format.
        parcel.writeParcelable(this.a, i);
        parcel.writeParcelable(this.b, i);
        parcel.writeInt(this.c);
        parcel.writeInt(this.d);
    }
}
