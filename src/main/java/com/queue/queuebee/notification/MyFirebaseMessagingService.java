/*
 * Receives Firebase Cloud Messaging pushes and reacts to queue status messages. A data message
 * whose type is qstatus or qosstatus may carry msg text and a qdata value. The text is shown as a
 * system notification only while Ticket_.isPageActive is false, and qdata is handed to
 * QLibrary.ForceCheckQueueStatus. Showing a notification first sends a BROADCAST_QSTATUS
 * broadcast. Each notification opens Home_ and uses the fixed id 9990, so a new one replaces the
 * last.
 */
package com.queue.queuebee.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.queue.queuebee.Home_;
import com.queue.queuebee.R;
import com.queue.queuebee.Ticket_;
import com.queue.queuebeelib.QLibrary;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCMMessage";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The token is only logged; nothing here stores it or sends it anywhere.
        Log.e(TAG, "newToken: " + s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "onMessageReceived From: " + remoteMessage.getFrom());

        // if message contains a data payload, it is converted to a stringmap

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Data messages without a type key, and any type other than the two below, get no
            // handling beyond the log line.
            if (remoteMessage.getData().containsKey("type")) {
                String data = remoteMessage.getData().get("type");

                // compareTo returning 0 means an exact, case-sensitive match.
                if (data.compareTo("qstatus") == 0 || data.compareTo("qosstatus") == 0) {
                    String qdata = remoteMessage.getData().get("qdata");
                    String msg = remoteMessage.getData().get("msg");
                    if (msg != null && !msg.isEmpty()) {
                        // No notification is posted while the static Ticket_.isPageActive flag is
                        // set.
                        if ( !Ticket_.isPageActive ) sendNotification(msg);
                    }
                    if (qdata != null) {
                        // This runs whether or not a notification was shown, and also when msg is
                        // missing or empty.
                        QLibrary.ForceCheckQueueStatus(qdata);
                    }
                }
            }
        }

        // Notification payloads are only logged; nothing in this branch displays them.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(String messageBody) {
        Context context = getApplicationContext();
        Intent q = new Intent();
        q.setAction(Ticket_.BROADCAST_QSTATUS);
        // The broadcast goes out before the notification is built, so receivers still hear of the
        // change if building the notification fails below.
        context.sendBroadcast(q);

        try {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {

                String channelId = "queuebee_channel_id";
                String channelDescription = "channel_queuebee";
                NotificationCompat.Builder notificationBuilder;
                NotificationManager notificationManager;

                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                // Creating a channel whose id already exists is allowed, so doing it on every
                // message is harmless, but later calls don't change the importance, lights or
                // vibration of the existing channel.
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setVibrationPattern(new long[]{500, 500, 500, 500, 500});
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);

                notificationBuilder = new NotificationCompat.Builder(this, channelId);
                notificationBuilder.setContentTitle("QueueBee");            //notification title
                notificationBuilder.setContentText(messageBody);
                notificationBuilder.setSmallIcon(R.drawable.logo_alert);

                Intent toback = new Intent(this, Home_.class);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across messages
                // and refreshes its extras.
                PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 0, toback, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pendingNotificationIntent);

                // The fixed id 9990 makes each new notification replace the previous one instead
                // of stacking.
                notificationManager.notify(9990, notificationBuilder.build());

            } else {
                //fallback old version
                Intent intent = new Intent(this, Home_.class);

                // CLEAR_TOP closes activities above an existing Home_ in the task, so Home_ comes
                // to the front instead of opening another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this
                        , 0
                        , intent
                        , PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.logo_alert)
                        .setContentTitle("QueueBee")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_ALL);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes every notification this app has posted before posting the new one.
                notificationManager.cancelAll();
                notificationManager.notify(9990, notificationBuilder.build());
            }

        } catch (Exception e) {
            // Failures while building or posting the notification are only logged; the broadcast
            // has already been sent.
            Log.d(TAG, e.toString());
        }
    }
}
