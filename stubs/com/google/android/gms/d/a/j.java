// Stand-in for the obfuscated Play-services sign-in client (play-services-base), built by the
// client builders d and e. It keeps what it is built with; nothing here connects anywhere.
package com.google.android.gms.d.a;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.a;
import com.google.android.gms.common.api.d;
import com.google.android.gms.common.internal.e;
import com.google.android.gms.d.c;

public class j implements a.f {

    private final Context context;
    private final Looper looper;
    private final boolean requireSignIn;
    private final e settings;
    private final Object options;
    private final d.a callbacks;
    private final d.b failedListener;

    public j(Context context, Looper looper, boolean requireSignIn, e settings, c options, d.a callbacks, d.b failedListener) {
        this(context, looper, requireSignIn, settings, (Object) options, callbacks, failedListener);
    }

    public j(Context context, Looper looper, boolean requireSignIn, e settings, Bundle options, d.a callbacks, d.b failedListener) {
        this(context, looper, requireSignIn, settings, (Object) options, callbacks, failedListener);
    }

    private j(Context context, Looper looper, boolean requireSignIn, e settings, Object options, d.a callbacks, d.b failedListener) {
        this.context = context;
        this.looper = looper;
        this.requireSignIn = requireSignIn;
        this.settings = settings;
        this.options = options;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }
}
