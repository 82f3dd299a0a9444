/*
 * Text watcher that converts each new text of the field with ParamsFragment.toIntOrZero and stores
 * it in the owner's params.rowCount; the before and after hooks do nothing.
 */
package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

public class ParamPTextWatcher implements TextWatcher {
    public final ParamsFragment owner;

    public ParamPTextWatcher(ParamsFragment paramsFragment) {
        owner = paramsFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        owner.params.rowCount = ParamsFragment.toIntOrZero(owner, charSequence);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
