package com.ib.platform;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable wrapper for encrypted data.
 */
public class ParcelableEncryptedValue extends EncryptedValue implements Parcelable {

    /**
     * Constructs a ParcelableEncryptedValue using the given value
     *
     * @param value
     */
    public ParcelableEncryptedValue(String value) {
        super(value);
    }

    /**
     * Constructs an empty ParcelableEncryptedValue
     */
    public ParcelableEncryptedValue() {
        super();
    }

    /**
     * Constructs a ParcelableEncryptedValue from a Parcel
     *
     * @param in
     */
    private ParcelableEncryptedValue(Parcel in) {
        // Restores the ciphertext as written. The public String constructor would encrypt it a
        // second time.
        setRawValue(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the encrypted form crosses the parcel, so writing and reading it need no seed and
        // no decryption.
        dest.writeString(getRawValue());
    }

    /**
     * Creates ParcelableEncryptedValue instances from a Parcel
     */
    public static final Creator<ParcelableEncryptedValue> CREATOR = new Creator<ParcelableEncryptedValue>() {

        @Override
        public ParcelableEncryptedValue createFromParcel(Parcel source) {
            return new ParcelableEncryptedValue(source);
        }

        @Override
        public ParcelableEncryptedValue[] newArray(int size) {
            return new ParcelableEncryptedValue[size];
        }
    };
}
