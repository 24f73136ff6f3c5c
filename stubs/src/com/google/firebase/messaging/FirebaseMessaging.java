/*
 * Stand-in for Firebase Cloud Messaging's token source: a real token comes only from Google's push
 * servers through Play services on a device. This one makes a token once and completes every
 * token task with it.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        // Already complete; Firebase fetches asynchronously.
        return Tasks.forResult(token);
    }
}
