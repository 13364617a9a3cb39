package com.ib.fingerprint;

public interface AuthStateStore {

    long getLastAuthTime();

    void setLastAuthTime(long l);

    void storeLong(final String key, final long value, final boolean commit);

    void setFailureTime(long failureTimeMs);
}
