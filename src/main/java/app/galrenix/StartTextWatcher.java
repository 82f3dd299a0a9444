package app.galrenix;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps params.strokeWidth in step with the text of the field it is attached to.
 */
public class StartTextWatcher implements TextWatcher
{
	public final ParamsFragment paramsFragment;

	public StartTextWatcher(ParamsFragment _paramsFragment)
	{
		paramsFragment = _paramsFragment;
	}
	
	@Override
	public void afterTextChanged(Editable _p1)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence _p1, int _p2, int _p3, int _p4)
	{
	}
	

	@Override
	public void onTextChanged(CharSequence _p1, int _p2, int _p3, int _p4)
	{
		// Runs on every edit, so partial input is stored as toFloatOrZero converts it.
		float value = ParamsFragment.toFloatOrZero(paramsFragment, _p1);
		paramsFragment.params.strokeWidth = value;
	}
}
