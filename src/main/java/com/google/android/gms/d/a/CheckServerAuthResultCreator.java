/*
 * Rebuilds CheckServerAuthResult by scanning field headers up to the end offset recorded in the
 * object header, then checks that reading stopped exactly there. The untyped Creator methods
 * delegate to read and newTypedArray, so both paths produce the same object.
 */
package com.google.android.gms.d.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

/**
 * Reads CheckServerAuthResult: field 1 is the version, 2 a boolean and 3 a Scope list.
 */
public class CheckServerAuthResultCreator implements Parcelable.Creator {
	public CheckServerAuthResult read(final Parcel parcel) {
		final int end = SafeParcelReader.validateObjectHeader(parcel);
		int versionCode = 0;
		ArrayList scopes = null;
		boolean newAuthCodeRequired = false;
		// Unknown fields are skipped. Missing ones stay 0, false or null.
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
			case 1:
				versionCode = SafeParcelReader.readInt(parcel, header);
				break;
			case 2:
				newAuthCodeRequired = SafeParcelReader.readBoolean(parcel, header);
				break;
			case 3:
				// A typed list built with Scope.CREATOR. When the field is absent, scopes reaches
				// the constructor as null, not as an empty list.
				scopes = SafeParcelReader.createTypedList(parcel, header, Scope.CREATOR);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, header);
				break;
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new CheckServerAuthResult(versionCode, newAuthCodeRequired, scopes);
	}

	public CheckServerAuthResult[] newTypedArray(final int size) {
		return new CheckServerAuthResult[size];
	}

	@Override
	public Object createFromParcel(final Parcel parcel) {
		return read(parcel);
	}

	@Override
	public Object[] newArray(final int size) {
		return newTypedArray(size);
	}
}
