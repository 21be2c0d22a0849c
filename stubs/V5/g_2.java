/* Stand-in for the geolocation plugin's position callback: a = position, b = error code. */
package V5;

import android.location.Location;

public interface g_2 {
    void a(Location location);

    void b(int errorCode);
}
