/*
 * Builds a one-message alert dialog in one of two modes, chosen by a flag kept in the fragment
 * arguments: a plain notice with a single OK button, or a question with Yes and No buttons. The
 * factory methods only pack the message and the flag into a Bundle. onCreateDialog reads them back
 * each time it runs, so a recreated dialog comes out the same. Only the question buttons call
 * sendResult, which picks the receiver at click time rather than when the dialog is built.
 */
package com.quaderen.sedelnikoff.mblite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Диалог с сообщением (кнопка OK) или с вопросом (Да/Нет).
 * Ответ на вопрос уходит целевому фрагменту (onActivityResult, RESULT_OK, extra "YESNO")
 * или, без целевого фрагмента, активности, реализующей OnResultListener.
 */
public class MessageDialogFragment extends DialogFragment {

    /**
     * Callback for a hosting activity: isPositive is true for Yes and false for No.
     */
    public interface OnResultListener {
        void onResult(boolean isPositive);
    }

    private static final String ARG_MESSAGE = "com.quaderen.sedelnikoff.mblite.message";
    private static final String ARG_CONFIRM = "com.quaderen.sedelnikoff.mblite.confirm";

    public static MessageDialogFragment newMessageInstance(String message) {
        return create(message, false);
    }

    public static MessageDialogFragment newConfirmInstance(String message) {
        return create(message, true);
    }

    /**
     * Behaves exactly like newConfirmInstance and gives a Yes/No question.
     */
    public static MessageDialogFragment newInstance(String message) {
        return create(message, true);
    }

    private static MessageDialogFragment create(String message, boolean confirm) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_CONFIRM, confirm);
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A target fragment takes precedence over the activity. When there is neither a target
     * fragment nor an activity implementing the listener, the answer goes nowhere and no error is
     * raised.
     */
    private void sendResult(boolean yes) {
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            intent.putExtra("YESNO", yes);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        } else if (getActivity() instanceof OnResultListener) {
            ((OnResultListener) getActivity()).onResult(yes);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setMessage(requireArguments().getString(ARG_MESSAGE));
        // In OK mode the button has no listener, so closing the notice never calls sendResult.
        if (!requireArguments().getBoolean(ARG_CONFIRM)) {
            return builder.setPositiveButton(android.R.string.ok, null).create();
        }
        return builder
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(true);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendResult(false);
                    }
                })
                .create();
    }
}
