/*
 * Lets the user edit a Session used as a filter (a date range plus name, comment and code text)
 * and hands it back to the fragment that opened this dialog. onCreateDialog takes the Session from
 * the "param" argument or makes a new one, fills in a default range when a bound is missing, and
 * wires buttons and text watchers that write straight into the shared filter field. Each date
 * button opens a DatePickerDialogFragment aimed back at this fragment with request code 1 or 2;
 * the picked date returns through onActivityResult, which updates filter and the button label. OK
 * and Cancel both send the filter through sendResultAndDismiss, differing only in result code.
 */
package app.galrenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.quaderen.sedelnikoff.mblite.DataRepository;
import com.quaderen.sedelnikoff.mblite.R;

import java.util.Calendar;
import java.util.Date;

public class FilterDialogFragment extends DialogFragment
{
	/**
	 * Shared by every listener below; onCreateDialog must have run before onActivityResult or any
	 * watcher touches it.
	 */
	public Session filter;
	/**
	 * Both buttons are assigned in onCreateDialog and relabelled by onActivityResult when a picker
	 * replies.
	 */
	public Button beginButton;
	public Button endButton;
	/**
	 * Request codes given to the picker so onActivityResult can tell which bound it answered.
	 */
	public static final int DATE_REQUEST_CODE_MIN = 1;
	public static final int DATE_REQUEST_CODE_MAX = 2;

	@Override
	public void onActivityResult(int _p1, int _p2, Intent _p3)
	{
		// _p1 is the request code, _p2 the result code and _p3 the returned intent.
		switch (_p1) {
			case DATE_REQUEST_CODE_MIN:
				// -1 is Activity.RESULT_OK; any other result, or a reply without a date, falls
				// through and resets start to the epoch rather than keeping the earlier value.
				if (_p2 == -1) {
					Date date = (Date)_p3.getSerializableExtra("com.quaderen.lbs.photombl.date_for_tree");
					if (date != null)
					{
						filter.start = date;
						beginButton.setText(DataRepository.dateFormat.format(date));
						return;		
					}
				}
				filter.start = new Date(0); //minimum date
				beginButton.setText(DataRepository.dateFormat.format(filter.start));
				break;
			case DATE_REQUEST_CODE_MAX:
				if (_p2 == -1) {
					Date date = (Date)_p3.getSerializableExtra("com.quaderen.lbs.photombl.date_for_tree");
					if (date != null)
					{
						// The picker gives midnight; the range ends at the end of that day, as the
						// default one does.
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						// Seconds and milliseconds keep whatever the picked date had, so a
						// midnight pick becomes 23:59:00.000.
						calendar.set(Calendar.HOUR_OF_DAY, 23);
						calendar.set(Calendar.MINUTE, 59);
						filter.end = calendar.getTime();
						endButton.setText(DataRepository.dateFormat.format(date));
						return;		
					}
				}
				// A cancelled or empty pick resets end to the end of today rather than keeping the
				// earlier value.
				Date date = endOfToday();
				filter.end = date;
				endButton.setText(DataRepository.dateFormat.format(date));
				break;
			default:
				super.onActivityResult( _p1, _p2, _p3);
				break;
		}

	}

	/**
	 * Returns today at 23:59 in the default time zone; seconds and milliseconds carry over from
	 * now, so a call at 10:15:42 yields 23:59:42.
	 */
	public final Date endOfToday(){
		Date result;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		result = calendar.getTime();
		return result;
	}
	
	public static void sendResultAndDismiss(FilterDialogFragment _fragment, int _resultCode)
	{
		// Without a target fragment, neither onActivityResult nor dismiss is called.
		if (_fragment.getTargetFragment() != null)
		{
			Intent resultData = new Intent();
			// The filter goes back under the same key whatever the result code, so the receiver
			// must check the code to know whether to apply it.
			resultData.putExtra("com.quaderen.lbs.photombl.filter", _fragment.filter);
			_fragment.getTargetFragment().onActivityResult( _fragment.getTargetRequestCode(), _resultCode, resultData);
			_fragment.dismiss();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View parent = requireActivity().getLayoutInflater().inflate(R.layout.dialog_filter, null);
		Bundle arguments = getArguments();
		if (arguments != null) {
			filter = (Session) arguments.getSerializable("param");
		}
		else {
			filter = new Session();
		}
		// Default range: from one month ago until the end of today
		if (filter != null && (filter.start == null || filter.end == null)) {
			filter.end = endOfToday();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			calendar.add(Calendar.MONTH, -1);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			filter.start = calendar.getTime();
		}
		beginButton = (Button) parent.findViewById(R.id.BeginButton);
		beginButton.setText(DataRepository.dateFormat.format(filter.start));
		beginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View p1)
				{
					FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
					// The picker opens on the current bound, and setTargetFragment routes its
					// result to onActivityResult with code 1.
					Date date = filter.start;
					String title = getString(R.string.min_date_title);		
					Bundle bundle = new Bundle();
					bundle.putSerializable("com.quaderen.lbs.photombl.date_for_tree", date);
					bundle.putSerializable("com.quaderen.lbs.photombl.title", title);
					DatePickerDialogFragment datePicker = new DatePickerDialogFragment();
					datePicker.setArguments(bundle);
					datePicker.setTargetFragment(FilterDialogFragment.this, DATE_REQUEST_CODE_MIN);
					datePicker.show(fragmentManager, "com.quaderen.lbs.photombl.date");
				}
			});
		endButton = (Button) parent.findViewById(R.id.EndButton);
		endButton.setText(DataRepository.dateFormat.format(filter.end));
        endButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View p1)
				{
					FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
					// Same flow as the begin button, but with code 2, so the reply is widened to
					// 23:59 before being stored.
					Date date = filter.end;
					String title = getString(R.string.max__date_title);			
					Bundle bundle = new Bundle();
					bundle.putSerializable("com.quaderen.lbs.photombl.date_for_tree", date);
					bundle.putSerializable("com.quaderen.lbs.photombl.title", title);
					DatePickerDialogFragment datePicker = new DatePickerDialogFragment();
					datePicker.setArguments(bundle);
					datePicker.setTargetFragment(FilterDialogFragment.this, DATE_REQUEST_CODE_MAX);
					datePicker.show(fragmentManager, "com.quaderen.lbs.photombl.date");
				}
			});
		final AutoCompleteTextView nameFilter = (AutoCompleteTextView)parent.findViewById(R.id.OwnerFilter);
		// Suggestions come from the repository's owner list; typing is still free text.
		nameFilter.setAdapter(new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_dropdown_item_1line, DataRepository.getInstance(getActivity()).getOwners()));
		nameFilter.addTextChangedListener(new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence _p1, int _p2, int _p3, int _p4)
				{
					// Every keystroke stores the whole current text, so the filter always matches
					// the field without waiting for OK.
					filter.name = _p1.toString();
				}
				@Override
				public void beforeTextChanged(CharSequence _p1, int _p2, int _p3, int _p4)
				{
				}
				@Override
				public void afterTextChanged(Editable _p1)
				{
				}
			});
		final AutoCompleteTextView commentFilter = (AutoCompleteTextView)parent.findViewById(R.id.DriverFilter);
		commentFilter.setAdapter(new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_dropdown_item_1line, DataRepository.getInstance(getActivity()).getDrivers()));
		commentFilter.addTextChangedListener(new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence _p1, int _p2, int _p3, int _p4)
				{
					filter.comment = _p1.toString();
				}
				@Override
				public void beforeTextChanged(CharSequence _p1, int _p2, int _p3, int _p4)
				{
				}
				@Override
				public void afterTextChanged(Editable _p1)
				{
				}
			});
		final AutoCompleteTextView codeFilter = (AutoCompleteTextView)parent.findViewById(R.id.CarNumFilter);
		codeFilter.setAdapter(new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_dropdown_item_1line, DataRepository.getInstance(getActivity()).getCarNums()));
		codeFilter.addTextChangedListener(new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence _p1, int _p2, int _p3, int _p4)
				{
					filter.code = _p1.toString();
				}
				@Override
				public void beforeTextChanged(CharSequence _p1, int _p2, int _p3, int _p4)
				{
				}
				@Override
				public void afterTextChanged(Editable _p1)
				{
				}
			});			
		// These run after the watchers are attached, so each setText fires onTextChanged and
		// writes the value back; a null field comes back as an empty string.
		nameFilter.setText(filter.name);
		commentFilter.setText(filter.comment);
		codeFilter.setText(filter.code);
		AlertDialog result = new android.app.AlertDialog.Builder(getActivity())
			.setView(parent)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface p1, int p2)
				{
					// Reaches the caller only if a target fragment was set.
					sendResultAndDismiss(FilterDialogFragment.this, Activity.RESULT_OK);
				}
			})
			.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface p1, int p2)
				{
					sendResultAndDismiss(FilterDialogFragment.this, Activity.RESULT_CANCELED);
				}
			}).create();
		return result;
	}
}
