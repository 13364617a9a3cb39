// Stand-in for Play services' RecordConsentRequest (play-services-base), made by
// RecordConsentRequestCreator from a parcel.
package com.google.android.gms.d.a;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

public class RecordConsentRequest {

    private final int versionCode;
    private final Account account;
    private final Scope[] scopesToConsent;
    private final String serverClientId;

    RecordConsentRequest(int versionCode, Account account, Scope[] scopesToConsent, String serverClientId) {
        this.versionCode = versionCode;
        this.account = account;
        this.scopesToConsent = scopesToConsent;
        this.serverClientId = serverClientId;
    }
}
