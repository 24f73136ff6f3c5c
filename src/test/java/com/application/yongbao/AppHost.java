package com.application.yongbao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.application.yongbao.util.KeepSessionService;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a run under Robolectric, which has neither a browser engine nor a service
 * manager. The web views' part: a page that the app loads is fetched from this machine (a page of
 * another host, such as the DoH check page, from the API server stand-in at BuildConfig.API_SERVER_2)
 * and the web view client's onPageFinished is called; when the app runs the showHTML or showSource
 * script, that page's HTML goes to the HTMLOUT bridge. The service manager's part: binding
 * KeepSessionService. Run alone (see README), it launches the app's launcher activity and prints
 * what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Kept per web view: the last http URL loaded and the HTML fetched for it. The HTML is used
     * when a script asks for the page.
     */
    private final Map<WebView, String> pages = new HashMap<>();
    private final Map<WebView, String> htmls = new HashMap<>();
    private Activity activity;
    private KeepSessionService service;
    private boolean isBound;

    @Test
    public void launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        AppHost host = new AppHost(Robolectric.buildActivity(launcherClass, launcher).setup().get());
        // The condition is never true, so this always runs the full 5000 ms before printing.
        host.runUntil(() -> false, 5000);
        System.out.println(host.screen());
    }

    public AppHost() {
    }

    AppHost(Activity activity) {
        this.activity = activity;
        // The service is built here and bound by hand in runUntil, because no service manager
        // runs.
        service = Robolectric.setupService(KeepSessionService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, KeepSessionService.class), service.new KeepSessionBinder());
    }

    KeepSessionService service() {
        return service;
    }

    /** Runs the app's main thread, its web views and its network until done() or the time is up. */
    boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the main looper's clock on by 50 ms, so delayed posts fire in looper
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Only the first bind the app asks for is answered. Calling onBind starts the session
            // chain as a device would.
            if (!isBound && !shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty()) {
                isBound = true;
                service.onBind(new Intent(activity, KeepSessionService.class));
            }
            // The view tree is searched on every pass, because the app may add or replace web
            // views.
            for (WebView view : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
                browse(view);
            }
            if (done.getAsBoolean()) return true;
            // This is a real sleep, so the app's network threads get time to finish. idleFor moves
            // only the looper's clock.
            Thread.sleep(50);
        }
        return false;
    }

    private static List<WebView> webViews(View view, List<WebView> found) {
        if (view instanceof WebView) found.add((WebView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private void browse(WebView view) throws Exception {
        ShadowWebView web = shadowOf(view);
        String url = web.getLastLoadedUrl();
        if (url == null) return;
        // Clearing the shadow's last URL marks this load as handled, so the next pass acts only on
        // a new load.
        ReflectionHelpers.setField(web, "lastUrl", null);
        if (url.startsWith("javascript:window.HTMLOUT.")) {
            // Script loads are answered with the HTML fetched for that page, wrapped in a head
            // element.
            bridge(view, url.contains("showHTML") ? "showHTML" : "showSource", "<head>" + htmls.get(view) + "</head>");
        } else if (url.startsWith("http")) {
            pages.put(view, url);
            htmls.put(view, fetch(url, web.getLastAdditionalHttpHeaders()));
            // Called after the fetch, so the page's HTML is stored before the client reacts to it.
            view.getWebViewClient().onPageFinished(view, url);
        }
    }

    /**
     * Hands the page's HTML to the web view's HTMLOUT bridge, as its script does: on the web view's
     * JavaBridge thread, which has no Looper.
     */
    static void bridge(WebView view, String method, String html) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("HTMLOUT");
        Method bridgeMethod = bridge.getClass().getMethod(method, String.class);
        bridgeMethod.setAccessible(true);
        Exception[] thrown = new Exception[1];
        // The method runs on a thread named as the bridge thread and without a Looper, as on a
        // device. join waits for it, and whatever invoke threw is rethrown.
        Thread thread = new Thread(() -> {
            try {
                bridgeMethod.invoke(bridge, html);
            } catch (Exception e) {
                thrown[0] = e;
            }
        }, "JavaBridge");
        thread.start();
        thread.join();
        if (thrown[0] != null) throw thrown[0];
    }

    private static String fetch(String url, Map<String, String> headers) {
        try {
            URL page = new URL(url);
            // Only local hosts are fetched as given. Any other host's path is fetched from
            // API_SERVER_2.
            if (!page.getHost().equals("127.0.0.1") && !page.getHost().equals("localhost")) {
                page = new URL(BuildConfig.API_SERVER_2 + page.getPath());
            }
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The extra headers the app passed with the load are sent along.
            if (headers != null) headers.forEach(connection::setRequestProperty);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure gives an empty page instead of stopping the run.
            return "";
        }
    }

    String page(WebView view) {
        return pages.get(view);
    }

    String screen() {
        WebView webView = activity.findViewById(R.id.web_view);
        // The latest dialog may already be dismissed, so isShowing decides whether its message is
        // reported.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return "web view: " + pages.get(webView)
                + "\nlaunch screen: " + (activity.findViewById(R.id.launch_layout).isShown() ? "shown" : "hidden")
                + "\nhome button: " + (activity.findViewById(R.id.fab).isShown() ? "shown" : "hidden")
                + "\ndialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage() : "none")
                + "\nlog: " + ((TextView) activity.findViewById(R.id.log_view)).getText();
    }
}
