/*
 * Keeps `fragment.params.screenArea` in step with a text field by rewriting it on every text
 * change. Only `onTextChanged` acts; the other two callbacks do nothing.
 */
package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

public class FieldTextWatcher implements TextWatcher {

    public final ParamsFragment fragment;

    public FieldTextWatcher(ParamsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // not required
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Each keystroke recomputes the value from the whole current text, so no partial or
        // pending value is kept between edits.
        fragment.params.screenArea = ParamsFragment.toIntOrZero(fragment, charSequence);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // not required
    }

}
