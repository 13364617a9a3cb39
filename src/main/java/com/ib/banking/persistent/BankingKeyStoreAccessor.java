/*
 * Extends the keystore base class as a single instance holding two keys, one for the PIN and one
 * for WebView private data. Static helpers turn strings into Base64 ciphertext and back.
 * encryptString splits UTF-8 input longer than 240 bytes into 240-byte chunks, encrypts each chunk
 * with the chosen key, and joins the Base64 results with a separator. decryptString reverses these
 * steps and decodes the joined bytes as UTF-8. Both helpers log failures and return null instead
 * of throwing. The PIN readers decrypt the "encryptedAccess" value from a Platform.
 */
package com.ib.banking.persistent;

import AlvoVik.Platform;

import android.text.TextUtils;
import android.util.Base64;

import com.ib.banking.app.BankingApp;
import com.ib.banking.logging.Logger;
import com.ib.banking.util.AppUtils;
import com.ib.fingerprint.FingerprintAuthManager;
import com.ib.keystore.BaseKeyStoreAccessor;
import com.ib.platform.PlatformLogger;
import com.ib.util.BaseLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class BankingKeyStoreAccessor extends BaseKeyStoreAccessor<BankingKeyStoreAccessor.KeyType> {

    /**
     * This field is created and given both keys on the first getInstance call.
     */
    private static BankingKeyStoreAccessor instance;

    // Separates the Base64-encoded encrypted chunks
    private static final String CHUNK_SEPARATOR = new String(new char[]{'\u001e'});

    /**
     * Each constant supplies the keystore alias returned by getKeyName. Changing an alias string
     * would address a different key entry.
     */
    public enum KeyType {
        Pin {
            @Override
            String getAlias() { return "COMMON_NONE_EXPIRED_KEY"; }
        },
        WebAppPrivateData {
            @Override
            String getAlias() { return "WEBAPP_PRIVATE_DATA_KEY"; }
        };

        abstract String getAlias();
    }

    /**
     * Every key reports version -1 to the base class through getKeyVersion.
     */
    protected long keyVersionOf(BankingKeyStoreAccessor.KeyType key) {
        return -1;
    }

    @Override
    protected long getKeyVersion(KeyType key) {
        return keyVersionOf(key);
    }

    @Override
    protected String getKeyName(KeyType key) {
        return keyNameOf(key);
    }

    @Override
    protected void onFatalError(KeyType key) {
        logFatalError( key);
    }

    /**
     * Both keys are initialized against the application before the instance is first returned.
     * Checked keystore and I/O exceptions propagate to the caller.
     */
    public static BankingKeyStoreAccessor getInstance() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (instance == null) {
            instance = new BankingKeyStoreAccessor();
            BankingApp app = BankingApp.getInstance();
            instance.initKey(KeyType.Pin, app);
            instance.initKey(KeyType.WebAppPrivateData, app);
        }

        return instance;
    }

    private BankingKeyStoreAccessor() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException { }

    @Override
    protected boolean isLoggingEnabled() {
        // Keystore logging follows the EXTENDED_LOG flag.
        return BankingPreferences.getInstance().isExtendedLog();
    }

    @Override
    protected BaseLogger createLogger() {
        return new PlatformLogger("KeyStoreAccessor:");
    }

    @Override
    protected void logError(String msg, Throwable error) {
        Logger.logError(msg, error);
    }

    protected void logFatalError(KeyType key) {
        Logger.logError("BankingKeyStoreAccessor.onFatalError");
    }

    protected String keyNameOf(KeyType key) {
        return key.getAlias();
    }

    public static String encryptPin(String pin)
    {
        return encryptString(pin, KeyType.Pin);
    }

    public static String decryptPin(String encryptedPin)
    {
        return decryptString(encryptedPin,  KeyType.Pin);
    }

    public static String encryptPrivateData(String privateData)
    {
        return encryptString(privateData, KeyType.WebAppPrivateData);
    }

    public static String decryptPrivateData(String encryptedPrivateData)
    {
        return decryptString(encryptedPrivateData,  KeyType.WebAppPrivateData);
    }

    private static String encryptString(String plainString, KeyType type) {

        try {
            // A null input fails here with an exception. The catch below logs it and the method
            // returns null.
            byte[] plainBytes = plainString.getBytes("UTF-8");

            // Data longer than 240 bytes is split into chunks of 240 bytes.

            byte[][] splitBytes = plainBytes.length > 240 ?
                    AppUtils.splitIntoChunks(plainBytes, 240) :
                    new byte[1][1];

            // Inputs of up to 240 bytes skip splitting: the one-slot placeholder array gets the
            // whole byte array, so exactly one chunk is encrypted. A 500-byte input instead gives
            // three chunks.
            if (plainBytes.length <= 240) {
                splitBytes[0] = plainBytes;
            }

            if (Logger.isFileLoggingEnabled()) {
                Logger.logInfo(String.format("BankingKeyStoreAccessor.encryptString: data length=%s, splitting to %s chunks",
                        plainBytes.length, splitBytes.length));
            }

            BankingKeyStoreAccessor keyStoreAccessor = BankingKeyStoreAccessor.getInstance();

            StringBuilder encryptedBuilder = new StringBuilder();

            for (int index = 0; index < splitBytes.length; ++index) {

                byte[] trimmedBytes = AppUtils.trimTrailingZeros(splitBytes[index]);

                byte[] encryptedBytes = keyStoreAccessor.encrypt(type, trimmedBytes);

                // The separator goes only between chunks, so a single-chunk result is plain Base64
                // text with no separator.
                if (encryptedBuilder.length() > 0) {
                    encryptedBuilder.append(CHUNK_SEPARATOR);
                }

                encryptedBuilder.append(Base64.encodeToString(encryptedBytes, Base64.DEFAULT));
            }

            return encryptedBuilder.toString();
        } catch (Exception e) {
            Logger.logError("encryptString error:  " + e, e);
        }

        return null;
    }

    private static String decryptString(String encryptedString, KeyType type) {

        // A null input returns null without touching the keystore. An empty decrypted result also
        // returns null rather than an empty string.
        if (encryptedString != null) {
            try {
                BankingKeyStoreAccessor keyStoreAccessor = BankingKeyStoreAccessor.getInstance();

                // String.split takes a regular expression, but this single separator character has
                // no special meaning in one, so the split is literal.
                String[] splitEncryptedData = encryptedString.split(CHUNK_SEPARATOR);

                if (Logger.isFileLoggingEnabled()) {
                    Logger.logInfo(String.format("BankingKeyStoreAccessor.decryptString: data from %s chunks ", splitEncryptedData.length));
                }

                // The chunks are decoded to text once joined, since a character may span two chunks.
                ByteArrayOutputStream plainBytes = new ByteArrayOutputStream();

                for (int index = 0; index < splitEncryptedData.length; ++index) {

                    byte[] encryptedBytes = Base64.decode(splitEncryptedData[index], Base64.DEFAULT);

                    byte[] decryptedBytes = keyStoreAccessor.decrypt(type, encryptedBytes);

                    // A chunk whose decryption returns null adds nothing, and the other chunks are
                    // still appended in order.
                    if (decryptedBytes != null) {
                        plainBytes.write(decryptedBytes);
                    }
                }

                if (plainBytes.size() > 0) {
                    return plainBytes.toString("UTF-8");
                }
            } catch (Exception e) {
                Logger.logError("decryptString error:  " + e, e);
            }
        }

        return null;
    }

    /**
     * Returns true only when fingerprint authentication is supported, the simulation flag is off,
     * and the stored encryptedAccess value decrypts to non-empty text. This runs a full keystore
     * decryption just to answer.
     */
    public static boolean isEncryptedPinAvailable(Platform platform) {

        if (!FingerprintAuthManager.isAuthenticationSupported()) {
            return false;
        }

        if (BankingPreferences.getInstance().isSimulateFingerprintUnavailable()) {
            Logger.logWarn("BankingKeyStoreAccessor.isEncryptedPinAvailable: \"NO Fingerprint\" simulation is ON ( check Private Hotkey state )");
            return false;
        }

        String encryptedPinString = platform.getString("encryptedAccess");
        String pin = !TextUtils.isEmpty(encryptedPinString) ? BankingKeyStoreAccessor.decryptPin(encryptedPinString) : null;

        return !TextUtils.isEmpty(pin);
    }

    /**
     * Returns null when nothing is stored or when decryption fails.
     */
    public static String readEncryptedPin(Platform platform){
        String encryptedPinString = platform.getString("encryptedAccess");
        return !TextUtils.isEmpty(encryptedPinString) ? BankingKeyStoreAccessor.decryptPin(encryptedPinString) : null;
    }
}
