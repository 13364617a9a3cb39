/*
 * Chooses how a user authenticates: fingerprint, a PIN flow, or a reported failure when neither a
 * fingerprint nor a secure device lock can be used. The static init must run first, because it
 * stores the shared Application and logger that the constructor and every static check use. It
 * also creates the shared SpassFingerprint, but only when the Samsung Pass fingerprint feature is
 * enabled. Capability checks combine native FingerprintManagerCompat results, which are gated on
 * USE_FINGERPRINT permission, with the Samsung SDK, and treat any exception as "not available".
 * Subclasses supply the concrete fingerprint and PIN flows and the failure message; outcomes go to
 * the AuthStateStore.
 */
package com.ib.fingerprint;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import com.ib.util.BaseLogger;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

public abstract class FingerprintAuthManager {

    /**
     * Static and shared by all instances; set only by init, which must therefore run before any
     * constructor or capability check.
     */
    private static Application application;
    private static BaseLogger logger;
    private final FingerprintManagerCompat fingerprintManager;
    private final FragmentManager fragmentManager;
    private final AuthStateStore callback;

    protected FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    protected AuthStateStore getCallback() {
        return callback;
    }

    /**
     * Non-null only when init found the Samsung fingerprint feature enabled;
     * isSamsungFingerprintSupported relies on exactly that.
     */
    public static SpassFingerprint spassFingerprint;

    /**
     * Stores the logger and application and initializes Samsung fingerprint support.
     * @param logger
     * who logs
     */
    public static void init(BaseLogger logger, Application application) {
        FingerprintAuthManager.logger = logger;
        FingerprintAuthManager.application = application;
        // Samsung Fingerprint initialization
        Spass spass = new Spass();
        // SsdkUnsupportedException is swallowed without logging, while any other Throwable is
        // logged; in both cases spassFingerprint stays null and only native fingerprint support
        // remains.
        try {
            spass.initialize(application);
            boolean isFingerprintEnabled = spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
            if(isFingerprintEnabled) {
                logger.log("SAMSUNG FINGERPRINT Fingerprint capable device", true);
                spassFingerprint = new SpassFingerprint(application);
            }
        } catch (SsdkUnsupportedException e) {
            // Samsung SDK is not supported on this device
        } catch (Throwable ex) {
            logger.error("SAMSUNG FINGERPRINT  init error: " + ex, ex);
        }
    }

    public FingerprintAuthManager(FragmentManager fragmentManager, AuthStateStore callback) {
        this.fragmentManager = fragmentManager;
        this.callback = callback;
        // Built from the static application, so init must already have run.
        fingerprintManager = FingerprintManagerCompat.from(application);
    }

    /**
     * hasFingerprintPermission
     *
     * @param context the context
     * @return true if the app has permission USE_FINGERPRINT
     */
    public static boolean hasFingerprintPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context,
                Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    protected abstract void startFingerprintAuth();

    protected abstract void startPinAuth();

    protected abstract String getAuthMessage();

    /**
     * When neither fingerprint nor keyguard authentication is supported, the failure is reported
     * with the subclass message. Otherwise fingerprint is used only if a scanner is present and a
     * finger is enrolled, and the PIN flow is used in every other case. For example, a device with
     * a secure screen lock but no enrolled finger passes the keyguard check, fails
     * canUseFingerprint, and runs startPinAuth.
     */
    public void startAuthentication() {
        logger.debug("FingerprintAuthManager.startAuthentication()");
        if (!isAuthenticationSupported()) {
            // The last authentication time is passed as the auth id, and commit is always true on
            // this path.
            callback.onAuthFailed(getAuthMessage(), callback.getLastAuthTime(), true);
        } else {
            boolean mightSetFingerprintAsAuthenticator = isFingerprintUsable(application, fingerprintManager) && canUseFingerprint();
            if(mightSetFingerprintAsAuthenticator) {
                startFingerprintAuth();
            } else {
                startPinAuth();
            }
        }
    }

    /**
     * canUseFingerprint
     *
     * @return boolean true if a fingerprint is enrolled on the device.
     */
    private boolean canUseFingerprint() {
        if (isFingerprintAvailable(application, fingerprintManager)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * @param appContext
     * @param fingerprintManager
     * @return true if at least one fingerprint is enrolled on the device.
     */
    public static boolean isFingerprintAvailable(Context appContext, FingerprintManagerCompat fingerprintManager) {
        // The native check runs first; the Samsung check is used only when it returns false,
        // including when permission is missing or the native call threw.
        if (hasNativeEnrolledFingerprint(appContext, fingerprintManager)) {
            return true;
        } else {
            return hasSamsungEnrolledFingerprint();
        }
    }

    public static boolean hasSamsungEnrolledFingerprint() {
        try {
            // The null check short-circuits before any SDK call; an exception from the SDK is
            // logged and reported as false.
            return spassFingerprint != null && spassFingerprint.hasRegisteredFinger();
        } catch (Exception ex) {
            logger.errorWithTag("hasSamsungEnrolledFingerprint", "hasSamsungEnrolledFingerprint error: " + ex);
            return false;
        }
    }

    public static boolean hasNativeEnrolledFingerprint(Context appContext, FingerprintManagerCompat fingerprintManager) {
        try {
            // Permission is checked first, so hasEnrolledFingerprints is queried only when
            // USE_FINGERPRINT is granted.
            return hasFingerprintPermission(appContext) && fingerprintManager.hasEnrolledFingerprints();
        } catch (Exception ex) {
            logger.errorWithTag("hasNativeEnrolledFingerprint", "hasNativeEnrolledFingerprint error: " + ex);
            return false;
        }
    }

    /**
     *
     * @param appContext
     * @param fingerprintManager
     * @return true if the device has a native or Samsung fingerprint scanner.
     */
    public static boolean isFingerprintUsable(Context appContext, FingerprintManagerCompat fingerprintManager) {
        if (isNativeHardwareDetected(appContext, fingerprintManager)) {
            return true;
        } else {
            return isSamsungFingerprintSupported();
        }
    }

    /**
     * REQUIRES: android.permission.USE_FINGERPRINT
     * Checks if the fingerprint scanner of the device is supported.
     *
     * @param appContext
     * @param fingerprintManager
     * @return boolean true if fingerprint scanner is supported.
     */
    public static boolean isNativeHardwareDetected(Context appContext, FingerprintManagerCompat fingerprintManager) {
        try {
            // As with enrolment, the hardware is queried only after the permission check passes,
            // and an exception is reported as false.
            return hasFingerprintPermission(appContext) && fingerprintManager.isHardwareDetected();
        } catch (Exception ex) {
            logger.errorWithTag("isNativeHardwareDetected", "isNativeHardwareDetected error: " + ex);
            return false;
        }
    }

    /**
     * Reflects only that init created the SDK object, not that a finger is enrolled.
     */
    public static boolean isSamsungFingerprintSupported() {
        return spassFingerprint != null;
    }

    public static boolean isAuthenticationSupported() {
        return isFingerprintSupported() || isKeyguardAuthAvailable();
    }

    /**
     * Consolidate API level checks and authentication checks. Redundancies remain.
     *
     * @return boolean true if the device is API 21+, has a fingerprint scanner, and the user has
     * enrolled a fingerprint.
     */
    public static boolean isFingerprintSupported() {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(application);
        // A fresh FingerprintManagerCompat is obtained from the stored application on each call.
        // It requires API 21 or later, scanner hardware and an enrolled finger.
        return isFingerprintReady() && isFingerprintAvailable(application, fingerprintManager);
    }

    /**
     * Is screen lock with pin or pattern supported. Calls createConfirmDeviceCredentialIntent on
     * android.app.KeyguardManager and returns true if it yields a non null Intent that resolves to an activity.
     * @return boolean true if the device has hardware screen lock authentication, else false
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isKeyguardAuthAvailable() {
        Context appContext = application;

        KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        boolean ret = false;
        // Below LOLLIPOP this method always returns false, because
        // createConfirmDeviceCredentialIntent exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // isKeyguardSecure is true only when a PIN, pattern or password lock is set.
            if (keyguardManager.isKeyguardSecure()) {
                Intent intent = keyguardManager.createConfirmDeviceCredentialIntent("dummy", "dummy");
                if (intent == null) {
                    logger.logWithTag("createConfirmDeviceCredentialIntent", "createConfirmDeviceCredentialIntent returned null! No PIN/Pattern TST!");
                }

                // The Intent must also resolve to an activity; a null Intent, already logged
                // above, yields false.
                ret = intent != null && intent.resolveActivity(appContext.getPackageManager()) != null;
            }
        }
        return ret;
    }

    /**
     *
     * @return boolean true if the device appears to be on a version of Android that supports fingerprint.
     */
    public static boolean isLollipopOrLater() {
        // Only the API level is checked here, not any hardware.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isFingerprintReady() {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(application);
        // Enrolment is not checked here; a scanner from either source with no enrolled finger
        // still returns true.
        return isLollipopOrLater() && isFingerprintUsable(application, fingerprintManager);
    }

}
