/*
 * Takes a one-time snapshot of the last known location at construction. GPS is tried first, then
 * the network provider, and the getters report 0.0 coordinates when neither has a fix.
 */
package mellelix.ir.smartwebview;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * The device's last known location, from GPS or else the network, read once on creation.
 */
public class LocationHelper {
    private Location location;

    public LocationHelper(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        try {
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            // A SecurityException (location permission missing) or an IllegalArgumentException
            // (unknown provider) leaves location null.
            Log.e("LocationHelper", "No location", e);
        }
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0.0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0.0;
    }

    /**
     * This is the only way to tell a missing fix from a real reading at 0,0, since both make the
     * getters return 0.0.
     */
    public boolean isLocationAvailable() {
        return location != null;
    }
}
