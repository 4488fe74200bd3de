/*
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served, and the push service
 * cannot be reached from here). register() makes a registration id of its own for the sender,
 * and getMessageType() reads the type of a received c2dm message, "gcm" unless it says otherwise.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String senderId) {
        String registrationId = "gcm-" + senderId + "-" + UUID.randomUUID();
        Log.v("GoogleCloudMessaging", "Registered sender " + senderId + " as " + registrationId);
        return registrationId;
    }

    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : "gcm";
    }
}
