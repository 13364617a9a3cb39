// Stand-in for the obfuscated Play-services record-consent request (play-services-base), made by
// i from a parcel.
package com.google.android.gms.d.a;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

public class h {

    private final int versionCode;
    private final Account account;
    private final Scope[] scopes;
    private final String serverClientId;

    h(int versionCode, Account account, Scope[] scopes, String serverClientId) {
        this.versionCode = versionCode;
        this.account = account;
        this.scopes = scopes;
        this.serverClientId = serverClientId;
    }
}
