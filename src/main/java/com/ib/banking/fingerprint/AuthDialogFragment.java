/*
 * Base for the auth dialogs, holding the result callback, the auth id read from the arguments, and
 * a logger prefixed by getDescription.
 */
package com.ib.banking.fingerprint;

import android.support.v4.app.DialogFragment;

import com.ib.fingerprint.AuthStateStore;
import com.ib.platform.PlatformLogger;

public abstract class AuthDialogFragment extends DialogFragment {
    private AuthStateStore callback;

    /**
     * This runs before subclass constructors, so getDescription must not use subclass fields.
     */
    private final PlatformLogger log = new PlatformLogger(getDescription() + ": ");

    protected long getUid(){
        return getArguments().getLong("com.ib.banking.app.uid");
    }

    protected AuthStateStore getCallback() {
        return callback;
    }

    public void setCallback(AuthStateStore callback) {
        this.callback = callback;
    }

    protected PlatformLogger getLog() {
        return log;
    }

    protected abstract String getDescription();
}
