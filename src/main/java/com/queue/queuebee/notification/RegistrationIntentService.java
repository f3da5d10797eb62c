package com.queue.queuebee.notification;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Asks the messaging service for this device's token and keeps it in DeviceToken, which the loading
 * screen hands to the library.
 */
public class RegistrationIntentService extends IntentService {

    private static final String CLASS_NAME = "RegistrationIntentService";

    public static String DeviceToken = "";

    public RegistrationIntentService() {
        super(CLASS_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DeviceToken = task.getResult();
                Log.d(CLASS_NAME, "token received");
            }
        });
    }
}
