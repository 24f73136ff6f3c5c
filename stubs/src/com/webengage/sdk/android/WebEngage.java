/*
 * Stand-in for the WebEngage SDK, which no registry reachable here serves: it keeps the push
 * registration id that the app hands it and logs it.
 */
package com.webengage.sdk.android;

import android.util.Log;

public class WebEngage {

    private static final WebEngage INSTANCE = new WebEngage();
    private String registrationId;

    public static WebEngage get() {
        return INSTANCE;
    }

    public void setRegistrationID(String registrationId) {
        // Kept and logged only; the SDK uploads it.
        this.registrationId = registrationId;
        Log.i("WebEngage", "registration id: " + registrationId);
    }

    public String getRegistrationID() {
        return registrationId;
    }
}
