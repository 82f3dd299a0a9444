/*
 * Keeps params.maxWidth in step with an edited text field, converting each new text through
 * ParamsFragment.toIntOrZero; the before and after callbacks do nothing.
 */
package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

public class ShippingWatcher implements TextWatcher {
    public final ParamsFragment fragment;

    public ShippingWatcher(ParamsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.params.maxWidth = ParamsFragment.toIntOrZero(fragment, s);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
