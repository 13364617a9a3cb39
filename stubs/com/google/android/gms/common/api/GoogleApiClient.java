// Stand-in for Play services' GoogleApiClient (play-services-base): only its listener types, the
// connection callbacks and the connection-failed listener.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
    }

    public interface OnConnectionFailedListener {
    }
}
