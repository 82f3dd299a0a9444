/*
 * Keeps a source bitmap and a cached copy of it, cut at config's origin and scaled by
 * config.rotation, and maps touches between that copy and source coordinates. View positions come
 * from (sourceCoord - origin) * rotation, and getCropRect divides back again. The hit tests, the
 * rectangle and the cached bitmap therefore all depend on the same config values. getCroppedBitmap
 * must run before getCropRect so that the cropped size is set. The constructor copies layout sizes
 * from a ParamsRecord and prepares the paints, and the shared config carries the markers,
 * annotations, selection indices and start and end points.
 */
package app.galrenix;

import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.opencv.core.Point;
import org.opencv.core.Rect;

public final class CropView {
    public Bitmap source;
    /**
     * Built lazily from source; when it is null or recycled, getCroppedBitmap builds it again.
     */
    public Bitmap cropped;
    public float scale;
    /**
     * Filled only when the cropped bitmap is built, so they stay 0 until then.
     */
    public int croppedWidth, croppedHeight;

    public final float strokeWidth, halfCellWidth;
    public final float rowHeight;

    public final float marginLeft, marginTop, gap, iconSize, minStep;
    public final int screenArea;

    public final Measurement2 config;
    public final Matrix matrix;
    public final Paint cornerPaint, edgePaint, fillPaint, strokePaint, shadePaint;
    public final Paint filterPaint, guidePaint;
    /**
     * -1 means no handle is active.
     */
    public int activeHandle = -1;
    public CropChangeListener changeListener;
    public CropListener cropListener;
    public boolean moved = false, pressed = false;
    public float touchX, touchY, dragStartX, dragStartY;
    public boolean guidesVisible = false;
    public boolean tooFewPoints = false, dragging = false, resizing = false, rotating = false,
        bounded = false;
    public boolean showHandles = true, clampToSource;

    public interface CropChangeListener {
        void onChanged(int kind);
    }

    public interface CropListener {
    }

    public CropView(Measurement2 config, ParamsRecord params) {
        this.config = config;

        matrix = new Matrix();

        // A positive start X counts as a saved line, which resetRect then keeps as long as it lies
        // inside the source.
        clampToSource = (config.startX > 0);

        strokeWidth = params.strokeWidth;
        halfCellWidth = params.cellWidth /2f;
        rowHeight = params.rowHeight;

        this.marginTop = params.marginTop;
        this.marginLeft = params.marginLeft;
        this.gap = params.gap;
        this.iconSize = params.iconSize;
        this.minStep = params.minStep;

        screenArea = params.screenArea;

        cornerPaint = new Paint();
        cornerPaint.setColor(0xCC00FFFF);
        cornerPaint.setStrokeWidth(5f);
        cornerPaint.setStyle(Paint.Style.STROKE);

        edgePaint = new Paint();
        edgePaint.setColor(0xCC00FFFF);
        edgePaint.setStrokeWidth(5f);
        edgePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        fillPaint.setColor(0x880000FF);
        fillPaint.setStrokeWidth(5f);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setStrokeWidth(5f);
        strokePaint.setStyle(Paint.Style.STROKE);

        shadePaint = new Paint();
        shadePaint.setColor(0x88FF0000);
        shadePaint.setStrokeWidth(5f);

        filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guidePaint.setStyle(Paint.Style.STROKE);

        // The brightness filter starts from config.strokeColor, which setBrightness reads as a
        // brightness level.
        setBrightness(config.strokeColor);
    }

    /**
     * Rebuilds only when no usable copy exists. The origin is rounded to the nearest pixel by
     * adding 0.5 before the int cast, so originX 10.6 gives 11. The region runs from there to the
     * right and bottom edges of the source, and the matrix scales it by config.rotation with
     * filtering: a 1000 px wide source with origin 200 and rotation 2 gives a copy 1600 px wide.
     */
    public Bitmap getCroppedBitmap() {
        if (cropped == null || cropped.isRecycled()) {
            // Clearing the matrix drops the scale of the previous build, so postScale does not
            // compound it.
            matrix.reset();

            matrix.postScale(config.rotation, config.rotation);

            cropped = Bitmap.createBitmap(source, (int)(config.originX +0.5), (int)(config.originY +0.5),
                    source.getWidth() - (int)(config.originX +0.5), source.getHeight() - (int)(config.originY +0.5),
                    matrix, true);
            croppedHeight = cropped.getHeight();
            croppedWidth= cropped.getWidth();
        }
        return cropped;
    }

    /**
     * Expects cropped to be non-null. An immutable bitmap is only dropped, not recycled, and the
     * field is cleared either way so the next getCroppedBitmap rebuilds it.
     */
    public void recycleCropped() {
        if (cropped.isMutable()) cropped.recycle();
        cropped = null;
    }

    // The source was replaced, so the display bitmap is built again from it.
    public void updateCropped() {
        recycleCropped();
        getCroppedBitmap();
    }

    /**
     * Divides the cached size by the scale to get back to source units: origin (100, 50), cropped
     * 400 x 300 and rotation 2 give a rectangle from (100, 50) to (300, 200).
     */
    public Rect getCropRect() {
        return new Rect(new Point(config.originX, config.originY),
                new Point(config.originX + croppedWidth / config.rotation,
                        config.originY + croppedHeight / config.rotation));
    }

    /**
     * The marker kind returns to 0 and its colour is reapplied before the index is cleared,
     * because the marker is reached through that index.
     */
    public final void deselect() {
        dragging = false;
        if (config.hasSelectedMarker()) {
            Marker marker = config.getSelectedMarker();

            marker.kind = 0;
            marker.applyColor();
        }
        config.selectedMarker = -1;
    }
    /**
     * Dereferences getSelectedAnnotation() directly, so call it only while an annotation is
     * selected; its dirty flag is cleared before the index drops to -1.
     */
    public final void clearSelection(){
        config.getSelectedAnnotation().dirty = false;
        config.selectedAnnotation = -1;
    }

    public void updateTooFew() {
        // Fewer than three annotations sets the flag: 2 annotations give true and 3 give false.
        tooFewPoints = (config.annotations.size() < 3);
    }

    public final float distance(float x, float y, float x2, float y2) {
        float shiftX = Math.abs(x - x2);
        float shiftY = Math.abs(y - y2);

        return (float)Math.sqrt(shiftX * shiftX + shiftY * shiftY);
    }

    /**
     * Returns 1 when the touch is near the start point, 2 when near the end point, otherwise 0.
     */
    public final int getHitIndex(){
        // Points are moved into view space before measuring, and the radius grows with the scale.
        // The start point is tested first, so a touch within reach of both points returns 1.
        if (distance((config.startX - config.originX) * config.rotation, (config.startY - config.originY) * config.rotation,
                        touchX, touchY) <= rowHeight * config.rotation) return 1;

        if (distance((config.endX - config.originX) * config.rotation, (config.endY - config.originY) * config.rotation,
                        touchX, touchY) <= rowHeight* config.rotation) return 2;
        return 0;

    }
    /**
     * The marker's midpoint() value, scaled like the position, serves as the hit radius around its
     * left/top point.
     */
    public final boolean isNearPoint(Marker point, float x, float y){
        return (distance((point.left - config.originX) * config.rotation, (point.top - config.originY) * config.rotation,
                        x, y) <= point.midpoint() * config.rotation);
    }

    /**
     * The level multiplies each RGB channel up to 255 and adds any excess. 128 gives multiplier
     * 0x80 on each channel, roughly halving it, while 300 gives the full multiplier 0xFF and adds
     * 45 to each channel.
     */
    public void setBrightness(int value) {
        // values above 255 brighten through the additive part of the filter
        int r = (value > 255)?value - 255:0;
        value = Math.min(value,255);
        int color = 0xFF000000 | (value <<16) | (value << 8) | value;
        int add = 0xFF000000 | (r <<16) | (r << 8) | r;
        LightingColorFilter filter = new LightingColorFilter(color,add);
        filterPaint.setColorFilter(filter);
    }

    /**
     * Re-styles every marker, but the fill or stroke choice comes from config.visible in
     * applyPaintStyle, not from the flag passed here.
     */
    public void setEditable(boolean is) {
        showHandles = is;
        for (Marker point : config.markers) {
            applyPaintStyle(point);
        }
        moved = false;
    }

    /**
     * With clampToSource false the line is always reset; otherwise it is reset only when an
     * endpoint lies outside the source. A 1000 x 800 source gives start (100, 720) and end (900,
     * 720), a horizontal line at 90 % of the height.
     */
    public void resetRect() {
        if (source != null && config != null) {
            if (!clampToSource || config.startX < 0 || config.endX < 0 || config.startY < 0 || config.endY < 0 ||
                    config.startX > source.getWidth() || config.endX > source.getWidth()
                    || config.startY > source.getHeight() || config.endY > source.getHeight()){

                config.startX = (float) (source.getWidth() * .1);
                config.startY = (float) (source.getHeight() * .9); //левый нижний угол
                config.endX = (float) (source.getWidth() * .9);//правый нижний угол
                config.endY = (float) (source.getHeight() * .9);
            }
        }
    }
    /**
     * Markers are filled while config.visible is set and outlined otherwise; a missing paint is
     * created first so setStyle has a target.
     */
    public final void applyPaintStyle(Marker point){
        if (config.visible) {
            Paint.Style style = Paint.Style.FILL;
            if (point.paint == null) point.initPaint();
            point.paint.setStyle(style);
        } else {
            Paint.Style style = Paint.Style.STROKE;
            if (point.paint == null) point.initPaint();
            point.paint.setStyle(style);
        }
    }

    /**
     * Pushes value back so that the scaled distance to point is at least limit, then floors it at
     * 0, and the floor wins over the gap. Example: value 90, point 100, limit 50, zoom 2 gives
     * (100 - 90) * 2 = 20 < 50, so value becomes 100 - 25 = 75.
     */
    public final float clampValue(float value, float limit, float point, float zoom) {
        if ((point - value) * zoom < limit) value = point - limit/zoom;
        if (value < 0) value = 0;

        return value;
    }
}
