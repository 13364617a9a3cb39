// Stand-in for the transaction interceptor of Play services' Binder base class
// (play-services-basement), the type of BaseStub's unused field globalInterceptor.
package com.google.android.gms.c.b;

public interface TransactionInterceptor {
}
