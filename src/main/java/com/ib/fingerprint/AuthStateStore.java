/*
 * Callback contract that receives authentication outcomes and supplies the last authentication
 * time.
 */
package com.ib.fingerprint;

public interface AuthStateStore {

    long getLastAuthTime();

    void onPinAuthSucceeded(long authId);

    void onAuthFailed(final String reason, final long authId, final boolean commit);

    void onFingerprintAuthSucceeded(long authId);
}
