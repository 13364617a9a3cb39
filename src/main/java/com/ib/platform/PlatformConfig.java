package com.ib.platform;

/**
 * Configuration flags supplied by the consumer of IB Platform.
 */
public interface PlatformConfig {

    /**
     * Records whether the user declined the IB Key UUID recovery
     */
    void setUuidRecoveryDeclined(boolean declined);

    /**
     * Switches the changed-UID simulation on or off
     */
    void setSimulateChangeUuid(boolean simulate);

    /**
     * Records whether the UUID has changed
     */
    void setUuidChanged(boolean changed);

    /**
     * Whether the public network is used
     */
    boolean isPublicNetwork();

    /**
     * Whether IB Key QA mode is active
     */
    boolean isQaMode();

    /**
     * Whether the UUID has changed
     */
    boolean isUuidChanged();

    /**
     * The IB Key sleep value
     */
    int getIbKeySleep();

    /**
     * Whether debug logging is enabled
     */
    boolean isDebug();

    /**
     * Switches the changed-eligible-UID simulation on or off
     */
    void setSimulateEligibleUuid(boolean simulate);

    /**
     * Whether extended logging is enabled
     */
    boolean isExtendedLog();

    /**
     * When set, a fixed application id is reported
     */
    boolean isSimulateEligibleUuid();

    /**
     * When set, the reported application id is marked with a trailing '#'
     */
    boolean isSimulateChangeUuid();

    /**
     * Reset to default values
     */
    void resetState();
}
