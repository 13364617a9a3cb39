// Stand-in for the obfuscated Play-services sign-in options holder (play-services-base; the
// decompiler renamed class d.a to a_2, which would clash with package d.a): a.a() gives the
// options as a Bundle.
package com.google.android.gms.d;

import android.os.Bundle;

public final class a_2 {

    public static class a {

        private final Bundle options;

        public a(Bundle options) {
            this.options = options;
        }

        public Bundle a() {
            return options;
        }
    }
}
