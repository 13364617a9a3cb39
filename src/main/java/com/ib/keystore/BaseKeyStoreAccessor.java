package com.ib.keystore;

import android.content.Context;

import com.ib.util.BaseLogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Encrypts and decrypts with keys kept in the Android keystore, one key per value of K.
 */
public abstract class BaseKeyStoreAccessor<K extends Enum<K>> {

    protected final KeyStore keyStore;

    protected BaseKeyStoreAccessor() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }

    protected abstract long getKeyVersion(K key);

    protected abstract String getKeyName(K key);

    protected abstract void onFatalError(K key);

    protected abstract boolean isLoggingEnabled();

    protected abstract BaseLogger createLogger();

    protected abstract void logError(String msg, Throwable error);

    public void initKey(K key, Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // [E] generates the key pair under getKeyName(key) when the keystore lacks it
        throw new UnsupportedOperationException();
    }

    public byte[] encrypt(K key, byte[] plain) throws GeneralSecurityException {
        // [E]
        throw new UnsupportedOperationException();
    }

    public byte[] decrypt(K key, byte[] cipher) throws GeneralSecurityException {
        // [E]
        throw new UnsupportedOperationException();
    }

    public boolean isEnrolled() {
        // [E]
        throw new UnsupportedOperationException();
    }
}
