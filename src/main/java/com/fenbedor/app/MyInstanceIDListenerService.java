/*
 * Reacts to a refreshed Instance ID token by starting RegistrationIntentService, which fetches the
 * token again and stores it in MobileActivity.regId for the app to read.
 */
package com.fenbedor.app;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
