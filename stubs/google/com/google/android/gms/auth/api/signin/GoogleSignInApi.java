/*
 * Stand-in for Google Play services' GoogleSignInApi: sign-in is not rebuilt. getSignInIntent
 * gives an Intent with ACTION_SIGN_IN that the host answers as the account picker would: RESULT_OK
 * with the extras EXTRA_EMAIL, EXTRA_DISPLAY_NAME and EXTRA_ID_TOKEN, or RESULT_CANCELED.
 * The account signed in through that result is remembered in memory for silentSignIn until
 * signOut.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_ID_TOKEN = "idToken";

    static final int STATUS_SUCCESS = 0;
    static final int STATUS_SIGN_IN_REQUIRED = 4;
    static final int STATUS_SIGN_IN_CANCELLED = 12501;

    private volatile GoogleSignInAccount signedIn;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null || email.isEmpty())
            return new GoogleSignInResult(null, new Status(STATUS_SIGN_IN_CANCELLED));
        GoogleSignInAccount account = new GoogleSignInAccount(email,
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_ID_TOKEN));
        signedIn = account;
        return new GoogleSignInResult(account, new Status(STATUS_SUCCESS));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInAccount account = signedIn;
        if (account != null)
            return new Done<>(new GoogleSignInResult(account, new Status(STATUS_SUCCESS)), true);
        return new Done<>(new GoogleSignInResult(null, new Status(STATUS_SIGN_IN_REQUIRED)), false);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedIn = null;
        return new Done<>(new Status(STATUS_SUCCESS), true);
    }

    /** A result known at once; isDone tells whether it counts as done already. */
    private static final class Done<R extends Result> extends OptionalPendingResult<R> {
        private final R result;
        private final boolean done;

        Done(R result, boolean done) {
            this.result = result;
            this.done = done;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public R get() {
            return result;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }
    }
}
