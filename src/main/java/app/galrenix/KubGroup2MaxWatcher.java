/*
 * Keeps params.pileLimit in step with the kubGroup2MaxEdit text, parsing each change with
 * ParamsFragment.toIntOrZero so empty or non-numeric text stores 0; the other two callbacks do
 * nothing.
 */
package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

public class KubGroup2MaxWatcher implements TextWatcher {

    public final ParamsFragment paramsFragment;

    public KubGroup2MaxWatcher(ParamsFragment f) {
        paramsFragment = f;
    }

    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2) {
        paramsFragment.params.pileLimit = ParamsFragment.toIntOrZero(paramsFragment, s);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
