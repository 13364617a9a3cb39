// Stand-in for Play services' SignInRequest (play-services-base), made by
// SignInRequestCreator from a parcel.
package com.google.android.gms.d.a;

import com.google.android.gms.common.internal.ResolveAccountRequest;

public class SignInRequest {

    private final int versionCode;
    private final ResolveAccountRequest resolveAccountRequest;

    SignInRequest(int versionCode, ResolveAccountRequest resolveAccountRequest) {
        this.versionCode = versionCode;
        this.resolveAccountRequest = resolveAccountRequest;
    }
}
