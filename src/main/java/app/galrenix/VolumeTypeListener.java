/*
 * Turns the selected radio button in a group into the numeric volumeType of the fragment's
 * parameter record, mapping four known button ids to 1 through 4.
 */
package app.galrenix;

import android.widget.RadioGroup;

import com.quaderen.sedelnikoff.mblite.R;

public class VolumeTypeListener implements RadioGroup.OnCheckedChangeListener {
    public final ParamsFragment target;

    public VolumeTypeListener(ParamsFragment parentPrefs) {
        this.target = parentPrefs;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id, including -1 when the group's selection is cleared, leaves volumeType
        // unchanged.
        if (checkedId == R.id.ParamIsVolFactCheckBox) {
            target.params.volumeType = 1;
        } else if (checkedId == R.id.ParamIsVolGostCheckBox) {
            target.params.volumeType = 2;
        } else if (checkedId == R.id.ParamIsVolKubCheckBox) {
            target.params.volumeType = 3;
        } else if (checkedId == R.id.ParamIsVolPileCheckBox) {
            target.params.volumeType = 4;
        }
    }
}
