package com.application.yongbao.object;

/**
 * A tested domain with the response time it answered in (empty when it failed).
 */
public class UrlInfo {

    private final String url;
    /**
     * Only the URL has a getter, so this value is never read back.
     */
    private final String responseTime;

    public UrlInfo(String url, String responseTime) {
        this.url = url;
        this.responseTime = responseTime;
    }

    public String getUrl() {
        return url;
    }
}
