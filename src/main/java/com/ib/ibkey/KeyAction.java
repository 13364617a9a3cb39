/*
 * Wraps one library ErrorCode and answers through the three subclass hooks. The public getters
 * test the code for null first, so the hooks always receive a non-null code, and a null code means
 * no alias and no PIN prompt.
 */
package com.ib.ibkey;

import AlvoVik.ErrorCode;

/**
 * What the app makes of a library error: its alias, its text, and whether the PIN must be asked
 * again. Made by PlatformAccessor.createKeyAdapter.
 */
public abstract class KeyAction {

    private final ErrorCode code;

    protected KeyAction(ErrorCode code) {
        this.code = code;
    }

    protected abstract String getKeyAlias(ErrorCode code);

    protected abstract String getKeyValue(ErrorCode code);

    protected abstract boolean requiresPin(ErrorCode code);

    public String getAlias() {
        return (code != null) ? getKeyAlias(code) : null;
    }

    /**
     * True when the page must ask for the PIN again.
     */
    public boolean isPinRequired() {
        return code != null && requiresPin(code);
    }
}
