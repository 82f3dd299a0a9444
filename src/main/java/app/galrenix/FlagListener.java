/*
 * Copies the state of a toggle into the showLabels field of the parameter record held by the given
 * ParamsFragment, on every check change.
 */
package app.galrenix;

import android.widget.CompoundButton;

public class FlagListener implements CompoundButton.OnCheckedChangeListener {
    public final ParamsFragment target;

    public FlagListener(ParamsFragment parentPrefs) {
        this.target = parentPrefs;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        target.params.showLabels = isChecked;

    }
}
