package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps parent.params.gap equal to the parsed field text. Only onTextChanged acts.
 */
public class ParamWatcherY implements TextWatcher {
    public final ParamsFragment parent;

    public ParamWatcherY(ParamsFragment parent) {
        this.parent = parent;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every keystroke, so params.gap always follows the current text.
        parent.params.gap = ParamsFragment.toFloatOrZero(parent, s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
