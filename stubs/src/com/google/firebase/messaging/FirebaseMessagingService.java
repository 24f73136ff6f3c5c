/*
 * Stand-in for Firebase Cloud Messaging's service: push messages come only from Google's push
 * servers through Play services on a device, which this host lacks, so no message ever arrives.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
