/*
 * Holds constants shared across the app: the API names that ApiManager uses to route results,
 * request field values, cipher settings, HTTP header names and connection settings, cookie parts,
 * SharedPreferences keys, language codes, exception names with numeric codes, and a package name.
 * API names are compared with equals, so each value must stay distinct.
 */
package com.application.yongbao.util;

public class ConstantValue {

    //api
    public static final String API_GET_APP_VERSION = "get_app_version";
    /**
     * Passed to NetworkManager as the apiName and matched again in ApiManager.onNetworkResult.
     */
    public static final String API_KEEP_SESSION = "keep_session";
    public static final String API_TEST_DOMAIN = "test_domain";
    public static final String API_GET_IP_INFO = "get_ip_info";

    //網站類型
    public static final String WEBSITE_TYPE_BV = "5";
    public static final String WEBSITE_TYPE_CX = "8";
    public static final String WEBSITE_TYPE_SE = "9";
    public static final String WEBSITE_TYPE_BJ = "11";
    public static final String WEBSITE_TYPE_BE = "14";
    public static final String WEBSITE_TYPE_MB = "15";
    public static final String WEBSITE_TYPE_MCW = "16";
    /**
     * ApiManager.getVersion sends this value as the "webSiteType" field.
     */
    public static final String WEBSITE_TYPE_JB = "18";
    public static final String WEBSITE_TYPE_PB = "19";
    public static final String WEBSITE_TYPE_IW = "20";
    public static final String WEBSITE_TYPE_PITO = "23";

    //裝置
    public static final String DEVICE_TYPE_IOS = "1";
    /**
     * ApiManager.getVersion sends this value as the "deviceType" field.
     */
    public static final String DEVICE_TYPE_ANDROID = "2";

    //加解密
    public static final String AES = "AES";
    public static final String TLS = "TLS";
    /**
     * Standard Java cipher transformation string; CBC mode needs a 16-byte IV.
     */
    public static final String AES_MODE = "AES/CBC/PKCS5PADDING";
    public static final String AES_KEY = "YOUR_AES_KEY_16B";
    public static final String AES_IV = "4a7059ef47ace19f";

    //連線設定
    public static final String HTTP_PROTOCOL = "http://";
    public static final String HTTPS = "https";
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String USER_AGENT = "User-Agent";
    public static final String APP_NAME = "App-Name";
    public static final String VERSION = "Version";
    /**
     * Name of the standard Java system property that controls HttpURLConnection keep-alive.
     */
    public static final String HTTP_KEEP_ALIVE = "http.keepAlive";
    /**
     * 5000 milliseconds, i.e. five seconds.
     */
    public static final int API_TIMEOUT_MILLIS = 5000;
    public static final String TRUE_1 = "1";

    //api校驗
    public static final String APP_JSON = "application/json";
    public static final String APP_JB = "jb";
    public static final String APP_MB = "mb";
    public static final String APP_CX = "cx";
    public static final String APP_PB = "pb";
    public static final String APP_SE = "se";
    public static final String APP_IW = "iw";
    public static final String APP_BV = "bv";
    public static final String APP_MCW = "mcw";
    public static final String APP_BE = "be";
    public static final String APP_PITO = "pito";
    public static final String APP_BJ = "bj";
    public static final String ANDROID = "Android";

    //cookie
    public static final String JSESSIONID = "JSESSIONID=";
    public static final String COOKIE = "Cookie";

    //WebEngage參數
    public static final String PARAMETER_OPENURL = "openurl";
    public static final String QUERY_OP = "op";

    //語言
    public static final String LANGUAGE_CN = "cn";
    public static final String LANGUAGE_EN = "en";
    public static final String LANGUAGE_VN = "vn";

    //IP是否DNS
    public static final String DOH_STATUS_CHECKING = "<td data-ref=\"isDoh\">Checking...</td>";
    public static final String DOH_STATUS_NO = "<td data-ref=\"isDoh\" class=\"resolved\">No</td>";
    public static final String DOH_STATUS_YES = "<td data-ref=\"isDoh\" class=\"resolved\">Yes</td>";

    //SharedPreferences Key
    public static final String PREFERENCE_SESSION_ID = "preference_session_id";
    public static final String PREFERENCE_API_SERVER = "preference_api_server";
    public static final String PREFERENCE_LANGUAGE = "preference_language";
    public static final String PREFERENCE_NEVER_REMINDER_STATUS = "preference_never_reminder_status";
    public static final String PREFERENCE_NEVER_SHOW_BIOMETRIC_STATUS = "preference_never_show_biometric_status";
    public static final String PREFERENCE_USER_ID = "preference_user_id";
    public static final String PREFERENCE_BIOMETRIC_TOKEN = "preference_biometric_token";


    public static final String FALSE = "false";
    public static final String FALSE_0 = "0";

    //Exception
    public static final String CONNECT_EXCEPTION = "ConnectException";
    public static final String SOCKET_EXCEPTION = "SocketException";
    public static final String SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException";
    public static final String UNKNOWN_HOST_EXCEPTION = "UnknownHostException";
    public static final String EXCEPTION = "Exception";
    /**
     * These lie outside the HTTP status range, so if one arrives as a response code,
     * ApiManager.onNetworkResult reaches its final branch and reports it as a failure.
     */
    public static final int SOCKET_TIMEOUT_CODE = 995;
    public static final int CONNECT_CODE = 996;
    public static final int SOCKET_CODE = 997;
    public static final int UNKNOWN_HOST_CODE = 998;
    public static final int EXCEPTION_CODE = 999;



    //Telegram
    public static final String TELEGRAM_PACKAGE_NAME = "org.telegram.messenger";

}
