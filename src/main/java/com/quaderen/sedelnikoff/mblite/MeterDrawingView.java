/*
 * Paints and edits a measurement overlay kept in a shared CropView: the cropped image, a
 * two-handle ruler, a polygon of PhotoPoint annotations and circular Marker items. onMeasure fits
 * the view to the source image and stores that fitted factor in meterWrapper.scale and
 * config.rotation, which every other method uses as the image-to-screen factor (screen = (image -
 * origin) * rotation, so origin 100, rotation 2 and image x 150 give screen x 100). onTouchEvent
 * and onLongClick change the wrapper's modes, selections, origin and touch baseline, then
 * invalidate so onDraw repaints from that state. meterWrapper must be set (setMeterWrapp or the
 * public field) before layout, drawing or touch, as all of them dereference it.
 */
package com.quaderen.sedelnikoff.mblite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import app.galrenix.Marker;
import app.galrenix.MeterEditorFragment;
import app.galrenix.Measurement2;
import app.galrenix.CropView;
import app.galrenix.PhotoPoint;

import java.util.List;
import java.util.ListIterator;

public final class MeterDrawingView extends View implements View.OnLongClickListener {
    public CropView meterWrapper;

    public MeterDrawingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setLongClickable(true);
        setOnLongClickListener(this);
    }

    /**
     * Builds a filled triangle whose apex is the tip and whose base is width wide, centred under
     * the tip; up puts the base below the apex (screen y grows downward), so the arrow points up.
     * Example: tip (50,50), width 20, height 20, up true gives base corners (40,70) and (60,70).
     */
    public final void drawArrow(float tipX, float tipY, float width, float height, boolean up, Paint paint, Canvas canvas) {
        final PointF apex = new PointF(tipX, tipY);
        final float halfWidth = width / 2;
        final float baseY = up ? tipY + height : tipY - height;
        final PointF left = new PointF(tipX - halfWidth, baseY);
        final PointF right = new PointF(tipX + halfWidth, baseY);

        final Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(apex.x, apex.y);
        path.lineTo(left.x, left.y);
        path.lineTo(right.x, right.y);
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The translucent grey wash is painted before the scale check, so an invalid scale still
        // leaves a dimmed view rather than stale content.
        canvas.drawARGB(80, 101, 101, 101);
        final Measurement2 session = meterWrapper.config;
        final float displayScale = session.rotation;
        final double meterLength = session.getScaledDistance();
        // A scale of zero or less, or of 10 or more, stops the frame after the background, so
        // nothing is placed with a meaningless factor.
        final boolean displayScaleValid = displayScale > 0 && displayScale < 10;
        if (!displayScaleValid) {
            return;
        }
        CropView w = meterWrapper;
        float startXScaled;
        float startYScaled;
        float endXScaled;
        float endYScaled;
        canvas.drawBitmap(w.getCroppedBitmap(), 0, 0, meterWrapper.filterPaint);
        startXScaled = (w.config.startX - w.config.originX) * displayScale;
        endXScaled = (w.config.endX - w.config.originX) * displayScale;
        startYScaled = (w.config.startY - w.config.originY) * displayScale;
        endYScaled = (w.config.endY - w.config.originY) * displayScale;
        // The handle circles and connecting line appear only in ruler mode (pressed) or when
        // config.visible is set, but the two arrows below are drawn in every mode.
        boolean rulerVisible = w.pressed || w.config.visible;
        if (rulerVisible) {
            canvas.drawCircle(startXScaled, startYScaled, w.rowHeight * displayScale, w.cornerPaint);
            canvas.drawCircle(endXScaled, endYScaled, w.rowHeight * displayScale, w.edgePaint);
            canvas.drawLine(startXScaled, startYScaled, endXScaled, endYScaled, w.shadePaint);
        }
        float size = w.marginTop * displayScale;
        // up is false here, so the base sits above the start point and that arrow points down,
        // while the end arrow points up.
        drawArrow(startXScaled, startYScaled, size, size, false, w.shadePaint, canvas);
        size = w.marginTop * displayScale;
        drawArrow(endXScaled, endYScaled, size, size, true, w.shadePaint, canvas);

        final List<PhotoPoint> annotations = session.annotations;
        final float originX = session.originX;
        final float originY = session.originY;
        // latitude is used as the x coordinate and longitude as the y coordinate; every point gets
        // a small filled dot whether or not outlines are shown.
        for (int index = 0; index < session.annotations.size(); ++index) {
            final PhotoPoint annotation = annotations.get(index);
            canvas.drawCircle((annotation.latitude - originX) * displayScale,
                    (annotation.longitude - originY) * displayScale,
                    10 * displayScale, w.fillPaint);
            // Outlines and edges are shown while editing the polygon (guides visible, not in ruler
            // mode) or whenever config.visible is set.
            if ((!w.pressed && w.guidesVisible) || w.config.visible) {
                float x = (annotation.latitude - originX) * displayScale;
                float y = (annotation.longitude - originY) * displayScale;
                float markerRadius = w.marginLeft * displayScale;
                // Points flagged dirty (the selected one and a newly inserted one) get a different
                // outline colour; the paint is shared, so it is recoloured before each circle.
                if (annotation.dirty) {
                    w.strokePaint.setColor(0xaaff00ff);
                } else {
                    w.strokePaint.setColor(0x880000ff);
                }
                canvas.drawCircle(x, y, markerRadius, w.strokePaint);
                // Each point is joined to the next in list order, and the last is joined back to
                // index 0 only when tooFewPoints is false, closing the polygon.
                if (index < session.annotations.size() - 1) {
                    PhotoPoint nextPoint = session.annotations.get(index + 1);
                    canvas.drawLine((annotation.latitude - originX) * displayScale,
                            (annotation.longitude - originY) * displayScale,
                            (nextPoint.latitude - originX) * displayScale,
                            (nextPoint.longitude - originY) * displayScale, w.fillPaint);
                } else if (!w.tooFewPoints) {
                    PhotoPoint endPoint = session.annotations.get(0);
                    canvas.drawLine((annotation.latitude - originX) * displayScale,
                            (annotation.longitude - originY) * displayScale,
                            (endPoint.latitude - originX) * displayScale,
                            (endPoint.longitude - originY) * displayScale, w.fillPaint);
                }
            }
        }
        // Markers are drawn in marker mode (not pressed, guides hidden) or when config.visible
        // forces every layer.
        boolean guideVisible = (!w.pressed && !w.guidesVisible) || w.config.visible;
        if (guideVisible) {
            // Any exception while painting markers is swallowed, so a failing marker ends only the
            // marker pass and the layers above stay on screen.
            try {
                for (Marker marker : w.config.markers) {
                    canvas.drawCircle((marker.left - originX) * displayScale, (marker.top - originY) * displayScale,
                            marker.midpoint() * displayScale, marker.paint);
                    // The label is the marker diameter (2 * midpoint) measured in ruler lengths
                    // and rounded half up, e.g. midpoint 30 with meterLength 12 gives 60 / 12 = 5,
                    // shown as "5".
                    String number = String.valueOf(((int) (0.5 + 2 * marker.midpoint() / meterLength)));
                    int textSize = (int) (0.5 + marker.midpoint() * displayScale);
                    w.guidePaint.setTextSize(textSize);
                    // Text is centred horizontally by half its measured width, and the baseline is
                    // pushed down by a third of the text size so the digits sit near the circle
                    // centre.
                    canvas.drawText(number, (marker.left - originX) * displayScale - w.guidePaint.measureText(number) / 2,
                            (marker.top - originY) * displayScale + (float) textSize / 3, w.guidePaint);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns false while a resize or pinch gesture is in progress, or when the press hits nothing
     * in ruler mode or matches no mode; the polygon and marker branches return true even if
     * nothing is hit.
     */
    @Override
    public boolean onLongClick(View view) {
        boolean touched = true;
        final CropView wrapper = meterWrapper;
        if (wrapper.resizing || wrapper.rotating) {
            touched = false;
        } else if (wrapper.pressed) {
            int hitIndex = wrapper.getHitIndex();
            // Handle 1 is the ruler start and 2 the end; long-pressing the handle that is already
            // active releases it (activeHandle 0) and restores both colours.
            if (hitIndex > 0) {
                if (wrapper.activeHandle == hitIndex) {
                    wrapper.cornerPaint.setColor(0xcc00ffff);
                    wrapper.edgePaint.setColor(0xcc00ffff);
                    wrapper.activeHandle = 0;
                } else {
                    if (hitIndex == 1) {
                        wrapper.cornerPaint.setColor(0x88ff0000);
                        wrapper.edgePaint.setColor(0xcc00ffff);
                    } else if (hitIndex == 2) {
                        wrapper.edgePaint.setColor(0x88ff0000);
                        wrapper.cornerPaint.setColor(0xcc00ffff);
                    }
                    wrapper.activeHandle = hitIndex;
                }
                // Any handle change leaves bounded off, so the next drag of that handle moves it
                // one image unit per screen pixel divided by the scale.
                wrapper.bounded = false;
            } else {
                touched = false;
            }
        } else if (wrapper.guidesVisible && wrapper.showHandles) {
            float x = wrapper.touchX;
            float y = wrapper.touchY;
            int index = 0;
            int hitAnnotation = -1;
            // The first point in list order within marginLeft, in screen pixels, wins.
            for (PhotoPoint annotation : wrapper.config.annotations) {
                if (wrapper.distance((annotation.latitude - wrapper.config.originX) * wrapper.config.rotation,
                        (annotation.longitude - wrapper.config.originY) * wrapper.config.rotation, x, y) <= wrapper.marginLeft * wrapper.config.rotation) {
                    hitAnnotation = index;
                    break;
                }
                index++;
            }
            if (hitAnnotation >= 0) {
                // Long-pressing the selected annotation deselects it; another hit clears the old
                // selection first, then selects and flags the new point as dirty so onDraw
                // highlights it.
                if (wrapper.config.selectedAnnotation == hitAnnotation) {
                    wrapper.clearSelection();
                } else {
                    if (wrapper.config.hasSelectedAnnotation()) {
                        wrapper.clearSelection();
                    }
                    wrapper.config.selectedAnnotation = hitAnnotation;
                    wrapper.config.getSelectedAnnotation().dirty = true;
                }
            }
        } else if (wrapper.showHandles) {
            // With a marker already selected, a long press only deselects it, and only when it
            // lands near that marker; no other marker can be picked until then.
            if (wrapper.config.hasSelectedMarker()) {
                if (wrapper.isNearPoint(wrapper.config.getSelectedMarker(), wrapper.touchX, wrapper.touchY)) {
                    wrapper.deselect();
                }
            } else {
                float x = wrapper.touchX;
                float y = wrapper.touchY;
                int index = 0;
                boolean hitMarker = false;
                // The first marker near the touch is selected and put in resize mode (kind 1,
                // dragging false). changeListener is told the new kind.
                for (Marker marker : wrapper.config.markers) {
                    if (wrapper.isNearPoint(marker, x, y)) {
                        wrapper.config.selectedMarker = index;
                        hitMarker = true;
                        break;
                    }
                    index++;
                }
                if (hitMarker) {
                    wrapper.dragging = false;
                    Marker selected = wrapper.config.getSelectedMarker();
                    selected.kind = 1;
                    selected.applyColor();
                    wrapper.changeListener.onChanged(1);
                }
            }
        } else {
            touched = false;
        }
        // The view is repainted whether or not the long press changed anything.
        invalidate();
        return touched;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits the source image inside the offered size with its aspect ratio kept, using the
        // smaller of the two axis ratios.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        final float heightScale = (float) height / meterWrapper.source.getHeight();
        final float eachWidth = (float) width / meterWrapper.source.getWidth();
        // Example: offered 1000x2000 for a 500x500 source gives heightScale 4 and width ratio 2,
        // so the width is kept and the height becomes round(2 * 500) = 1000, with scale 2.
        if (heightScale > eachWidth) {
            setMeasuredDimension(width, (int) (0.5 + eachWidth * meterWrapper.source.getHeight()));
        } else {
            setMeasuredDimension((int) (0.5 + heightScale * meterWrapper.source.getWidth()), height);
        }
        final float newScale = Math.min(heightScale, eachWidth);
        // Both fields get the fit factor: scale is the lower zoom bound checked by pinching, and
        // config.rotation is the live factor, so every measure pass resets the zoom to fit.
        meterWrapper.scale = newScale;
        meterWrapper.config.rotation = newScale;
        meterWrapper.resetRect();
        // A cached cropped bitmap is recycled so it can be rebuilt at the new size, and the view
        // is redrawn.
        if (meterWrapper.getCroppedBitmap() != null) {
            meterWrapper.recycleCropped();
            invalidate();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final CropView w = meterWrapper;
        // The view's current size is stored on each event; the move branches use it as the bounds
        // for endpoints, points, markers and panning.
        w.croppedHeight = getHeight();
        w.croppedWidth = getWidth();
        Log.d("MeterWrapp", "touchEvent height = " + w.croppedHeight + " width = " + w.croppedWidth);

        final PointF touch = new PointF(event.getX(), event.getY());
        final float displayScale = w.config.rotation;
        final double meterLength = w.config.getScaledDistance();
        // getAction is not masked, so the pointer index bits stay in the value: only a second
        // finger landing at index 1 matches ACTION_POINTER_2_DOWN, and every pointer-up reaches
        // the default case.
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                // ignore moves within the touch slop unless two fingers are down
                if (Math.abs(w.touchX - touch.x) <= w.screenArea
                        && Math.abs(w.touchY - touch.y) <= w.screenArea
                        && !w.rotating) {
                    break;
                }
                // In polygon mode with too few points, moves do nothing, so taps only add points.
                if (w.tooFewPoints && w.guidesVisible && !w.pressed) {
                    break;
                }
                if (w.cropped == null) {
                    break;
                }
                // resizing stays true until the finger lifts or the gesture is cancelled, so
                // onLongClick refuses during a drag.
                w.resizing = true;
                // drag the active ruler endpoint
                if (w.pressed && w.activeHandle > 0) {
                    final int hit = w.getHitIndex();
                    // The endpoint moves only while the finger is off both handles (hit index 0).
                    if (hit == 0) {
                        // The drag delta is converted to image units and divided again by minStep
                        // when bounded, else by 1; e.g. a 20 px move at scale 2 moves the endpoint
                        // 10 units unbounded, or 2.5 units with minStep 4.
                        final float scaleBounded = w.bounded ? w.minStep : 1;
                        final boolean draggingStart = w.activeHandle == 1;
                        if (draggingStart) {
                            float newX = w.config.startX - ((w.touchX - touch.x) / displayScale) / scaleBounded;
                            float newY = w.config.startY - ((w.touchY - touch.y) / displayScale) / scaleBounded;
                            // Positions outside the visible image area are rejected, and the touch
                            // baseline is then left unchanged, so the next move is measured from
                            // the last accepted position.
                            if (newX > w.config.originX && newX < (float) w.croppedWidth / displayScale + w.config.originX
                                    && newY > w.config.originY && newY < (float) w.croppedHeight / displayScale + w.config.originY) {
                                w.config.startX = newX;
                                w.config.startY = newY;
                                w.touchX = touch.x;
                                w.touchY = touch.y;
                            }
                        } else {
                            float newX = w.config.endX - ((w.touchX - touch.x) / displayScale) / scaleBounded;
                            float newY = w.config.endY - ((w.touchY - touch.y) / displayScale) / scaleBounded;
                            if (newX > w.config.originX && newX < (float) w.croppedWidth / displayScale + w.config.originX
                                    && newY > w.config.originY && newY < (float) w.croppedHeight / displayScale + w.config.originY) {
                                w.config.endX = newX;
                                w.config.endY = newY;
                                w.touchX = touch.x;
                                w.touchY = touch.y;
                            }
                        }
                    }
                } else if (w.guidesVisible && w.config.hasSelectedAnnotation() && !w.pressed && w.showHandles) {
                    float x;
                    float y;
                    // The selected polygon point follows the finger with the delta divided by
                    // iconSize, within the same visible-area bounds.
                    x = w.config.getSelectedAnnotation().latitude - ((w.touchX - touch.x) / displayScale) / w.iconSize;
                    y = w.config.getSelectedAnnotation().longitude - ((w.touchY - touch.y) / displayScale) / w.iconSize;
                    if (x > w.config.originX && x < (float) w.croppedWidth / displayScale + w.config.originX
                            && y > w.config.originY && y < (float) w.croppedHeight / displayScale + w.config.originY) {
                        w.config.getSelectedAnnotation().latitude = x;
                        w.config.getSelectedAnnotation().longitude = y;
                        w.touchX = touch.x;
                        w.touchY = touch.y;
                    }
                } else if (w.config.hasSelectedMarker() && !w.guidesVisible && !w.pressed && w.showHandles) {
                    // Moves that stay near the selected marker itself are ignored; the mode chosen
                    // by a tap or long press (dragging) decides between moving and resizing it.
                    if (!w.isNearPoint(w.config.getSelectedMarker(), touch.x, touch.y)) {
                        if (w.dragging) {
                            // pan/drag selected marker
                            float x = w.config.getSelectedMarker().left - ((w.touchX - touch.x) / displayScale) / w.iconSize;
                            float y = w.config.getSelectedMarker().top - ((w.touchY - touch.y) / displayScale) / w.iconSize;
                            if (x > w.config.originX && x < (float) w.croppedWidth / displayScale + w.config.originX
                                    && y > w.config.originY && y < (float) w.croppedHeight / displayScale + w.config.originY) {
                                w.config.getSelectedMarker().left = x;
                                w.config.getSelectedMarker().top = y;
                                w.touchX = touch.x;
                                w.touchY = touch.y;
                            }
                        } else {
                            // resize measurement markers
                            float shift = (w.touchY - touch.y) / w.gap;
                            float dimension = w.config.getSelectedMarker().midpoint() + shift;
                            if ((dimension / meterLength) > 5.0) {
                                w.config.getSelectedMarker().high = dimension;
                                w.config.getSelectedMarker().low = dimension;
                            }
                            // The vertical baseline is advanced even when the size change was
                            // rejected, so a refused step is not applied again on the next move.
                            w.touchY = touch.y;
                        }
                    }
                } else if (w.rotating) {
                    // scaling factor from the change of distance between the two fingers
                    float scaleDelta = w.distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1)) /
                            w.distance(w.touchX, w.touchY, w.dragStartX, w.dragStartY);
                    w.touchX = event.getX(0);
                    w.touchY = event.getY(0);
                    w.dragStartX = event.getX(1);
                    w.dragStartY = event.getY(1);

                    // The zoom is accepted only between the fitted scale (lower bound) and
                    // strokeWidth (upper bound); outside that range neither the origin nor the
                    // scale changes.
                    float newScale = scaleDelta * displayScale;
                    if ((newScale <= w.strokeWidth) && newScale >= w.scale) {
                        // The origin is shifted so the image point under the fingers' midpoint m
                        // stays put: origin + m / s = origin' + m / (s * d) gives a shift of m / s
                        // * (1 - 1 / d). Example: d 2, s 1, m 200 shifts the origin by 100.
                        float currentScale = 1 - 1 / scaleDelta;
                        float panningScale = (w.touchX + w.dragStartX) / 2 * currentScale / displayScale;
                        w.config.originX = w.clampValue(w.config.originX + panningScale, w.croppedWidth, w.source.getWidth(), newScale);
                        panningScale = (w.touchY + w.dragStartY) / 2 * currentScale / displayScale;
                        w.config.originY = w.clampValue(w.config.originY + panningScale, w.croppedHeight, w.source.getHeight(), newScale);
                        w.config.rotation = newScale;
                        // Recycling the cropped bitmap makes it be rebuilt for the new origin and
                        // scale.
                        w.recycleCropped();
                    }
                } else if (touch.x > 0 && touch.x < w.croppedWidth && touch.y > 0 && touch.y < w.croppedHeight) {
                    // drag image on the canvas
                    float x = w.config.originX + (w.touchX - touch.x) / displayScale;
                    float y = w.config.originY + (w.touchY - touch.y) / displayScale;
                    w.config.originX = w.clampValue(x, w.croppedWidth, w.source.getWidth(), displayScale);
                    w.config.originY = w.clampValue(y, w.croppedHeight, w.source.getHeight(), displayScale);
                    w.touchX = touch.x;
                    w.touchY = touch.y;
                    w.recycleCropped();
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // Every down sets the baseline that later moves measure their deltas from.
                w.touchX = touch.x;
                w.touchY = touch.y;
                if (w.pressed) {
                    // When moved is set, a tap places the active ruler endpoint directly at the
                    // touch, converted to image coordinates; its colour shows the bounded state,
                    // the other handle is reset, and moved is cleared so only one tap places it.
                    if (w.moved) {
                        // place the active ruler endpoint at the touch point
                        if (w.activeHandle == 1) {
                            w.config.startX = w.touchX / displayScale + w.config.originX;
                            w.config.startY = w.touchY / displayScale + w.config.originY;
                            if (w.bounded) {
                                w.cornerPaint.setColor(0xaaff00ff);
                            } else {
                                w.cornerPaint.setColor(0x88ff0000);
                            }
                            w.edgePaint.setColor(0xcc00ffff);
                        } else if (w.activeHandle == 2) {
                            w.config.endX = w.touchX / displayScale + w.config.originX;
                            w.config.endY = w.touchY / displayScale + w.config.originY;
                            if (w.bounded) {
                                w.edgePaint.setColor(0xaaff00ff);
                            } else {
                                w.edgePaint.setColor(0x88ff0000);
                            }
                            w.cornerPaint.setColor(0xcc00ffff);
                        }
                        w.moved = false;
                    } else if (w.activeHandle == w.getHitIndex() && w.activeHandle > 0) {
                        // toggle the drag scale of the active endpoint
                        w.bounded = !w.bounded;
                        if (w.bounded) {
                            if (w.activeHandle == 1) {
                                w.cornerPaint.setColor(0xaaff00ff);
                            } else {
                                w.edgePaint.setColor(0xaaff00ff);
                            }
                        } else {
                            if (w.activeHandle == 1) {
                                w.cornerPaint.setColor(0x88ff0000);
                            } else {
                                w.edgePaint.setColor(0x88ff0000);
                            }
                        }
                    }
                } else if (w.guidesVisible) {
                    // add or insert a polygon point
                    final Measurement2 session = w.config;
                    // While there are too few points, every tap appends a point at the touch,
                    // converted to image coordinates.
                    if (w.tooFewPoints) {
                        session.annotations.add(new PhotoPoint(w.touchX / displayScale + session.originX,
                                w.touchY / displayScale + session.originY, w.config.name));
                    } else if (w.moved) {
                        // Finds the existing point nearest the touch in image units; the first of
                        // equally near points wins.
                        float distance = 999999;
                        int candidateIndex = -1;
                        for (int index = 0; index < session.annotations.size(); index++) {
                            float midDistance = w.distance(session.annotations.get(index).latitude, session.annotations.get(index).longitude,
                                    w.touchX / displayScale + session.originX, w.touchY / displayScale + session.originY);
                            if (distance > midDistance) {
                                distance = midDistance;
                                candidateIndex = index;
                            }
                        }
                        // The neighbours before and after the nearest point wrap around the closed
                        // polygon, so index 0 uses the last point and the last point uses index 0.
                        int nextIndex = candidateIndex - 1;
                        int nextPlusIndex = candidateIndex + 1;
                        if (nextIndex < 0 || nextIndex >= session.annotations.size()) {
                            nextIndex = session.annotations.size() - 1;
                        }
                        int wrappedPlusIndex;
                        if (nextPlusIndex >= session.annotations.size()) {
                            wrappedPlusIndex = 0;
                        } else {
                            wrappedPlusIndex = nextPlusIndex;
                        }
                        float nextDistance = w.distance(session.annotations.get(nextIndex).latitude, session.annotations.get(nextIndex).longitude,
                                w.touchX / displayScale + session.originX, w.touchY / displayScale + session.originY);
                        float nextPlusDistance = w.distance(session.annotations.get(wrappedPlusIndex).latitude, session.annotations.get(wrappedPlusIndex).longitude,
                                w.touchX / displayScale + session.originX, w.touchY / displayScale + session.originY);
                        // The new point goes on the side of the closer neighbour: before the
                        // nearest point, or after it when the next neighbour is closer. Example:
                        // with points 0..3 and nearest 2, a closer point 1 inserts at 2 and a
                        // closer point 3 inserts at 3; with nearest 3 and point 0 closer, index 4
                        // appends, lying between 3 and 0 on the closed polygon.
                        if (nextDistance > nextPlusDistance) {
                            candidateIndex = nextPlusIndex;
                        }
                        int cur = 0;
                        // Advancing the iterator candidateIndex times makes add insert the new
                        // point at exactly that index, so selectedAnnotation refers to the new
                        // point.
                        ListIterator<PhotoPoint> itr = session.annotations.listIterator();
                        while (cur < candidateIndex) {
                            itr.next();
                            cur++;
                        }
                        PhotoPoint newAnnotation = new PhotoPoint(w.touchX / displayScale + session.originX,
                                w.touchY / displayScale + session.originY, w.config.name);
                        newAnnotation.dirty = true;
                        session.selectedAnnotation = candidateIndex;
                        itr.add(newAnnotation);
                        w.moved = false;
                    }
                } else if (w.moved) {
                    // add measurement marker
                    final Measurement2 session = w.config;
                    float x = w.touchX / displayScale + session.originX;
                    float y = w.touchY / displayScale + session.originY;
                    float dimension;
                    // A new marker copies the size of the last marker; the first one starts at
                    // halfCellWidth, scaled by the ruler length when clampToSource is set.
                    if (session.markers.size() > 0) {
                        dimension = session.markers.get(session.markers.size() - 1).midpoint();
                    } else {
                        dimension = w.clampToSource ? (float) (w.halfCellWidth * meterLength) : w.halfCellWidth;
                    }
                    Marker marker = new Marker(x, y, dimension, w.config.name);
                    w.applyPaintStyle(marker);
                    // A new marker starts selected in move mode (kind 2 and dragging true).
                    marker.kind = 2;
                    marker.applyColor();
                    session.markers.add(marker);
                    session.selectedMarker = session.markers.size() - 1;
                    w.dragging = true;
                    w.moved = false;
                    // cropListener must be the fragment's MarkerAddedListener for this cast to
                    // succeed; a CircleRefineTask of that fragment is then started on the new
                    // marker.
                    MeterEditorFragment.MarkerAddedListener addedListener = (MeterEditorFragment.MarkerAddedListener) w.cropListener;
                    MeterEditorFragment fragment = addedListener.fragment;
                    fragment.new CircleRefineTask().execute(new Marker[]{marker});
                } else if (w.config.hasSelectedMarker() && w.isNearPoint(w.config.getSelectedMarker(), touch.x, touch.y) && w.showHandles) {
                    // switch the selected marker between moving and resizing
                    w.dragging = !w.dragging;
                    if (w.dragging) {
                        Marker selected = w.config.getSelectedMarker();
                        selected.kind = 2;
                        selected.applyColor();
                        w.changeListener.onChanged(2);
                    } else {
                        Marker selected = w.config.getSelectedMarker();
                        selected.kind = 1;
                        selected.applyColor();
                        w.changeListener.onChanged(1);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Lifting the finger ends resizing, so a later long press works again.
                w.resizing = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture ends a pinch as lifting the fingers does.
                w.rotating = false;
                w.resizing = false;
                break;
            }
            case MotionEvent.ACTION_POINTER_2_DOWN: {
                int finger = event.getActionIndex();
                if (finger == 1) {
                    w.touchX = event.getX(0);
                    w.touchY = event.getY(0);
                    w.dragStartX = event.getX(finger);
                    w.dragStartY = event.getY(finger);
                    w.rotating = true;
                }
                break;
            }
            // Reached by pointer-up of either finger and by any action not listed above.
            default: {
                w.rotating = false;
                // The finger that stays down becomes the baseline for the next move.
                if (event.getPointerCount() == 2) {
                    // With exactly two pointers, 1 - actionIndex is the index of the finger not
                    // lifting.
                    w.touchX = event.getX(1 - event.getActionIndex());
                    w.touchY = event.getY(1 - event.getActionIndex());
                }
                break;
            }
        }
        invalidate();
        // Passing the event on to View keeps its long-click detection running, which is what calls
        // onLongClick.
        return super.onTouchEvent(event);
    }

    public void setMeterWrapp(CropView meterWrapper) {
        this.meterWrapper = meterWrapper;
    }
}
