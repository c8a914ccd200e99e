/*
 * Fetches the device's Firebase push token in the background and caches it in private
 * SharedPreferences, so later callers can read it without waiting. Until a fetchToken call has
 * succeeded, getToken returns its empty default. The two methods share only the preference file
 * and key.
 */
package fcm;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Keeps the device's push token in SharedPreferences.
 */
public abstract class FcmTokenStore {
    private static final String PREFS = "fcm";
    private static final String KEY_TOKEN = "token";

    /** The stored token, or "" before one has been fetched. */
    public static String getToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, "");
    }

    /** Asks FirebaseMessaging for the token and stores it when it arrives. */
    public static void fetchToken(Context context) {
        // Using the application context keeps the listener from holding the caller's context, such
        // as an activity, until the token arrives.
        Context app = context.getApplicationContext();
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putString(KEY_TOKEN, token).apply())
                .addOnFailureListener(e -> Log.e("FcmTokenStore", "Token fetch failed", e));
    }
}
