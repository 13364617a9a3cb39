/*
 * Tests AuthDialogLauncher's dialogs on a plain AppCompatActivity with an in-memory AuthStateStore
 * that reports a last auth time of 42 and records every outcome in events. As the expected events
 * show, the id reported with each outcome is that 42. Three paths are covered: fingerprint through
 * ShadowFingerprintManager, SpassFingerprint swapped in through FingerprintAuthManager's static
 * field, and PIN through the device credential of KeyguardManager. launch starts an authentication
 * and advances the main looper, and sensorCallback reads the shadow's pending callback.
 */
package com.ib.banking.fingerprint;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.ib.fingerprint.AuthStateStore;
import com.ib.fingerprint.FingerprintAuthManager;
import com.samsung.android.sdk.pass.SpassFingerprint;

import ig.betting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AuthDialogsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
    private final FragmentActivity activity = screen.get();
    /**
     * Outcomes are appended in the order they arrive, and each test asserts the whole list at its
     * end.
     */
    private final List<String> events = new ArrayList<>();
    private final AuthStateStore store = new AuthStateStore() {
        @Override public long getLastAuthTime() { return 42; }
        @Override public void onPinAuthSucceeded(long id) { events.add("pin " + id); }
        @Override public void onAuthFailed(String reason, long id, boolean commit) { events.add("failed " + id + " " + reason); }
        @Override public void onFingerprintAuthSucceeded(long id) { events.add("fingerprint " + id); }
    };

    /** Starts the launcher as the hot keys do and lets the dialog start listening. */
    private Dialog launch() {
        new AuthDialogLauncher(activity.getSupportFragmentManager(), store).startAuthentication();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        return ShadowDialog.getLatestDialog();
    }

    /** The callback the sensor reports to; cancelling the signal clears it. */
    private static FingerprintManager.AuthenticationCallback sensorCallback() {
        // Read right after launch, because cancelling clears the field; the test keeps its own
        // reference so that it can still report an error after the cancel.
        return ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
    }

    @Test
    public void fingerprintDialogReportsSuccessRetryAndFailure() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);

        // paused before the sensor starts, then resumed: the dialog goes on and reports no failure
        new AuthDialogLauncher(activity.getSupportFragmentManager(), store).startAuthentication();
        shadowOf(Looper.getMainLooper()).idle();
        // The pause and resume fall after the launch has been posted but before the 500 ms in
        // which the sensor starts listening.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A failed read only shows the try-again toast and keeps the dialog open; the success that
        // follows closes it and records "fingerprint 42".
        sensor.authenticationFails();
        assertEquals(app.getString(R.string.FINGERPRINT_TRY_AGAIN), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        dialog = launch();
        FingerprintManager.AuthenticationCallback callback = sensorCallback();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_CANCELED, "Canceled");
        shadowOf(Looper.getMainLooper()).idle();
        dialog = launch();
        // A lockout error closes the dialog, shows its text as a toast and is recorded as a
        // failure.
        sensorCallback().onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("Too many attempts", ShadowToast.getTextOfLatestToast());
        // Exactly three entries: the earlier pause and resume and the failed read recorded
        // nothing.
        assertEquals(asList("fingerprint 42", "failed 42 Canceled", "failed 42 Too many attempts"), events);
    }

    @Test
    public void samsungUserCancelReportsOneFailure() {
        final SpassFingerprint.IdentifyListener[] listener = new SpassFingerprint.IdentifyListener[1];
        // The static field is replaced by a subclass whose startIdentify keeps the listener, and
        // it is reset to null in finally so that later tests do not see it.
        FingerprintAuthManager.spassFingerprint = new SpassFingerprint(app) {
            @Override public boolean hasRegisteredFinger() { return true; }
            @Override public void startIdentify(IdentifyListener identifyListener) { listener[0] = identifyListener; }
            @Override public void cancelIdentify() { }
        };
        try {
            launch();
            listener[0].onFinished(SpassFingerprint.STATUS_USER_CANCELLED);
            // A user cancel is recorded once, with an empty reason, hence the trailing space.
            assertEquals(asList("failed 42 "), events);
        } finally {
            FingerprintAuthManager.spassFingerprint = null;
        }
    }

    @Test
    public void pinDialogConfirmsDeviceCredentialOrReportsNotAvailable() {
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        // The keyguard is made secure, and an activity with a matching intent filter is registered
        // in the confirm intent's package, so that the confirm-credential intent resolves.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        Intent confirm = keyguard.createConfirmDeviceCredentialIntent("", "");
        ComponentName settings = new ComponentName(confirm.getPackage(), "ConfirmCredential");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(confirm.getAction());
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);

        ShadowActivity host = shadowOf(activity);
        // RESULT_OK is recorded as "pin 42" and RESULT_CANCELED as a failure with AUTH_FAILED;
        // after the keyguard is made insecure, a launch reports AUTHENTICATION_NOT_AVAILABLE.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            launch();
            Intent prompt = host.getNextStartedActivityForResult().intent;
            assertEquals(confirm.getAction(), prompt.getAction());
            host.receiveResult(prompt, result, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(keyguard).setIsKeyguardSecure(false);
        launch();
        assertEquals(asList("pin 42", "failed 42 " + app.getString(R.string.AUTH_FAILED),
                "failed 42 " + app.getString(R.string.AUTHENTICATION_NOT_AVAILABLE)), events);
    }
}
