package com.ib.push;

/**
 * Requests a push registration id (token) for a sender id.
 */
public abstract class BaseRegistrationService {

    protected abstract void handleRegistrationFailure(String senderId, Throwable exceptionInfo, RegistrationCallback callback);

    protected void requestRegistration(String senderId, RegistrationCallback callback, PushSettings settings) {
        // [H] fetches the token off the main thread and reports it to the callback
        throw new UnsupportedOperationException();
    }
}
