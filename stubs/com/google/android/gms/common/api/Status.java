// Stand-in for Play services' Status (play-services-basement) under the obfuscated member names
// that the files under com/google/android/gms use: a = success, e = canceled.
package com.google.android.gms.common.api;

public final class Status {

    public static final Status a = new Status(0);

    public static final Status e = new Status(16);

    private final int statusCode;

    private Status(int statusCode) {
        this.statusCode = statusCode;
    }
}
