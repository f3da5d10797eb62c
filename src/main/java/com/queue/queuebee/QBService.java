/*
 * Background service that owns the process-wide QLibrary instance and drives device-token
 * registration for MainActivity's loading screen. Each start command launches
 * RegistrationIntentService, and only a start command that finds the static library null creates
 * it, initialises it and registers a queue-status callback. IsDeviceTokenRetrieved is polled from
 * outside: it reports whether the token is present and otherwise starts or stops the registration
 * service, sharing the static intent field with onStartCommand.
 */
package com.queue.queuebee;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.queue.queuebee.notification.RegistrationIntentService;
import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.model.QTicket;

public class QBService extends Service {

    private static final String CLASS_NAME ="QBService" ;
    String currentNum ;
    boolean called= false;
    NotificationManager notificationManager;
    public static final int notificationId = 3457;

    private static QTicket qTicket;


    public QBService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(CLASS_NAME, "Received start id " + startId + ": " + intent);

        // Overwrites the shared intent on every start command, so a later stop in
        // IsDeviceTokenRetrieved targets this registration service.
        intent_RegistrationIntentService = new Intent(getApplicationContext(), RegistrationIntentService.class);
        getApplicationContext().startService(intent_RegistrationIntentService);


        // Keeps repeated start commands from creating a second library.
        if (qLibrary == null) {

            Log.d(CLASS_NAME,"Creating qLibrary ... ");
            qLibrary = new QLibrary(this);
            qLibrary.InitLib();
            qLibrary.RegisterLoopCheckQueueStatus(new QLibrary.TicketStatusCallback() {
                @Override
                public void onUpdate(int count, String ticket) {

                }
            });

        }


        // If the system kills the service it is not recreated on its own; the loading screen's
        // next start command brings it back.
        return START_NOT_STICKY;
    }


    /**
     * Static so MainActivity can read it directly; it stays null until the first start command
     * runs.
     */
    public static QLibrary qLibrary = null;

    public static boolean IsDeviceTokenRetrieved(Context context)
    {
        boolean boolDeviceTokenRetrieved = false;
        // Null and empty both count as no token.
        if (RegistrationIntentService.DeviceToken != null && !RegistrationIntentService.DeviceToken.isEmpty()) {
            Log.d(CLASS_NAME, "RegistrationIntentService 0 - " + RegistrationIntentService.DeviceToken);
            boolDeviceTokenRetrieved = true;
            return boolDeviceTokenRetrieved;
        }

        try {
            // While no token is present, successive calls alternate: one starts the registration
            // service, the next stops it and clears the intent, so with 300 ms polling it restarts
            // every other call. An empty but non-null token falls through both branches and simply
            // returns false.
            if (intent_RegistrationIntentService == null) {
                Log.d(CLASS_NAME, "intent_RegistrationIntentService is null, create new now");
                intent_RegistrationIntentService = new Intent(context, RegistrationIntentService.class);
                context.startService(intent_RegistrationIntentService);
            } else {
                if (RegistrationIntentService.DeviceToken == null) {
                    Log.d(CLASS_NAME, "RegistrationIntentService.DeviceToken is null, kill intent_RegistrationIntentService now");
                    if (intent_RegistrationIntentService != null) {
                        context.stopService(intent_RegistrationIntentService);
                        intent_RegistrationIntentService = null;
                    }
                }
            }
        }
        catch (Exception e) {
            // A service that could not be started or stopped is asked for again at the next call.
            intent_RegistrationIntentService = null;
        }
        return boolDeviceTokenRetrieved;
    }

    public static Intent intent_RegistrationIntentService = null;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(CLASS_NAME,"service oncreate");

    }



    public static QTicket getqTicket() {
        return qTicket;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
