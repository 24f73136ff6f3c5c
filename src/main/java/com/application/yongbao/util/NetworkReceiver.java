/*
 * Watches connectivity broadcasts and keeps one flag. A loss shows the network-lost text on the
 * activity, and the first connected broadcast after a loss reloads the home page.
 */
package com.application.yongbao.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.application.yongbao.MainActivity;
import com.application.yongbao.R;

/**
 * Tells the activity when the connection is lost, and reloads its home page when the connection
 * comes back after a loss.
 */
public class NetworkReceiver extends BroadcastReceiver {

    private final MainActivity mActivity;
    private boolean isLost;

    public NetworkReceiver(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing active network counts as lost, the same as one that is not connected.
        if (networkInfo == null || !networkInfo.isConnected()) {
            isLost = true;
            mActivity.mLoadingText.setText(R.string.network_lost);
        } else if (isLost) {
            isLost = false;
            mActivity.reloadWebView("home");
        }
    }
}
