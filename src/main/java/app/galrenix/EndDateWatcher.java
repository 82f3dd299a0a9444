package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

public class EndDateWatcher implements TextWatcher {

    public final ParamsFragment owner;

    public EndDateWatcher(ParamsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Every edit stores the value parsed from the whole current text, so minStep follows the field
     * keystroke by keystroke.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        owner.params.minStep = ParamsFragment.toFloatOrZero(owner, s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
