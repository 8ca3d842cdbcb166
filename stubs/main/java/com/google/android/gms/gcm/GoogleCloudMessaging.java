// Stand-in for Play services' push client (play-services-gcm is not served) and its push server:
// the message types a push carries, and registration.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** The push service marks the type in the "message_type" extra; an unmarked push is a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    /** A registration id for this app and the senders; no sender fails as the push service does. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = context.getPackageName() + ":" + String.join(",", senderIds);
        return Integer.toHexString(key.hashCode()) + ":" + android.util.Base64.encodeToString(key.getBytes(), android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
    }
}
