/*
 * Keeps the ratio field of the fragment's parameter record in step with a text field, converting
 * the text through ParamsFragment.toFloatOrZero on each edit.
 */
package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

public class FloatParamTextWatcher implements TextWatcher {
    public final ParamsFragment target;

    public FloatParamTextWatcher(ParamsFragment parentPrefs) {
        this.target = parentPrefs;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // onTextChanged fires on every edit, so ratio follows the field as it is typed rather than
        // waiting for editing to finish.
        target.params.ratio = ParamsFragment.toFloatOrZero(target, s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
