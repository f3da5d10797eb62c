/*
 * Stand-in for Firebase Auth's FirebaseAuth: there is no Firebase project, so signing in with a
 * credential succeeds at once and makes its user the current one, with a uid that stays the same
 * for the same token. Auth state listeners are called on the main thread when added and when the
 * user changes.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notifyListener(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.idToken != null ? credential.idToken : credential.accessToken;
        String uid = UUID.nameUUIDFromBytes((credential.provider + ":" + token).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        final FirebaseUser user = new FirebaseUser(uid);
        currentUser = user;
        for (AuthStateListener listener : listeners)
            notifyListener(listener);
        return Tasks.forResult((AuthResult) new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    private void notifyListener(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener))
                    listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
