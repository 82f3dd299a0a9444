package app.galrenix;

import android.widget.CompoundButton;

public class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final ParamsFragment owner;

    public ToggleCheckListener(ParamsFragment owner) {
        this.owner = owner;
    }

    /**
     * The checkbox state is copied straight into params.useMetric on every toggle.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        owner.params.useMetric = isChecked;
    }
}
