package com.application.yongbao;

import android.app.Application;

/**
 * Application entry point; startup adds nothing beyond the platform default.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
