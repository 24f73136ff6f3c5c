/*
 * Hosts a full-screen WebView behind a launch screen, tries candidate server URLs one at a time,
 * and then serves as the native bridge for the site that loads. onResume starts a version request
 * through ApiManager and loads a probe page into a hidden second WebView. The HTML of that page is
 * read back through the HTMLOUT JavaScript interface, which sets the isDoh and isCheckDoh flags.
 * When ApiManager reports a domain test, each URL from Utility's list is loaded and its HTML is
 * checked for a decrypted marker. The first match becomes the API server and hides the launch
 * screen; if every URL fails, IP testing starts and a set-up dialog may appear. After that, the
 * page drives session keeping, language, navigation and biometric login by logging JSON to the
 * console, and the activity answers through evaluateJavascript.
 */
package com.application.yongbao;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.application.yongbao.object.VersionInfo;
import com.application.yongbao.util.AndroidBug5497Workaround;
import com.application.yongbao.util.ApiManager;
import com.application.yongbao.util.ConstantValue;
import com.application.yongbao.util.CustomCallBack;
import com.application.yongbao.util.KeepSessionService;
import com.application.yongbao.util.MovableFloatingActionButton;
import com.application.yongbao.util.NetworkManager;
import com.application.yongbao.util.NetworkReceiver;
import com.application.yongbao.util.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements CustomCallBack.ApiCallback {
    private final String TAG = getClass().getSimpleName();
    /**
     * Message codes handled by mHandler. JavaScript-interface callbacks and delayed timers post
     * these codes so that all view work runs on the thread that created the handler.
     */
    private final int HIDE_LAUNCH_SCREEN = 0;
    private final int SET_MFAB_ALPHA = 1;
    private final int SET_LOADING_TEXT = 2;
    private final int LOAD_URL = 3;
    private final int CHECK_DOH = 4;
    private final int WAIT_CHECK_DOH = 5;
    private final int REMOVE_DOH_WEBVIEW = 6;
    private final int SHOW_LOG = 99;

    /**
     * Request code for the image chooser. onActivityResult uses it to tell chooser results apart
     * from other results.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;
    /**
     * Milliseconds the floating button stays opaque after it appears, before SET_MFAB_ALPHA swaps
     * in the faded icon and tint.
     */
    private final static int MFAB_DELAY_TIME = 3000;
    /**
     * Poll interval in milliseconds. It is used both for re-reading the probe page (CHECK_DOH) and
     * for waiting on the DoH check (WAIT_CHECK_DOH).
     */
    private final static int DOH_DELAY_TIME = 500;
    private final static String CARD_PARAMETER = "?type=card";
    /**
     * Probe page that mDohWebView loads on every resume. Its HTML is scanned for the ConstantValue
     * DoH status markers.
     */
    private final static String CLOUDFLARE_URL = "https://1.1.1.1/help";

    private Handler mHandler;
    private Context mContext;
    private KeepSessionService mKeepSessionService;
    private NetworkReceiver mNetworkReceiver;
    /**
     * Pending callback from the WebView's file input. It must be answered once and then set to
     * null, so that the page can ask for a file again.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    private ApiManager mApiManager;
    private AlertDialog mSetUpDialog;
    private AlertDialog mUpdateDialog;
    private AlertDialog mGameHallDialog;
    private ServiceConnection mServiceConnection;
    private BiometricManager mBiometricManager;
    private BiometricPrompt mBiometricPrompt;
    private BiometricPrompt.PromptInfo mPromptInfo;
    private MovableFloatingActionButton mFab;

    private PercentRelativeLayout mLayout;
    private PercentRelativeLayout mLaunchLayout;
    private PercentRelativeLayout mLogLayout;
    private WebView mWebView;
    private WebView mDohWebView;
    private ProgressBar mLoadingBar;
    public TextView mLoadingText;
    private TextView mLogView;
    private Button mLogBtn;

    /**
     * Position in Utility.getUrlInfoList() of the URL under test. onApiResult resets it to 0, and
     * showHTML advances it after each failed check.
     */
    private int mDomainIndex;
    /**
     * True only between onCreate and the end of the first onResume, so getVersion can tell a fresh
     * start from a return to the foreground.
     */
    private boolean isCreate;
    private boolean isBindService;
    private boolean isServiceConnected;
    private boolean isLoadError;
    /**
     * True while the probe page is still being read. checkSetUpStatus keeps polling while this
     * flag is set.
     */
    private boolean isCheckDoh;
    /**
     * Set in onCreate and cleared once the launch screen hides. While it is set, every finished
     * page in mWebView is sent to showHTML for the marker check.
     */
    private boolean isNeedCheckExtra;
    /**
     * Latches once the IP fallback has started, so the fallback runs at most once per activity
     * instance whether showHTML or onApiResult triggers it.
     */
    private boolean isIp = false;
    /**
     * Set when the page reports a session id, so the next finished page clears the back history.
     */
    private boolean isClearHistory;
    /**
     * Result of the DoH probe. If it is false when checkSetUpStatus runs, the set-up dialog may be
     * offered.
     */
    private boolean isDoh;
    /**
     * File URI that the camera is asked to write to. It is used as the result when the chooser
     * returns no data or no URIs.
     */
    private Uri mCapturedImageURI = null;

    private View mDecorView;
    /**
     * Immersive sticky full-screen flags. They are re-applied on every resume and whenever the
     * system bars come back.
     */
    private final int mUiOptions =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public MainActivity() {
        // The Handler(Callback) constructor binds to the looper of the thread that constructs the
        // activity, which is the main thread. That lets background threads post UI work here.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case HIDE_LAUNCH_SCREEN:
                        // Once the launch screen hides, later page loads are no longer checked for
                        // the marker.
                        isNeedCheckExtra = false;
                        if (mLaunchLayout.isShown()) {
                            mLaunchLayout.setVisibility(View.GONE);
                            // onCreate locked the launch screen to portrait. Rotation is released
                            // only once the launch screen goes away.
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                        // On first show, the button starts opaque. Any earlier pending fade is
                        // removed so that the 3000 ms timer starts now.
                        if (!mFab.isShown()) {
                            mFab.setImageResource(R.mipmap.icon_home_fab);
                            mFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.mfab_bg_color)));
                            mHandler.removeMessages(SET_MFAB_ALPHA);
                            mHandler.sendEmptyMessageDelayed(SET_MFAB_ALPHA, MFAB_DELAY_TIME);
                            mFab.setVisibility(View.VISIBLE);
                        }
                        // The update prompt waits until a working server is known, because its
                        // download link is built from the API server address.
                        if (Utility.isNeedUpdate(mContext)) {
                            showUpdateDialog(Utility.getVersionInfo());
                        }
                        break;
                    case SET_MFAB_ALPHA:
                        // Faded look applied MFAB_DELAY_TIME after the button appears.
                        mFab.setImageResource(R.mipmap.icon_home_fab_a);
                        mFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.mfab_alpha_bg_color)));
                        break;
                    case SET_LOADING_TEXT:
                        if (mLoadingText.isShown()) {

                        }
                        break;
                    case LOAD_URL:
                        String url = (String) msg.obj;
                        loadUrl(url);
                        break;
                    // Runs the dump script again in the probe WebView. checkDohStatus keeps
                    // scheduling this every 500 ms while the page still shows the checking marker.
                    case CHECK_DOH:
                        mDohWebView.loadUrl("javascript:window.HTMLOUT.showSource('<head>'+ document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                        break;
                    case WAIT_CHECK_DOH:
                        // Runs on the main thread. checkSetUpStatus reposts this message to itself
                        // until isCheckDoh is cleared.
                        checkSetUpStatus();
                        break;
                    case REMOVE_DOH_WEBVIEW:
                       // After the probe result is known, the hidden WebView is taken out of the
                       // layout.
                       mLayout.removeView(mDohWebView);
                       break;
                    case SHOW_LOG:
                        String message = msg.getData().getString("show_log");
                        // Log lines are appended only while the log panel is visible; otherwise
                        // they are dropped.
                        if (mLogView.isShown()) {
                            mLogView.append(message + "\n");
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder comes from KeepSessionService, and its service is kept so that
                // console messages can call keepSession directly.
                KeepSessionService.KeepSessionBinder binder = (KeepSessionService.KeepSessionBinder) iBinder;
                mKeepSessionService = binder.getService();
                isServiceConnected = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // When the service process goes away, the activity binds again at once. The new
                // isBindService result decides whether onDestroy unbinds.
                isServiceConnected = false;
                Intent intent = new Intent(MainActivity.this, KeepSessionService.class);
                isBindService = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated after the language check.
        Utility.checkLanguage(this);
        setContentView(R.layout.activity_main);
        AndroidBug5497Workaround.assistActivity(this);
        mContext = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Portrait is held only while the launch screen shows; HIDE_LAUNCH_SCREEN lifts it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The callback is wired to this activity before ApiManager is built, so ApiManager's
        // results reach onApiResult. setHandler lets ApiManager post to mHandler, for example
        // through Utility.showLog.
        CustomCallBack callback = new CustomCallBack();
        callback.setApiCallback(this);
        mApiManager = new ApiManager(mContext, callback);
        mApiManager.setHandler(mHandler);
        mNetworkReceiver = new NetworkReceiver(this);
        findViews();
        setBiometric();
        // isCreate makes the first onResume request the version as a fresh start. isNeedCheckExtra
        // turns on the marker check for pages that load before the launch screen hides.
        isCreate = true;
        isNeedCheckExtra = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause paused WebView timers, which is a process-wide setting, so they are resumed here
        // before the view itself.
        mWebView.resumeTimers();
        mWebView.onResume();
        mDecorView.setSystemUiVisibility(mUiOptions);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on every resume and unregistered on every pause, so the receiver is active
        // only while the activity is in the foreground.
        registerReceiver(mNetworkReceiver, intentFilter);
        // Starts the version request. Its API results come back through onApiResult.
        mApiManager.getVersion(isCreate);
        // Reloads the probe page each time. When it finishes, the probe WebView's onPageFinished
        // starts the DoH status read.
        mDohWebView.loadUrl(CLOUDFLARE_URL);
        if (isCreate) {
            isCreate = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.onPause();
        mWebView.pauseTimers();
        // Pairs with the registration in onResume.
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
        }
        // Stops any open biometric prompt, so it cannot finish while the activity is in the
        // background.
        if (mBiometricPrompt != null) {
            mBiometricPrompt.cancelAuthentication();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed and set to null, so later callbacks cannot reuse it. The
        // service is unbound only if bindService had reported success.
        mWebView.destroy();
        mWebView = null;
        if (isBindService) {
            isBindService = false;
            unbindService(mServiceConnection);
        }
        if (mBiometricPrompt != null) {
            mBiometricPrompt.cancelAuthentication();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Puts the movable button back in place after a size or orientation change.
        mFab.resetPosition();
    }

    private void findViews() {
        mLayout = findViewById(R.id.layout);
        mLaunchLayout = findViewById(R.id.launch_layout);
        mLoadingBar = findViewById(R.id.loading_bar);
        mLoadingText = findViewById(R.id.loading_text);
        TextView versionText = findViewById(R.id.version_text);
        versionText.setText(BuildConfig.VERSION_NAME);

        mWebView = findViewById(R.id.web_view);
        // JavaScript and DOM storage are required, because the marker check, the console bridge
        // and evaluateJavascript all run script in the page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        // The injected script calls window.HTMLOUT.showHTML and showSource. Those calls reach
        // JSInterface on a WebView background thread, not the main thread.
        mWebView.addJavascriptInterface(new JSInterface(), "HTMLOUT");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging is a process-wide switch, so it applies to both WebViews.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        mWebView.setBackgroundColor(Color.WHITE);
        // Consumes every long press, so the WebView shows no text-selection or context menu.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Downloads are not handled in the app. The URL goes to whatever activity handles
        // ACTION_VIEW for it.
        mWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,String contentDisposition,
                                        String mimetype,long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mContext.startActivity(intent);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with this scheme are swallowed without any navigation.
                if (url.startsWith("itms-services://")) {
                    return true;
                }
                // Mail links open a compose screen in a mail app rather than loading in the
                // WebView.
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    mContext.startActivity(intent);
                    return true;
                }
                // Cheap substring test first; the URL goes to an external viewer only when its op
                // query parameter equals PARAMETER_OPENURL exactly.
                if (url.contains(ConstantValue.PARAMETER_OPENURL)) {
                    Uri uri = Uri.parse(url);
                    Set<String> keys = uri.getQueryParameterNames();
                    if (keys.contains(ConstantValue.QUERY_OP) && uri.getQueryParameter(ConstantValue.QUERY_OP).equals(ConstantValue.PARAMETER_OPENURL)) {
                        setCookie(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                }
                // Messaging links go to the app named by TELEGRAM_PACKAGE_NAME if it is installed
                // and enabled; otherwise they open its store listing.
                if (url.startsWith("tg:") || url.startsWith("https://t.me")) {
                    Intent intent;
                    if (Utility.isAppInstalled(mContext, ConstantValue.TELEGRAM_PACKAGE_NAME)) {
                        if (Utility.isAppEnabled(mContext, ConstantValue.TELEGRAM_PACKAGE_NAME)) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.setPackage(ConstantValue.TELEGRAM_PACKAGE_NAME);
                        } else {
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "market://details?id=" + ConstantValue.TELEGRAM_PACKAGE_NAME));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "https://play.google.com/store/apps/details?id=" + ConstantValue.TELEGRAM_PACKAGE_NAME));
                            }
                        }
                    } else {
                        try {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "market://details?id=" + ConstantValue.TELEGRAM_PACKAGE_NAME));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "https://play.google.com/store/apps/details?id=" + ConstantValue.TELEGRAM_PACKAGE_NAME));
                        }
                    }
                    // NEW_TASK is set because the activity is started from mContext.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // If no app handles the market: link, the store's web page is opened instead.
                    try {
                        mContext.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + ConstantValue.TELEGRAM_PACKAGE_NAME));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                    return true;
                }
                // Every other URL loads inside the WebView as normal.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Cookies are persisted after every finished page, so session cookies survive a
                // process restart.
                setCookie(url);
                // After a session id arrives, the first finished page wipes the history. Back then
                // cannot return to pages from before login.
                if (isClearHistory) {
                    isClearHistory = false;
                    mWebView.clearHistory();
                }
                // The server's index page always clears history, so it acts as the root for the
                // back button.
                if (url.contains(Utility.getApiServer(mContext) + "/index.jsp")) {
                    mWebView.clearHistory();
                }
                // A page that failed to load stays hidden for that one finish. The flag is
                // consumed, and the next good finish shows the WebView.
                if (isLoadError) {
                    isLoadError = false;
                } else {
                    if (!mWebView.isShown()) {
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
                // During startup, each finished page's HTML is passed to showHTML to check for the
                // server marker.
                if (isNeedCheckExtra) {
                    mWebView.loadUrl("javascript:window.HTMLOUT.showHTML(" +
                            "'<head>'+ document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The failed page is hidden. The onPageFinished call that follows sees isLoadError
                // and keeps it hidden.
                isLoadError = true;
                mWebView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.ssl_error_message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Returns a blank 10x10 bitmap, so no default poster graphic shows before a video
                // plays.
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The progress bar updates only while it is visible, which is during the launch
                // screen.
                if (mLoadingBar.isShown()) {
                    mLoadingBar.setProgress(newProgress);
                }
                if (mLoadingText.isShown()) {

                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Returning true tells the WebView the app will answer filePathCallback.
                // handleActivityResult or onActivityResult does that later.
                mUploadMessage = filePathCallback;
                openImageChooserActivity();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // The page sends commands by logging JSON to the console. Text that is not JSON
                // throws JSONException, which is caught below, so the message is just passed on to
                // super.
                String message = consoleMessage.message();
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    // Each key is handled on its own, and one message may carry several. The
                    // contains test is only a cheap filter; has() decides. For example,
                    // {"checkBioForManualRegister":"1"} contains "checkBio", but has("checkBio")
                    // is false, so only the later block runs.
                    if (message.contains("sessionId")) {
                        if (jsonObject.has("sessionId")) {
                            String sessionId = jsonObject.getString("sessionId");
                            if (!sessionId.equals("")) {
                                // An empty session id is ignored. A new one starts session
                                // keeping: directly if the service is already connected, otherwise
                                // by binding, which keeps the session once onServiceConnected has
                                // run.
                                isClearHistory = true;
                                Utility.setSessionId(MainActivity.this, sessionId);
                                if (isServiceConnected) {
                                    if (!mKeepSessionService.isKeepSession) {
                                        mKeepSessionService.keepSession();
                                    }
                                } else {
                                    Intent intent = new Intent(MainActivity.this, KeepSessionService.class);
                                    isBindService = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                                }
                            }
                        }
                    }
                    // The value is a div id that receives the app version text.
                    if (message.contains("versionId")) {
                        if (jsonObject.has("versionId")) {
                            String versionId = jsonObject.getString("versionId");
                            sendVersionToJs(versionId);
                        }
                    }
                    // Known codes map to themselves and unknown values pass through unchanged. The
                    // first language is stored without a restart; a later change is stored and the
                    // activity is recreated so onCreate applies it.
                    if (message.contains("lang")) {
                        if (jsonObject.has("lang")) {
                            String lang = jsonObject.getString("lang");
                            if (lang.equals(ConstantValue.LANGUAGE_EN)) {
                                lang = ConstantValue.LANGUAGE_EN;
                            } else if (lang.equals(ConstantValue.LANGUAGE_CN)) {
                                lang = ConstantValue.LANGUAGE_CN;
                            } else if (lang.equals(ConstantValue.LANGUAGE_VN)) {
                                lang = ConstantValue.LANGUAGE_VN;
                            }
                            String localeLang = Utility.getLanguage(mContext);
                            if (localeLang.equals("")) {
                                Utility.setLanguage(mContext, lang);
                            } else {
                                if (!lang.equals(Utility.getLanguage(mContext))) {
                                    Utility.setLanguage(mContext, lang);
                                    recreate();
                                }
                            }
                        }
                    }
                    // Only the word home or an http or https URL is accepted, so other schemes
                    // never reach reloadWebView.
                    if (message.contains("directUrl")) {
                        if (jsonObject.has("directUrl")) {
                            String directUrl = jsonObject.getString("directUrl");
                            if (directUrl.equals("home") || isWebUrl(directUrl)) {
                                reloadWebView(directUrl);
                            }
                        }
                    }
                    if (message.contains("userId")) {
                        if (jsonObject.has("userId")) {
                            String userId = jsonObject.getString("userId");
                            // When a different user logs in, the stored biometric token and the
                            // do-not-ask flag are reset, so one user's token is never offered to
                            // another.
                            if (!userId.equals(Utility.getUserId(mContext))) {
                                Utility.setNeverShowBiometricStatus(mContext, false);
                                Utility.setBiometricToken(mContext, "");
                            }
                            Utility.setUserId(mContext, userId);
                        }
                    }
                    // The biometric button and prompt appear only if the device has weak-class
                    // biometrics and a token was stored by an earlier registration.
                    if (message.contains("bioLogin")) {
                        if (jsonObject.has("bioLogin")) {
                            String biometricStatus = jsonObject.getString("bioLogin");
                            if (biometricStatus.equals("1")) {
                                if (mBiometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                                    if (!Utility.getBiometricToken(mContext).equals("")) {
                                        showBiometricLogin();
                                        startBiometricAuth();
                                    }
                                }
                            }
                        }
                    }
                    // The page asks whether to offer biometric sign-up. The popup shows only if no
                    // token is stored yet and the user has not chosen never to be asked.
                    if (message.contains("checkBio")) {
                        if (jsonObject.has("checkBio")) {
                            String biometricStatus = jsonObject.getString("checkBio");
                            if (biometricStatus.equals("1")) {
                                if (mBiometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                                    if (Utility.getBiometricToken(mContext).equals("")) {
                                        if (!Utility.getNeverShowBiometricStatus(mContext)) {
                                            showBiometricAlert();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The device capability is reported back to the page as the string true or
                    // false.
                    if (message.contains("checkDeviceSupportBio")) {
                        if (jsonObject.has("checkDeviceSupportBio")) {
                            String biometricStatus = jsonObject.getString("checkDeviceSupportBio");
                            if (biometricStatus.equals("1")) {
                                setBiometricSupportStatus();
                            }
                        }
                    }
                    // The do-not-ask choice is recorded only on devices that can actually
                    // authenticate.
                    if (message.contains("dontAskBio")) {
                        if (jsonObject.has("dontAskBio")) {
                            String biometricStatus = jsonObject.getString("dontAskBio");
                            if (biometricStatus.equals("1")) {
                                if (mBiometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                                    Utility.setNeverShowBiometricStatus(mContext, true);
                                }
                            }
                        }
                    }
                    // Sends the stored token back to the page, possibly an empty string.
                    if (message.contains("checkBioForManualRegister")) {
                        if (jsonObject.has("checkBioForManualRegister")) {
                            String biometricStatus = jsonObject.getString("checkBioForManualRegister");
                            if (biometricStatus.equals("1")) {
                                if (mBiometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                                    setBiometricStatus();
                                }
                            }
                        }
                    }
                    // Asks the page to register. The token in the reply is kept by
                    // registerBiometric.
                    if (message.contains("registerBio")) {
                        if (jsonObject.has("registerBio")) {
                            String biometricStatus = jsonObject.getString("registerBio");
                            if (biometricStatus.equals("1")) {
                                if (mBiometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                                    registerBiometric();
                                }
                            }
                        }
                    }
                    // Clears the token and re-enables the sign-up prompt, the same reset a user
                    // change causes.
                    if (message.contains("resetToken")) {
                        if (jsonObject.has("resetToken")) {
                            String biometricStatus = jsonObject.getString("resetToken");
                            if (biometricStatus.equals("1")) {
                                if (mBiometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                                    Utility.setNeverShowBiometricStatus(mContext, false);
                                    Utility.setBiometricToken(mContext, "");
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The message is always passed on to super, whether or not it was a command.
                return super.onConsoleMessage(consoleMessage);
            }
        });
        // The probe WebView is added at zero width and height, so it loads and runs script without
        // being seen.
        mDohWebView = new WebView(this);
        mLayout.addView(mDohWebView);
        PercentRelativeLayout.LayoutParams params =
                (PercentRelativeLayout.LayoutParams) mDohWebView.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo layoutInfo = params.getPercentLayoutInfo();
        layoutInfo.heightPercent = 0.0f;
        layoutInfo.widthPercent = 0.0f;
        mDohWebView.getSettings().setJavaScriptEnabled(true);
        mDohWebView.getSettings().setDomStorageEnabled(true);
        mDohWebView.getSettings().setUseWideViewPort(true);
        mDohWebView.getSettings().setLoadWithOverviewMode(true);
        mDohWebView.getSettings().setSupportZoom(true);
        mDohWebView.getSettings().setBuiltInZoomControls(true);
        mDohWebView.getSettings().setDisplayZoomControls(false);
        // A separate JSInterface instance with the same name, so the probe page's showSource call
        // reaches checkDohStatus.
        mDohWebView.addJavascriptInterface(new JSInterface(), "HTMLOUT");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            mDohWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        mDohWebView.setBackgroundColor(Color.WHITE);
        mDohWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        mDohWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every time the probe page finishes, the check is marked as running and isDoh is
                // reset. The page is then dumped into showSource for checkDohStatus to read.
                setCookie(url);
                isCheckDoh = true;
                isDoh = false;
                mDohWebView.loadUrl("javascript:window.HTMLOUT.showSource('<head>'+ document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.ssl_error_message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // initLogLayout must run before anything calls Utility.showLog, because the SHOW_LOG
        // handler reads mLogView.
        initLogLayout();

        mFab = findViewById(R.id.fab);
        // Tapping the floating button opens the dialog that offers a return to the home page.
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGameHallDialog();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the main WebView accept third-party cookies. The probe WebView keeps the
            // default setting.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }

        mDecorView = getWindow().getDecorView();
        mDecorView.setSystemUiVisibility(mUiOptions);
        // Whenever the status bar comes back, which clears the FULLSCREEN bit, the immersive flags
        // are applied again.
        mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    mDecorView.setSystemUiVisibility(mUiOptions);
                }
            }
        });
    }

    private void initLogLayout() {
        mLogLayout = findViewById(R.id.log_layout);
        mLogView = findViewById(R.id.log_view);
        mLogView.setMovementMethod(new ScrollingMovementMethod());
        mLogBtn = findViewById(R.id.log_btn);
        mLogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button only hides the panel; text already appended stays in the view.
                mLogLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds a chooser whose main option picks an existing image and whose extra option takes a
     * photo. The photo is written to a new file, named by timestamp, in a CameraFolder under the
     * public Pictures directory.
     */
    private void openImageChooserActivity() {
        String folderName = "CameraFolder";
        File folder = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File imageFile = new File(folder + File.separator + "IMG_"
                + System.currentTimeMillis() + ".jpg");
        // Kept in a field because a camera result usually comes back with no data.
        // handleActivityResult then falls back to this URI.
        mCapturedImageURI = Uri.fromFile(imageFile);
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("image/*");
        final Intent chooserIntent = Intent.createChooser(contentIntent, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent });
        startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);
    }

    private void setBiometric() {
        // Prompt callbacks run on the main executor, so biometricLogin can call evaluateJavascript
        // directly.
        Executor executor = ContextCompat.getMainExecutor(MainActivity.this);
        mBiometricManager = BiometricManager.from(this);
        mBiometricPrompt =  new BiometricPrompt(MainActivity.this, executor,
                new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Errors, including cancel, are only shown as a toast; the page is not told about
                // them.
                Toast.makeText(mContext, errString, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // A match hands the stored user id and token to the page's login handler.
                biometricLogin();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });
        // Title and cancel text come from platform string resources. A negative button is needed
        // for a non-device-credential prompt.
        mPromptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(android.R.string.dialog_alert_title))
                        .setNegativeButtonText(getString(android.R.string.cancel))
                        .build();
    }

    private void startBiometricAuth() {
        // Uses the single prompt built in setBiometric. onPause and onDestroy cancel it.
        mBiometricPrompt.authenticate(mPromptInfo);
    }

    private void sendVersionToJs(String divId) {
        // JSONObject.quote escapes the id into a JavaScript string literal. The version name is
        // appended to that element through jQuery, so the page must have jQuery loaded.
        mWebView.loadUrl("javascript:jQuery(document.getElementById(" + JSONObject.quote(divId) + "))" +
                ".append('" + BuildConfig.VERSION_NAME + "');");
    }

    private boolean isApiServerPage() {
        // String.valueOf turns a null URL into the text null, which parses with a null host, so
        // the method returns false. It returns true only when the current page's host equals the
        // API server's host.
        String host = Uri.parse(String.valueOf(mWebView.getUrl())).getHost();
        return host != null && host.equals(Uri.parse(String.valueOf(Utility.getApiServer(mContext))).getHost());
    }

    private boolean isWebUrl(String url) {
        // The scheme match ignores case, so HTTPS also counts; a URL with no scheme is rejected.
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The url argument is not used. The method turns cookie acceptance on and writes cookies to
     * disk, using CookieSyncManager before Lollipop and flush() on Lollipop and later.
     */
    private void setCookie(String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    public void reloadWebView(String url) {
        // With no API server known, the version is fetched again instead of loading anything. The
        // keyword home loads the server root; any other URL loads as given.
        if (Utility.getApiServer(mContext) == null) {
            mApiManager.getVersion(true);
        } else {
            if (url.equals("home")) {
                loadUrl(Utility.getApiServer(mContext));
            } else {
                mWebView.clearCache(true);
                mWebView.loadUrl(url, getHeader());
            }
        }
    }

    private Map<String, String> getHeader() {
        // A new map is built for every load; it holds the single app-name header that tells the
        // server which app sent the request.
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put(ConstantValue.APP_NAME, NetworkManager.APP_NAME_VALUE);
        return extraHeaders;
    }

    private void loadUrl(final String url) {
        // The cache is cleared before every load, so each server check or navigation fetches fresh
        // content.
        mWebView.clearCache(true);
        mWebView.loadUrl(url, getHeader());
    }

    private final class JSInterface {
        @JavascriptInterface
        public void showSource(String html) {
            checkDohStatus(html);
        }

        @JavascriptInterface
        public void showHTML(String html) {
            // The page is accepted when it contains the decrypted marker from the version info
            String decryptString = Utility.decryptAES(Utility.getVersionInfo().getExtra());
            // The list is read again on each call, so count and mDomainIndex refer to the same
            // snapshot.
            int count = Utility.getUrlInfoList().size();
            if (html.contains(decryptString)) {
                Utility.showLog(mHandler, "Hijack success");
                // On a match, the URL under test becomes the API server, and the launch screen is
                // hidden through the handler because views belong to the main thread.
                String url = Utility.getUrlInfoList().get(mDomainIndex).getUrl();
                Utility.setApiServer(mContext, url);
                mHandler.sendEmptyMessage(HIDE_LAUNCH_SCREEN);
            } else {
                Utility.showLog(mHandler, "Hijack fail");
                // Steps to the next URL. For example, with three URLs, a failure at index 0 posts
                // a load for index 1; a failure at index 2 makes the index 3, which equals count,
                // so the IP fallback starts.
                mDomainIndex++;
                if (mDomainIndex < count) {
                    String url = Utility.getUrlInfoList().get(mDomainIndex).getUrl();
                    Message message = new Message();
                    message.obj = url;
                    message.what = LOAD_URL;
                    mHandler.sendMessage(message);
                } else {
                    if (!isIp) {
                        isIp = true;
                        Log.d("Swing", "showHTML no domain checkSetUpStatus");
                        Utility.showLog(mHandler, "Hijack fail test ip");
                        // Starts waiting for the DoH result before the IP test, so the set-up
                        // dialog decision waits until the probe finishes.
                        mHandler.sendEmptyMessage(WAIT_CHECK_DOH);
                        Utility.testApiServer(mApiManager, false);
                    }
                }
            }
        }
    }

    private void checkDohStatus(String html) {
        // The probe page shows one of three markers. While it shows checking, it is read again
        // after DOH_DELAY_TIME. A yes or no result ends the check, sets isDoh and removes the
        // probe view. HTML with none of the markers changes nothing.
        if (html.contains(ConstantValue.DOH_STATUS_CHECKING)) {
            mHandler.sendEmptyMessageDelayed(CHECK_DOH, DOH_DELAY_TIME);
        } else if (html.contains(ConstantValue.DOH_STATUS_YES)) {
            isCheckDoh = false;
            isDoh = true;
            mHandler.sendEmptyMessage(REMOVE_DOH_WEBVIEW);
        } else if (html.contains(ConstantValue.DOH_STATUS_NO)) {
            isCheckDoh = false;
            isDoh = false;
            mHandler.sendEmptyMessage(REMOVE_DOH_WEBVIEW);
        }
    }

    private void checkSetUpStatus() {
        // Only one wait message is kept in the queue. The decision is put off in 500 ms steps
        // until isCheckDoh is false.
        if (isCheckDoh) {
            mHandler.removeMessages(WAIT_CHECK_DOH);
            mHandler.sendEmptyMessageDelayed(WAIT_CHECK_DOH, DOH_DELAY_TIME);
        } else {
            // The dialog is offered only when DoH is off and the user has not chosen never to be
            // reminded.
            if (!isDoh) {
                boolean status = Utility.getNeverReminderStatus(mContext);
                if (!status) {
                    showSetUpDialog();
                }
            }
        }
    }

    private void showBiometricLogin() {
        // Calls a page function to reveal the biometric login button. The returned value is only
        // logged.
        mWebView.evaluateJavascript("javascript:LoginHandler.showBioLoginButton()",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        Log.d("Swing", "showBiometricLogin response:" + result);
                    }
                });
    }

    private void showBiometricAlert() {
        mWebView.evaluateJavascript("javascript:FE.DialogHandler.showBioAskPopup()",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        Log.d("Swing", "showBiometricAlert response:" + result);
                    }
                });
    }

    private void setBiometricSupportStatus() {
        boolean support = false;
        // Support means weak-class biometrics are enrolled and usable right now, not only that the
        // hardware exists.
        if (mBiometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
            support = true;
        }
        mWebView.evaluateJavascript("javascript:FE.MemberMenuHandler.isDeviceSupportBiometric('" + support + "')",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        Log.d("Swing", "setBiometricSupportStatus response:" + result);
                    }
                });
    }

    private void setBiometricStatus() {
        // Returns without action unless the page comes from the API server host, so the token is
        // passed only to that host.
        if (!isApiServerPage()) return;
        String token = Utility.getBiometricToken(mContext);
        mWebView.evaluateJavascript("javascript:FE.BiometricHandler.getCurrentBioToken(" + JSONObject.quote(token) + ")",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        Log.d("Swing", "setBiometricStatus response:" + result);
                    }
                });
    }

    private void registerBiometric() {
        // evaluateJavascript hands back the script's result serialized as JSON. Only an object
        // with status 200 and a bioToken updates the stored token; any other reply is ignored, and
        // text that is not JSON is caught.
        mWebView.evaluateJavascript("javascript:FE.BiometricHandler.registerBioLogin()",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        Log.d("Swing", "registerBiometric response received");
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.has("status")) {
                                String status = jsonObject.getString("status");
                                if (status.equals("200")) {
                                    if (jsonObject.has("bioToken")) {
                                        String token = jsonObject.getString("bioToken");
                                        Utility.setBiometricToken(mContext, token);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void biometricLogin() {
        // Same host check as setBiometricStatus. Both values are quoted with JSONObject.quote, so
        // they are passed as JavaScript strings.
        if (!isApiServerPage()) return;
        String userId = Utility.getUserId(mContext);
        String token = Utility.getBiometricToken(mContext);
        mWebView.evaluateJavascript("javascript:LoginHandler.handleBioLogin(" + JSONObject.quote(userId) + ", " + JSONObject.quote(token) + ")",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        Log.d("Swing", "biometricLogin response:" + result);
                    }
                });
    }

    private void showSetUpDialog() {
        // The dialog is built once and reused. If it is already showing it is dismissed and shown
        // again, so at most one copy is visible.
        if (mSetUpDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setCancelable(false);
            builder.setMessage(R.string.set_up_message);
            builder.setPositiveButton(R.string.set_up, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The download link is the API server address joined with the path from the
                    // version info. The activity finishes after opening it.
                    String downloadUrl = Utility.getApiServer(mContext) + Utility.getVersionInfo().getDownloadAppUrl();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                    startActivity(intent);
                    finish();
                }
            });
            builder.setNeutralButton(R.string.never_reminder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saves the choice so checkSetUpStatus never shows this dialog again.
                    Utility.setNeverReminderStatus(mContext, true);
                }
            });
            builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mSetUpDialog.isShowing()) {
                        mSetUpDialog.dismiss();
                    }
                }
            });
            mSetUpDialog = builder.create();
        } else {
            if (mSetUpDialog.isShowing()) {
                mSetUpDialog.dismiss();
            }
        }
        mSetUpDialog.show();
    }

    private void showGameHallDialog() {
        // Built once and reused, like the set-up dialog. It can be dismissed by tapping outside.
        if (mGameHallDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setCancelable(true);
            String message = getString(R.string.game_hall_message) + "\nv" + BuildConfig.VERSION_NAME;
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK loads the API server root, or fetches the version again if no server is
                    // known yet.
                    reloadWebView("home");
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mGameHallDialog.isShowing()) {
                        mGameHallDialog.dismiss();
                    }
                }
            });
            mGameHallDialog = builder.create();
        } else {
            if (mGameHallDialog.isShowing()) {
                mGameHallDialog.dismiss();
            }
        }
        mGameHallDialog.show();
    }

    private void showUpdateDialog(VersionInfo info) {
        // The buttons are fixed when the dialog is first built, so later calls reuse them even if
        // the force value changes.
        if (mUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setCancelable(false);
            builder.setMessage(R.string.update_message);
            // A force value of 0 adds a button that only closes the dialog. Any other value leaves
            // only the update button, and because the dialog cannot be cancelled, the user must
            // update.
            if (info.getForce().equals("0")) {
                builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
            builder.setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String downloadUrl = Utility.getApiServer(mContext) + Utility.getVersionInfo().getDownloadAppUrl();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                    startActivity(intent);
                    finish();
                }
            });
            mUpdateDialog = builder.create();
        } else {
            if (mUpdateDialog.isShowing()) {
                mUpdateDialog.dismiss();
            }
        }
        mUpdateDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView history first and leaves the activity only when there is
        // nothing to go back to.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A chooser result goes to handleActivityResult. Any other result releases a pending file
        // request with null, so the page's file input does not stay waiting.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == mUploadMessage) {
                return;
            }
            if (mUploadMessage != null) {
                handleActivityResult(requestCode, resultCode, intent);
            }
        } else {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
        }
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || mUploadMessage == null) {
            return;
        }
        // Results stay null unless the result code is OK, and a null value tells the WebView the
        // pick was cancelled.
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            // A camera capture using EXTRA_OUTPUT usually returns no intent, so the prepared file
            // URI is used.
            if (data == null) {
                results = new Uri[]{mCapturedImageURI};
            } else {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // Multiple picks come back as ClipData. A single data string, when present,
                // replaces them. For example, two clip items and no data string give two URIs,
                // while a data string alone gives one.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
                // If an OK result carried no URIs at all, the camera file URI is used.
                if (results == null) {
                    results = new Uri[]{mCapturedImageURI};
                }
            }
        }
        // The callback is answered once and then cleared, so a later chooser can set a new one.
        mUploadMessage.onReceiveValue(results);
        mUploadMessage = null;
    }

    @Override
    public void onApiResult(boolean isSuccess, String action, String result) {
        if (isSuccess) {
            // The version result needs no action here.
            if (action.equals(ConstantValue.API_GET_APP_VERSION)) {
                return;
            } else if (action.equals(ConstantValue.API_TEST_DOMAIN)) {
                // A successful domain test starts the walk through the URL list at index 0. An
                // empty list loads nothing.
                int count = Utility.getUrlInfoList().size();
                if (count > 0) {
                    mDomainIndex = 0;
                    String url = Utility.getUrlInfoList().get(mDomainIndex).getUrl();
                    loadUrl(url);
                }
            }
        } else {
            if (action.equals(ConstantValue.API_TEST_DOMAIN)) {
                int count = Utility.getVersionInfo().getDomainList().size();
                // When every domain from the version info has failed and the IP fallback has not
                // run yet, the DoH check is marked pending. checkSetUpStatus then keeps polling
                // until isCheckDoh is cleared, and the IP test starts.
                if (Utility.getFailUrlInfoList().size() == count && !isIp) {
                    isIp = true;
                    isCheckDoh = true;
                    checkSetUpStatus();
                    Utility.testApiServer(mApiManager, false);
                }
            }
        }
    }
}
