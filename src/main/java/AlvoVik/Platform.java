/*
 * The adapter interface that each host platform implements, giving the core logic preferences,
 * internal files, logging, device details and crypto helpers. StorageHelper sends all of its
 * key-value reads and writes here, and PhoneAuthUtils logs through log and logError. Some methods
 * work in pairs whose contracts must match: encrypt with decrypt, encodeBase64 with decodeBase64,
 * and writeToFile with readFromFile. readFromFile returns only the first line, so file contents
 * meant to be read back should be a single line. writeToFile also keeps the PIN through
 * savePinIfNeeded.
 */
package AlvoVik;

import java.io.UnsupportedEncodingException;

/**
 * Platform-specific bridge used internally by the app to persist data, perform logging,
 * and check network state.
 *
 * Plugin adapters are required to implement all methods defined in this interface.
 */
public interface Platform {

    /**
     * Unlike getString and getInteger, this takes no key. The interface leaves it to each adapter
     * where the identifier comes from.
     */
    String getAppId();

    //Preferences

    /**
     * Gets a preference value from storage.
     *
     * @param key The key to lookup in the shared preferences.
     * @return The value of that preference.
     */
    String getString(String key);

    /**
     * Gets an Integer preference value from storage.
     *
     * @param key The key to lookup in the shared preferences.
     * @return The value of that preference.
     */
    Integer getInteger(String key);

    /**
     * Encodes bytes as URL-safe Base64, the form decodeBase64 reads.
     *
     * @param bytes Bytes to convert.
     * @return The Base64 text
     */
    String encodeBase64(byte[] bytes);

    /**
     * Checks whether the network is reachable.
     *
     * @return A network reachability status.
     */
    boolean isReachable();

    /**
     * Log message(s) to a platform-specific logging mechanism.
     *
     * @param tag Identify where the log call occurs.
     * @param logLevel Indicates the level of urgency of this log.
     * @param message Content of the message.
     */
    void log(String tag, int logLevel, String message);

    /**
     * A wrapper method to assist platform when logging exceptions.
     *
     * @param tag       The text of the debugging tag.
     * @param message   The text of the message.
     * @param t         Exceptions to process and log.
     */
    void logError(String tag, String message, Exception t);

    /**
     * Writes an Integer value to app-based storage.
     *
     * @param key   Identifier of storage component.
     * @param value Contents of the data to save.
     * @return true if the new value was successfully written to storage, false otherwise.
     */
    boolean setInt(String key, int value);

    /**
     * Writes a String value to app-based storage.
     *
     * @param key   Identifier of storage component.
     * @param value Contents of the data to write to storage.
     * @return      true if the new value was successfully written to storage, false otherwise.
     */
    boolean setString(String key, String value);

    /**
     * Writes a file of the app's internal storage, replacing it, then keeps the PIN through
     * savePinIfNeeded.
     *
     * @param fileName  Name of the file.
     * @param data      Contents to write.
     * @param pin       The PIN the contents are stored under.
     * @return          boolean of success or failure.
     */
    boolean writeToFile(String fileName, String data, String pin);

    /**
     * Deletes a file of the app's internal storage.
     *
     * @param fileName      Name of the file.
     * @return true if the file was deleted, false otherwise.
     */
    boolean deleteFile(String fileName);

    /**
     * Removes a key from storage by looking for it by label.
     *
     * @return      true if prefs committed properly, false otherwise.
     */
    boolean removeKey(String key);

    /**
     * Encrypts a value; decrypt gives it back.
     *
     * @param value The plain text.
     * @return The encrypted value as text.
     */
    String encrypt(String value);

    /**
     * @return 0 without fingerprint support, 10 with it, 11 with an enrolled fingerprint.
     */
    int getFingerprintLevel();

    /**
     * Gets the name and version of the operating system.
     *
     * @return String of the OS version
     */
    String getOsVersion();

    /**
     * Gets the name of the SIM's operator.
     *
     * @return String of the operator name
     */
    String getSimOperatorName();

    /**
     * Gets the push address of this device.
     *
     * @return String of the push token
     */
    String getPushToken();

    /**
     * Hashes a value, so it can be logged without showing it.
     *
     * @return the hash
     */
    String hash(String value);

    /**
     * Decrypts a value that encrypt gave.
     *
     * @param value The encrypted value
     * @return the plain text
     */
    String decrypt(String value);

    /**
     * Reads a file of the app's internal storage.
     *
     * @return The first line of the file, or null if it is missing or empty
     */
    String readFromFile(String fileName);

    /**
     * Gets the country of the SIM.
     * @return String ISO country code
     */
    String getSimCountryIso();

    /**
     * Gets the ocraKey.
     * @return ocraKey
     */
    String getOcraKey();

    /**
     * Gets the version of this app.
     * @return String app version
     */
    String getAppVersion();

    /**
     * Checks (hasDebitCard)
     */
    boolean hasDebitCard();

    /**
     * Checks (isBankingAvailable)
     */
    boolean isBankingAvailable();

    /**
     * Checks (isActive)
     */
    boolean isActive();

    /**
     * Gets the activation status of the app.
     *
     * @return boolean for active or inactive status.
     */
    boolean isActivated();

    /**
     * Decodes URL-safe Base64 text, the form encodeBase64 writes.
     *
     * @return The decoded bytes.
     */
    byte[] decodeBase64(String chars) throws UnsupportedEncodingException;

    /**
     * Keeps the PIN for fingerprint use where the device supports fingerprints.
     *
     * @param pin The PIN; null leaves any kept PIN as it is.
     */
    void savePinIfNeeded(String pin);

    /**
     * Clears all IB Key data.
     */
    void clearAll();
}
