/*
 * Turns a stock SeekBar upright by passing swapped sizes to the base class. Measuring and size
 * changes hand over width and height exchanged, and drawing rotates the canvas, so the horizontal
 * track the base paints appears vertical. Touch handling replaces the base logic and maps the
 * finger's Y position straight to progress.
 */
package com.quaderen.sedelnikoff.mblite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar turned by 270 degrees for the landscape editor layout: the minimum is at the bottom and
 * the maximum at the top. Width and height are swapped for measuring and drawing.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base lays its track out along the width, so it receives the real height as its
        // width.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base measured itself against swapped specs; swapping the result back gives the view
        // its real upright size.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating by -90 degrees moves the drawing above the top edge, and the shift by -height
        // along the rotated axis brings it back into view.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * The thumb position is laid out for the swapped size, so it is recomputed after every change.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    /**
     * A touch at the top gives the maximum and a touch at the bottom gives 0.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Example: with max 100 and height 400, a touch at y=100 gives 100 - 25 = 75. A Y
                // outside the view gives a value beyond 0..max, which the base setProgress clamps.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                break;
            default:
                break;
        }
        // Returns true even for actions it ignores, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }
}
