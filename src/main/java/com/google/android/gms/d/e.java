package com.google.android.gms.d;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.d.a.j;

/**
 * Builds j with the flag set to false. Options must be a non-null a_2.a.
 */
final class e extends Api.AbstractClientBuilder {
  @Override
  public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options,
      GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
    a_2.a apiOptions = (a_2.a)options;
    return 
      new j(context, looper, false, settings, apiOptions.a(), callbacks, failedListener);
  }
}
