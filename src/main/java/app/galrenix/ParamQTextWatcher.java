/*
 * Text watcher that converts each new text of the field with ParamsFragment.toIntOrZero and stores
 * it in the owner's params.padding; the before and after hooks do nothing.
 */
package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

public class ParamQTextWatcher implements TextWatcher {
    public final ParamsFragment owner;

    public ParamQTextWatcher(ParamsFragment paramsFragment) {
        owner = paramsFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        owner.params.padding = ParamsFragment.toIntOrZero(owner, charSequence);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
