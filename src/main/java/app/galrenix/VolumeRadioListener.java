/*
 * Stores the chosen volume mode in params.stepMode: 1 for the sum button and 2 for the average
 * button; any other id leaves it unchanged.
 */
package app.galrenix;

import android.widget.RadioGroup;

import com.quaderen.sedelnikoff.mblite.R;

public class VolumeRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final ParamsFragment fragment;

    public VolumeRadioListener(ParamsFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(checkedId == R.id.ParamSumVolumeRadioButton){
            fragment.params.stepMode= 1;
        }else if(checkedId == R.id.ParamAverageVolumeRadioButton){
            fragment.params.stepMode= 2;
        }
    }
}
