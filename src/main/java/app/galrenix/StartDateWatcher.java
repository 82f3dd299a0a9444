package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

public class StartDateWatcher implements TextWatcher {

    public final ParamsFragment owner;

    public StartDateWatcher(ParamsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Every edit stores the value parsed from the whole current text, so iconSize follows the
     * field keystroke by keystroke.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        owner.params.iconSize = ParamsFragment.toFloatOrZero(owner, s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
