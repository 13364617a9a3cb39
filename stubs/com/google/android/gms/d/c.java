// Stand-in for the obfuscated Play-services sign-in options (play-services-base): a is the
// default options, used when none are given.
package com.google.android.gms.d;

public final class c {

    public static final c a = new c();

    private c() {
    }
}
