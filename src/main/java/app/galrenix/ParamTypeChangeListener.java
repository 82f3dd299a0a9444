/*
 * Maps the checked radio button to params.offset on the owning ParamsFragment: the three known ids
 * give 0, 1 and 2, and any other id, such as -1 when the selection is cleared, leaves offset
 * unchanged.
 */
package app.galrenix;

import android.widget.RadioGroup;

import com.quaderen.sedelnikoff.mblite.R;

public class ParamTypeChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final ParamsFragment owner;

    public ParamTypeChangeListener(ParamsFragment paramsFragment) {
        owner = paramsFragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        if (id == R.id.PasramIsFieldRadioButton) {
            owner.params.offset = 0;
        } else if (id == R.id.ParamIsFrameRadioButton) {
            owner.params.offset = 1;
        } else if (id == R.id.ParamIsPileRadioButton) {
            owner.params.offset = 2;
        }
    }
}
