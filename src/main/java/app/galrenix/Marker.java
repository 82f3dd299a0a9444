/*
 * Serializable marker with a label, a position (left, top), a range from low to high, a weight and
 * a kind that picks the stroke color of its Paint. Both constructors build the Paint; the
 * no-argument one leaves position and range at 0, the other sets low and high to the same z.
 */
package app.galrenix;

import android.graphics.Paint;

import java.io.Serializable;
import java.util.Objects;

public class Marker implements Serializable {
    
    public long uid = -1L;
    public String label;
    public float left;
    public float top;
    public float low;
    public float high;
    public double weight;
    public int kind = 0;

    /**
     * Transient, so a deserialized Marker has a null paint until initPaint is called; equals and
     * hashCode ignore it.
     */
    public transient Paint paint;

    public Marker() {
        initPaint();
    }

    public Marker(float x, float y, float z, String label) {
        this.label = label;
        left = x;
        top = y;
        low = z;
        high = z;
        initPaint();
    }

    /**
     * Average of low and high: low 2, high 6 gives 4; after the four-argument constructor it is
     * just z.
     */
    public float midpoint() {
        return 0.5f * (low + high);
    }

    /**
     * Kinds 1 and 2 each have their own color; any other kind, including the default 0, gets the
     * third. Call again after changing kind.
     */
    public final void applyColor() {
        switch (kind) {
            case 1:
                paint.setColor(0x88FF0000);
                break;
            case 2:
                paint.setColor(0xAAFF00FF);
                break;
            default:
                paint.setColor(0x8800FF00);
                break;
        }
    }

    public final void initPaint() {
        paint = new Paint();
        applyColor();
        paint.setStrokeWidth(5.0f);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || Marker.class != obj.getClass()) return false;
        Marker data = (Marker) obj;
        return uid == data.uid && Float.compare(data.left, left) == 0 && Float.compare(data.top, top) == 0 && Float.compare(data.low, low) == 0 && Float.compare(data.high, high) == 0 && Double.compare(data.weight, weight) == 0 && kind == data.kind && Objects.equals(label, data.label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, label, left, top, low, high, weight, kind);
    }
}
