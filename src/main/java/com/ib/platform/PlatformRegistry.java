package com.ib.platform;

/**
 * Holds the PlatformAccessor and PlatformConfig registered by the consumer of IB Platform
 */
public class PlatformRegistry {
    /**
     * Both start null and are not synchronized; EncryptedValue and PlatformLogger use them without
     * null checks, so register first.
     */
    private static PlatformAccessor accessor;
    private static PlatformConfig config;

    public static void setAccessor(PlatformAccessor customAccessor) {
        PlatformRegistry.accessor = customAccessor;
    }

    public static PlatformAccessor getAccessor() {
        return accessor;
    }

    public static void setConfig(PlatformConfig customConfig) {
        PlatformRegistry.config = customConfig;
    }

    public static PlatformConfig getConfig() {
        return config;
    }
}
