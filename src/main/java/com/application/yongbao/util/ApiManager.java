/*
 * Builds the app's four network requests and hands them to a NetworkManager, then interprets each
 * result in onNetworkResult, keyed by its apiName, before reporting to the ApiCallback held in the
 * shared CustomCallBack. The constructor registers this object as that CustomCallBack's
 * NetworkCallback. The two flags carry state from request to result: isCreate decides whether a
 * good version response goes on to test the API servers, and isLoginAgain allows exactly one
 * automatic retry of the version call. setHandler must be called before testDomain, which posts to
 * the handler.
 */
package com.application.yongbao.util;

import android.content.Context;
import android.os.Handler;

import com.application.yongbao.BuildConfig;
import com.application.yongbao.object.ApiResult;
import com.application.yongbao.object.UrlInfo;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager implements CustomCallBack.NetworkCallback{

    private final String TAG = getClass().getSimpleName();
    private final String API_URL_PATH = "/app/api";
    private final String GET_APP_VERSION = "/getAppVersion";
    private final String KEEP_SESSION = "/keepSession";
    private final String IP_URL = "https://api.myip.com/";

    private Context mContext;
    private NetworkManager mNetworkManager;
    private CustomCallBack mCustomCallBack;

    private Handler mHandler;
    /**
     * True only while the one retry of the version request is pending; it is cleared once that
     * retry succeeds or its failure has been reported.
     */
    private boolean isLoginAgain = false;
    /**
     * Remembered from the last getVersion call so that a retry passes the same value and a
     * successful response knows whether to start Utility.testApiServer.
     */
    private boolean isCreate = false;

    public ApiManager (Context context, CustomCallBack customCallBack) {
        mContext = context;
        mCustomCallBack = customCallBack;
        // NetworkManager is built with this same CustomCallBack, so its results can reach
        // onNetworkResult through the callback registered here.
        mCustomCallBack.setNetworkCallback(this);
        mNetworkManager = new NetworkManager(mCustomCallBack);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void getVersion(boolean isCreate) {
        this.isCreate = isCreate;

        try {
            boolean isRestful = true;
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("webSiteType", ConstantValue.WEBSITE_TYPE_JB);
            jsonObject.put("deviceType", ConstantValue.DEVICE_TYPE_ANDROID);

            // Uses the build-time API_SERVER_2 instead of the stored server, giving e.g.
            // API_SERVER_2 + "/app/api/getAppVersion".
            URL url = new URL(BuildConfig.API_SERVER_2 + API_URL_PATH + GET_APP_VERSION);
            mNetworkManager.postRestfulWithDataHeader(ConstantValue.API_GET_APP_VERSION, url, isRestful, jsonObject.toString(), mContext);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void testDomain(final String domain) {
        // message 2: domain status check started
        mHandler.sendEmptyMessage(2);
        try {
            String newDomain = domain;
            // An empty domain falls back to the stored API server; a null domain throws on equals.
            if (domain.equals(""))
                newDomain = Utility.getApiServer(mContext);
            URL url = new URL(newDomain);
            mNetworkManager.getRestful(ConstantValue.API_TEST_DOMAIN, url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void keepSession() {
        // The stored server plus "/app/api/keepSession"; nothing is reported if that URL is
        // malformed.
        String sessionURL = Utility.getApiServer(mContext) + API_URL_PATH + KEEP_SESSION;
        try {
            URL url = new URL(sessionURL);
            mNetworkManager.postRestfulWithHeader(ConstantValue.API_KEEP_SESSION, url, mContext);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void getIpInfo() {
        try {
            URL url = new URL(IP_URL);
            mNetworkManager.getRestful(ConstantValue.API_GET_IP_INFO, url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkResult(ApiResult apiResult) {
        CustomCallBack.ApiCallback apiCallback = mCustomCallBack.getApiCallback();

        // With no listener the result is dropped completely, including the version retry and
        // storing the version data.
        if (apiCallback == null) return;

        int code = apiResult.getResponseCode();
        String apiName = apiResult.getApiName();
        String domain = apiResult.getDomain();
        String responseTime = apiResult.getResponseTime();
        JSONObject postObject = apiResult.getJsonObj();

        try {
            if (code == HttpURLConnection.HTTP_OK) {
                if (postObject != null) {
                    if (postObject.has("status")) {
                        String status = postObject.getString("status");

                        if (status.equals("200")) {
                            if (apiName.equals(ConstantValue.API_GET_APP_VERSION)) {
                                // getJSONArray throws when "domains" or "ips" is missing, jumping
                                // to the catch, so no version data is stored and no callback
                                // fires.
                                JsonParser.setVersionData(postObject, postObject.getJSONArray("domains"), postObject.getJSONArray("ips"));
                                // Passes this object, so the domain test results come back through
                                // onNetworkResult.
                                if (isCreate) Utility.testApiServer(this, true);
                                if (isLoginAgain) isLoginAgain = false;
                            }

                            // Any API whose body has status "200" is reported as a success with an
                            // empty code.
                            apiCallback.onApiResult(true, apiName, "");
                        }else {
                            if (apiName.equals(ConstantValue.API_GET_APP_VERSION)) {
                                if (isLoginAgain) {
                                    isLoginAgain = false;
                                    apiCallback.onApiResult(false, apiName, status);
                                }else {// retry once before reporting the failure
                                    // First failure: set the flag and resend once; a second
                                    // failure takes the branch above and reports the server's
                                    // status.
                                    isLoginAgain = true;
                                    getVersion(isCreate);
                                }
                            }else {
                                apiCallback.onApiResult(false, apiName, status);
                            }
                        }
                    }else {
                        // A 200 response whose JSON has no "status" field is treated as a success.
                        apiCallback.onApiResult(true, apiName, "");
                    }
                }else {
                    // A null body only matters for domain tests; other APIs with a null body get
                    // no callback at all.
                    if (apiName.equals(ConstantValue.API_TEST_DOMAIN)) {
                        if (isLoginAgain) {
                            isLoginAgain = false;
                        }
                        Utility.addUrlList(new UrlInfo(domain, responseTime));

                        // Only the first reachable domain triggers a callback (list size becomes
                        // 1); later ones are added to the list without notice.
                        if (Utility.getUrlInfoList().size() == 1)
                            apiCallback.onApiResult(true, apiName, "");
                    }
                }
            } else if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP) {
                // For domain tests a 301 or 302 counts as reachable, handled the same as a 200
                // with no body.
                if (apiName.equals(ConstantValue.API_TEST_DOMAIN)) {
                    if (isLoginAgain) {
                        isLoginAgain = false;
                    }
                    Utility.addUrlList(new UrlInfo(domain, responseTime));

                    if (Utility.getUrlInfoList().size() == 1)
                        apiCallback.onApiResult(true, apiName, "");
                }
            }else {
                // Any other response code: the version call gets one retry, other APIs report the
                // code as a string.
                if (apiName.equals(ConstantValue.API_GET_APP_VERSION)) {
                    if (isLoginAgain) {
                        isLoginAgain = false;
                        apiCallback.onApiResult(false, apiName, String.valueOf(code));
                    }else {// retry once before reporting the failure
                        isLoginAgain = true;
                        getVersion(isCreate);
                    }
                }else if (apiName.equals(ConstantValue.API_KEEP_SESSION)) {

                }else if (apiName.equals(ConstantValue.API_TEST_DOMAIN)) {
                    // Failed domains are recorded with an empty response time, and every failure
                    // is reported, unlike successes where only the first one is.
                    Utility.addFailUrlList(new UrlInfo(domain, ""));

                    apiCallback.onApiResult(false, apiName, String.valueOf(code));
                }else {
                    apiCallback.onApiResult(false, apiName, String.valueOf(code));
                }
            }
        } catch (JSONException e) {
            // A JSON parsing error ends handling with no callback.
            e.printStackTrace();
        }

    }

}
