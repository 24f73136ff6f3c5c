/*
 * Keeps a repeating keep-session request going on the main thread for as long as the service
 * lives. Binding starts the chain once; the runnable calls ApiManager.keepSession and reposts
 * itself, and destroying the service cancels it.
 */
package com.application.yongbao.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Keeps the site's session alive while the activity is bound: keepSession() asks the API server
 * now and again every KEEP_SESSION_INTERVAL until the service is destroyed.
 */
public class KeepSessionService extends Service {

    /**
     * Five minutes, 300000 ms, between the runnable's calls.
     */
    private static final long KEEP_SESSION_INTERVAL = 5 * 60 * 1000;

    private final IBinder mBinder = new KeepSessionBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ApiManager mApiManager;
    public boolean isKeepSession;

    /**
     * Calls the API first and then reposts itself, so each run schedules exactly the next one;
     * mApiManager must already exist, which onCreate ensures before any bind.
     */
    private final Runnable mKeepSessionRunnable = new Runnable() {
        @Override
        public void run() {
            mApiManager.keepSession();
            mHandler.postDelayed(this, KEEP_SESSION_INTERVAL);
        }
    };

    public class KeepSessionBinder extends Binder {
        public KeepSessionService getService() {
            return KeepSessionService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApiManager = new ApiManager(this, new CustomCallBack());
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (!isKeepSession) {
            keepSession();
        }
        return mBinder;
    }

    /**
     * Removing pending posts before running keeps a single chain: a second call restarts the
     * five-minute count instead of adding a parallel chain.
     */
    public void keepSession() {
        isKeepSession = true;
        mHandler.removeCallbacks(mKeepSessionRunnable);
        mKeepSessionRunnable.run();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isKeepSession = false;
        mHandler.removeCallbacks(mKeepSessionRunnable);
    }
}
