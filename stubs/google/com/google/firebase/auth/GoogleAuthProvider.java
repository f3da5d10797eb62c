/*
 * Stand-in for Firebase Auth's GoogleAuthProvider: wraps a Google ID token or access token as a
 * credential.
 */
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null && accessToken == null)
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        return new AuthCredential(PROVIDER_ID, idToken, accessToken);
    }
}
