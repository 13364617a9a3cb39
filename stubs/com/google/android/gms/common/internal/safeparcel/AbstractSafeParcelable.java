// Stand-in for Play services' AbstractSafeParcelable (play-services-basement), the base class of
// "safe" parcelables: the subclass writes its fields with SafeParcelWriter and reads them with
// SafeParcelReader.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

public abstract class AbstractSafeParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
