// STAND-IN for the Play services Task that the FirebaseMessaging stand-in returns: it holds a
// result that is already there and delivers it to listeners on the main thread, after the call
// that adds them has returned.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Play services' Task is abstract and completed elsewhere; this one is built already holding its
 * result.
 */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    /** The token is made on the device, so this task never fails. */
    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }

    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnFailureListener {
        void onFailure(Exception e);
    }
}
