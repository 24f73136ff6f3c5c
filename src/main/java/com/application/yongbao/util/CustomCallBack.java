/*
 * Holds two listener slots that link the network layer to the screen that started a request.
 * ApiManager registers itself as the NetworkCallback to receive raw results, and reads the
 * ApiCallback on every result and does nothing when it is null, so removeApiCallback silences all
 * later reports.
 */
package com.application.yongbao.util;

import com.application.yongbao.object.ApiResult;

public class CustomCallBack {

    private NetworkCallback networkCallback;
    private ApiCallback apiCallback;

    public interface NetworkCallback {
        void onNetworkResult(ApiResult apiResult);
    }

    public NetworkCallback getNetworkCallback() {
        return networkCallback;
    }

    public void setNetworkCallback(NetworkCallback callback) {
        this.networkCallback = callback;
    }

    public interface ApiCallback {
        void onApiResult(boolean success, String apiName, String code);
    }

    public ApiCallback getApiCallback() {
        return apiCallback;
    }

    public void setApiCallback(ApiCallback callback) {
        this.apiCallback = callback;
    }

    public void removeApiCallback() {
        this.apiCallback = null;
    }

}
