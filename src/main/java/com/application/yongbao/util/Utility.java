/*
 * Holds static state for one process run: the VersionInfo and the lists of passing and failing
 * tested domains. It also holds getters and setters over a single private SharedPreferences file.
 * testApiServer needs setVersionInfo to have run first, and it empties both lists before starting
 * the tests. The class also compares versions, decrypts the version API's marker, applies the
 * stored language and posts log text to a handler.
 */
package com.application.yongbao.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.application.yongbao.BuildConfig;
import com.application.yongbao.object.UrlInfo;
import com.application.yongbao.object.VersionInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's shared state: the version info and tested domains of this run, and the stored
 * preferences (API server, session, language, user and biometric settings).
 */
public class Utility {

    /**
     * Name of the single preferences file that every accessor below reads and writes, opened in
     * MODE_PRIVATE.
     */
    private static final String PREFERENCE_NAME = "preference";
    /**
     * The message code that showLog sends; the receiving handler tells log messages apart by it.
     */
    private static final int SHOW_LOG = 99;

    private static VersionInfo sVersionInfo;
    /**
     * Static lists live as long as the process, so entries from an earlier test stay until
     * testApiServer clears them.
     */
    private static final List<UrlInfo> sUrlInfoList = new ArrayList<>();
    private static final List<UrlInfo> sFailUrlInfoList = new ArrayList<>();

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    private static void putString(Context context, String key, String value) {
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so a get right after a put sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    private static boolean getBoolean(Context context, String key) {
        // A key that was never written reads as false.
        return getPreferences(context).getBoolean(key, false);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getApiServer(Context context) {
        // Null until an API server has been stored, unlike the string getters below, which default
        // to the empty string.
        return getString(context, ConstantValue.PREFERENCE_API_SERVER, null);
    }

    public static void setApiServer(Context context, String apiServer) {
        putString(context, ConstantValue.PREFERENCE_API_SERVER, apiServer);
    }

    public static String getSessionId(Context context) {
        return getString(context, ConstantValue.PREFERENCE_SESSION_ID, "");
    }

    public static void setSessionId(Context context, String sessionId) {
        putString(context, ConstantValue.PREFERENCE_SESSION_ID, sessionId);
    }

    public static String getLanguage(Context context) {
        return getString(context, ConstantValue.PREFERENCE_LANGUAGE, "");
    }

    public static void setLanguage(Context context, String language) {
        putString(context, ConstantValue.PREFERENCE_LANGUAGE, language);
    }

    public static String getUserId(Context context) {
        return getString(context, ConstantValue.PREFERENCE_USER_ID, "");
    }

    public static void setUserId(Context context, String userId) {
        putString(context, ConstantValue.PREFERENCE_USER_ID, userId);
    }

    public static String getBiometricToken(Context context) {
        return getString(context, ConstantValue.PREFERENCE_BIOMETRIC_TOKEN, "");
    }

    public static void setBiometricToken(Context context, String token) {
        putString(context, ConstantValue.PREFERENCE_BIOMETRIC_TOKEN, token);
    }

    public static boolean getNeverShowBiometricStatus(Context context) {
        return getBoolean(context, ConstantValue.PREFERENCE_NEVER_SHOW_BIOMETRIC_STATUS);
    }

    public static void setNeverShowBiometricStatus(Context context, boolean status) {
        putBoolean(context, ConstantValue.PREFERENCE_NEVER_SHOW_BIOMETRIC_STATUS, status);
    }

    public static boolean getNeverReminderStatus(Context context) {
        return getBoolean(context, ConstantValue.PREFERENCE_NEVER_REMINDER_STATUS);
    }

    public static void setNeverReminderStatus(Context context, boolean status) {
        putBoolean(context, ConstantValue.PREFERENCE_NEVER_REMINDER_STATUS, status);
    }

    /**
     * Applies the stored language to the activity's resources; call it before the layout is set.
     */
    public static void checkLanguage(Activity activity) {
        Locale locale;
        String language = getLanguage(activity);
        // Any stored value other than the three known codes, including no value, returns early and
        // leaves the resources on the device locale.
        if (language.equals(ConstantValue.LANGUAGE_CN)) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (language.equals(ConstantValue.LANGUAGE_EN)) {
            locale = Locale.ENGLISH;
        } else if (language.equals(ConstantValue.LANGUAGE_VN)) {
            locale = new Locale("vi");
        } else {
            return;
        }
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Unlike isAppInstalled, this gives false for a package that is installed but disabled; a
     * missing package gives false in both.
     */
    public static boolean isAppEnabled(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static VersionInfo getVersionInfo() {
        return sVersionInfo;
    }

    public static void setVersionInfo(VersionInfo versionInfo) {
        sVersionInfo = versionInfo;
    }

    public static List<UrlInfo> getUrlInfoList() {
        return sUrlInfoList;
    }

    public static void addUrlList(UrlInfo urlInfo) {
        sUrlInfoList.add(urlInfo);
    }

    public static List<UrlInfo> getFailUrlInfoList() {
        return sFailUrlInfoList;
    }

    public static void addFailUrlList(UrlInfo urlInfo) {
        sFailUrlInfoList.add(urlInfo);
    }

    /**
     * Tests the version info's domains, or its IPs over HTTP_PROTOCOL, after clearing both lists.
     */
    public static void testApiServer(ApiManager apiManager, boolean isDomain) {
        sUrlInfoList.clear();
        sFailUrlInfoList.clear();
        if (isDomain) {
            // Domains are passed as given, while each IP gets HTTP_PROTOCOL in front, so every
            // testDomain call receives a full URL.
            for (String domain : sVersionInfo.getDomainList()) {
                apiManager.testDomain(domain);
            }
        } else {
            for (String ip : sVersionInfo.getIpList()) {
                apiManager.testDomain(ConstantValue.HTTP_PROTOCOL + ip);
            }
        }
    }

    /**
     * True when the server's version is newer than this app's, compared number by number.
     */
    public static boolean isNeedUpdate(Context context) {
        // With no version info yet there is nothing to compare, so no update is offered.
        if (sVersionInfo == null) return false;
        // Both versions are split on dots and compared part by part, and a missing part counts as
        // 0. For example, server 1.10 against app 1.9.5 gives 1 = 1, then 10 > 9, so true; 1.2
        // against 1.2.0 ends equal and gives false. A part that is not a number makes parseInt
        // throw.
        String[] server = sVersionInfo.getVersion().split("\\.");
        String[] app = BuildConfig.VERSION_NAME.split("\\.");
        for (int i = 0; i < Math.max(server.length, app.length); i++) {
            int serverNumber = i < server.length ? Integer.parseInt(server[i].trim()) : 0;
            int appNumber = i < app.length ? Integer.parseInt(app[i].trim()) : 0;
            if (serverNumber != appNumber) return serverNumber > appNumber;
        }
        return false;
    }

    /**
     * Decrypts the version API's marker: Base64, then AES_MODE with AES_KEY and AES_IV.
     */
    public static String decryptAES(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance(ConstantValue.AES_MODE);
            // Key and IV are the UTF-8 bytes of the constant strings, so their byte lengths must
            // suit AES and the mode.
            SecretKeySpec key = new SecretKeySpec(ConstantValue.AES_KEY.getBytes(StandardCharsets.UTF_8), ConstantValue.AES);
            IvParameterSpec iv = new IvParameterSpec(ConstantValue.AES_IV.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            byte[] decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void showLog(Handler handler, String log) {
        // The log text travels in the message's Bundle under "show_log". The message is queued to
        // the handler's own thread, so showLog may be called from any thread.
        Message message = handler.obtainMessage(SHOW_LOG);
        Bundle bundle = new Bundle();
        bundle.putString("show_log", log);
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
