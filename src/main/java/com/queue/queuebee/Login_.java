/*
 * Runs the sign-in screen, where a user logs in with email and password, registers, asks for a
 * password reset or signs in with Google, and every path ends in calls on the QLibrary instance
 * taken from QBService. The Google path runs from signIn through onActivityResult, or from a
 * silent sign-in in onStart, into firebaseAuthWithGoogle. That method exchanges the Google ID
 * token for a Firebase user, registers an account whose password is that user's uid, and hands it
 * to LoginUserWithGoogleAcc. onClickView switches between the login, register and forgot areas by
 * visibility. A successful login sets RESULT_OK with a "result" extra of "OK" and finishes, while
 * guest login finishes without setting a result.
 */
package com.queue.queuebee;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.XTEA;
import com.queue.queuebeelib.model.QUser;

import java.util.regex.Pattern;

/**
 * Serves as its own click listener for the Google button and as the GoogleApiClient connection
 * callbacks, whose handlers only write to the log.
 */
public class Login_ extends AppCompatActivity  implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String CLASS_NAME = "Login";

    public enum ACCOUNTTYPE {
        ACC_QUEUEBEE,
        ACC_GOOOGLE
    }

    /**
     * onClickView shows and hides these three areas by visibility to move between the login,
     * register and forgot forms.
     */
    LinearLayout ll_areaLogin, ll_areaForgot, ll_areaRegister;
    TextView tv_l_email, tv_l_pass; //login area
    TextView tv_r_email, tv_r_name, tv_r_pass, tv_r_pass2, tv_r_phone; //register area
    TextView tv_f_email; //forgot area
    TextView tv_guestlogin;


    /**
     * Built on the first call to showProgressDialog and reused afterwards, so every wait on this
     * screen shares one dialog.
     */
    private ProgressDialog mProgressDialog;

    /** google login */
    public static final int RC_SIGN_IN = 1200;

    /**
     * The listener only writes to the log. onStart adds it and onStop removes it, so it is
     * registered only while the activity is started.
     */
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    private GoogleApiClient mGoogleApiClient;


    /**
     * Comes from QBService and is never created here. If it is null, onStart returns early.
     */
    private QLibrary qLibrary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each setup step has its own try block, so a failure in one still lets the later steps
        // run.
        try {
            setContentView(R.layout.activity_login_);
        } catch (Exception e) {
            e.printStackTrace();
        }


        //1. Google login setting
        try {
            // The ID token requested here is what firebaseAuthWithGoogle later turns into a
            // Firebase credential. The email becomes the account's login name.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(com.queue.queuebeelib.R.string.default_web_client_id))
                    .requestEmail()
                    .build();

            // enableAutoManage ties the client's connect and disconnect to this activity's
            // lifecycle and sends unresolved connection failures to onConnectionFailed.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(Login_.this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            SignInButton signInButton = findViewById(R.id.sign_in_button);
            signInButton.setSize(SignInButton.SIZE_WIDE);
            signInButton.setColorScheme(SignInButton.COLOR_LIGHT);

            // Clicks on the Google button reach onClick below, which starts signIn.
            findViewById(R.id.sign_in_button).setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            mAuth = FirebaseAuth.getInstance();

            mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();

                    if (user != null) {
                        Log.d(CLASS_NAME, "onAuthStateChanged:signed_in:" + user.getUid());
                    } else {
                        Log.d(CLASS_NAME, "onAuthStateChanged:signed_out");
                    }
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }


        ll_areaLogin = findViewById(R.id.ll_areaLogin);
        ll_areaRegister = findViewById(R.id.ll_areaRegister);
        ll_areaForgot = findViewById(R.id.ll_areaForget);

        tv_l_email = findViewById(R.id.et_lg_email);
        tv_l_pass = findViewById(R.id.et_lg_password);

        tv_r_email = findViewById(R.id.et_su_email);
        tv_r_name = findViewById(R.id.et_su_name);
        tv_r_pass = findViewById(R.id.et_su_password);
        tv_r_pass2 = findViewById(R.id.et_su_password_confirm);
        tv_r_phone = findViewById(R.id.et_su_phone);


        tv_f_email = findViewById(R.id.et_rq_password);

        tv_guestlogin = findViewById(R.id.tv_guestlogin);

        try {

            // A static field read: this activity depends on the service having set it before the
            // screen opens.
            qLibrary = QBService.qLibrary;

            if (qLibrary != null) {

                // The saved user fills the form: its email unless it equals "dummy@acc", and its
                // password only for login type 0. Google users (type 1) store the Firebase uid as
                // their password.
                QUser saveUser = qLibrary.GetCurrentUser();
                if (saveUser != null) {
                    if (saveUser.getEmail().compareTo("dummy@acc") != 0)
                        tv_l_email.setText(saveUser.getEmail());

                    if (saveUser.getLoginType() == 0)
                        tv_l_pass.setText(saveUser.getPassword());
                }
            }

            // Guest login closes the screen without calling setResult, so the caller receives
            // RESULT_CANCELED.
            tv_guestlogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    } //end oncreate()

    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "onStart");
        super.onStart();

        try {
            // Added on every start and removed in onStop, which keeps the listener registrations
            // balanced.
            mAuth.addAuthStateListener(mAuthListener);

            // Silent Google sign-in is tried only for a saved user whose login type is not 0. A
            // type 0 user keeps the prefilled password and logs in by hand.
            if (qLibrary == null)
                return;

            QUser saveUser = qLibrary.GetCurrentUser();
            if (saveUser == null)
                return;

            if (saveUser.getLoginType() == 0)
                return;

            // Non-zero login types do not use a typed password, so the field is cleared.
            tv_l_pass.setText("");

            // Type 1 is the Google type set in firebaseAuthWithGoogle. A saved Google user marked
            // as logged out is signed out of Google rather than silently signed back in.
            if (qLibrary.GetCurrentUser().getLoginType() == 1) {
                if (!saveUser.isLogin()) {
                    signOut();
                    return;
                }

                // Both branches show the dialog and feed the same firebaseAuthWithGoogle, which
                // hides the dialog again if anything fails.
                OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
                if (opr.isDone()) {
                    // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
                    // and the GoogleSignInResult will be available instantly.
                    showProgressDialog();
                    Log.d(CLASS_NAME, "Got cached sign-in");
                    GoogleSignInResult result = opr.get();
                    firebaseAuthWithGoogle(result);
                } else {
                    // If the user has not previously signed in on this device or the sign-in has expired,
                    // this asynchronous branch will attempt to sign in the user silently.  Cross-device
                    // single sign-on will occur in this branch.
                    showProgressDialog();
                    opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                        @Override
                        public void onResult(GoogleSignInResult googleSignInResult) {
                            firebaseAuthWithGoogle(googleSignInResult);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            Log.d(CLASS_NAME, "onStop");

            // mAuthListener and mGoogleApiClient stay null if their setup block in onCreate threw,
            // which is why they are checked here.
            if (mAuthListener != null) {
                mAuth.removeAuthStateListener(mAuthListener);
            }

            if (mGoogleApiClient != null)
                mGoogleApiClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity itself hides the soft keyboard. With no focused
        // view, getCurrentFocus returns null and the exception is caught and printed. Returning
        // true marks every such touch as consumed.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * These connection callbacks only log and never change the screen.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Log.d(CLASS_NAME, "onConnectionSuspended:" + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(CLASS_NAME, "onConnectionFailed:" + connectionResult);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(CLASS_NAME, "google service onConnected");
    }

    @Override
    public void onClick(View v) {
        // Only the Google sign-in button is routed through this listener. Every other control goes
        // through onClickView.
        switch (v.getId()) {
            case R.id.sign_in_button:
                signIn();
                break;
        }
    }


    private void signIn() {
        // The dialog stays up while the Google chooser is open. onActivityResult hides it on
        // failure, and otherwise the Firebase and login chain hides it later.
        showProgressDialog();
        try {
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void signOut() {
        try {
            // Signs out of Google only. The callback ignores the status, and the saved QUser and
            // the Firebase session are left as they are.
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are passed to super and otherwise ignored. A failed
        // Google result only hides the dialog and leaves the user on this screen.
        if (requestCode == RC_SIGN_IN) {
            try {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                Log.d(CLASS_NAME, "statusCode = " + result.getStatus().getStatusCode() + ", result.isSuccess() = " + result.isSuccess());

                if (result.isSuccess()) {
                    firebaseAuthWithGoogle(result);
                } else {
                    hideProgressDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void firebaseAuthWithGoogle(GoogleSignInResult result) {
        // Reached from both the interactive and the silent Google paths. The ID token requested in
        // onCreate becomes a Firebase credential, with null as the access token.
        if (result.isSuccess()) {
            try {
                final GoogleSignInAccount acct = result.getSignInAccount();
                AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

                // Passing this activity scopes the listener to it, so the listener is removed when
                // the activity stops.
                mAuth.signInWithCredential(credential).addOnCompleteListener(Login_.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(CLASS_NAME, "signInWithCredential:onComplete:" + task.isSuccessful());

                        if (!task.isSuccessful()) {
                            hideProgressDialog();
                            return;
                        }

                        Log.d(CLASS_NAME, "Start create user");
                        // The account's password is the Firebase user id, which only this Google
                        // sign-in gives, not the email that anyone may know.
                        final String sPassword = task.getResult().getUser().getUid();
                        // Arguments follow the same order as the sign-up form: email, name, email
                        // again, the plain password, its XTEA form, an empty phone and true.
                        final QUser userinfo = new QUser(getApplicationContext(),
                                acct.getEmail(),
                                acct.getDisplayName(),
                                acct.getEmail(),
                                sPassword,
                                new XTEA().encryptex(sPassword),
                                "", true);
                        userinfo.setLoginType(1); // Google
                        // Both outcomes go on to login, so a Google user whose account already
                        // exists is still logged in on every later sign-in.
                        qLibrary.register(userinfo, new QLibrary.UserCallback() {
                            @Override
                            public void onSuccess(QUser user) {
                                LoginUserWithGoogleAcc(userinfo);
                            }

                            @Override
                            public void onFailed(String message) {
                                LoginUserWithGoogleAcc(userinfo);
                            }
                        });
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            Log.d(CLASS_NAME, "SIGN IN via GOOGLE is failed");
            hideProgressDialog();
        }

    }


    /**
     * Logs in with the QUser built in firebaseAuthWithGoogle, not the one the server returns. On
     * success that built user, with login type 1, is saved as current, which lets onStart attempt
     * a silent sign-in on the next visit.
     */
    void LoginUserWithGoogleAcc(QUser user) {
        try {
            user.setLoginType(1);

            /** Note: use saved account (user) to parse in to login method! */
            qLibrary.login(user.getEmail(), user.getPassword(), false, new QLibrary.UserCallback() {
                @Override
                public void onSuccess(QUser muser) {
                    qLibrary.SerCurrentUser(user);

                    hideProgressDialog();

                    Intent intent = new Intent("resultfromlogin");
                    intent.putExtra("result", "OK");
                    setResult(RESULT_OK, intent);

                    finish();
                }

                @Override
                public void onFailed(String s) {
                    // The user stays on this screen, not logged in, and reads the server's answer.
                    hideProgressDialog();

                    // The first two characters of the reply are dropped before display. For
                    // example, "ERBad token" shows "Bad token", and a reply shorter than two
                    // characters shows the fixed text.
                    PopMessage(s.length() < 2 ? "Failed to login!" : s.substring(2));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Handles the buttons and links of all three areas by view id. Form checks run on the device
     * before any library call, and each failing check shows a message, moves focus to the bad
     * field where it sets one, and stops.
     */
    public void onClickView(View view) {

        switch (view.getId()) {

            case R.id.btn_login:
                showProgressDialog();


                // Email and password are trimmed here. Sign-up sends its password exactly as
                // typed.
                qLibrary.login(tv_l_email.getText().toString().trim(), tv_l_pass.getText().toString().trim(), false, new QLibrary.UserCallback() {
                    @Override
                    public void onSuccess(QUser user) {
                        hideProgressDialog();

                        Intent intent = new Intent("resultfromlogin");
                        intent.putExtra("result", "OK");
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFailed(String error) {
                        hideProgressDialog();

                        String sMessage;

                        // A reply shorter than two characters gets a fixed message. An "RI"
                        // prefix, as in "RIPlease update", shows "Please update" with an Update
                        // Now button and returns early. Any other reply shows its text from the
                        // third character on.
                        if (error.length() < 2)
                            sMessage = "Failed to login!";
                        else if (error.startsWith("RI")) { // Require to update the application
                            sMessage = error.substring(2);
                            new AlertDialog.Builder(Login_.this).
                                    setMessage(sMessage).
                                    setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The market: scheme opens the Play Store app. If no
                                            // activity handles it, the https store page opens
                                            // instead.
                                            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                            }

                                        }
                                    }).show();

                            return;
                        } else
                            sMessage = error.substring(2);

                        new AlertDialog.Builder(Login_.this).
                                setMessage(sMessage).
                                setPositiveButton("OK", null).show();

                    }
                });
                break;

            case R.id.btn_signup: {
                final String email = tv_r_email.getText().toString().trim();

                Log.d(CLASS_NAME, "click save gen, sEmail = " + email);

                // An email needs at least three characters and an @. "a@b" passes, while "ab" and
                // "abc" fail.
                if (email.length() < 3 || !email.contains("@")) {
                    PopMessage("Invalid Email!");
                    tv_r_email.requestFocus();
                    break;
                }

                // The name is checked as typed, without trimming.
                String sName = tv_r_name.getText().toString();

                if (sName.length() < 1) {
                    PopMessage("Invalid Name!");
                    tv_r_name.requestFocus();
                    break;
                }

                // Any character other than an ASCII letter, digit or space fails. "Ann Lee 2"
                // passes, and "Anne-Marie" fails on the hyphen.
                Pattern pattern = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
                if (pattern.matcher(sName).find()) {
                    PopMessage("Your Name should not contain special character!");
                    tv_r_name.requestFocus();
                    break;
                }

                String pass1 = tv_r_pass.getText().toString();
                if (pass1.isEmpty()) {
                    PopMessage("Password cannot be blank!");
                    tv_r_pass.requestFocus();
                    break;
                }

                // A compareTo result of 0 means the two entries are equal. On a mismatch, focus
                // returns to the first password field.
                if (pass1.compareTo(tv_r_pass2.getText().toString()) != 0) {
                    PopMessage("Password not match!");
                    tv_r_pass.requestFocus();
                    break;
                }

                showProgressDialog();
                // The XTEA form of the password is computed here and sent along with the plain
                // text. The phone is taken untrimmed and may be empty.
                final QUser saveUser = new QUser(getApplicationContext(), email, sName,
                        email, pass1, new XTEA().encryptex(pass1),
                        tv_r_phone.getText().toString(), true);

                // After registering, the user that register returns is logged in with its own
                // email and password. If that login fails, the account still exists, so the
                // message says registration succeeded.
                qLibrary.register(saveUser, new QLibrary.UserCallback() {
                    @Override
                    public void onSuccess(QUser user) {

                        //login
                        qLibrary.login(user.getEmail(), user.getPassword(), false, new QLibrary.UserCallback() {
                            @Override
                            public void onSuccess(QUser user) {
                                hideProgressDialog();

                                Intent intent = new Intent("resultfromlogin");
                                intent.putExtra("result", "OK");
                                setResult(RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void onFailed(String s) {
                                hideProgressDialog();

                                new AlertDialog.Builder(Login_.this).
                                        setMessage("Registration completed successfully, however system unable to proceed to auto login!").
                                        setPositiveButton("OK", null).show();
                            }
                        });

                    }

                    @Override
                    public void onFailed(String error) {
                        hideProgressDialog();
                        // Every register failure shows the same text, and the error string itself
                        // is not displayed.
                        PopMessage("Failed to register! The same user may already registered before!");
                    }
                });
                break;
            }

            // Both back links return to the login area and refill it from the saved user, under
            // the same rules as onCreate.
            case R.id.tv_backtologin:
            case R.id.tv_cancelrequetpass: {

                QUser saveUser = qLibrary.GetCurrentUser();
                if (saveUser != null) {
                    if (saveUser.getEmail().compareTo("dummy@acc") != 0)
                        tv_l_email.setText(saveUser.getEmail());

                    if (saveUser.getLoginType() == 0)
                        tv_l_pass.setText(saveUser.getPassword());
                }

                ll_areaLogin.setVisibility(View.VISIBLE);
                ll_areaRegister.setVisibility(View.GONE);
                ll_areaForgot.setVisibility(View.GONE);

                break;
            }

            case R.id.btn_requestpass:

                String sEmail = tv_f_email.getText().toString();
                // Uses the same email rule as sign-up, but this field is not trimmed.
                if (sEmail.length() < 3 || !sEmail.contains("@")) {
                    PopMessage("Please make sure you have enter a Valie Email!");
                    break;
                }

                showProgressDialog();
                //request password
                qLibrary.forgotPassword(sEmail, new QLibrary.Callback() {
                    String sReply = "A mail has been sent to your mailbox if the email given is valid!";
                    @Override
                    public void onSuccess(String status) {
                        hideProgressDialog();
                        PopMessage(sReply);
                    }

                    @Override
                    public void onFailed(String error) {
                        hideProgressDialog();
                        PopMessage(sReply);
                    }
                });
                break;

            case R.id.tv_gotorequestpassword:

                // Copies a typed login email into the forgot form so the user need not retype it.
                if (tv_l_email.getText().toString().length() > 0)
                    tv_f_email.setText(tv_l_email.getText().toString());

                ll_areaLogin.setVisibility(View.GONE);
                ll_areaForgot.setVisibility(View.VISIBLE);
                break;


            case R.id.tv_signupnewuser:
                ll_areaLogin.setVisibility(View.GONE);
                ll_areaRegister.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onBackPressed() {
        // Keeps the default back behaviour, which finishes without a result, just like guest
        // login.
        super.onBackPressed();
    }



    /**
     * Shows a one-button alert on this activity. The button only dismisses it.
     */
    private void PopMessage(String message) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton("OK", null).show();
    }

    /**
     * A call while the dialog is already showing just calls show again on the same dialog, and any
     * exception is caught and printed.
     */
    private void showProgressDialog() {
        try {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Please wait...");
                mProgressDialog.setIndeterminate(true);
            }

            mProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses only while showing, so a second hide, or a hide before any show, does nothing.
     */
    private void hideProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
