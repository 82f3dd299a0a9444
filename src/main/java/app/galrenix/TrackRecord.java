/*
 * Serializable record of a track: a serial that starts at -1, a UUID, creation and modification
 * times, dimensions, layer count, scale, mode, unit, two values and a list of Measurement
 * segments. The constructor stamps createdAt with the current time. equals and hashCode compare
 * all fields by value, including the segment list element by element.
 */
package app.galrenix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class TrackRecord implements Serializable {

    public UUID uuid;

    public long serial = -1;

    public Date createdAt = null;

    public Date modifiedAt = null;

    public int width;

    public int height;

    public int layers;

    public double scale;

    public int mode;

    public int unit;

    public double valueA;

    public double valueB;

    public List<Measurement> segments = new ArrayList<>();

    /**
     * Overrides the field's null initializer with the construction time, so two records built at
     * different moments are unequal until createdAt is copied across.
     */
    public TrackRecord() {
        createdAt = new Date();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets a subclass instance pass this check, unlike an exact class test.
        if (!(o instanceof TrackRecord)) return false;

        TrackRecord that = (TrackRecord) o;

        if (serial != that.serial) return false;
        if (width != that.width) return false;
        if (height != that.height) return false;
        if (layers != that.layers) return false;
        if (Double.compare(that.scale, scale) != 0) return false;
        if (mode != that.mode) return false;
        if (unit != that.unit) return false;
        if (Double.compare(that.valueA, valueA) != 0) return false;
        if (Double.compare(that.valueB, valueB) != 0) return false;
        // uuid and createdAt must be non-null here or the call throws NullPointerException;
        // modifiedAt may be null on either side.
        if (!uuid.equals(that.uuid)) return false;
        if (!segments.equals(that.segments)) return false;
        if (!createdAt.equals(that.createdAt)) return false;
        return Objects.equals(modifiedAt, that.modifiedAt);

    }

    /**
     * Uses the same fields as equals, with each double folded by XORing its two 32-bit halves, and
     * a null modifiedAt contributes 0.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = (int) (serial ^ (serial >>> 32));
        result = 31 * result + uuid.hashCode();
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + layers;
        temp = Double.doubleToLongBits(scale);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + mode;
        result = 31 * result + unit;
        temp = Double.doubleToLongBits(valueA);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(valueB);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + segments.hashCode();
        result = 31 * result + createdAt.hashCode();
        result = 31 * result + (modifiedAt != null ? modifiedAt.hashCode() : 0);
        return result;
    }
}
