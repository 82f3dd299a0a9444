package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps parent.params.marginTop equal to the parsed field text. Only onTextChanged acts.
 */
public class ParamWatcherW implements TextWatcher {
    public final ParamsFragment parent;

    public ParamWatcherW(ParamsFragment parent) {
        this.parent = parent;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every keystroke, so params.marginTop always follows the current text.
        parent.params.marginTop = ParamsFragment.toFloatOrZero(parent, s);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
