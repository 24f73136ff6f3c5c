package com.application.yongbao;

import android.app.Application;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Application entry point; at startup it hands the push token task to a RegistrationIdListener.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new RegistrationIdListener(this));
    }
}
