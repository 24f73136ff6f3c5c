/*
 * Drives a fully set-up MainActivity under Robolectric and checks how it answers the page. Console
 * messages whose text is a small JSON object reach the activity through the WebView's chrome
 * client and act as the page bridge; the tests then read back the last loaded URL, the last
 * evaluated script, the next started intent or the dialog on screen. Each test gets a fresh
 * activity from setUp, and the helpers idle the main looper so work queued there has run before an
 * assertion. Some tests also start a local HTTP server or load the ApiServer stub data, and the
 * DoH tests use a second WebView kept as the layout's last child.
 */
package com.application.yongbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.application.yongbao.object.UrlInfo;
import com.application.yongbao.object.VersionInfo;
import com.application.yongbao.util.ConstantValue;
import com.application.yongbao.util.Utility;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import apiserver.ApiServer;

/** The page bridge and the screen's other jobs, as MainActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Tests that set this as the API server make "home" and relative paths resolve against it, and
     * make the activity treat pages on this host as the site's own.
     */
    private static final String SITE = "https://site.example";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start, resume and visible, so the layout, the
        // WebView and its clients exist before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so the activity's queued reactions have
        // happened before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void console(String message) {
        // Sends the text as the page's console.log would; the key in the JSON text picks what the
        // activity does, and the source and line arguments are not used by these tests.
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(message, "", 1, ConsoleMessage.MessageLevel.LOG));
        idle();
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog shownDialog() {
        // The latest dialog may already be dismissed, so only a showing one is returned; null
        // therefore means no dialog is up.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void click(AlertDialog dialog, int button) {
        // The idle afterwards lets whatever the button's listener queued run before the caller
        // checks.
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void aSessionIdBindsTheServiceThatKeepsTheSessionWithItsCookie() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // Port 0 takes any free port; each request is recorded as its path plus its Cookie header
        // so the session id sent can be checked.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            // A length of -1 answers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Utility.setApiServer(activity, "http://127.0.0.1:" + server.getAddress().getPort());
        AppHost host = new AppHost(activity);

        // An empty session id must bind no service, which the empty list of bound connections
        // proves.
        console("{\"sessionId\":\"\"}");
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        console("{\"sessionId\":\"S1\"}");
        // The keepSession request arrives on the server's own thread, so the test waits up to 5000
        // ms for it instead of asserting at once.
        host.runUntil(() -> !requests.isEmpty(), 5000);
        server.stop(0);
        // Exactly one request: the service called keepSession once, with S1 as the JSESSIONID
        // cookie.
        assertEquals(Arrays.asList("/app/api/keepSession JSESSIONID=S1"), requests);
        assertTrue(host.service().isKeepSession);
    }

    @Test
    public void aVersionIdGetsTheAppsVersionAppended() {
        // The word only as a value does not count; nothing is loaded, so the activity looks at the
        // key.
        console("{\"note\":\"versionId\"}");
        assertNull(lastUrl());
        console("{\"versionId\":\"app-version\"}");
        // The element id from the message is put into a jQuery append of the app version, 1.15.
        assertEquals("javascript:jQuery(document.getElementById(\"app-version\")).append('1.15');", lastUrl());
    }

    @Test
    public void aLanguageIsStoredAndAChangeRecreatesTheActivityInIt() {
        console("{\"lang\":\"en\"}");
        assertEquals("en", Utility.getLanguage(activity));
        // Sending the stored language again leaves the same activity instance in place.
        console("{\"lang\":\"en\"}");
        assertSame(activity, controller.get());
        // A different code recreates the activity, and "vn" comes back as the "vi" locale, so the
        // stored code is mapped before use.
        console("{\"lang\":\"vn\"}");
        assertNotSame(activity, controller.get());
        assertEquals("vi", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void directUrlsAndTheGameHallLoadHomeOrAWebUrl() {
        Utility.setApiServer(activity, SITE);
        // "home" loads the API server root and sends the App-Name header, built from the platform,
        // "jb" and the version.
        console("{\"directUrl\":\"home\"}");
        assertEquals(SITE, lastUrl());
        assertEquals("Android-jb-1.15", shadowOf(webView).getLastAdditionalHttpHeaders().get("App-Name"));
        // An absolute URL loads as given, and a bare path such as "promo" is joined to the API
        // server with a slash, so both end at the same address.
        console("{\"directUrl\":\"https://site.example/promo\"}");
        assertEquals(SITE + "/promo", lastUrl());
        console("{\"directUrl\":\"promo\"}");
        assertEquals(SITE + "/promo", lastUrl());

        // The game hall dialog shows its message, a newline and "v" plus the version; its positive
        // button loads home.
        activity.findViewById(R.id.fab).performClick();
        AlertDialog gameHall = shownDialog();
        assertEquals(activity.getString(R.string.game_hall_message) + "\nv1.15", shadowOf(gameHall).getMessage());
        click(gameHall, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SITE, lastUrl());
    }

    /**
     * Dispatches straight to the view with the current uptime as both down and event time and no
     * meta state.
     */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void theHomeButtonDragsWithinItsParentAndATapOpensTheGameHall() {
        View fab = activity.findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        idle();
        touch(fab, MotionEvent.ACTION_DOWN, 10, 10);
        // A move of about 5000 px to the left must stop at the parent's left edge, so x ends at 0,
        // and a drag opens no dialog.
        touch(fab, MotionEvent.ACTION_MOVE, -5000, 60);
        touch(fab, MotionEvent.ACTION_UP, -5000, 60);
        assertEquals(0, fab.getX(), 0);
        assertNull(shownDialog());
        // A configuration change puts the button back at zero translation on both axes.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(0, fab.getTranslationX(), 0);
        assertEquals(0, fab.getTranslationY(), 0);

        touch(fab, MotionEvent.ACTION_DOWN, 10, 10);
        // Moves of 2 px and 1 px still count as a tap, which opens the game hall.
        touch(fab, MotionEvent.ACTION_UP, 12, 11);
        assertEquals(activity.getString(R.string.game_hall_message) + "\nv1.15", shadowOf(shownDialog()).getMessage());
    }

    @Test
    public void aDifferentUserClearsTheBiometricTokenAndTheNeverShowFlag() {
        Utility.setUserId(activity, "u1");
        Utility.setBiometricToken(activity, "T");
        Utility.setNeverShowBiometricStatus(activity, true);
        // The same user id keeps both the token and the never-show flag.
        console("{\"userId\":\"u1\"}");
        assertEquals("T", Utility.getBiometricToken(activity));
        assertTrue(Utility.getNeverShowBiometricStatus(activity));
        // A new user id is stored and clears the token to "" and the flag to false.
        console("{\"userId\":\"u2\"}");
        assertEquals("u2", Utility.getUserId(activity));
        assertEquals("", Utility.getBiometricToken(activity));
        assertFalse(Utility.getNeverShowBiometricStatus(activity));
    }

    @Test
    public void bioLoginPromptsAndLogsInOnSuccessOnTheSitesPageOnly() {
        Utility.setApiServer(activity, SITE);
        webView.loadUrl(SITE + "/login");
        // The quote in the id checks quoting: the script wraps values in double quotes, so the
        // single quote passes through as is.
        Utility.setUserId(activity, "u'1");
        // With no stored token no prompt is started.
        console("{\"bioLogin\":\"1\"}");
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        Utility.setBiometricToken(activity, "T");
        console("{\"bioLogin\":\"1\"}");
        // With a token the page is first told to show its biometric button, and a prompt is
        // started.
        assertEquals("javascript:LoginHandler.showBioLoginButton()", lastScript());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        // A successful prompt logs in with the stored user id and token.
        assertEquals("javascript:LoginHandler.handleBioLogin(\"u'1\", \"T\")", lastScript());
        console("{\"bioLogin\":\"1\"}");
        // Once the WebView is on another host, success sends no login script; the last script
        // stays the button call.
        webView.loadUrl("https://other.example/login");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals("javascript:LoginHandler.showBioLoginButton()", lastScript());
    }

    @Test
    public void biometricMessagesWithASensorThatCanAuthenticate() {
        console("{\"checkBio\":\"1\"}");
        // checkBio asks the page to show the popup while the never-show flag is false.
        assertEquals("javascript:FE.DialogHandler.showBioAskPopup()", lastScript());
        console("{\"checkDeviceSupportBio\":\"1\"}");
        assertEquals("javascript:FE.MemberMenuHandler.isDeviceSupportBiometric('true')", lastScript());
        console("{\"dontAskBio\":\"1\"}");
        assertTrue(Utility.getNeverShowBiometricStatus(activity));
        // After dontAskBio sets the flag, checkBio answers only with the device support call.
        console("{\"checkBio\":\"1\"}");
        assertEquals("javascript:FE.MemberMenuHandler.isDeviceSupportBiometric('true')", lastScript());

        console("{\"registerBio\":\"1\"}");
        assertEquals("javascript:FE.BiometricHandler.registerBioLogin()", lastScript());
        // The registration callback keeps a token only when status is "200"; with "500" the token
        // stays "".
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"status\":\"500\",\"bioToken\":\"X\"}");
        assertEquals("", Utility.getBiometricToken(activity));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"status\":\"200\",\"bioToken\":\"T2\"}");
        assertEquals("T2", Utility.getBiometricToken(activity));
        // Away from the site, checkBioForManualRegister starts registration again; on the site's
        // register page it passes the stored token instead.
        console("{\"checkBioForManualRegister\":\"1\"}");
        assertEquals("javascript:FE.BiometricHandler.registerBioLogin()", lastScript());
        Utility.setApiServer(activity, SITE);
        webView.loadUrl(SITE + "/register");
        console("{\"checkBioForManualRegister\":\"1\"}");
        assertEquals("javascript:FE.BiometricHandler.getCurrentBioToken(\"T2\")", lastScript());

        // Only "1" resets, clearing the token and the never-show flag; "0" leaves both.
        console("{\"resetToken\":\"0\"}");
        assertEquals("T2", Utility.getBiometricToken(activity));
        console("{\"resetToken\":\"1\"}");
        assertEquals("", Utility.getBiometricToken(activity));
        assertFalse(Utility.getNeverShowBiometricStatus(activity));
    }

    @Test
    public void biometricMessagesWithASensorThatCannotAuthenticate() {
        // The shadow is reached through Shadow.extract so the sensor can be made to refuse
        // authentication.
        ShadowBiometricManager sensor = Shadow.extract(activity.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(false);
        Utility.setBiometricToken(activity, "T");
        console("{\"checkDeviceSupportBio\":\"1\"}");
        assertEquals("javascript:FE.MemberMenuHandler.isDeviceSupportBiometric('false')", lastScript());
        // With such a sensor none of these messages acts: no new script, no prompt, and the flag
        // and token are unchanged.
        console("{\"bioLogin\":\"1\"}");
        console("{\"registerBio\":\"1\"}");
        console("{\"dontAskBio\":\"1\"}");
        console("{\"resetToken\":\"1\"}");
        assertEquals("javascript:FE.MemberMenuHandler.isDeviceSupportBiometric('false')", lastScript());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(Utility.getNeverShowBiometricStatus(activity));
        assertEquals("T", Utility.getBiometricToken(activity));
    }

    @Test
    public void linksOpenTheirAppsAndOtherUrlsStayInTheWebView() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // mailto links become an ACTION_SENDTO intent and are kept out of the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@site.example"));
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        // itms-services links are consumed, yet no activity is started for them.
        assertTrue(client.shouldOverrideUrlLoading(webView, "itms-services://?action=download-manifest"));
        assertNull(nextStarted());
        // "op=openurl" in the query sends the URL out to another app; the same word in the path
        // alone leaves it in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, SITE + "/go?op=openurl"));
        assertEquals(SITE + "/go?op=openurl", nextStarted().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView, SITE + "/openurl"));

        // tg links, and t.me links while that package is missing or disabled, open its store page
        // through a market URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tg://resolve?domain=site"));
        assertEquals("market://details?id=org.telegram.messenger", nextStarted().getDataString());
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = ConstantValue.TELEGRAM_PACKAGE_NAME;
        telegram.applicationInfo = new ApplicationInfo();
        telegram.applicationInfo.packageName = ConstantValue.TELEGRAM_PACKAGE_NAME;
        telegram.applicationInfo.enabled = false;
        shadowOf(activity.getPackageManager()).installPackage(telegram);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://t.me/site"));
        assertEquals("market://details?id=org.telegram.messenger", nextStarted().getDataString());
        telegram.applicationInfo.enabled = true;
        shadowOf(activity.getPackageManager()).installPackage(telegram);
        // With the package installed and enabled, the link is sent unchanged to an intent limited
        // to that package.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://t.me/site"));
        Intent opened = nextStarted();
        assertEquals(ConstantValue.TELEGRAM_PACKAGE_NAME, opened.getPackage());
        assertEquals("https://t.me/site", opened.getDataString());

        // A download is handed to a viewing intent with its URL.
        shadowOf(webView).getDownloadListener().onDownloadStart(SITE + "/app.apk", "", "", "", 0);
        assertEquals(SITE + "/app.apk", nextStarted().getDataString());

        shadowOf(activity.getPackageManager()).deletePackage(ConstantValue.TELEGRAM_PACKAGE_NAME);
        // With checkActivities on, only intents with a registered resolver start; the market URL
        // has none, so the activity falls back to the store's web page, which the browser entry
        // resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent storePage = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=org.telegram.messenger"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(storePage, browser);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tg://resolve?domain=site"));
        assertEquals(storePage.getDataString(), nextStarted().getDataString());
    }

    @Test
    public void theFileChooserReturnsACameraPictureOneOrSeveralFilesOrNothing() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> chosen = new ArrayList<>();
        Uri one = Uri.parse("content://files/1");
        Uri two = Uri.parse("content://files/2");
        Intent oneFile = new Intent().setData(one);
        Intent severalFiles = new Intent();
        severalFiles.setClipData(ClipData.newRawUri("", one));
        severalFiles.getClipData().addItem(new ClipData.Item(two));
        // Each row is a result code and the returned data: no data, one data Uri, clip data with
        // two Uris, and a cancel.
        Object[][] answers = {{Activity.RESULT_OK, null}, {Activity.RESULT_OK, oneFile},
                {Activity.RESULT_OK, severalFiles}, {Activity.RESULT_CANCELED, null}};
        for (Object[] answer : answers) {
            chrome.onShowFileChooser(webView, chosen::add, null);
            // Each answer is delivered to the intent the chooser just started.
            shadowOf(activity).receiveResult(nextStarted(), (Integer) answer[0], (Intent) answer[1]);
        }
        // With no data the chosen file is the camera picture, an IMG_ file named with digits under
        // CameraFolder.
        assertTrue(chosen.get(0)[0].getPath().matches(".*/CameraFolder/IMG_\\d+\\.jpg"));
        assertEquals(Arrays.asList(one), Arrays.asList(chosen.get(1)));
        assertEquals(Arrays.asList(one, two), Arrays.asList(chosen.get(2)));
        // A cancel passes null to the callback, not an empty array.
        assertNull(chosen.get(3));
    }

    @Test
    public void theSslErrorDialogsCancelTheLoadOnEitherButton() {
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // Both the main WebView and the DoH WebView are checked, each pressing both buttons, so
        // four answers are collected.
        for (WebView view : Arrays.asList(webView, dohView(activity))) {
            view.getWebViewClient().onReceivedSslError(view, handler, null);
            assertEquals(activity.getString(R.string.ssl_error_message), shadowOf(shownDialog()).getMessage());
            click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
            view.getWebViewClient().onReceivedSslError(view, handler, null);
            click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        }
        // Every button cancels the load and proceed is never called.
        assertEquals(Collections.nCopies(4, "cancel"), answers);
    }

    private static WebView dohView(MainActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.layout);
        // The DoH WebView is the layout's last child.
        return (WebView) layout.getChildAt(layout.getChildCount() - 1);
    }

    /** No domain's page holds the marker, which makes the app check its set-up. */
    private static void failEveryDomain(MainActivity activity) throws Exception {
        // The stub properties are encrypted into the version info as the server would send them.
        Properties data = ApiServer.load("stubs/server/site.properties");
        Utility.setApiServer(activity, SITE);
        // Version 1.15 is the app's own, so isNeedUpdate is false here, and the download path is
        // joined to SITE when set-up starts.
        Utility.setVersionInfo(new VersionInfo("0", "1.15", "/download/app.apk", ApiServer.encrypt(data),
                Arrays.asList(SITE), Collections.<String>emptyList()));
        // The URL list is static and shared across tests, so it is cleared before SITE is added as
        // the single domain.
        Utility.getUrlInfoList().clear();
        Utility.addUrlList(new UrlInfo(SITE, "1"));
        AppHost.bridge(activity.findViewById(R.id.web_view), "showHTML", "<head></head>");
        idle();
    }

    @Test
    public void theDohCheckWaitsWhileCheckingAndASiteOnDohNeedsNoSetUp() throws Exception {
        WebView doh = dohView(activity);
        idle();
        // The DoH WebView is given zero width and height while the main WebView fills its parent.
        assertEquals(0, doh.getLayoutParams().width);
        assertEquals(0, doh.getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().width);
        assertEquals(activity.findViewById(R.id.layout).getWidth(), activity.findViewById(R.id.launch_layout).getWidth());
        doh.getWebViewClient().onPageFinished(doh, SITE + "/help");
        failEveryDomain(activity);
        AppHost.bridge(doh, "showSource", "<head>" + ConstantValue.DOH_STATUS_CHECKING + "</head>");
        doh.loadUrl("about:blank");
        // While the status is checking, the DoH page's source is asked for again within 500 ms,
        // and the view stays attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(doh).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.showSource("));
        assertSame(activity.findViewById(R.id.layout), doh.getParent());

        AppHost.bridge(doh, "showSource", "<head>" + ConstantValue.DOH_STATUS_YES + "</head>");
        // Once the status is yes, the DoH view is removed within 1000 ms and no set-up dialog is
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(doh.getParent());
        assertNull(shownDialog());
    }

    @Test
    public void theSetUpDialogSkipsSetsUpOrIsNeverShownAgain() throws Exception {
        // The DoH status "no" comes first, so failing every domain shows the set-up dialog.
        AppHost.bridge(dohView(activity), "showSource", ConstantValue.DOH_STATUS_NO);
        failEveryDomain(activity);
        // Skip closes the dialog and leaves the activity running.
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shownDialog());
        assertFalse(activity.isFinishing());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        failEveryDomain(activity);
        assertEquals(activity.getString(R.string.set_up_message), shadowOf(shownDialog()).getMessage());
        // Set up opens the download URL and finishes the activity.
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SITE + "/download/app.apk", nextStarted().getDataString());
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        failEveryDomain(activity);
        // The neutral choice outlives its activity: a later activity with the same failure shows
        // no dialog.
        click(shownDialog(), DialogInterface.BUTTON_NEUTRAL);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        failEveryDomain(activity);
        assertNull(shownDialog());
    }

    @Test
    public void backGoesBackInTheWebViewWhileItCanAndTheLogButtonClosesThePanel() {
        shadowOf(webView).pushEntryToHistory(SITE + "/a");
        shadowOf(webView).pushEntryToHistory(SITE + "/b");
        // With two entries in history, back goes to the earlier page and the activity stays.
        activity.onBackPressed();
        assertEquals(SITE + "/a", webView.getUrl());
        assertFalse(activity.isFinishing());
        // With nothing left to go back to, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // The log panel is visible at start and the log button hides it.
        assertTrue(activity.findViewById(R.id.log_layout).isShown());
        activity.findViewById(R.id.log_btn).performClick();
        assertFalse(activity.findViewById(R.id.log_layout).isShown());
    }

    @Test
    public void theContentIsResizedToTheVisibleFrameForTheKeyboard() {
        View content = activity.findViewById(R.id.layout);
        Rect frame = new Rect();
        content.getWindowVisibleDisplayFrame(frame);
        idle();
        // After a layout pass the content's height equals the bottom of the visible display frame.
        assertEquals(frame.bottom, content.getLayoutParams().height);
    }

    @Test
    public void losingTheNetworkIsShownAndItsReturnReloadsHome() {
        Utility.setApiServer(activity, SITE);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // The connected network is kept so it can be restored later.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // A broadcast while still connected loads nothing.
        assertNull(lastUrl());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Losing the network shows network_lost in the loading text; its return reloads the API
        // server root.
        assertEquals(activity.getString(R.string.network_lost), ((TextView) activity.findViewById(R.id.loading_text)).getText().toString());
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(SITE, lastUrl());
    }
}
