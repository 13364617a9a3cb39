package com.google.android.gms.d;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.a;
import com.google.android.gms.d.a.j;

/**
 * Builds j with the flag set to true. Null options fall back to c.a.
 */
final class d extends a.a_2 {
  @Override
  public final a.f a(Context context, Looper looper, com.google.android.gms.common.internal.e settings, Object options,
      com.google.android.gms.common.api.d.a callbacks, com.google.android.gms.common.api.d.b failedListener) {
    c clientOptions = (c)options;
    if (clientOptions == null)
      clientOptions = c.a; 
    return new j(context, looper, true, settings, clientOptions, callbacks, failedListener);
  }
}
