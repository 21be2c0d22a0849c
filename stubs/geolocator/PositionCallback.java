/* Stand-in for the geolocation plugin's position callback: the position, or an error code. */
package geolocator;

import android.location.Location;

public interface PositionCallback {
    void onPositionChanged(Location location);

    void onError(int errorCode);
}
