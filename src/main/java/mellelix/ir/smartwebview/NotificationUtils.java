/*
 * Offers one static hook that only writes a debug log line.
 */
package mellelix.ir.smartwebview;

import android.util.Log;

public abstract class NotificationUtils {
    /** Marks the start of channel setup; the caller creates the channel itself. */
    public static void initChannels() {
        Log.d("NotificationUtils", "Creating notification channels");
    }
}
