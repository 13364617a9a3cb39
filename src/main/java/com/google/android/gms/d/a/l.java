package com.google.android.gms.d.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ResolveAccountRequest;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads k: field 1 is the version and field 2 a ResolveAccountRequest payload.
 */
public class l implements Parcelable.Creator {
	public k a(final Parcel parcel) {
		int end = SafeParcelReader.b(parcel);
		int versionCode = 0;
		ResolveAccountRequest payload = null;
		// Unknown fields are skipped. A missing payload stays null.
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.a(parcel);
			switch (SafeParcelReader.a(header)) {
			case 1:
				versionCode = SafeParcelReader.d(parcel, header);
				break;
			case 2:
				payload = SafeParcelReader.a(parcel, header, ResolveAccountRequest.CREATOR);
				break;
			default:
				SafeParcelReader.b(parcel, header);
				break;
			}
		}
		SafeParcelReader.j(parcel, end);
		return new k(versionCode, payload);
	}

	public k[] a(final int size) {
		return new k[size];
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
