/*
 * Checks that starting the app hands the Firebase messaging token to WebEngage, and that
 * RegistrationIdListener leaves WebEngage's id unchanged when the token task fails.
 */
package com.application.yongbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.webengage.sdk.android.WebEngage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push registration token reaches WebEngage. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void theAppsStartPutsTheTokenIntoWebEngage() {
        // Idling lets the start-up token task's completion run before the id is compared.
        shadowOf(Looper.getMainLooper()).idle();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertNotNull(token);
        assertEquals(token, WebEngage.get().getRegistrationID());
    }

    @Test
    public void aFailedTokenTaskLeavesWebEngagesIdAsItWas() {
        WebEngage.get().setRegistrationID("earlier");
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        // Tasks.forException gives a task that has already failed, so onComplete sees the failure
        // at once.
        new RegistrationIdListener(application).onComplete(Tasks.forException(new Exception("no token")));
        assertEquals("earlier", WebEngage.get().getRegistrationID());
    }
}
