/*
 * Keeps the precision field of the fragment's parameter record in step with a text field,
 * converting the text through ParamsFragment.toIntOrZero on each edit.
 */
package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

public class IntParamTextWatcher implements TextWatcher {
    public final ParamsFragment target;

    public IntParamTextWatcher(ParamsFragment parentPrefs) {
        this.target = parentPrefs;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, so precision tracks the field while it is typed, not only after
        // editing ends.
        target.params.precision = ParamsFragment.toIntOrZero(target, s);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
