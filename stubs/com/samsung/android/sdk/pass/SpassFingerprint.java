// Stand-in for Samsung Pass's SpassFingerprint (Samsung Pass SDK), as on a device without Samsung
// Pass: the sensor cannot be reached, so every call fails with IllegalStateException.
package com.samsung.android.sdk.pass;

import android.content.Context;

/**
 * The constructor ignores its context, and no IdentifyListener callback ever runs, because
 * startIdentify throws before it uses the listener, so none of the status codes is ever delivered.
 */
public class SpassFingerprint {

    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_TIMEOUT_FAILED = 1;
    public static final int STATUS_SENSOR_FAILED = 2;
    public static final int STATUS_USER_CANCELLED = 3;
    public static final int STATUS_QUALITY_FAILED = 4;
    public static final int STATUS_AUTHENTIFICATION_FAILED = 5;

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        throw unavailable();
    }

    public void startIdentify(IdentifyListener listener) {
        throw unavailable();
    }

    public void cancelIdentify() {
        throw unavailable();
    }

    public String getGuideForPoorQuality() {
        throw unavailable();
    }

    private static IllegalStateException unavailable() {
        return new IllegalStateException("Samsung Pass is not available on this device");
    }
}
