/*
 * Routes BaseLogger's per-level hooks to whichever PlatformAccessor is registered in
 * PlatformRegistry. The accessor is looked up on every call, so the host app decides where each
 * message goes.
 */
package com.ib.platform;

import com.ib.util.BaseLogger;

/**
 * Logger that forwards Platform logging to the registered PlatformAccessor
 */
public class PlatformLogger extends BaseLogger {

    /**
     * Constructs a PlatformLogger with the given tag
     *
     * @param tag
     */
    public PlatformLogger(String tag) {
        super(tag);
    }

    @Override
    protected void logError(String message, Throwable exception) {
        // If no accessor has been registered, getAccessor returns null and each of these
        // forwarding calls throws NullPointerException.
        PlatformRegistry.getAccessor().logError(message, exception);
    }

    @Override
    protected void logInfo(String message) {
        PlatformRegistry.getAccessor().logInfo(message);
    }

    @Override
    protected void logVerbose(String message, boolean writeInFile) {
        PlatformRegistry.getAccessor().logVerbose(message, writeInFile);
    }

    @Override
    protected void logWarning(String message) {
        PlatformRegistry.getAccessor().logWarning(message);
    }

    @Override
    protected void logDebug(String message) {
        PlatformRegistry.getAccessor().logDebug(message);
    }
}
