package com.ib.platform;

/**
 * Configuration flags supplied by the consumer of IB Platform.
 */
public interface PlatformConfig {

    /**
     * Enables or disables logging
     */
    void setLoggingEnabled(boolean loggingEnabled);

    /**
     * Enables or disables secure mode
     */
    void setSecureMode(boolean secureModeEnabled);

    /**
     * Enables or disables debug mode
     */
    void setDebugMode(boolean debugEnabled);

    /**
     * Whether debug mode is enabled
     */
    boolean isDebugMode();

    /**
     * Whether test mode is active
     */
    boolean isTestMode();

    /**
     * Whether this is a production setup
     */
    boolean isProduction();

    /**
     * The retry count to be used
     */
    int getRetryCount();

    /**
     * Whether secure mode is enabled
     */
    boolean isSecureMode();

    /**
     * Enables or disables fingerprint authentication
     */
    void setFingerprintEnabled(boolean fingerprintAuthenticationEnabled);

    /**
     * Whether fingerprint authentication is enabled
     */
    boolean isFingerprintEnabled();

    /**
     * When set, a fixed application id is reported
     */
    boolean isUnlocked();

    /**
     * When set, the reported application id is marked with a trailing '#'
     */
    boolean isEmulator();

    /**
     * Reset to default values
     */
    void resetState();
}
