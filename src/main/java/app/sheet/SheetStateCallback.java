/*
 * Wraps a fixed state value as a view command: perform passes it to the sheet's B method and
 * always reports true, ignoring the view and arguments it is given.
 */
package app.sheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import accessibility.ViewCommand;

public class SheetStateCallback implements ViewCommand {

    public final BottomSheetBehavior sheet;
    public final int state;

    public SheetStateCallback(BottomSheetBehavior sheet, int state) {
        this.sheet = sheet;
        this.state = state;
    }

    @Override
    public boolean perform(View child, ViewCommand.Arguments info) {
        sheet.B(state);
        return true;
    }
}
