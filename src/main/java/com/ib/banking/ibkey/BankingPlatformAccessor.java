/*
 * Implements the Platform callbacks for the Android banking app. Key/value data lives in a
 * PreferencesWrapper named "ibkey.pref.storage", and files live in the app's private file area.
 * The active flag is shared state: clearAll turns it off, after which removeKey, setString,
 * setInt, writeToFile and deleteFile refuse and log, while the reads keep working. encrypt,
 * decrypt and getAppId reach PlatformRegistry, so its accessor and config must be registered
 * before those calls. writeToFile also passes the new PIN to savePinIfNeeded, which stores it
 * encrypted under "encryptedAccess" or removes that entry.
 */
package com.ib.banking.ibkey;

import AlvoVik.Platform;

import android.content.Context;
import android.util.Base64;

import com.ib.banking.app.DeviceInfo;
import com.ib.banking.logging.Logger;
import com.ib.banking.persistent.BankingKeyStoreAccessor;
import com.ib.banking.persistent.PreferencesWrapper;
import com.ib.util.StringUtils;
import com.ib.fingerprint.FingerprintAuthManager;
import com.ib.platform.EncryptedValue;
import com.ib.platform.PlatformRegistry;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * IB Key platform accessor for native android clients. Storage part is implemented by using
 * a preferences wrapper and Android app's file system. Serialization part uses Base64 from
 * Android API.
 */
public class BankingPlatformAccessor implements Platform {

    private final PreferencesWrapper storage;
    private final Context            context;
    /**
     * A value of -1 means the level has not been detected yet; otherwise it holds 0, 10 or 11 from
     * detectFingerprintLevel.
     */
    private int cachedLevel = -1 ;
    /**
     * Starts true; only clearAll changes it, and nothing in this class sets it back to true.
     */
    private boolean active  = true;

    public BankingPlatformAccessor(final Context context) {
        this.context = context;
        this.storage = new PreferencesWrapper("ibkey.pref.storage", this.context);
    }

    @Override
    public void clearAll() {
        // No stored data is deleted here; the accessor is only marked inactive so that later
        // writes are refused.
        active = false;
    }

    @Override
    public String encrypt(String value) {
        // A null or empty value makes EncryptedValue.setValue keep null, so the result is null.
        // Otherwise the value is encrypted with the registered accessor's seed bytes and
        // Base64-encoded.
        return new EncryptedValue(value).getRawValue();
    }

    @Override
    public String decrypt(String value) {
        // A null input leaves the raw value null and returns null without decrypting.
        return new EncryptedValue().setRawValue(value).getValue();
    }

    @Override
    public String hash(String message) {
        return StringUtils.hash(message);
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public String getPushToken() {
        String token = getString("GcmRegistrationId");
        if (StringUtils.isEmpty(token))
            return "FAKE_GCM_DEVICE_TOKEN";
        return "gcm://" + getPackageSuffix() + "@" + token;
    }

    @Override
    public boolean isReachable() {
        DeviceInfo info = DeviceInfo.getInstance();
        // When no DeviceInfo instance exists, the network is reported as unreachable instead of
        // failing.
        return info != null && info.isNetworkConnected();
    }

    @Override
    public String encodeBase64(final byte[] bytes) {
        // URL-safe Base64 on a single line, the same alphabet decodeBase64 decodes, so the two
        // round-trip.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Override
    public byte[] decodeBase64(final String chars) throws UnsupportedEncodingException {
        // US-ASCII is a standard charset, so the declared UnsupportedEncodingException is not
        // raised in practice. A null string fails in getBytes.
        return Base64.decode(chars.getBytes("US-ASCII"), Base64.URL_SAFE);
    }

    @Override
    public void log(String tag, int level, String msg) {
        // The tag is prefixed to the message; for example, tag "KEY" and msg "ok" become "[KEY]
        // ok".
        msg = "[" + tag + "] " + msg;
        switch (level) {
            // Level 0 falls through to the debug case, so 0 and 1 both log at debug level. Levels
            // outside 0 to 4 are dropped without logging.
            case 0:

            case 1: Logger.logDebug(msg);
                break;

            case 2:
                Logger.logInfo(msg);
                break;

            case 3:
                Logger.logWarn(msg);
                break;

            case 4:
                Logger.logError(msg);
        }
    }

    @Override
    public void logError(String tag, String msg, Exception e) {
        Logger.logError("[" + tag + "] " + msg, e);
    }

    @Override
    public String getAppId() {
        String androidId = DeviceInfo.getInstance().getAndroidId();
        // The eligible-UUID check runs second and returns a fixed id, so when both flags are set
        // the fixed id wins over the '#'-marked one.
        if (PlatformRegistry.getConfig().isSimulateChangeUuid())
            androidId += "#";
        if (PlatformRegistry.getConfig().isSimulateEligibleUuid())
            return "aw3wadwaetua";
        return androidId;
    }

    @Override
    public String getOcraKey() {
        return "BKEY";
    }

    @Override
    public String getOsVersion() {
        return "Android " + DeviceInfo.getInstance().getOsVersion();
    }

    @Override
    public String getAppVersion() {
        // "1.1.16" has exactly three components, so normalizeVersion returns it unchanged and the
        // result is "BKEY_1.1.16".
        return "BKEY_" + normalizeVersion("1.1.16");
    }

    /**
     * Keeps at most the first three dot-separated components of a version; falls back to a
     * default when the version is empty or does not start with a digit.
     */
    static String normalizeVersion(String version) {
        String defaultVersion = "8.4.7";

        // Only the first character is checked, so "1.x" passes through while "v1.2" falls back to
        // "8.4.7".
        if (StringUtils.isEmpty(version) || !Character.isDigit(version.charAt(0))) {
            return defaultVersion;
        }

        String[] components = version.split("[.]");
        if (components.length > 3) {
            final int maxComponents = 3;
            StringBuilder builder = new StringBuilder(10);
            for (int i = 0; i < maxComponents; i++) {
                builder.append(i > 0 ? "." : "");
                builder.append(components[i]);
            }
            return builder.toString();
        }
        return version;
    }


    @Override
    public boolean hasDebitCard() {
        return false;
    }

    @Override
    public boolean isActivated() {
        return false;
    }

    @Override
    public String getSimOperatorName() {
        return DeviceInfo.getInstance().getSimOperatorName();
    }

    @Override
    public String getSimCountryIso() {
        return DeviceInfo.getInstance().getSimCountryIso().toUpperCase();
    }

    public String getPackageSuffix() {
        return "ibnk";
    }


    @Override
    public int getFingerprintLevel() {
        // Detection runs once per instance, so a fingerprint enrolled after the first call is not
        // reflected.
        if (cachedLevel == -1)
            cachedLevel = detectFingerprintLevel();
        return cachedLevel;
    }

    private int detectFingerprintLevel() {
        // The result is 0 without fingerprint support, 10 with support and 11 with support and
        // enrollment. An exception from the key store leaves the level at 10.
        int level = 0;
        if (FingerprintAuthManager.isFingerprintSupported()) {
            level = 10;
            try {
                boolean enrolled = BankingKeyStoreAccessor.getInstance().isEnrolled();
                if (enrolled) {
                    level = 11;
                }
            } catch (Exception e) {}
        }
        return level;
    }

    @Override
    public boolean isBankingAvailable() {
        return false;
    }


    // Storage-related methods

    @Override
    public String getString(String key) {
        // An absent key gives null rather than a default value.
        return storage.contains(key) ? storage.getStringOrNull(key) : null;
    }

    @Override
    public Integer getInteger(String key) {
        // An absent key gives null rather than 0, so callers can tell a missing entry from a
        // stored zero.
        return storage.contains(key) ? storage.getIntOrZero(key) : null;
    }

    @Override
    public boolean removeKey(String key) {
        // Reads are not gated by the active flag, but every write path is.
        if (isInactive("call on inactive IBKeyPlatformAccessor: removePrefValue() key=" + key))
            return false;
        // The result reports whether the key existed, so removing a missing key returns false.
        boolean contains = storage.contains(key);
        if (contains)
            storage.remove(key);
        return contains;
    }

    @Override
    public boolean setString(String key, String value) {
        // When inactive, the method returns false and nothing is stored.
        if (isInactive("call on inactive IBKeyPlatformAccessor: storePrefStringValue(String) key=" + key))
            return false;
        storage.putString(key, value);
        return true;
    }

    @Override
    public boolean setInt(String key, int value) {
        if (isInactive("call on inactive IBKeyPlatformAccessor: storePrefStringValue(int) key=" + key))
            return false;
        storage.putInt(key, value);
        return true;
    }

    // File/stream methods

    @Override
    public boolean writeToFile(String fileName, String data, String newPin) {
        boolean ok = false;

        // The active flag is checked directly here, so the inactive case logs its own message
        // instead of going through isInactive.
        if (active) {
            try {
                // MODE_PRIVATE replaces any existing file of the same name.
                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    PrintWriter pw = new PrintWriter(fos);
                    try {
                        pw.write(data);
                        pw.flush();
                        // savePinIfNeeded catches its own exceptions, so a PIN-saving failure does
                        // not turn the write's result to false.
                        savePinIfNeeded(newPin);
                    } finally {
                        pw.close();
                    }
                } finally {
                    fos.close();
                }
                // The result is true only after the write and both closes succeed; any exception
                // is logged and leaves false.
                ok = true;
            } catch (Exception e) {
                Logger.logError("writeToFile error: " + e, e);
            }
        } else {
            Logger.logError("call on inactive IBKeyPlatformAccessor: writeToFile() fileName=" + fileName);
        }
        return ok;
    }

    @Override
    public String readFromFile(String fileName) {
        String result = null;
        try {
            FileInputStream fis = context.openFileInput(fileName);
            try {
                InputStreamReader isr = new InputStreamReader(fis);
                try {
                    BufferedReader br = new BufferedReader(isr);
                    try {
                        // Only the first line is read, so data written with line breaks comes back
                        // truncated. An empty file gives null.
                        result = br.readLine();
                    } finally {
                        br.close();
                    }
                } finally {
                    isr.close();
                }
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            // A missing file or I/O error returns null, the same as an empty file.
            result = null;
            Logger.logError("readFromFile error: " + e, e);
        }
        return result;
    }

    @Override
    public void savePinIfNeeded(String newPin) {
        // A null PIN means nothing is saved, and any PIN already saved stays in place.
        if (newPin != null) {
            try {
                if (FingerprintAuthManager.isFingerprintSupported()) {
                    // A null result from the key store leaves any previously saved value
                    // untouched.
                    String encryptedAccess = BankingKeyStoreAccessor.encryptPin(newPin);
                    if (encryptedAccess != null) {
                        setString("encryptedAccess", encryptedAccess);
                        Logger.logDebug("encrypted saved");
                    }
                } else {
                    Logger.logDebug("no savePinIfNeeded. !isFingerprintAvailable");
                    // Without fingerprint support, a previously saved encrypted PIN is removed.
                    if (storage.contains("encryptedAccess"))
                        clearSavedPin();
                }
            } catch (Exception e) {
                Logger.logError("savePinIfNeeded error: " + e, e);
            }
        }
    }

    public void clearSavedPin() {
        // This goes through removeKey, so it is refused and logged while inactive.
        removeKey("encryptedAccess");
    }

    @Override
    public boolean deleteFile(String src) {
        // While inactive, the method returns false without touching the file; otherwise it returns
        // Context.deleteFile's result.
        return isInactive("call on inactive IBKeyPlatformAccessor: deleteFile() fileName=" + src) ? false : context.deleteFile(src);
    }

    // Utility methods

    /**
     * Logs the given message when this accessor is no longer active.
     *
     * @param message - error message logged when inactive
     * @return <CODE>true</CODE> if this accessor is inactive
     */
    public boolean isInactive(String message) {
        // Logs on every call made while inactive, not just the first.
        if (!active)
            Logger.logError(message);
        return !active;
    }
}
