/*
 * Runs one fingerprint check inside a non-cancelable dialog and reports the outcome to the shared
 * callback, with the auth id from the arguments. onResume starts authenticate after a short delay,
 * and authenticate picks the native FingerprintManagerCompat path, the SpassFingerprint path
 * (started through retryRunnable), or a permission request. Native results arrive in authCallback
 * and SPass results in identifyListener. Both use canceledByUser, restartNeeded and
 * cancellationSignal to tell a user cancel from a system one and to decide whether to retry.
 * onPause cancels whatever is running and removes pending SPass retries.
 */
package com.ib.banking.fingerprint;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ib.banking.util.Strings;
import com.ib.fingerprint.AuthStateStore;
import com.ib.fingerprint.FingerprintAuthManager;
import com.ib.util.StringUtils;
import com.samsung.android.sdk.pass.SpassFingerprint;

import ig.betting.R;

import javax.crypto.Cipher;

/**
 * Uses the native fingerprint API when the permission, hardware and an enrolled finger are all
 * present, and SpassFingerprint otherwise. Success is reported through onFingerprintAuthSucceeded
 * and failure through authFailed.
 */
public class FingerprintAuthDialogFragment extends AuthDialogFragment
{

    /**
     * Created in onCreate from the fragment's context; authenticate checks it for null before the
     * native path is used.
     */
    private FingerprintManagerCompat        fingerprintManager;
    /**
     * Set only when native authentication starts, and replaced on each start. It stays null on the
     * SPass path, and cancelAuthentication treats a null signal as a failure.
     */
    private CancellationSignal              cancellationSignal;
    private FingerprintManagerCompat.AuthenticationCallback authCallback;

    private TextView                        messageView;
    private Handler handler;

    /**
     * Copied from the static field on FingerprintAuthManager in onCreate. When it is null, no
     * identifyListener is built and cancelIdentify does nothing.
     */
    private SpassFingerprint spassFingerprint;
    private SpassFingerprint.IdentifyListener identifyListener;
    /**
     * Starts SPass identification. If startIdentify throws, the runnable reschedules itself every
     * 100 ms until a start succeeds or onPause removes it from the handler.
     */
    private final Runnable                  retryRunnable      = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                spassFingerprint.startIdentify(identifyListener);
            }
            catch (Exception e)
            {
                logMessage("SAMSUNG FINGERPRINT " + e.getMessage() + " Retrying in 100 ms", true);
                scheduleRetry();
            }
        }
    };

    /**
     * Set by identifyListener for outcomes that should start identification again, and cleared
     * right before the retry is scheduled.
     */
    private boolean                         restartNeeded = false;
    /**
     * Set by the Cancel button so that the next cancel error, or onReady, is treated as the user's
     * request; it is cleared when that happens.
     */
    private boolean                         canceledByUser = false;

    protected void logMessage(String message)
    {
        logMessage(message, true);
    }

    /**
     * writeInFile is passed to the logger unchanged, and the one-argument form always passes true.
     */
    protected void logMessage(String message, boolean writeInFile)
    {
        getLog().log(message, writeInFile);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logMessage("FingerprintAuthDialogFragment.onCreateGuarded()");

        // The Handler is bound to the thread that creates the fragment, so every delayed start and
        // retry runs there.
        handler = new Handler();
        fingerprintManager = FingerprintManagerCompat.from(getContext());
        this.spassFingerprint = FingerprintAuthManager.spassFingerprint;

        // Each callback returns early unless the fragment is resumed, so results that arrive after
        // onPause are dropped.
        authCallback = new FingerprintManagerCompat.AuthenticationCallback()
        {
            // These counters live as long as this fragment and are not reset when authenticate
            // restarts.
            private int cancelRetryCount;
            private int failureCount;

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString)
            {
                getLog().logTrace("FingerprintAuthDialogFragment.intCallback.onAuthenticationError() canceledByUser=" + canceledByUser + "; cancellationSignalisCanceled() = " + cancellationSignal.isCanceled() + "; errMsgId=" + errMsgId + "; errString=" + errString);

                // onPause cancels the signal after the fragment stops being resumed, so the
                // resulting cancel error is dropped here instead of being reported as a failure.
                if (!isResumed()) {
                    return;
                }

                showMessage(Strings.getString(R.string.CONFIRM_FINGERPRINT));

                // Ends the attempt on any error other than a cancel, or on a cancel the user asked
                // for. For example, tapping Cancel sets canceledByUser and cancels the signal, and
                // the CANCELED error then arrives here and is reported through authFailed.
                if (FingerprintManager.FINGERPRINT_ERROR_CANCELED != errMsgId || canceledByUser) {
                    canceledByUser = false;

                    // Only a lockout with no failed touch in this fragment stops login; a lockout
                    // after one failure gives continueLogin true. The flag only decides the toast
                    // and the log text.
                    boolean continueLogin = FingerprintManager.FINGERPRINT_ERROR_LOCKOUT != errMsgId || failureCount > 0;

                    String msg;
                    // errString may be null, in which case a generic try-again string becomes the
                    // failure reason.
                    if (errString != null) {
                        msg = errString.toString();
                    } else {
                        msg = Strings.getString(R.string.FINGERPRINT_TRY_AGAIN);
                    }

                    authFailed(msg);

                    if (!continueLogin) {
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                    }

                    dismiss();
                    logMessage(String.format("onAuthenticationError msgId=%s , msg=%s, %s",
                            errMsgId, msg, continueLogin ? "Continue login(e.g. with PST)." : "Stop login."),
                            true);
                }

                // canceledByUser was just cleared above, so after a user cancel this block is
                // skipped only because the signal itself reports it is canceled.
                if(FingerprintManager.FINGERPRINT_ERROR_CANCELED == errMsgId
                        && !canceledByUser
                        && cancellationSignal != null
                        && !cancellationSignal.isCanceled())
                {
                    // Canceled without a request from this dialog: retry once after a short delay
                    if (cancelRetryCount == 0)
                    {
                        cancelRetryCount += 1;
                        logMessage("FINGERPRINT_ERROR_CANCELED, wait a bit and retry...");
                        // The retry also requires the fragment to still be resumed when the 500 ms
                        // delay ends.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                logMessage("start authenticate() again after delay");
                                if (isResumed()) {
                                    authenticate();
                                }
                            }
                        }, 500);
                    }
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
            {
                logMessage("FingerprintAuthDialogFragment.intCallback.onAuthenticationHelp() helpString=" + helpString);

                if (!isResumed()) {
                    return;
                }

                // A null help string clears the message view.
                String msg = helpString != null ? helpString.toString() : "";
                showMessage(msg);
                logMessage("Help: " + helpString, true);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
            {
                logMessage("FingerprintAuthDialogFragment.intCallback.onAuthenticationSucceeded()");
                if (!isResumed()) {
                    return;
                }

                // Reports the auth id read from the arguments. Without a callback the success is
                // only logged, and the dialog still closes.
                AuthStateStore callback = getCallback();
                if (callback != null) {
                    callback.onFingerprintAuthSucceeded(getUid());
                } else {
                    getLog().logAlert("FingerprintAuthDialogFragment.onAuthenticationSucceeded ignored since callback is missing");
                }

                logMessage("Succeed", true);
                dismiss();
            }

            @Override
            public void onAuthenticationFailed()
            {
                logMessage("FingerprintAuthDialogFragment.intCallback.onAuthenticationFailed()");
                if (!isResumed()) {
                    return;
                }

                // A failed touch does not end native authentication; it only counts toward the
                // lockout decision and shows a toast.
                failureCount += 1;
                Toast.makeText(getContext(), Strings.getString(R.string.FINGERPRINT_TRY_AGAIN), Toast.LENGTH_SHORT).show();
                logMessage("onAuthenticationFailed", true);
            }
        };

        if(spassFingerprint != null)
        {
            identifyListener = new SpassFingerprint.IdentifyListener()
            {
                // Counts failed SPass identifications in this fragment, so a timeout ends the
                // attempt only once at least one identification has failed.
                private int retryCount = 0;

                @Override
                public void onFinished(int eventStatus)
                {
                    logSamsungMessage("onFinished: " + eventStatus);
                    if (!isResumed()) {
                        logSamsungMessage("SPass auth finished, but dialog is not resumed.");
                        return;
                    }
                    // Success reports and dismisses. User cancel, sensor failure and unlisted
                    // statuses fail and dismiss. Poor quality and a wrong finger show feedback and
                    // retry.
                    String guideText = null;
                    switch (eventStatus)
                    {
                        case SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS:
                            AuthStateStore callback = getCallback();
                            if (callback != null) {
                                callback.onFingerprintAuthSucceeded(getUid());
                            } else {
                                getLog().logAlert("FingerprintAuthDialogFragment.SpassFingerprint.IdentifyListener:SUCCESS ignored since callback is missing");
                            }
                            logSamsungMessage("Succeed with SPass");
                            dismiss();
                            break;
                        case SpassFingerprint.STATUS_USER_CANCELLED:
                            finishWithError("", true, "Auth canceled by users. Continue login(e.g. with PST).");
                            break;
                        default:
                            finishWithError(Strings.getString(R.string.FINGERPRINT_RECOGNITION_FAILED), false, "Auth failed with SPass. Stop login.");
                            break;
                        // Case order does not matter in a Java switch, so default still catches
                        // only the statuses not listed below.
                        case SpassFingerprint.STATUS_QUALITY_FAILED:
                            // The SDK supplies a hint for the poor reading, which is shown in the
                            // dialog before identification restarts.
                            guideText = spassFingerprint.getGuideForPoorQuality();
                            showMessage(guideText);
                            logSamsungMessage("Help from SPass: " + guideText);
                            restartNeeded = true;
                            break;
                        case SpassFingerprint.STATUS_SENSOR_FAILED:
                            finishWithError(Strings.getString(R.string.FINGERPRINT_RECOGNITION_FAILED),
                                    true, "Auth sensor failed with SPass. Continue login(e.g. with PST).");
                            break;
                        case SpassFingerprint.STATUS_TIMEOUT_FAILED:
                            // For example, a timeout before any wrong finger restarts
                            // identification again. After one STATUS_AUTHENTIFICATION_FAILED,
                            // retryCount is 1 and the next timeout fails the attempt.
                            if (retryCount > 0)
                            {
                                authFailed(Strings.getString(R.string.FINGERPRINT_RECOGNITION_FAILED));
                                dismiss();
                                logSamsungMessage("Auth timeout with SPass. Continue login(e.g. with PST).");
                            }
                            else
                            {
                                logSamsungMessage("Auth timeout with SPass");
                                restartNeeded = true;
                            }
                            break;
                        case SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED:
                            Toast.makeText(getContext(), Strings.getString(R.string.FINGERPRINT_TRY_AGAIN), Toast.LENGTH_SHORT).show();
                            logSamsungMessage("Auth failed with SPass");

                            retryCount += 1;
                            restartNeeded = true;
                            break;
                    }

                    logSamsungMessage("SPass auth finished. Restart needed: " + restartNeeded);
                    // restartNeeded is cleared before scheduling, so each outcome triggers at most
                    // one retry.
                    if (restartNeeded)
                    {
                        restartNeeded = false;
                        scheduleRetry();
                    }
                }

                @Override
                public void onReady()
                {
                    logSamsungMessage(" Identification is ready");
                    // A cancel that could not be delivered earlier (see cancelIdentify) is
                    // repeated once identification is ready.
                    if(canceledByUser)
                    {
                        canceledByUser = false;
                        cancelIdentify();
                    }
                }

                @Override
                public void onStarted()
                {
                }

                @Override
                public void onCompleted()
                {
                }

                private void finishWithError(String msg, boolean continueLogin, String logMsg)
                {
                    logSamsungMessage(logMsg);
                    authFailed(msg);
                    dismiss();
                }
            };
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated without a parent because the AlertDialog supplies its own container through
        // setView.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fingerprint_auth, null);
        messageView = view.findViewById(R.id.fingerprint_text);
        String title = null;

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The title is optional; AuthDialogLauncher only sets it when non-empty, and an empty
            // title falls back to the log-in string.
            title = arguments.getString("com.ib.banking.app.fingerprint.dialog.title", null);
        }
        if (StringUtils.isEmpty(title)) {
            title = Strings.getString(R.string.LOG_IN);
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancels both paths because either one may be running, and the flag lets
                        // the cancel error or onReady recognize the user's request.
                        canceledByUser = true;
                        cancelAuthentication();
                        cancelIdentify();
                    }
                })
                .setView(view)
                .create();

        // Back presses and outside taps cannot close the dialog, so it ends only through Cancel or
        // the dismiss calls made on results.
        setCancelable(false);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts authentication 200 ms after each resume; the isResumed check skips the start if
        // the fragment was paused in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    authenticate();
                }
            }
        }, 200);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // A null signal means native authentication never started: there is nothing to cancel,
        // and a pause is no failure, since onResume starts again.
        if (cancellationSignal != null)
        {
            cancelAuthentication();
        }
        // Removes a pending or self-rescheduling SPass start so that no identification begins
        // while paused.
        handler.removeCallbacks(retryRunnable);
        cancelIdentify();
    }

    private void showMessage(String message)
    {
        if(messageView != null)
        {
            messageView.setText(message);
        }
    }

    /**
     * The native sensor is used when permission is granted, hardware is present and a finger is
     * enrolled. Otherwise SPass is used when Samsung hardware has an enrolled finger. Failing
     * both, the dialog fails and closes if permission is granted, and requests the permission if
     * it is not.
     */
    private void authenticate()
    {
        logMessage("FingerprintAuthDialogFragment.authenticate()");
        Context context = getContext();
        boolean samsungHardwareDetected = FingerprintAuthManager.isSamsungFingerprintSupported();
        boolean hasSamsungEnrolledFingerprint = FingerprintAuthManager.hasSamsungEnrolledFingerprint();
        if (FingerprintAuthManager.hasFingerprintPermission(context) && fingerprintManager != null)
        {
            boolean nativeHardwareDetected = FingerprintAuthManager.isNativeHardwareDetected(context, fingerprintManager);
            boolean hasNativeEnrolledFingerprint = FingerprintAuthManager.hasNativeEnrolledFingerprint(context, fingerprintManager);
            if (nativeHardwareDetected && hasNativeEnrolledFingerprint) {
                try {
                    FingerprintManagerCompat.CryptoObject cryptoObject
                            = new FingerprintManagerCompat.CryptoObject((Cipher) null);
                    cancellationSignal = new CancellationSignal();
                    fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, authCallback, null);
                    logMessage("Started", true);
                } catch (Exception e) {
                    getLog().error("Failed!", e);
                    // A failure to start reports AUTH_FAILED but leaves the dialog open.
                    authFailed(Strings.getString(R.string.AUTH_FAILED));
                }
            } else if (samsungHardwareDetected && hasSamsungEnrolledFingerprint) {
                // SPass starts through the same 100 ms retry runnable, which keeps trying while
                // startIdentify throws.
                scheduleRetry();
            } else {
                getLog().logAlert("unable to start authenticate()"
                    + " nativeHardwareDetected=" + nativeHardwareDetected
                    + "; hasNativeEnrolledFingerprint=" + hasNativeEnrolledFingerprint
                    + "; samsungHardwareDetected=" + samsungHardwareDetected
                    + "; hasSamsungEnrolledFingerprint=" + hasSamsungEnrolledFingerprint);
                authFailed("unable to start authenticate");
                dismiss();
            }
        } else if (samsungHardwareDetected && hasSamsungEnrolledFingerprint) {
            scheduleRetry();
        } else {
            // With no permission and no usable Samsung sensor, USE_FINGERPRINT is requested. A
            // grant comes back in onRequestPermissionsResult, which calls authenticate again.
            requestFingerprintPermission();
        }
    }

    private void cancelAuthentication()
    {
        // Without a signal the native path never started, so a cancel here is reported as a
        // recognition failure; the SPass path always takes this branch.
        if (cancellationSignal != null)
        {
            cancellationSignal.cancel();
        }
        else
        {
            getLog().logAlert("FingerprintAuthDialogFragment.cancel() is called, but m_cancellationSignal is null. Authentication was not started. Logging out.");
            authFailed(Strings.getString(R.string.FINGERPRINT_RECOGNITION_FAILED));
        }
    }

    private void requestFingerprintPermission()
    {
        // The toast explains the request only when the system says a rationale should be shown.
        if (shouldShowRequestPermissionRationale(Manifest.permission.USE_FINGERPRINT))
        {
            Toast.makeText(getContext(), Strings.getString(R.string.FINGERPRINT_PERMISSION_NEEDED), Toast.LENGTH_LONG).show();
        }

        requestPermissions(new String[]{Manifest.permission.USE_FINGERPRINT}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            // Code 1 matches the request in requestFingerprintPermission, and a grant restarts
            // authentication from the top.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    authenticate();
                }
                break;

            default:
                // Any other request code is reported as a missing-permission failure.
                authFailed(Strings.getString(R.string.NO_PERMISSION));
                break;
        }
    }

    /**
     * Posts retryRunnable, which calls startIdentify; onPause removes it with removeCallbacks.
     */
    private void scheduleRetry()
    {
        handler.postDelayed(retryRunnable, 100);
    }

    private void logSamsungMessage(String message)
    {
        logMessage("SAMSUNG FINGERPRINT " + message, true);
    }

    private void cancelIdentify()
    {
        if (spassFingerprint != null)
        {
            try
            {
                spassFingerprint.cancelIdentify();
            }
            catch(Exception e)
            {
                // If the cancel throws, the flag is set so that onReady cancels identification
                // once it becomes ready.
                canceledByUser = true;
                logMessage(e.getMessage(), true);
            }
        }
    }

    protected void authFailed(String reason)
    {
        // The third argument is always true here, and the id is the one the launcher stored under
        // the uid key.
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
        return "Fingerprint fragment";
    }
}
