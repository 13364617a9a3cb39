package com.google.android.gms.d;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.a;
import com.google.android.gms.d.a.j;

/**
 * Builds j with the flag set to false. Options must be a non-null a_2.a.
 */
final class e extends a.a_2 {
  @Override
  public final a.f a(Context context, Looper looper, com.google.android.gms.common.internal.e settings, Object options,
      com.google.android.gms.common.api.d.a callbacks, com.google.android.gms.common.api.d.b failedListener) {
    a_2.a apiOptions = (a_2.a)options;
    return 
      new j(context, looper, false, settings, apiOptions.a(), callbacks, failedListener);
  }
}
