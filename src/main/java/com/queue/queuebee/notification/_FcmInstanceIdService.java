/*
 * A second Firebase messaging service that only logs new registration tokens and passes each
 * received message to the base class without handling it.
 */
package com.queue.queuebee.notification;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class _FcmInstanceIdService extends FirebaseMessagingService {

    private static final String logtag  = "FcmInstanceId";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d(logtag, "token : " + s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }
}
