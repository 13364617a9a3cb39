/*
 * Subclasses map each value of K to a name and a version, which aliasOf turns into a keystore
 * alias. initKey has to run for a key before isEnrolled counts it; it creates the pair once, and
 * encrypt and decrypt look the pair up by alias on every call. A key that can no longer decrypt is
 * reported to the subclass through onFatalError and yields null instead of an exception. Tracing
 * goes to a lazily created logger only while the subclass enables logging.
 */
package com.ib.keystore;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.ib.util.BaseLogger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * Encrypts and decrypts with keys kept in the Android keystore, one RSA key pair per value of K:
 * the public key encrypts, the private key decrypts (RSA/ECB/PKCS1Padding, so at most 245 bytes
 * per call). The keys need no user authentication and do not expire.
 */
public abstract class BaseKeyStoreAccessor<K extends Enum<K>> {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final int KEY_SIZE = 2048;

    private final KeyStore keyStore;
    /**
     * Keys passed to initKey in this process, which isEnrolled checks; the set ignores duplicates
     * and can be iterated while another thread adds.
     */
    private final Set<K> initializedKeys = new CopyOnWriteArraySet<>();
    private BaseLogger logger;

    protected BaseKeyStoreAccessor() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android keystore takes no stream or password, but load(null) still has to run before
        // the first lookup.
        keyStore.load(null);
    }

    protected abstract long getKeyVersion(K key);

    protected abstract String getKeyName(K key);

    protected abstract void onFatalError(K key);

    protected abstract boolean isLoggingEnabled();

    protected abstract BaseLogger createLogger();

    protected abstract void logError(String msg, Throwable error);

    /**
     * The key's alias in the keystore: its name, followed by its version unless the version is
     * negative.
     */
    private String aliasOf(K key) {
        long version = getKeyVersion(key);
        // E.g. name pin with version 3 gives pin_3, and version -1 gives pin; a new version means
        // a new alias, so initKey generates a new pair.
        return version < 0 ? getKeyName(key) : getKeyName(key) + "_" + version;
    }

    private void trace(String msg) {
        if (isLoggingEnabled()) {
            if (logger == null) {
                logger = createLogger();
            }
            logger.logNotice(msg);
        }
    }

    /**
     * Generates the key pair when the keystore does not hold it yet.
     */
    public void initKey(K key, Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        String alias = aliasOf(key);
        // An existing alias is reused as it is, whatever spec made it.
        if (!keyStore.containsAlias(alias)) {
            trace("initKey: generating " + alias);
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
                generator.initialize(createSpec(alias, context));
                generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                logError("initKey failed for " + alias, e);
                throw new KeyStoreException("initKey failed for " + alias, e);
            }
        }
        // Recorded even when the pair already existed, so pairs made in earlier runs are checked
        // by isEnrolled too.
        initializedKeys.add(key);
    }

    private static AlgorithmParameterSpec createSpec(String alias, Context context) {
        // From API 23 the pair may encrypt and decrypt with PKCS#1 v1.5 padding, matching
        // TRANSFORMATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(KEY_SIZE)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build();
        }
        // API 21-22: the older spec needs a certificate subject and validity; the key never expires
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 100);
        return new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .setKeySize(KEY_SIZE)
                .build();
    }

    public byte[] encrypt(K key, byte[] plain) throws GeneralSecurityException {
        String alias = aliasOf(key);
        // Encryption needs only the public key, taken from the pair's certificate; a missing alias
        // throws KeyStoreException, which is a GeneralSecurityException.
        Certificate certificate = keyStore.getCertificate(alias);
        if (certificate == null) {
            throw new KeyStoreException("encrypt: no key " + alias);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
        trace("encrypt: " + plain.length + " bytes with " + alias);
        // Input longer than the padding allows makes doFinal throw; nothing here splits it into
        // blocks.
        return cipher.doFinal(plain);
    }

    /**
     * Returns null when the key is missing or can no longer be used; onFatalError reports that.
     */
    public byte[] decrypt(K key, byte[] cipherBytes) throws GeneralSecurityException {
        String alias = aliasOf(key);
        try {
            // A missing key is thrown as UnrecoverableKeyException so it takes the same
            // onFatalError path as an invalidated key; other failures, such as bad padding, reach
            // the caller.
            Key privateKey = keyStore.getKey(alias, null);
            if (privateKey == null) {
                throw new UnrecoverableKeyException("decrypt: no key " + alias);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            trace("decrypt: " + cipherBytes.length + " bytes with " + alias);
            return cipher.doFinal(cipherBytes);
        } catch (UnrecoverableKeyException | InvalidKeyException e) {
            // KeyPermanentlyInvalidatedException is an InvalidKeyException
            logError("decrypt: key " + alias + " can no longer be used", e);
            onFatalError(key);
            return null;
        }
    }

    /**
     * True when every key set up through initKey is still in the keystore, with its private key
     * and its certificate.
     */
    public boolean isEnrolled() {
        // With no key set up through initKey yet, the accessor counts as not enrolled.
        if (initializedKeys.isEmpty()) {
            return false;
        }
        try {
            for (K key : initializedKeys) {
                String alias = aliasOf(key);
                // Both parts have to be present: a certificate without a private key, or getKey
                // returning null, fails the check.
                if (keyStore.getCertificate(alias) == null || !(keyStore.getKey(alias, null) instanceof PrivateKey)) {
                    trace("isEnrolled: no key " + alias);
                    return false;
                }
            }
            return true;
        } catch (GeneralSecurityException e) {
            logError("isEnrolled failed", e);
            return false;
        }
    }
}
