package AlvoVik;

import java.io.UnsupportedEncodingException;

/**
 * Platform-specific bridge used internally by the app to persist data, perform logging,
 * and check network state.
 *
 * Plugin adapters are required to implement all methods defined in this interface.
 */
public interface Platform {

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
     * Utility method for converting bytes to hexadecimal notation
     *
     * @param bytes Bytes to convert.
     * @return Returns hexadecimal as a string
     */
    String toHexString(byte[] bytes);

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
     * Save a String value to secure storage.
     *
     * @param key       Identifier of the stored value.
     * @param value     Value to save.
     * @param comment   Comment to be attached to the value.
     * @return          boolean of success or failure.
     */
    boolean saveValue(String key, String value, String comment);

    /**
     * Checks whether a key exists.
     *
     * @param key           Identifier Key
     * @return true if the key exists, false otherwise.
     */
    boolean hasKey(String key);

    /**
     * Removes a key from storage by looking for it by label.
     *
     * @return      true if prefs committed properly, false otherwise.
     */
    boolean removeKey(String key);

    /**
     * Gets a key value from storage by looking it up by label key.
     *
     * @param key String object of key to use for retrieving the data.
     * @return String value of the data.
     */
    String getKeyValue(String key);

    /**
     * @return Stored counter.
     */
    int getCounter();

    /**
     * Gets the app version.
     *
     * @return String of the app version
     */
    String getVersion();

    /**
     * Gets the deviceID.
     *
     * @return String of the IB Key deviceID
     */
    String getDeviceId();

    /**
     * Gets a value of the device UUID.
     *
     * @return String of the device UUID
     */
    String getUuid();

    /**
     * Gets a value of the UUID based on prefix.
     *
     * @return raw UUID
     */
    String getUuidFor(String prefix);

    /**
     * Gets a hashed value of the UUID.
     *
     * @param uuid Raw UUID value
     * @return hash of the UUID
     */
    String getHashedValue(String uuid);

    /**
     * Gets the URL based on prefix.
     *
     * @return String of the URL
     */
    String getUrlFor(String prefix);

    /**
     * Gets the Server URL.
     * @return String Server URL
     */
    String getBaseUrl();

    /**
     * Gets the ocraKey.
     * @return ocraKey
     */
    String getOcraKey();

    /**
     * Gets the serialNumber.
     * @return String serial number
     */
    String getSerialNumber();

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
     * Used for reading stored data from the app's internal storage.
     *
     * @return The data contents as bytes.
     */
    byte[] readBytes(String fName) throws UnsupportedEncodingException;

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
