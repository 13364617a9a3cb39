// Stand-in for the obfuscated Play-services Api type (play-services-basement): a_2 builds the
// client (f) of an API from its context, looper, settings, options and listeners.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

public final class a {

    public interface f {
    }

    public abstract static class a_2<T extends f, O> {
        public abstract T a(Context context, Looper looper, com.google.android.gms.common.internal.e settings, O options,
                d.a callbacks, d.b failedListener);
    }
}
