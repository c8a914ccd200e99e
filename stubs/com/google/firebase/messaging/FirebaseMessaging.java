// STAND-IN, not Firebase: the push service can't be reached here. It hands out a token made on
// the device (random, one per process) through the small Task type beside it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token;

    private FirebaseMessaging() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        token = sb.toString();
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /**
     * Firebase's getToken asks the server and may fail; this returns the local token, never
     * failing.
     */
    public Task<String> getToken() {
        return new Task<>(token);
    }
}
