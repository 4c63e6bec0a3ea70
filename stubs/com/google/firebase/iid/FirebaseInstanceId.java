package com.google.firebase.iid;

/**
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase Instance ID, because no
 * registry this build can reach serves a version built on the old support library (19+ needs
 * AndroidX). There is no Firebase project behind it, so there is never a token.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Always null: no token has been issued.
     */
    public String getToken() {
        return null;
    }
}
