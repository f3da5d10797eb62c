/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service a push is handed
 * to. The host creates the app's subclass and calls onMessageReceived with a RemoteMessage, or
 * onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
