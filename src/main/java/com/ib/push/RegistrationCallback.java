/*
 * Callback contract for push registration: one method per outcome, plus getters for the sender id
 * and registration id stored earlier.
 */
package com.ib.push;

/**
 * Receives the result of a push registration and supplies the ids stored by an earlier one.
 */
public interface RegistrationCallback {

    void onRegistered(String senderId, String registrationId, boolean fromInstid);

    void onRegistrationError(String senderId, String errorMsg);

    String getStoredSenderId();

    String getStoredRegistrationId();
}
