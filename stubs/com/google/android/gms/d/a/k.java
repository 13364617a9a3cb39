// Stand-in for the obfuscated Play-services sign-in request (play-services-base), made by l from a
// parcel.
package com.google.android.gms.d.a;

import com.google.android.gms.common.internal.z;

public class k {

    private final int versionCode;
    private final z request;

    k(int versionCode, z request) {
        this.versionCode = versionCode;
        this.request = request;
    }
}
