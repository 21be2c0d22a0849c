/*
 * Immutable value holding one stored offline location row, as built by
 * OfflineLogDatabase.getPendingLogs, with equality and hashing over every field including the
 * database id.
 */
package app.location;

import java.util.Objects;

/**
 * Data class representing a single offline location log entry.
 */
public final class OfflineLogEntry {

    public final long   id;
    public final String fromTime;
    public final String toTime;
    public final double latitude;
    public final double longitude;
    public final String reason;

    public OfflineLogEntry(long id, String fromTime, String toTime,
                           double latitude, double longitude, String reason) {
        this.id        = id;
        this.fromTime  = fromTime;
        this.toTime    = toTime;
        this.latitude  = latitude;
        this.longitude = longitude;
        this.reason    = reason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OfflineLogEntry)) return false;
        OfflineLogEntry that = (OfflineLogEntry) o;
        // Id is compared first, so two rows with identical data but different ids are unequal.
        if (id != that.id) return false;
        if (!Objects.equals(fromTime, that.fromTime)) return false;
        if (!Objects.equals(toTime, that.toTime)) return false;
        // Double.compare rather than == makes NaN equal NaN and 0.0 differ from -0.0, matching
        // Double.hashCode below; e.g. two entries with latitude NaN compare equal.
        if (Double.compare(latitude, that.latitude) != 0) return false;
        if (Double.compare(longitude, that.longitude) != 0) return false;
        if (!Objects.equals(reason, that.reason)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier chain over the same fields equals compares, so equal entries hash
        // alike.
        int result = Long.hashCode(id);
        result = 31 * result + fromTime.hashCode();
        result = 31 * result + toTime.hashCode();
        result = 31 * result + Double.hashCode(latitude);
        result = 31 * result + Double.hashCode(longitude);
        result = 31 * result + reason.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "OfflineLogEntry(id=" + id + ", fromTime=" + fromTime
                + ", toTime=" + toTime + ", latitude=" + latitude
                + ", longitude=" + longitude + ", reason=" + reason + ")";
    }
}
