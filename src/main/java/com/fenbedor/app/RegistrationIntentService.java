/*
 * Fetches the current Firebase Instance ID token on the IntentService worker thread and stores it
 * in MobileActivity.regId, where getRegId reads it. The token may be null, and an exception is
 * only logged and leaves regId unchanged.
 */
package com.fenbedor.app;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        android.util.Log.d("PAMobile", "RegistrationIntentService");
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.i(TAG, "Firebase Registration Token: " + (token != null ? "received" : "null"));

            Log.i(TAG, "GCM Registration Token: " + (token != null ? "received" : "null"));

            MobileActivity.regId  = token;
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }
}
