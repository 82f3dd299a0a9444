/*
 * Copies the state of a toggle into the showUnits field of the parameter record held by the given
 * ParamsFragment, on every check change.
 */
package app.galrenix;

import android.widget.CompoundButton;

public class LabelFlagListener implements CompoundButton.OnCheckedChangeListener {
    public final ParamsFragment target;

    public LabelFlagListener(ParamsFragment parentPrefs) {
        this.target = parentPrefs;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        target.params.showUnits = isChecked;

    }
}
