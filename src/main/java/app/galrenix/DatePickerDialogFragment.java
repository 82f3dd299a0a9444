/*
 * Shows a date picker dialog seeded from a Date in the arguments and sends the chosen date back to
 * the target fragment through onActivityResult. Each picker change updates both selectedDate and
 * the arguments bundle. OK reports RESULT_OK and Cancel reports NO_RESULT, and both go through
 * notifyResult, so the intent carries the current selectedDate either way.
 */
package app.galrenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.quaderen.sedelnikoff.mblite.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerDialogFragment extends DialogFragment {
    /**
     * Value 0 equals Activity.RESULT_CANCELED, so a receiver that tests for RESULT_OK (-1) treats
     * a cancel as not confirmed.
     */
    public final static int NO_RESULT = 0;
    /**
     * Starts as the argument date and is replaced on every picker change; notifyResult sends
     * whatever it holds at click time.
     */
    public Date selectedDate;

    public static void notifyResult(DatePickerDialogFragment owner, int result_code){
        // Without a target fragment there is no receiver, and the dialog stays open.
        if (owner.getTargetFragment() == null)
            return;
        Intent returnIntent = new Intent();
        // The date is sent under the same key the dialog reads its arguments from, so sender and
        // receiver share one key.
        returnIntent.putExtra("com.quaderen.lbs.photombl.date_for_tree", owner.selectedDate);
        // The request code is the one given with setTargetFragment, which lets the receiver tell
        // this dialog's result apart.
        owner.getTargetFragment().onActivityResult(owner.getTargetRequestCode(), result_code, returnIntent);
        owner.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must hold a non-null Date under this key, because Calendar.setTime below
        // dereferences it.
        selectedDate = (Date) getArguments().getSerializable("com.quaderen.lbs.photombl.date_for_tree");
        // The title is read with getSerializable and cast, so it must have been stored as a
        // String.
        String dialog_title = (String) getArguments().getSerializable("com.quaderen.lbs.photombl.title");
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, the same convention DatePicker.init and GregorianCalendar
        // use, so the value passes through unchanged.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_date, null);
        DatePicker datePicker = v.findViewById(R.id.dialog_date_datePicker);
        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                // The GregorianCalendar constructor sets the time to midnight, so after the first
                // change any time of day in the starting date is gone.
                selectedDate = new GregorianCalendar(year, month, day).getTime();
                // Writing back into the arguments means that a recreated dialog, for example after
                // rotation, rebuilds on the last picked date rather than the initial one.
                getArguments().putSerializable("com.quaderen.lbs.photombl.date_for_tree", selectedDate);
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(dialog_title)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                notifyResult(DatePickerDialogFragment.this, Activity.RESULT_OK);
                            }
                        })
                .setNeutralButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                notifyResult(DatePickerDialogFragment.this, NO_RESULT);
                            }
                        })
                .create();
    }
}
