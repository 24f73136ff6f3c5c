/*
 * Turns the version response into a VersionInfo and stores it through Utility.setVersionInfo. Each
 * of "force", "version", "downloadAppUrl" and "extra" must be present; if any is missing,
 * getString throws, nothing is stored and the error is only printed. Each array element is turned
 * into text with toString, so a numeric entry becomes a string, and a null array gives an empty
 * list rather than an error.
 */
package com.application.yongbao.util;

import com.application.yongbao.object.VersionInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public static void setVersionData(final JSONObject jsonObject, final JSONArray domainArray, final JSONArray ipArray) {
        try {
            String force = jsonObject.getString("force");
            String version = jsonObject.getString("version");
            String downloadUrl = jsonObject.getString("downloadAppUrl");
            String extra = jsonObject.getString("extra");
            List<String> domainList = new ArrayList<>();
            List<String> ipList = new ArrayList<>();

            if (domainArray != null) {
                for (int i = 0; i < domainArray.length(); i++) {
                    domainList.add(domainArray.get(i).toString());
                }
            }

            if (ipArray != null) {
                for (int i = 0; i < ipArray.length(); i++) {
                    ipList.add(ipArray.get(i).toString());
                }
            }

            VersionInfo versionInfo = new VersionInfo(force, version, downloadUrl, extra, domainList, ipList);
            Utility.setVersionInfo(versionInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
