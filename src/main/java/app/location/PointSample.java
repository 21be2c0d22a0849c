/*
 * Mutable holder for one timestamped position and its speed.
 */
package app.location;

public final class PointSample {
    public long timestamp;
    public double latitude;
    public double longitude;
    public float speed;
}
