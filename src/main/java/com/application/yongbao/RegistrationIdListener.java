/*
 * Receives the result of the Firebase token request started in MainApplication and, when the task
 * succeeded, passes the token to WebEngage as its push registration ID. A failed task is dropped
 * without a retry, so WebEngage keeps whatever ID it already had.
 */
package com.application.yongbao;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.webengage.sdk.android.WebEngage;

class RegistrationIdListener implements OnCompleteListener<String> {

    final MainApplication application;

    RegistrationIdListener(MainApplication application) {
        this.application = application;
    }

    @Override
    public void onComplete(final Task<String> task) {
        if (!task.isSuccessful()) {
            return;
        }
        final String registrationId = task.getResult();

        // pass the registration id on to WebEngage
        WebEngage.get().setRegistrationID(registrationId);
    }
}
