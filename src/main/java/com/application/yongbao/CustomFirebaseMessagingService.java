/*
 * Receives incoming Firebase push messages and passes each one unchanged to the base service,
 * adding no handling of its own.
 */
package com.application.yongbao;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class CustomFirebaseMessagingService extends FirebaseMessagingService{

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        super.onMessageReceived(message);
    }

}
