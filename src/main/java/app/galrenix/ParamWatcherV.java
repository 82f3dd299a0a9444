package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps parent.params.rowHeight equal to the parsed field text. Only onTextChanged acts.
 */
public class ParamWatcherV implements TextWatcher {
    public final ParamsFragment parent;

    public ParamWatcherV(ParamsFragment parent) {
        this.parent = parent;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every keystroke, so params.rowHeight always follows the current text.
        parent.params.rowHeight = ParamsFragment.toFloatOrZero(parent, s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
