package com.google.android.gms.d;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.d.a.j;

/**
 * Builds j with the flag set to true. Null options fall back to c.a.
 */
final class d extends Api.AbstractClientBuilder {
  @Override
  public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options,
      GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
    c clientOptions = (c)options;
    if (clientOptions == null)
      clientOptions = c.a; 
    return new j(context, looper, true, settings, clientOptions, callbacks, failedListener);
  }
}
