// Stand-in for Play services' SignIn (play-services-base): only its SignInOptionsInternal, which
// gives the sign-in options as a Bundle.
package com.google.android.gms.d;

import android.os.Bundle;

public final class SignIn {

    public static class SignInOptionsInternal {

        private final Bundle options;

        public SignInOptionsInternal(Bundle options) {
            this.options = options;
        }

        public Bundle getSignInOptionsBundle() {
            return options;
        }
    }
}
