/*
 * Unmarshals AuthAccountResult. It validates the object header to learn where the block ends, then
 * reads field headers until that end and dispatches on each field id. createFromParcel and
 * newArray are the untyped Parcelable.Creator entry points and forward to the typed methods.
 */
package com.google.android.gms.d.a;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds AuthAccountResult from field numbers 1 to 3, matching AuthAccountResult.writeToParcel.
 */
public class AuthAccountResultCreator implements Parcelable.Creator {
	public AuthAccountResult read(final Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		int versionCode = 0;
		Intent intent = null;
		int connectionResultCode = 0;
		// Unknown fields are skipped. Absent fields keep their defaults of 0 and null.
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
			case 1:
				versionCode = SafeParcelReader.readInt(parcel, header);
				break;
			case 2:
				connectionResultCode = SafeParcelReader.readInt(parcel, header);
				break;
			case 3:
				intent = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, header);
				break;
			}
		}
		// The loop stops only once the position reaches or passes end, so this throws when a
		// field's length carried reading beyond the block, rather than leaving the parcel
		// mispositioned for the next reader.
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new AuthAccountResult(versionCode, connectionResultCode, intent);
	}

	public AuthAccountResult[] newTypedArray(final int size) {
		return new AuthAccountResult[size];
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
