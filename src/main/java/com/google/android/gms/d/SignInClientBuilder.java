/*
 * Creates the sign-in API client for the public entry point. It casts the caller's options,
 * substitutes the shared default when none were given, and builds SignInClientImpl with
 * requireSignIn true and the whole options object.
 */
package com.google.android.gms.d;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.d.a.SignInClientImpl;

/**
 * Builds SignInClientImpl with requireSignIn set to true. Null options fall back to
 * SignInOptions.DEFAULT.
 */
final class SignInClientBuilder extends Api.AbstractClientBuilder {
  @Override
  public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options,
      GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
    // A non-null object of another type throws ClassCastException here; only null takes the
    // default branch.
    SignInOptions clientOptions = (SignInOptions)options;
    if (clientOptions == null)
      clientOptions = SignInOptions.DEFAULT; 
    return new SignInClientImpl(context, looper, true, settings, clientOptions, callbacks, failedListener);
  }
}
