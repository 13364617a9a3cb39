// Stand-in for the obfuscated Play-services sign-in request (play-services-base), made by l from a
// parcel.
package com.google.android.gms.d.a;

import com.google.android.gms.common.internal.ResolveAccountRequest;

public class k {

    private final int versionCode;
    private final ResolveAccountRequest request;

    k(int versionCode, ResolveAccountRequest request) {
        this.versionCode = versionCode;
        this.request = request;
    }
}
