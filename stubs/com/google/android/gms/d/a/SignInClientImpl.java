// Stand-in for Play services' SignInClientImpl (play-services-base), the sign-in client, built by
// SignInClientBuilder and InternalSignInClientBuilder. Play services are absent here, so the client
// has nothing to connect to.
package com.google.android.gms.d.a;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.d.SignInOptions;

public class SignInClientImpl implements Api.Client {

    public SignInClientImpl(Context context, Looper looper, boolean requireSignIn, ClientSettings settings, SignInOptions options,
            GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
    }

    public SignInClientImpl(Context context, Looper looper, boolean requireSignIn, ClientSettings settings, Bundle options,
            GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
    }
}
