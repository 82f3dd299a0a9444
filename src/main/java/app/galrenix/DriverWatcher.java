/*
 * Keeps params.maxHeight in step with an edited text field, converting the text through
 * ParamsFragment.toIntOrZero on every change; the before and after callbacks do nothing.
 */
package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

public class DriverWatcher implements TextWatcher {
    public final ParamsFragment fragment;

    public DriverWatcher(ParamsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.params.maxHeight = ParamsFragment.toIntOrZero(fragment, s);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
