// Stand-in for Play services' SafeParcelWriter (play-services-basement), with the members that the
// files under com/google/android/gms use. Layout written here and read by SafeParcelReader: an
// object is the int OBJECT_HEADER, the int byte size of its body, then its fields; each field is
// the int field id, the int byte size of its value, then the value.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

public class SafeParcelWriter {

    static final int OBJECT_HEADER = 0x4f42;

    /** Starts an object; returns the position its body starts at, for finishObjectHeader. */
    public static int beginObjectHeader(Parcel parcel) {
        return beginField(parcel, OBJECT_HEADER);
    }

    /** Ends the object started at bodyStart by writing its body size. */
    public static void finishObjectHeader(Parcel parcel, int bodyStart) {
        endField(parcel, bodyStart);
    }

    public static void writeInt(Parcel parcel, int fieldId, int value) {
        parcel.writeInt(fieldId);
        parcel.writeInt(4);
        parcel.writeInt(value);
    }

    public static void writeParcelable(Parcel parcel, int fieldId, Parcelable value, int flags, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                parcel.writeInt(fieldId);
                parcel.writeInt(0);
            }
            return;
        }
        int start = beginField(parcel, fieldId);
        value.writeToParcel(parcel, flags);
        endField(parcel, start);
    }

    private static int beginField(Parcel parcel, int fieldId) {
        parcel.writeInt(fieldId);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void endField(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }
}
