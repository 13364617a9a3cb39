// Stand-in for Play services' CheckServerAuthResult (play-services-base), made by
// CheckServerAuthResultCreator from a parcel.
package com.google.android.gms.d.a;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public class CheckServerAuthResult {

    private final int versionCode;
    private final boolean newAuthCodeRequired;
    private final List<Scope> additionalScopes;

    CheckServerAuthResult(int versionCode, boolean newAuthCodeRequired, List<Scope> additionalScopes) {
        this.versionCode = versionCode;
        this.newAuthCodeRequired = newAuthCodeRequired;
        this.additionalScopes = additionalScopes;
    }
}
