/*
 * Unmarshals SignInRequest, a version plus one nested ResolveAccountRequest. It scans field
 * headers up to the end offset from the object header and checks that reading stopped exactly
 * there. createFromParcel and newArray are the untyped Creator methods and forward to read and
 * newTypedArray.
 */
package com.google.android.gms.d.a;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ResolveAccountRequest;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads SignInRequest: field 1 is the version and field 2 a ResolveAccountRequest payload.
 */
public class SignInRequestCreator implements Parcelable.Creator {
	public SignInRequest read(final Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		int versionCode = 0;
		ResolveAccountRequest payload = null;
		// Unknown fields are skipped. A missing payload stays null.
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
			case 1:
				versionCode = SafeParcelReader.readInt(parcel, header);
				break;
			case 2:
				// The nested request is read by its own CREATOR from within field 2's bytes.
				payload = SafeParcelReader.createParcelable(parcel, header, ResolveAccountRequest.CREATOR);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, header);
				break;
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new SignInRequest(versionCode, payload);
	}

	public SignInRequest[] newTypedArray(final int size) {
		return new SignInRequest[size];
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
