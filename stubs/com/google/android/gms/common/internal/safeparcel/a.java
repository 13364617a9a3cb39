// Stand-in for the obfuscated Play-services base class of "safe" parcelables
// (play-services-basement): the subclass writes its fields with b and reads them with
// SafeParcelReader.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public abstract class a implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
