/*
 * Keeps one lazily created instance that registers the app for Firebase push messages through the
 * inherited BaseRegistrationService. registerForGcmService first checks that Google Play services
 * are available. It then either reuses a stored registration id whose stored sender id matches the
 * request, or calls requestRegistration with the app's push settings. Results go to a
 * RegistrationCallback; when the caller passes null, a callback that only logs errors is used.
 * Failures raised by the base class arrive in handleRegistrationFailure.
 */
package com.ib.banking.gcm;

import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ib.banking.app.BankingApp;
import com.ib.banking.logging.Logger;
import com.ib.push.BaseRegistrationService;
import com.ib.push.RegistrationCallback;

/**
 * Registration service for gcm push notifications
 *
 */

public class GcmRegistrationService extends BaseRegistrationService {

    private static GcmRegistrationService instance;

    /**
     * The instance is created on the first call and the same one is returned afterwards.
     */
    public static GcmRegistrationService getInstance() {
        if (instance == null) {
            instance = new GcmRegistrationService();
        }
        return instance;
    }

    @Override
    protected void handleRegistrationFailure(String senderId, Throwable exceptionInfo, RegistrationCallback callback){
        Logger.logError("GcmRegistrationService:Firebase registration failed", exceptionInfo);
        if(callback != null) {
            callback.onRegistrationError(senderId, (exceptionInfo != null) ? exceptionInfo.getMessage() : "Exception info unavailable");
        }
        else{
            Logger.logWarn("GcmRegistrationService:processException: no processor to notify error of registration for senderId=" + senderId);
        }
    }

    /**
     * Registers for push messages with the given sender id.
     * A stored registrationId is reused when the stored senderId matches,
     * otherwise a new registration is requested.
     *
     * @param senderId - senderId obtained from Google
     * @param callback - receives the result; a logging callback is used when null
     */

    public void registerForGcmService(String senderId, RegistrationCallback callback) {

        if(Logger.isLoggingEnabled()) {
            Logger.logDebug("GcmRegistrationService.registerForGcmService: senderId=" + senderId);
        }

        // The substitute callback stores nothing: both stored getters return null. Its reuse check
        // therefore never matches, and a new registration is always requested when Play services
        // are available.
        if(callback == null){
            callback = new RegistrationCallback() {
                @Override
                public void onRegistered(String senderId, String registrationId, boolean fromInstid) {
                }

                @Override
                public void onRegistrationError(String senderId, String errorMsg) {
                    Logger.logError(errorMsg);
                }

                @Override
                public String getStoredSenderId() {
                    return null;
                }

                @Override
                public String getStoredRegistrationId() {
                    return null;
                }

                @Override
                public String toString() { return "GcmRegistrationService.registerForGcmService"; }
            };
        }

        try {
            // isGooglePlayServicesAvailable returns a ConnectionResult code. Any value other than
            // SUCCESS is turned into readable text by getErrorString and reported as an error.
            int playServicesStatus = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(BankingApp.getInstance());

            if (playServicesStatus == ConnectionResult.SUCCESS) {
                String storedRegistrationId = callback.getStoredRegistrationId();
                String storedSenderId = callback.getStoredSenderId();

                Logger.logDebug(
                        "GcmRegistrationService.registerForGcmService " +
                                "Stored registrationId=" + storedRegistrationId + "; Stored senderId=" + storedSenderId);

                // Suppose a stored id is present and the stored sender equals senderId. The
                // callback then gets the stored id with fromInstid false, and no request is made.
                // An empty stored id or a different sender leads to requestRegistration.
                if (!TextUtils.isEmpty(storedRegistrationId) && TextUtils.equals(senderId, storedSenderId)) {
                    callback.onRegistered(senderId, storedRegistrationId, false);
                }
                else {

                    requestRegistration(senderId, callback, BankingApp.getInstance().getPushSettings());

                }
            }
            else {
                String message = String.format("GcmRegistrationService: Google Messaging is not available: %s", GoogleApiAvailability.getInstance().getErrorString(playServicesStatus));
                Logger.logError(message);
                callback.onRegistrationError(senderId, message);
            }
        }
        catch (RuntimeException ex){

            // Only RuntimeExceptions are caught here. ex.getMessage() may be null, and it is
            // passed to the callback unchanged.
            Logger.logError(ex.getMessage(), ex);
            callback.onRegistrationError(senderId, ex.getMessage());
        }
    }

}
