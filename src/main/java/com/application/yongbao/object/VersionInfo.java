package com.application.yongbao.object;

import java.util.List;

/**
 * The version API's answer: the newest app version, whether the update is forced, where to
 * download it, the encrypted page marker, and the site's domains and IPs.
 */
public class VersionInfo {

    private final String force;
    /**
     * Dotted numbers such as "1.16". Utility.isNeedUpdate parses each part as an int, so a part
     * that is not a number throws.
     */
    private final String version;
    private final String downloadAppUrl;
    private final String extra;
    private final List<String> domainList;
    /**
     * Hosts without a scheme. Utility.testApiServer prefixes HTTP_PROTOCOL to each one.
     */
    private final List<String> ipList;

    public VersionInfo(String force, String version, String downloadAppUrl, String extra,
                       List<String> domainList, List<String> ipList) {
        this.force = force;
        this.version = version;
        this.downloadAppUrl = downloadAppUrl;
        this.extra = extra;
        this.domainList = domainList;
        this.ipList = ipList;
    }

    public String getForce() {
        return force;
    }

    public String getVersion() {
        return version;
    }

    public String getDownloadAppUrl() {
        return downloadAppUrl;
    }

    public String getExtra() {
        return extra;
    }

    public List<String> getDomainList() {
        return domainList;
    }

    public List<String> getIpList() {
        return ipList;
    }
}
