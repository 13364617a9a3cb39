// Stand-in for Play services' SignInOptions (play-services-base): DEFAULT is the options used when
// none are given.
package com.google.android.gms.d;

public final class SignInOptions {

    public static final SignInOptions DEFAULT = new SignInOptions();

    private SignInOptions() {
    }
}
