/*
 * Turns internal sign-in options into a SignInClientImpl built with requireSignIn false. Of the
 * options it passes on only their bundle, together with the context, looper, settings and both
 * callbacks.
 */
package com.google.android.gms.d;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.d.a.SignInClientImpl;

/**
 * Builds SignInClientImpl with requireSignIn set to false. Options must be a non-null
 * SignIn.SignInOptionsInternal.
 */
final class InternalSignInClientBuilder extends Api.AbstractClientBuilder {
  @Override
  public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options,
      GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
    // A null options object throws NullPointerException at getSignInOptionsBundle, and any other
    // type throws ClassCastException at this cast.
    SignIn.SignInOptionsInternal apiOptions = (SignIn.SignInOptionsInternal)options;
    return 
      new SignInClientImpl(context, looper, false, settings, apiOptions.getSignInOptionsBundle(), callbacks,
          failedListener);
  }
}
