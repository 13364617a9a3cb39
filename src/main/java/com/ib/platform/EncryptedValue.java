package com.ib.platform;

import android.text.TextUtils;

import com.ib.util.CryptoUtils;

/**
 *
 * EncryptedValue holds a value in encrypted, Base64-encoded form.
 *
 */
public class EncryptedValue {

    /**
     * Holds only the Base64 ciphertext, or null when unset or cleared; the plain value is never
     * kept.
     */
    private String value;

    /**
     * Returns the decrypted secure value.
     *
     * @return the secure value
     */
    public String getValue() {
        // Decrypts on every call with the registered accessor's seed, so an accessor must be
        // registered before a non-null value is read.
        return (value != null) ? CryptoUtils.decrypt(CryptoUtils.decodeBase64(value), PlatformRegistry.getAccessor().getSeedBytes()) : null;
    }

    /**
     * Returns the encrypted secure value.
     * @return encrypted secure value
     */
    public String getRawValue() {
        return value;
    }

    /**
     * Encrypts and keeps the given secure value; an empty value clears it.
     *
     * @param value the secure value
     */
    public void setValue(String value) {
        // Both null and "" clear the value, so getValue then returns null.
        if (!TextUtils.isEmpty(value)) {
            this.value = CryptoUtils.encodeBase64(CryptoUtils.encrypt(value, PlatformRegistry.getAccessor().getSeedBytes()));
        } else {
            this.value = null;
        }
    }

    /**
     * Sets an already encrypted value.
     *
     * @param encrypted the encrypted value
     * @return this EncryptedValue instance
     */
    public EncryptedValue setRawValue(String encrypted) {
        this.value = encrypted;
        return this;
    }

    /**
     * Constructs an EncryptedValue object holding the given secure value in encrypted form.
     *
     * @param value the secure value of the object
     */
    public EncryptedValue(String value) {
        setValue(value);
    }

    /**
     * Constructs an empty EncryptedValue object.
     */
    public EncryptedValue() {}

}
