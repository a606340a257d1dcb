package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication (a Google sign-in service that can't run here). The app
 * never signs in through it; it only signs out, which with no signed-in user changes nothing.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public void signOut() {
    }
}
