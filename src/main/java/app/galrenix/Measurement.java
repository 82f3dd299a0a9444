/*
 * Holds one serializable measurement record with a time, an id, a level, a count, a scale and a
 * locked flag. Equality and hash use all fields but locked, so records differing only in that flag
 * compare equal.
 */
package app.galrenix;

import java.io.Serializable;

public class Measurement implements Serializable {
    public long time;
    public long id = -1;
    public int level;
    public double scale;
    public int count;
    public boolean locked = false;

    public double scaledCount() {
        return count * scale;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Measurement.class != o.getClass()) return false;

        Measurement that = (Measurement) o;

        if (id != that.id) return false;
        if (time != that.time) return false;
        if (level != that.level) return false;
        // Double.compare treats NaN as equal to NaN, matching the doubleToLongBits hash below.
        if (Double.compare(that.scale, scale) != 0) return false;
        return count == that.count;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + level;
        temp = Double.doubleToLongBits(scale);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + count;
        return result;
    }
}
