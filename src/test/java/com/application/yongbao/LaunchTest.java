/*
 * Each test edits the properties of the local ApiServer, which are loaded fresh from
 * stubs/server/site.properties. launch then starts that server on API_SERVER_2's port, builds
 * MainActivity and drives it through AppHost until the launch layout hides, failing after 15
 * seconds. The tests then check which API server was stored, what the web view loaded and the
 * update dialog.
 */
package com.application.yongbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.application.yongbao.util.Utility;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.time.Duration;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.ApiServer;

/** The launch job against the API server stand-in at BuildConfig.API_SERVER_2. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Properties data = new Properties();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        data.putAll(ApiServer.load("stubs/server/site.properties"));
    }

    @After
    public void tearDown() {
        // The server is started inside launch, so every test has to call launch before this runs.
        server.stop(0);
    }

    /**
     * The AppHost goes out through the one-element array because the method already returns the
     * activity.
     */
    private MainActivity launch(AppHost[] host) throws Exception {
        server = ApiServer.start(new URL(BuildConfig.API_SERVER_2).getPort(), data);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        host[0] = new AppHost(activity);
        assertTrue(host[0].runUntil(() -> !activity.findViewById(R.id.launch_layout).isShown(), 15000));
        return activity;
    }

    @Test
    public void loadsTheFirstReachableDomainWithTheMarkerAndOffersTheUpdate() throws Exception {
        data.setProperty("domains", "http://127.0.0.1:1," + BuildConfig.API_SERVER_2);
        AppHost[] host = new AppHost[1];
        MainActivity activity = launch(host);

        assertEquals(BuildConfig.API_SERVER_2, Utility.getApiServer(activity));
        assertEquals(BuildConfig.API_SERVER_2, host[0].page(activity.findViewById(R.id.web_view)));
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        assertTrue(fab.isShown());
        assertEquals(activity.getColor(R.color.mfab_bg_color), fab.getBackgroundTintList().getDefaultColor());
        // Advances the main looper's clock three seconds, so the button's delayed change to the
        // faded colour runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(activity.getColor(R.color.mfab_alpha_bg_color), fab.getBackgroundTintList().getDefaultColor());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update_message), shadowOf(dialog).getMessage());
        // In this dialog the positive button reads cancel, and the negative one starts the
        // download, whose URL is checked below.
        assertEquals(activity.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuildConfig.API_SERVER_2 + "/download/app.apk", update.getDataString());
    }

    @Test
    public void testsTheIpsWhenEveryDomainFailsAndForcesTheUpdate() throws Exception {
        data.setProperty("domains", "http://127.0.0.1:1");
        // getAuthority gives the host and port only, so HTTP_PROTOCOL plus this IP must equal
        // API_SERVER_2 for the assertion below to hold.
        data.setProperty("ips", new URL(BuildConfig.API_SERVER_2).getAuthority());
        data.setProperty("force", "1");
        // the set-up prompt that failing domains may bring has a test of its own
        Utility.setNeverReminderStatus(RuntimeEnvironment.getApplication(), true);
        AppHost[] host = new AppHost[1];
        MainActivity activity = launch(host);

        assertEquals(BuildConfig.API_SERVER_2, Utility.getApiServer(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update_message), shadowOf(dialog).getMessage());
        // With force set to 1, the cancel button is hidden, so the update cannot be dismissed.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
    }
}
