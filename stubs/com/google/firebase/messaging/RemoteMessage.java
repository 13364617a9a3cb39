// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging):
// a message as the messaging service receives it, built from the extras of the delivering intent.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    /** Extra naming the sender. */
    public static final String EXTRA_FROM = "from";

    /** Extra naming the message type. */
    public static final String EXTRA_MESSAGE_TYPE = "message_type";

    private final Bundle bundle;

    /**
     * @param bundle "from", "message_type" and the data payload, one String extra per data key
     */
    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!EXTRA_FROM.equals(key) && !EXTRA_MESSAGE_TYPE.equals(key) && value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public String getMessageType() {
        return bundle.getString(EXTRA_MESSAGE_TYPE);
    }

    public String getFrom() {
        return bundle.getString(EXTRA_FROM);
    }
}
