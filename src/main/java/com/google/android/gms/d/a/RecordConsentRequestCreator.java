/*
 * Unmarshals RecordConsentRequest from a safe parcel. read walks field headers up to the end
 * offset given by validateObjectHeader, fills one local per known id and skips the rest. It then
 * confirms the end and passes all four values to the constructor in field order. The untyped
 * Creator methods only forward.
 */
package com.google.android.gms.d.a;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads RecordConsentRequest: field 1 is the version, 2 an Account, 3 a Scope array and 4 a string.
 */
public class RecordConsentRequestCreator implements Parcelable.Creator {
	public RecordConsentRequest read(final Parcel parcel) {
		final int end = SafeParcelReader.validateObjectHeader(parcel);
		Account account = null;
		int versionCode = 0;
		Scope[] scopesToConsent = null;
		String serverClientId = null;
		// Unknown fields are skipped. Missing fields keep 0 or null, which are passed to
		// RecordConsentRequest unchanged.
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
			case 1:
				versionCode = SafeParcelReader.readInt(parcel, header);
				break;
			case 2:
				account = SafeParcelReader.createParcelable(parcel, header, Account.CREATOR);
				break;
			case 3:
				// Unlike the list in the server-auth result, the scopes arrive here as an array
				// built by Scope.CREATOR.
				scopesToConsent = SafeParcelReader.createTypedArray(parcel, header, Scope.CREATOR);
				break;
			case 4:
				serverClientId = SafeParcelReader.createString(parcel, header);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, header);
				break;
			}
		}
		// The loop exits only at or beyond end, so this throws when a field's length claimed more
		// bytes than the block holds.
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new RecordConsentRequest(versionCode, account, scopesToConsent, serverClientId);
	}

	public RecordConsentRequest[] newTypedArray(final int size) {
		return new RecordConsentRequest[size];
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
