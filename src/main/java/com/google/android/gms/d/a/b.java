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
		int end = SafeParcelReader.b(parcel);
		int versionCode = 0;
		Intent intent = null;
		int statusCode = 0;
		// Unknown fields are skipped. Absent fields keep their defaults of 0 and null.
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.a(parcel);
			switch (SafeParcelReader.a(header)) {
			case 1:
				versionCode = SafeParcelReader.d(parcel, header);
				break;
			case 2:
				statusCode = SafeParcelReader.d(parcel, header);
				break;
			case 3:
				intent = SafeParcelReader.a(parcel, header, Intent.CREATOR);
				break;
			default:
				SafeParcelReader.b(parcel, header);
				break;
			}
		}
		SafeParcelReader.j(parcel, end);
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
