/*
 * Feeds ApiResult values straight into ApiManager.onNetworkResult and records each report as
 * "success apiName code" to check its retry and domain-list rules. NetworkManager is run against
 * the ApiServer stub and raw sockets to see which code each kind of failure yields, and
 * Utility.isNeedUpdate is checked with several versions. setUp clears the static URL lists in
 * Utility, since they persist across tests.
 */
package com.application.yongbao.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.application.yongbao.BuildConfig;
import com.application.yongbao.object.ApiResult;
import com.application.yongbao.object.UrlInfo;
import com.application.yongbao.object.VersionInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/** ApiManager's rules, NetworkManager's results and the update rule. */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> reports = new ArrayList<>();
    private final List<ApiResult> results = new ArrayList<>();
    private ApiManager apiManager;

    @Before
    public void setUp() {
        CustomCallBack callBack = new CustomCallBack();
        // A successful test_domain report carries an empty code, which the expected strings show
        // as a trailing space.
        callBack.setApiCallback((success, apiName, code) -> reports.add(success + " " + apiName + " " + code));
        apiManager = new ApiManager(context, callBack);
        // The handler is bound to the main looper, so posted work runs when a test idles it.
        apiManager.setHandler(new Handler(Looper.getMainLooper()));
        Utility.getUrlInfoList().clear();
        Utility.getFailUrlInfoList().clear();
    }

    private static ApiResult result(String apiName, int code, String domain, String body) throws Exception {
        // A null body gives a result with no JSON object.
        return new ApiResult(apiName, code, domain, "5", body == null ? null : new JSONObject(body));
    }

    private static List<String> urls(List<UrlInfo> list) {
        List<String> urls = new ArrayList<>();
        for (UrlInfo info : list) urls.add(info.getUrl());
        return urls;
    }

    @Test
    public void versionCheckIsRetriedOnceBeforeItsFailureIsReported() throws Exception {
        // The first version-check failure is retried silently; only the second is reported, with
        // its 500 code.
        apiManager.onNetworkResult(result(ConstantValue.API_GET_APP_VERSION, 500, "", null));
        assertEquals(Collections.emptyList(), reports);
        apiManager.onNetworkResult(result(ConstantValue.API_GET_APP_VERSION, 500, "", null));
        assertEquals(Arrays.asList("false get_app_version 500"), reports);

        // A 200 whose JSON status is "403" also counts as a failure, is retried once, and is
        // reported with 403 from the body.
        apiManager.onNetworkResult(result(ConstantValue.API_GET_APP_VERSION, 200, "", "{\"status\":\"403\"}"));
        apiManager.onNetworkResult(result(ConstantValue.API_GET_APP_VERSION, 200, "", "{\"status\":\"403\"}"));
        assertEquals(Arrays.asList("false get_app_version 500", "false get_app_version 403"), reports);
    }

    @Test
    public void reachableDomainsAreListedAndReportedOnceAndFailingOnesRecorded() throws Exception {
        // Codes 302, 301 and 200 all mark a domain reachable and are listed in arrival order, but
        // only the first success is reported.
        apiManager.onNetworkResult(result(ConstantValue.API_TEST_DOMAIN, 302, "https://a.example", null));
        apiManager.onNetworkResult(result(ConstantValue.API_TEST_DOMAIN, 301, "https://b.example", null));
        apiManager.onNetworkResult(result(ConstantValue.API_TEST_DOMAIN, 200, "https://c.example", null));
        // A CONNECT_CODE result goes to the fail list and is reported as a failure with that code.
        apiManager.onNetworkResult(result(ConstantValue.API_TEST_DOMAIN, ConstantValue.CONNECT_CODE, "https://d.example", null));

        assertEquals(Arrays.asList("https://a.example", "https://b.example", "https://c.example"), urls(Utility.getUrlInfoList()));
        assertEquals(Arrays.asList("https://d.example"), urls(Utility.getFailUrlInfoList()));
        assertEquals(Arrays.asList("true test_domain ", "false test_domain 996"), reports);
    }

    private interface Request {
        void send() throws Exception;
    }

    /**
     * Clears earlier results, sends, then polls up to 10 s, sleeping 20 ms and idling the main
     * looper, because the result arrives asynchronously; get(0) throws if none came.
     */
    private ApiResult send(Request request) throws Exception {
        results.clear();
        request.send();
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return results.get(0);
    }

    @Test
    public void networkManagerReturnsCodesAndJsonBodies() throws Exception {
        CustomCallBack callBack = new CustomCallBack();
        callBack.setNetworkCallback(results::add);
        NetworkManager network = new NetworkManager(callBack);
        HttpServer server = ApiServer.start(0, ApiServer.load("stubs/server/site.properties"));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // silent is never accepted, so a connection opens but no reply ever comes; closing is
        // served below by accepting and closing at once.
        try (ServerSocket silent = new ServerSocket(0); ServerSocket closing = new ServerSocket(0)) {
            URL version = new URL(base + "/app/api/getAppVersion");
            ApiResult json = send(() -> network.postRestfulWithDataHeader(ConstantValue.API_GET_APP_VERSION, version, true,
                    "{\"webSiteType\":\"18\",\"deviceType\":\"2\"}", context));
            assertEquals(200, json.getResponseCode());
            assertEquals("1.16", json.getJsonObj().getString("version"));
            // The domain returned is the full request URL, not only the host.
            assertEquals(base + "/app/api/getAppVersion", json.getDomain());
            ApiResult page = send(() -> network.getRestful(ConstantValue.API_TEST_DOMAIN, new URL(base)));
            assertEquals(200, page.getResponseCode());
            // A body that is not JSON leaves getJsonObj null while the code is still 200.
            assertNull(page.getJsonObj());
            // The session id is stored first so postRestfulWithHeader has one to send.
            Utility.setSessionId(context, "S1");
            ApiResult session = send(() -> network.postRestfulWithHeader(ConstantValue.API_KEEP_SESSION, new URL(base + "/app/api/keepSession"), context));
            assertEquals("200", session.getJsonObj().getString("status"));

            // Accepts and closes until try-with-resources closes the socket, when accept throws
            // and the loop ends.
            new Thread(() -> {
                try {
                    while (true) closing.accept().close();
                } catch (Exception e) {
                    // the test is over
                }
            }).start();
            // Each failure maps to its own code: closed connection to SOCKET_CODE, no reply to
            // SOCKET_TIMEOUT_CODE, refused port 1 to CONNECT_CODE, and an ftp URL to
            // EXCEPTION_CODE.
            assertEquals(ConstantValue.SOCKET_CODE, send(() -> network.getRestful("", new URL("http://127.0.0.1:" + closing.getLocalPort()))).getResponseCode());
            assertEquals(ConstantValue.SOCKET_TIMEOUT_CODE, send(() -> network.getRestful("", new URL("http://127.0.0.1:" + silent.getLocalPort()))).getResponseCode());
            assertEquals(ConstantValue.CONNECT_CODE, send(() -> network.getRestful("", new URL("http://127.0.0.1:1"))).getResponseCode());
            assertEquals(ConstantValue.EXCEPTION_CODE, send(() -> network.getRestful("", new URL("ftp://127.0.0.1:1/"))).getResponseCode());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void updateIsNeededOnlyForANewerVersionComparedNumberByNumber() {
        List<String> none = Collections.emptyList();
        // Parts are compared as numbers: "1.9" has 9 below 15, so it is older than the app's 1.15,
        // though as text it sorts higher.
        Utility.setVersionInfo(new VersionInfo("0", "1.9", "", "", none, none));
        assertFalse(Utility.isNeedUpdate(context));
        Utility.setVersionInfo(new VersionInfo("0", "1.15", "", "", none, none));
        assertFalse(Utility.isNeedUpdate(context));
        // Only a newer version such as 1.16 needs an update; the same version 1.15 does not.
        Utility.setVersionInfo(new VersionInfo("0", "1.16", "", "", none, none));
        assertTrue(Utility.isNeedUpdate(context));
    }
}
