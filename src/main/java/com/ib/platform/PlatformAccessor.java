/*
 * Callbacks the platform code uses to reach its host app: logging, session and reset control,
 * device checks, seed bytes, key-adapter creation and the Platform accessor. PlatformRegistry
 * holds the single registered instance, which PlatformLogger and EncryptedValue look up on each
 * call.
 */
package com.ib.platform;

import AlvoVik.ErrorCode;
import AlvoVik.PhoneType;
import AlvoVik.Platform;

import android.app.Application;

import com.ib.ibkey.KeyAction;

import java.util.Map;

/**
 * This enables access for IB Platform back to the consumer of IB Platform
 */
public interface PlatformAccessor {

    String getApplicationId();

    /**
     * PlatformLogger sends verbose messages here.
     */
    void logVerbose(String message, boolean writeInFile);

    void logWarning(String message);

    void logInfo(String message);

    void logError(String message, Throwable exception);

    void logDebug(String message);

    void clearSession();

    void runInBackground(Runnable runnable);

    boolean isRooted();

    boolean isDebugBuild();

    boolean isSecureDevice();

    /**
     * EncryptedValue passes these bytes to CryptoUtils both when encrypting and when decrypting.
     */
    byte[] getSeedBytes();

    String getAppVersion();

    KeyAction createKeyAdapter(ErrorCode error);

    Map<String, String> getStoredValues();

    Application getApplication();

    void resetAll();

    Platform getAccessor();

    String getLocalizedName(PhoneType phoneType);

    boolean isActive();

    boolean isReady();
}
