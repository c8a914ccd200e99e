/*
 * Builds a NotificationChannel from an id, display name and importance level.
 */
package compat;

import android.app.NotificationChannel;

public abstract class ChannelFactory {
    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
