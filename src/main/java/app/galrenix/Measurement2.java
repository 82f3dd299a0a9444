/*
 * Holds one serializable measurement: a line from (startX, startY) to (endX, endY), four
 * mode-specific metrics, drawing style, dates, and lists of markers and annotations, each with an
 * index for the selected entry. getMetricForMode picks one metric using mode. getScaledDistance
 * turns the line's length into scaled units. The has* methods report whether a selection index is
 * valid, and the get* accessors index the lists directly, so a caller checks the matching has*
 * method first. equals and hashCode compare most fields by value.
 */
package app.galrenix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class Measurement2 implements Serializable {

    public long serial;

    public String name;

    public UUID uuid;

    public Date created;

    public int pointCount;

    public int scale;

    public int mode;

    public int flags;

    public double metricOne;

    public double metricTwo;

    public double metricThree;

    public double metricFour;

    public float tolerance;

    public boolean locked;

    public float startX;

    public float startY;

    public float endX;

    public float endY;

    public int strokeColor;

    public int strokeWidth;

    public Date startDate;

    public Date endDate;

    public boolean visible;

    public List<Marker> markers = new ArrayList<>();

    public List<PhotoPoint> annotations = new ArrayList<>();

    /**
     * -1 means nothing is selected; hasSelectedMarker treats any index outside [0, markers.size())
     * the same way, and the annotation index follows the same rule.
     */
    public int selectedMarker = -1;

    public int selectedAnnotation = -1;

    public float originX;

    public float originY;

    public float rotation;

    /**
     * Precondition: hasSelectedMarker() must be true, because List.get throws
     * IndexOutOfBoundsException for the default -1 or a stale index; getSelectedAnnotation has the
     * same requirement.
     */
    public Marker getSelectedMarker() {
        return markers.get(selectedMarker);
    }

    public PhotoPoint getSelectedAnnotation() {
        return annotations.get(selectedAnnotation);
    }

    /**
     * mode 1 to 4 selects the metric with the matching number; for example, mode 3 returns
     * metricThree, and 0, negative or larger modes return 0.0.
     */
    public double getMetricForMode() {
        switch (mode) {
            case 1:
                return metricOne;
            case 2:
                return metricTwo;
            case 3:
                return metricThree;
            case 4:
                return metricFour;
            default:
                return 0.0;
        }
    }

    /**
     * Euclidean length divided by scale; for example, start (0,0), end (3,4) and scale 2 give 5 /
     * 2 = 2.5.
     */
    public double getScaledDistance() {
        double dx = Math.abs(endX - startX);
        double dy = Math.abs(endY - startY);
        // The cast makes this a floating-point division, so scale 0 gives Infinity for a non-zero
        // line, which passes the check below, and NaN for a zero-length line, which fails it and
        // returns the fallback.
        double dist = Math.sqrt(dx * dx + dy * dy) / (double) scale;
        // Too small or undefined distances fall back to a large sentinel value
        return dist > 1E-8 ? dist : 999999.9;
    }

    public boolean hasSelectedMarker() {
        return selectedMarker >= 0 && selectedMarker < markers.size();
    }

    public boolean hasSelectedAnnotation() {
        return selectedAnnotation >= 0 && selectedAnnotation < annotations.size();
    }

    /**
     * Uses Double.compare and Float.compare, so NaN equals NaN and 0.0 differs from -0.0; originX,
     * originY and rotation are not compared, so instances that differ only in those fields are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance is never equal to a Measurement2.
        if (o == null || Measurement2.class != o.getClass()) return false;

        Measurement2 that = (Measurement2) o;

        if (serial != that.serial) return false;
        if (pointCount != that.pointCount) return false;
        if (scale != that.scale) return false;
        if (mode != that.mode) return false;
        if (flags != that.flags) return false;
        if (Double.compare(that.metricOne, metricOne) != 0) return false;
        if (Double.compare(that.metricTwo, metricTwo) != 0) return false;
        if (Double.compare(that.metricThree, metricThree) != 0) return false;
        if (Double.compare(that.metricFour, metricFour) != 0) return false;
        if (Float.compare(that.tolerance, tolerance) != 0) return false;
        if (locked != that.locked) return false;
        if (Float.compare(that.startX, startX) != 0) return false;
        if (Float.compare(that.startY, startY) != 0) return false;
        if (Float.compare(that.endX, endX) != 0) return false;
        if (Float.compare(that.endY, endY) != 0) return false;
        if (strokeColor != that.strokeColor) return false;
        if (strokeWidth != that.strokeWidth) return false;
        if (visible != that.visible) return false;
        if (selectedMarker != that.selectedMarker) return false;
        if (selectedAnnotation != that.selectedAnnotation) return false;
        // name, uuid, created and startDate must be non-null on this instance or the call throws
        // NullPointerException; only endDate is compared null-safely.
        if (!name.equals(that.name)) return false;
        if (!uuid.equals(that.uuid)) return false;
        if (!created.equals(that.created)) return false;
        if (!startDate.equals(that.startDate)) return false;
        if (!Objects.equals(endDate, that.endDate)) return false;
        if (!markers.equals(that.markers)) return false;
        return annotations.equals(that.annotations);
    }

    /**
     * Covers the same fields as equals, so equal instances hash alike; each double is folded to an
     * int by XORing its upper and lower 32 bits.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = (int) (serial ^ (serial >>> 32));
        result = 31 * result + name.hashCode();
        result = 31 * result + uuid.hashCode();
        result = 31 * result + created.hashCode();
        result = 31 * result + pointCount;
        result = 31 * result + scale;
        result = 31 * result + mode;
        result = 31 * result + flags;
        temp = Double.doubleToLongBits(metricOne);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(metricTwo);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(metricThree);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(metricFour);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        // A float of either zero sign adds 0 here, because -0.0f != +0.0f is false; equals still
        // separates the two signs, and that only makes a hash collision, which is allowed.
        result = 31 * result + (tolerance != +0.0f ? Float.floatToIntBits(tolerance) : 0);
        result = 31 * result + (locked ? 1 : 0);
        result = 31 * result + (startX != +0.0f ? Float.floatToIntBits(startX) : 0);
        result = 31 * result + (startY != +0.0f ? Float.floatToIntBits(startY) : 0);
        result = 31 * result + (endX != +0.0f ? Float.floatToIntBits(endX) : 0);
        result = 31 * result + (endY != +0.0f ? Float.floatToIntBits(endY) : 0);
        result = 31 * result + strokeColor;
        result = 31 * result + strokeWidth;
        result = 31 * result + (visible ? 1 : 0);
        result = 31 * result + startDate.hashCode();
        result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
        result = 31 * result + markers.hashCode();
        result = 31 * result + selectedMarker;
        result = 31 * result + annotations.hashCode();
        result = 31 * result + selectedAnnotation;
        return result;
    }
}
