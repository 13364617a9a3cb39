// Stand-in for the obfuscated Play-services account-resolution request (play-services-basement):
// a parcelable that carries no fields here.
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class z implements Parcelable {

    public static final Parcelable.Creator<z> CREATOR = new Parcelable.Creator<z>() {
        @Override
        public z createFromParcel(Parcel source) {
            return new z();
        }

        @Override
        public z[] newArray(int size) {
            return new z[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
