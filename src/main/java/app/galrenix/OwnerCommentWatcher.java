/*
 * Copies the edited text unchanged into params.deviceId on every change, so the field holds the
 * latest text even before editing ends; the other callbacks do nothing.
 */
package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

public class OwnerCommentWatcher implements TextWatcher {
    public final ParamsFragment fragment;

    public OwnerCommentWatcher(ParamsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        fragment.params.deviceId = s.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
