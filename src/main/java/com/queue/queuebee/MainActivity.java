/*
 * Loading screen that polls a repeating timer until the shared library from QBService is ready,
 * then signs in the stored user and returns a result to the activity that started it. Each tick
 * advances one stage: obtain the library (starting QBService if it is absent), wait for the push
 * device token and hand it to the library, wait for the library to report it is initialised, then
 * log in. Every exit path sets a result intent whose "result" extra is "OK", "login" or "RI"
 * before finishing.
 */
package com.queue.queuebee;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.queue.queuebee.notification.RegistrationIntentService;
import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.model.QUser;

public class MainActivity extends AppCompatActivity {

    private static final String CLASS_NAME = "MainActivity";

    TextView tvVersion;
    TextView tvLoadingMsg;

    /**
     * Static, so the token state survives a recreated activity within the same process; it also
     * becomes true once the poll limit is passed, letting the flow move on without a token.
     */
    private static boolean bTokenReceived = false;
    /**
     * Counts failed token checks; with the 300 ms tick the limit of 100 is passed on the 101st
     * failure, roughly 30 seconds after token polling begins.
     */
    private static int nCountGetToken = 0;

    /**
     * Null until a tick picks up the static instance that QBService creates; the first branch of
     * the timer keeps retrying until it is set.
     */
    QLibrary qLibrary=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        tvVersion = findViewById(R.id.tv_version);
        tvLoadingMsg = findViewById(R.id.tv_loadingmsg);

        try {
            // Version lookup failures are swallowed, leaving the version label with its layout
            // text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            tvVersion.setText("v"+version);

        } catch (Exception ex) {

        }


        // First tick after one second; later ticks are re-posted every 300 ms by the runnable
        // itself.
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(CLASS_NAME, "onNewIntent");
        handleIntent(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void handleIntent(Intent intent) {
    }


    Handler timerHandler = new Handler();
    /**
     * The if/else chain lets at most one stage advance per tick, so the library, the token and
     * initialisation are checked on successive ticks.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {


            Log.v("loading page ", String.valueOf(System.currentTimeMillis()));

            if (qLibrary==null) {
                tvLoadingMsg.setText("Queuebeeing to server now...");
                Log.d("loading page", "qLibrary==null");
                // Reads the static field; the service may not have created it yet, so the next
                // tick checks again.
                qLibrary = QBService.qLibrary;
                if (qLibrary == null) {
                    Log.d("loading page", "qLibrary is null, so start the qbservice from here");
                    Intent intent =new Intent(MainActivity.this, QBService.class);
                    // Starting the service is what creates the library; further ticks while it is
                    // still null send more start commands, and the service creates the library
                    // only when its static field is null.
                    startService(intent);
                }
            }
            else if (!bTokenReceived) {
                tvLoadingMsg.setText("Checking connection to server ... ");
                // Besides answering, this call starts or stops the registration service while the
                // token is missing.
                bTokenReceived = QBService.IsDeviceTokenRetrieved(getApplicationContext());

                if (bTokenReceived) {
                    // Sent only when a real token was found; when the poll limit forces the flag
                    // true, no token update is made.
                    qLibrary.UpdateDeviceTokenEx(RegistrationIntentService.DeviceToken);

                }
                else {
                    // give up waiting for the token after about 100 polls
                    nCountGetToken++;
                    if (nCountGetToken > 100) {
                        bTokenReceived = true;
                    }
                }
            }


            else if (qLibrary.IsInited()) {

                Log.d("loading page", "qLibrary.IsInited() == 1");
                tvLoadingMsg.setText("Initialization completed sucessfully.");

                // A null user means no stored account, so the caller is told to show the login
                // screen.
                QUser user = qLibrary.GetCurrentUser();

                if (user == null) {
                    Log.d("MainActivity", "theUser is null, launch login page now");

                    Intent returnIntent = new Intent("resultfrommainactivity");
                    returnIntent.putExtra("result", "login");
                    setResult(RESULT_CANCELED, returnIntent);
                    finish();


                }
                else {

                    Log.d("loading page", "user not null");
                    boolean enc=false;
                    String sPasswd = user.getPassword();
                    // An empty plain password falls back to the stored encrypted one, and the enc
                    // flag tells login which form it receives.
                    if (sPasswd.isEmpty()) {
                        sPasswd = user.getEncPassword();
                        enc=true;
                    }


                    // The loop stops once login is sent; its callback ends this screen.
                    qLibrary.login(user.getId().trim(), sPasswd, enc, new QLibrary.UserCallback() {
                        @Override
                        public void onSuccess(QUser user) {
                            Log.d("loading page", "login onSuccess");
                            Intent returnIntent = new Intent("resultfrommainactivity");
                            returnIntent.putExtra("result", "OK");
                            setResult(RESULT_OK, returnIntent);
                            finish();

                        }

                        @Override
                        public void onFailed(String msg) {
                            Log.d("loading page", "login onFailed");
                            // Messages starting with "RI" carry user-facing text after the
                            // two-letter prefix; for "RIPlease update" the dialog shows "Please
                            // update".
                            if (msg.startsWith("RI")) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setMessage(msg.substring(2))
                                        .setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                                try {
                                                    // The market scheme opens the store app; if no
                                                    // activity handles it, the web store page is opened
                                                    // instead.
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                                } catch (ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                }

                                                // The screen is finished from this button only after
                                                // the store has been launched.
                                                Intent returnIntent = new Intent("resultfrommainactivity");
                                                returnIntent.putExtra("result", "RI");
                                                setResult(RESULT_FIRST_USER, returnIntent);
                                                finish();
                                            }
                                        }).show();

                            }
                            else {
                                Intent returnIntent = new Intent("resultfrommainactivity");
                                returnIntent.putExtra("result", "login");
                                setResult(RESULT_CANCELED, returnIntent);
                                finish();
                            }

                        }
                    });
                    return;
                }


            }
            else {

                // Reached when the library exists and the token stage is done but initialisation
                // is not yet reported.
                tvLoadingMsg.setText("Waiting location information...");
                Log.d("MainActivity", "Still waiting...");

            }

            // Re-posted until the screen finishes.
            if (!isFinishing()) timerHandler.postDelayed(this, 300);
        }
    }; // timerRunnable



}
