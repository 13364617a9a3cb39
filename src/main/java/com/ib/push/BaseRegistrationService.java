/*
 * Gets a Firebase Instance ID token for a sender id without blocking the caller.
 * requestRegistration starts a worker thread named push-registration that asks for the token with
 * scope FCM. On success it reports the token through RegistrationCallback.onRegistered; on failure
 * it hands the exception to the subclass. Both outcomes run on that worker thread, not on the
 * caller's.
 */
package com.ib.push;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

/**
 * Requests a push registration id (token) for a sender id.
 */
public abstract class BaseRegistrationService {

    /**
     * Receives the IOException or RuntimeException of a failed token request on the worker thread;
     * onRegistered is never called in that case.
     */
    protected abstract void handleRegistrationFailure(String senderId, Throwable exceptionInfo, RegistrationCallback callback);

    /**
     * Fetches the token for senderId on a background thread, because the request blocks, and
     * reports it to the callback as fresh (fromInstid true) or hands the failure to
     * handleRegistrationFailure.
     */
    protected void requestRegistration(final String senderId, final RegistrationCallback callback, PushSettings settings) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token;
                try {
                    token = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
                } catch (IOException | RuntimeException e) {
                    handleRegistrationFailure(senderId, e, callback);
                    return;
                }
                callback.onRegistered(senderId, token, true);
            }
        }, "push-registration").start();
    }
}
