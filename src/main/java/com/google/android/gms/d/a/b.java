package com.google.android.gms.d.a;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a from field numbers 1 to 3, matching a.writeToParcel.
 */
public class b implements Parcelable.Creator {
	public a a(final Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		int versionCode = 0;
		Intent intent = null;
		int statusCode = 0;
		// Unknown fields are skipped. Absent fields keep their defaults of 0 and null.
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
			case 1:
				versionCode = SafeParcelReader.readInt(parcel, header);
				break;
			case 2:
				statusCode = SafeParcelReader.readInt(parcel, header);
				break;
			case 3:
				intent = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, header);
				break;
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new a(versionCode, statusCode, intent);
	}

	public a[] a(final int size) {
		return new a[size];
	}

	@Override
	public Object createFromParcel(final Parcel parcel) {
		return a(parcel);
	}

	@Override
	public Object[] newArray(final int size) {
		return a(size);
	}
}
