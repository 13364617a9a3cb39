// Stand-in for the obfuscated Play-services check-server-auth result (play-services-base), made
// by e from a parcel.
package com.google.android.gms.d.a;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public class d {

    private final int versionCode;
    private final boolean required;
    private final List<Scope> scopes;

    d(int versionCode, boolean required, List<Scope> scopes) {
        this.versionCode = versionCode;
        this.required = required;
        this.scopes = scopes;
    }
}
