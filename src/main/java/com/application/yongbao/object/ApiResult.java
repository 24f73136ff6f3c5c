package com.application.yongbao.object;

import org.json.JSONObject;

/**
 * One network result: the api name, the HTTP code (or ConstantValue's exception code), the URL
 * asked, the response time in ms and the body when it is JSON (else null).
 */
public class ApiResult {

    private final String apiName;
    private final int responseCode;
    private final String domain;
    /**
     * Elapsed milliseconds as a decimal string, such as "120", timed over the whole attempt
     * including failures.
     */
    private final String responseTime;
    /**
     * Null when there was no body, the body was not a JSON object, or the request failed before
     * any body was read.
     */
    private final JSONObject jsonObj;

    public ApiResult(String apiName, int responseCode, String domain, String responseTime, JSONObject jsonObj) {
        this.apiName = apiName;
        this.responseCode = responseCode;
        this.domain = domain;
        this.responseTime = responseTime;
        this.jsonObj = jsonObj;
    }

    public String getApiName() {
        return apiName;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDomain() {
        return domain;
    }

    public String getResponseTime() {
        return responseTime;
    }

    public JSONObject getJsonObj() {
        return jsonObj;
    }
}
