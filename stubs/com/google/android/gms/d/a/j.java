// Stand-in for the obfuscated Play-services sign-in client (play-services-base), built by the
// client builders d and e. Play services are absent here, so the client has nothing to connect to.
package com.google.android.gms.d.a;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.a;
import com.google.android.gms.common.api.d;
import com.google.android.gms.common.internal.e;
import com.google.android.gms.d.c;

public class j implements a.f {

    public j(Context context, Looper looper, boolean requireSignIn, e settings, c options, d.a callbacks, d.b failedListener) {
    }

    public j(Context context, Looper looper, boolean requireSignIn, e settings, Bundle options, d.a callbacks, d.b failedListener) {
    }
}
