/*
 * Forwards each animation frame's value, read as a Float, to the shape drawable held in the
 * sheet's field i, skipping frames while that field is null.
 */
package app.sheet;

import android.animation.ValueAnimator;

import shape.SheetShapeDrawable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class BottomSheetAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    public final BottomSheetBehavior sheet;

    public BottomSheetAnimationListener(BottomSheetBehavior sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast throws if the animator produces values that are not Float.
        float animatedFraction = (float) animation.getAnimatedValue();
        SheetShapeDrawable shapeDrawable = sheet.i;
        if (shapeDrawable != null) {
            shapeDrawable.setInterpolation(animatedFraction);
        }
    }
}
