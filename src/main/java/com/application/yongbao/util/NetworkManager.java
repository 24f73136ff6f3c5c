/*
 * Runs each request on a new thread that blocks in connect, then posts the ApiResult to the main
 * looper, where the callback returned at that moment by CustomCallBack.getNetworkCallback()
 * receives it. connect turns every outcome into a code: the HTTP status, or one of ConstantValue's
 * codes when the request throws. It adds the elapsed time and the body, parsed as JSON when
 * possible. Results can reach the callback in any order, since each request has its own thread.
 */
package com.application.yongbao.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.application.yongbao.BuildConfig;
import com.application.yongbao.object.ApiResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each request on its own thread and hands the ApiResult to the network callback on the
 * main thread. Redirects are not followed, so 301 and 302 reach ApiManager.
 */
public class NetworkManager {

    /**
     * Sent as the ConstantValue.APP_NAME header on every request; it joins the platform constant,
     * the app constant and the version name with dashes.
     */
    public static final String APP_NAME_VALUE =
            ConstantValue.ANDROID + "-" + ConstantValue.APP_JB + "-" + BuildConfig.VERSION_NAME;

    private final CustomCallBack mCustomCallBack;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public NetworkManager(CustomCallBack customCallBack) {
        mCustomCallBack = customCallBack;
    }

    public void getRestful(String apiName, URL url) {
        request(apiName, url, ConstantValue.GET, null, null);
    }

    public void postRestfulWithDataHeader(String apiName, URL url, boolean isRestful, String json, Context context) {
        request(apiName, url, ConstantValue.POST, json, null);
    }

    /**
     * The cookie is ConstantValue.JSESSIONID followed by the session id stored through
     * Utility.setSessionId.
     */
    public void postRestfulWithHeader(String apiName, URL url, Context context) {
        request(apiName, url, ConstantValue.POST, null, ConstantValue.JSESSIONID + Utility.getSessionId(context));
    }

    private void request(final String apiName, final URL url, final String method, final String json, final String cookie) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread, so the blocking connect and read never hold up the UI;
                // the result reaches the UI only through mMainHandler.
                final ApiResult apiResult = connect(apiName, url, method, json, cookie);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCustomCallBack.getNetworkCallback().onNetworkResult(apiResult);
                    }
                });
            }
        }).start();
    }

    private ApiResult connect(String apiName, URL url, String method, String json, String cookie) {
        // Timing starts before the connection opens, so the response time covers connecting,
        // writing, reading and any failure up to the catch.
        long startTime = System.currentTimeMillis();
        int code;
        JSONObject jsonObject = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(ConstantValue.API_TIMEOUT_MILLIS);
            connection.setReadTimeout(ConstantValue.API_TIMEOUT_MILLIS);
            connection.setRequestMethod(method);
            connection.setRequestProperty(ConstantValue.APP_NAME, APP_NAME_VALUE);
            connection.setRequestProperty(ConstantValue.VERSION, BuildConfig.VERSION_NAME);
            if (cookie != null) {
                connection.setRequestProperty(ConstantValue.COOKIE, cookie);
            }
            // A body is written only when json is given, and only then does the request carry
            // Content-Type ConstantValue.APP_JSON; getRestful and postRestfulWithHeader send none.
            if (json != null) {
                connection.setRequestProperty(ConstantValue.CONTENT_TYPE, ConstantValue.APP_JSON);
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(json.getBytes(StandardCharsets.UTF_8));
                outputStream.close();
            }
            code = connection.getResponseCode();
            // Statuses of 400 and above put their body in the error stream, which may be null and
            // then leaves jsonObject null. Because redirects stay off, 301 and 302 are read from
            // the normal stream.
            InputStream inputStream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (inputStream != null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = inputStream.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
                inputStream.close();
                try {
                    // A body that is not a JSON object, an empty body included, yields null rather
                    // than a failure.
                    jsonObject = new JSONObject(body.toString("UTF-8"));
                } catch (JSONException e) {
                    jsonObject = null;
                }
            }
            connection.disconnect();
        } catch (ConnectException e) {
            code = ConstantValue.CONNECT_CODE;
        } catch (SocketTimeoutException e) {
            code = ConstantValue.SOCKET_TIMEOUT_CODE;
        } catch (SocketException e) {
            code = ConstantValue.SOCKET_CODE;
        } catch (UnknownHostException e) {
            code = ConstantValue.UNKNOWN_HOST_CODE;
        } catch (Exception e) {
            code = ConstantValue.EXCEPTION_CODE;
        }
        String responseTime = String.valueOf(System.currentTimeMillis() - startTime);
        return new ApiResult(apiName, code, url.toString(), responseTime, jsonObject);
    }
}
