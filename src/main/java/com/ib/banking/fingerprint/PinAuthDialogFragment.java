/*
 * Confirms the user with the device PIN, pattern or password through the system confirm-credential
 * screen, with no content of its own. onCreateView launches that screen on first creation.
 * onActivityResult reports success with onPinAuthSucceeded or failure with onAuthFailed, then
 * dismisses. Devices below Lollipop, or without a secure lock screen, fail at once.
 */
package com.ib.banking.fingerprint;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ib.banking.util.Strings;
import com.ib.fingerprint.AuthStateStore;
import com.ib.util.StringUtils;

import ig.betting.R;

public class PinAuthDialogFragment extends AuthDialogFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The prompt is not launched again when the fragment is restored from saved state, so a
        // recreation does not open a second credential screen.
        if(savedInstanceState == null)
        {
            showKeyguardPrompt();
        }
        setCancelable(false);

        // No content view is returned; the fragment only launches the credential screen and
        // receives its result.
        return null;
    }

    private void showKeyguardPrompt()
    {
        KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        // createConfirmDeviceCredentialIntent needs API 21, which is why the version is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {

            // Without a secure lock screen there is no credential to confirm, so the attempt fails
            // with a hint to use a PIN or password.
            if (keyguardManager.isKeyguardSecure())
            {
                Bundle arguments = getArguments();

                String title = null;
                if (arguments != null) {
                    title = arguments.getString("com.ib.banking.app.fingerprint.dialog.title");
                }
                if (StringUtils.isEmpty(title)) {
                    title = Strings.getString(R.string.LOG_IN_PIN_PATTERN);
                }

                // The app name is formatted into the PLEASE_UNLOCK string to form the description.
                Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                        title, String.format(Strings.getString(R.string.PLEASE_UNLOCK), "Simulated Sports Betting"));
                startActivityForResult(intent, 1);
                getLog().logNotice("Started");
            } else {
                authFailed(Strings.getString(R.string.USE_PIN_OR_PASSWORD));
                getLog().logNotice("Failed: Keyguard is not secure");
                dismiss();
            }
        } else {
            authFailed(Strings.getString(R.string.AUTHENTICATION_NOT_AVAILABLE));
            getLog().logNotice("Not available");
            dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Anything but RESULT_OK for code 1, including backing out of the credential screen, is
        // reported as AUTH_FAILED.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            getLog().logNotice("Succeed");
            notifyAuthSucceeded();
        }
        else
        {
            getLog().logNotice("Failed");
            authFailed(Strings.getString(R.string.AUTH_FAILED));
        }

        dismiss();
    }

    private void notifyAuthSucceeded()
    {
        AuthStateStore callback = getCallback();
        if (callback != null) {
            // A PIN success is recorded with onPinAuthSucceeded, where fingerprint success uses
            // onFingerprintAuthSucceeded.
            callback.onPinAuthSucceeded(getUid());
        } else {
            getLog().logAlert("PinAuthDialogFragment.authSucceedWithPin ignored since callback is missing");
        }
    }

    protected void authFailed(String reason)
    {
        // Reports the same way as the fingerprint dialog, with the auth id from the arguments and
        // true as the third argument.
        long authId = getUid();
        AuthStateStore callback = getCallback();
        if (callback != null) {
            callback.onAuthFailed(reason, authId, true);
        } else {
            getLog().logAlert("FingerprintAuthDialogFragment.authFailed: ignored since callback is missing");
        }
    }

    @Override
    protected String getDescription() {
        return "Pin fragment";
    }
}
