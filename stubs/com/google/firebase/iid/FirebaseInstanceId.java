// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid): hands out the
// push token of this app installation for a sender. A token is generated once per sender and scope
// and kept in the app's private storage, so later requests get the same one; a new token is also
// delivered to the app's messaging service (FirebaseMessagingService.ACTION_NEW_TOKEN), as on a
// device. A null sender stands for the app's own project. The real library learns the application
// from a content provider merged into the manifest; this stand-in asks the process for it.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        try {
            return new FirebaseInstanceId((Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application in this process", e);
        }
    }

    /** Blocks until the token is known; throws IOException when it cannot be kept. */
    public String getToken(String senderId, String scope) throws IOException {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences store = context.getSharedPreferences("firebase.iid", Context.MODE_PRIVATE);
            String key = scope + "|" + senderId;
            String token = store.getString(key, null);
            if (token == null) {
                byte[] bytes = new byte[48];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                if (!store.edit().putString(key, token).commit()) {
                    throw new IOException("token could not be stored");
                }
                Intent events = new Intent(FirebaseMessagingService.ACTION_MESSAGE).setPackage(context.getPackageName());
                for (ResolveInfo service : context.getPackageManager().queryIntentServices(events, 0)) {
                    context.startService(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                            .setClassName(context, service.serviceInfo.name)
                            .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
                }
            }
            return token;
        }
    }
}
