/*
 * Replaces any open fingerprint or PIN dialog with a new one. The old dialog under the same tag is
 * failed and dismissed, then a fresh fragment gets the shared callback and arguments holding the
 * auth id and an optional title, and is shown under that tag.
 */
package com.ib.banking.fingerprint;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.ib.banking.util.Strings;
import com.ib.fingerprint.AuthStateStore;
import com.ib.fingerprint.FingerprintAuthManager;
import com.ib.util.StringUtils;

import ig.betting.R;

/**
 * Shows the fingerprint dialog from startFingerprintAuth and the PIN dialog from startPinAuth, with
 * at most one of each tag.
 */
public class AuthDialogLauncher extends FingerprintAuthManager
{
    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public AuthDialogLauncher(FragmentManager fragmentManager, AuthStateStore callback)
    {
        super(fragmentManager, callback);
    }

    @Override
    protected void startFingerprintAuth()
    {
        // The old dialog is failed first so its attempt is reported through the callback before
        // the new one is shown, and the fixed tag keeps at most one dialog of each kind.
        FingerprintAuthDialogFragment oldFragment = (FingerprintAuthDialogFragment)
                getFragmentManager().findFragmentByTag("fingerPrintAlertDialog");
        if (oldFragment != null) {
            oldFragment.authFailed("New Fragment requested");
            oldFragment.dismiss();
        }

        FingerprintAuthDialogFragment fragment = new FingerprintAuthDialogFragment();
        fragment.setCallback(getCallback());
        // Protected, so a subclass can change the arguments the fingerprint dialog receives; the
        // PIN dialog always calls putAuthArguments directly.
        applyArguments(fragment);
        fragment.show(getFragmentManager(), "fingerPrintAlertDialog");
    }

    @Override
    public void startPinAuth() {
        PinAuthDialogFragment oldFragment = (PinAuthDialogFragment)
                getFragmentManager().findFragmentByTag("pinAlertDialog");
        if (oldFragment != null) {
            oldFragment.authFailed("New Fragment requested");
            oldFragment.dismiss();
        }

        PinAuthDialogFragment fragment = new PinAuthDialogFragment();
        fragment.setCallback(getCallback());
        Bundle args = new Bundle();
        putAuthArguments(args);
        fragment.setArguments(args);
        fragment.show(getFragmentManager(), "pinAlertDialog");
    }

    @Override
    protected String getAuthMessage()
    {
        return Strings.getString(R.string.AUTHENTICATION_NOT_AVAILABLE);
    }

    protected void applyArguments(FingerprintAuthDialogFragment fragment) {
        Bundle args = new Bundle();
        putAuthArguments(args);
        fragment.setArguments(args);
    }

    private void putAuthArguments(Bundle arguments) {
        // The value stored under the uid key is the callback's last auth time, and both dialogs
        // read it back through getUid and pass it with every success or failure.
        arguments.putLong("com.ib.banking.app.uid", getCallback().getLastAuthTime());
        // Without a title, each dialog falls back to its own default string.
        if (StringUtils.isNotEmpty(title)) {
            arguments.putString("com.ib.banking.app.fingerprint.dialog.title", title);
        }
    }
}
