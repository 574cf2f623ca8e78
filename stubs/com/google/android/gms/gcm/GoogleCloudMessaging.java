/*
 * Stand-in for the Play-services GCM client (play-services-gcm, which no registry serves): the
 * members the app calls. register() gets a token from the push host stand-in (pushhost.PushHost);
 * getMessageType() reads the type of a received message intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import pushhost.PushHost;

public class GoogleCloudMessaging {
    /** The type of a plain data message. */
    private static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /** Blocking: registers this app for the senders' messages and returns its token. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        return PushHost.register(context, String.join(",", senderIds));
    }

    /** The message_type extra of a received intent; a message without one is a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
