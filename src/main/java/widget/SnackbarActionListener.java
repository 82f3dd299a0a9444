/*
 * Wraps a click listener together with the snackbar it belongs to. The order matters: the wrapped
 * listener runs first, so an exception it throws leaves the snackbar on screen.
 */
package widget;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Click listener for a hand-wired snackbar action: runs the wrapped listener, then dismisses the
 * snackbar, as Snackbar.setAction does.
 */
public class SnackbarActionListener implements View.OnClickListener {
    private final Snackbar snackbar;
    private final View.OnClickListener listener;

    public SnackbarActionListener(Snackbar snackbar, View.OnClickListener listener) {
        this.snackbar = snackbar;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.onClick(v);
        snackbar.dismiss();
    }
}
