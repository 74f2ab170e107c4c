package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's signed-in user (see FirebaseAuth).
 */
public class FirebaseUser {
    private final String uid;
    final String password;

    FirebaseUser(String uid, String password) {
        this.uid = uid;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }
}
