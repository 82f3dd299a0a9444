package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps owner.params.maxValue in step with the text of its field.
 */
public class FieldNTextWatcher implements TextWatcher {

    public final ParamsFragment owner;

    public FieldNTextWatcher(ParamsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit, including deletions, so maxValue always reflects the current text as read
        // by toFloatOrZero.
        owner.params.maxValue = ParamsFragment.toFloatOrZero(owner, s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
