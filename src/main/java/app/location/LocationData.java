/*
 * Immutable record of one stored position holding a row id, coordinates, a timestamp, a mock flag
 * and a trip-state label. Equality and hashing both cover all six fields.
 */
package app.location;

import java.util.Objects;

public final class LocationData {
    public final long id;
    public final double latitude;
    public final double longitude;
    public final long timestamp;
    public final boolean isMock;
    public final String tripState;

    public LocationData(long id, double latitude, double longitude, long timestamp, boolean isMock,
                        String tripState) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
        this.isMock = isMock;
        this.tripState = tripState;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LocationData)) {
            return false;
        }
        LocationData data = (LocationData) other;
        if (id != data.id) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        if (Double.compare(latitude, data.latitude) != 0) {
            return false;
        }
        if (Double.compare(longitude, data.longitude) != 0) {
            return false;
        }
        if (timestamp != data.timestamp) {
            return false;
        }
        if (isMock != data.isMock) {
            return false;
        }
        // tripState is compared null-safely.
        return Objects.equals(tripState, data.tripState);
    }

    @Override
    public final int hashCode() {
        // Folds the same fields that equals compares with the usual multiplier of 31, so equal
        // records hash alike.
        int result = Long.hashCode(id) * 31;
        result = (Double.hashCode(latitude) + result) * 31;
        result = (Double.hashCode(longitude) + result) * 31;
        result = (Long.hashCode(timestamp) + result) * 31;
        result = (Boolean.hashCode(isMock) + result) * 31;
        return tripState.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "LocationData(id=" + id + ", lat=" + latitude + ", lng=" + longitude + ", timestamp=" + timestamp
                + ", isMock=" + isMock + ", tripState=" + tripState + ")";
    }
}
