/*
 * Lets the user edit one ParamsRecord through a form of text fields, radio groups and check boxes.
 * onCreate takes the record from the saved bundle or from DataRepository; onCreateView finds the
 * views, hooks focus checks that tint bad entries, fills the views with refreshFields and only
 * then attaches one watcher or listener per view. Edits reach params through those listeners, as
 * KubGroup2MaxWatcher shows for pileLimit. onPause hands params to DataRepository.saveParams and
 * onSaveInstanceState stores it under the key onCreate reads. The key field's confirm dialog
 * answers through onActivityResult with request code 1.
 */
package app.galrenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.quaderen.sedelnikoff.mblite.DataRepository;
import com.quaderen.sedelnikoff.mblite.HelpActivity;
import com.quaderen.sedelnikoff.mblite.MessageDialogFragment;
import com.quaderen.sedelnikoff.mblite.R;

import util.LikeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implements OnFocusChangeListener so one shared handler, onFocusChange, checks most integer
 * fields; the coefficient and key fields get their own lambdas instead.
 */
public class ParamsFragment extends Fragment implements View.OnFocusChangeListener {

    public RadioGroup volumeChoiceGroup;
    public RadioButton volFactRadio;
    public RadioButton volGostRadio;
    public RadioButton volKubRadio;
    public RadioButton volPileRadio;
    public EditText meterWoodCoefEdit;

    public EditText photoCountEdit;
    public RadioGroup paramRadioGroup;
    public RadioButton sumVolumeRadio;
    public RadioButton averageVolumeRadio;
    public EditText meterLengthEdit;
    public EditText meterWidthEdit;
    public EditText sbegEdit;
    public EditText pictureLongSizeEdit;

    public CheckBox editorHintCheck;
    public CheckBox editorSoundCheck;
    public EditText minDiamEdit;
    public EditText maxDiamEdit;

    public RadioGroup detectMethodGroup;
    public RadioButton isFieldRadio;
    public RadioButton isFrameRadio;
    public RadioButton isPileRadio;

    public EditText kubGroup1MinEdit;
    public EditText kubGroup1MaxEdit;
    public EditText kubGroup2MinEdit;
    public EditText kubGroup2MaxEdit;

    public EditText boxMaxZoomEdit;
    public EditText boxBeginDiamEdit;
    public EditText boxRulerRadEdit;
    public EditText boxTriangleEdit;
    public EditText boxBorderSelectRadEdit;
    public EditText boxLetupRadiusEdit;
    public EditText boxLetupMoveEdit;
    public EditText boxLetupRuleEdit;
    public EditText sensitivityEdit;

    public CheckBox topOnlyCheck;

    /**
     * Has its own focus lambda rather than onFocusChange, so it is never tinted; its text changes
     * go to OwnerCommentWatcher.
     */
    public EditText keyEdit;

    /**
     * Background of photoCountEdit as first inflated, before any red tint; it restores whichever
     * field passes its check.
     */
    public Drawable defaultBackground;

    /**
     * Ids of views whose failed check may tint them red in onFocusChange; starts empty in onCreate
     * and is handed to every LikeUtils.registerAndFind call.
     */
    public List<Integer> viewIds;

    /**
     * The record every view edits; set in onCreate, must be non-null before onCreateView runs, and
     * is saved in onPause.
     */
    public ParamsRecord params;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than RESULT_OK, a cancelled dialog included, is dropped without
        // reaching super, whatever the request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Request code 1 is the one keyEdit's dialog registers through setTargetFragment; YESNO
        // carries its Boolean answer.
        if (requestCode == 1) {
            Boolean dialogResult = (Boolean) intent.getSerializableExtra("YESNO");
            // Yes keeps editing the key with the cursor at its end; no moves focus to
            // photoCountEdit, so keyEdit loses focus and runs its focus-loss branch.
            if (dialogResult) {
                keyEdit.setSelection(keyEdit.length());
            } else {
                photoCountEdit.requestFocus();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // With the instance retained, onCreate is not rerun on rotation, so the bundle branch
        // below matters when the fragment is created afresh with saved state.
        setRetainInstance(true);
        // A saved bundle takes priority over the repository; the key matches the one
        // onSaveInstanceState writes.
        if (bundle != null) {
            this.params = (ParamsRecord) bundle.getSerializable("com.example.mblite.params");
        } else {
            DataRepository bd = DataRepository.getInstance(getActivity());
            this.params = bd.params;
        }
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        // Emptied on each onCreate and handed to registerAndFind during onCreateView.
        viewIds = new ArrayList<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The SetDefault and memu_params_help items of this menu are handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.menu_params, menu);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_params, viewGroup, false);
        this.photoCountEdit = (EditText) view.findViewById(R.id.PCardPhotoCountEditText);
        // Captured before any focus check can tint the field, so it is the untinted background
        // used later to restore passing fields.
        this.defaultBackground = photoCountEdit.getBackground();
        // Each integer field is hooked to the shared onFocusChange handler right after it is
        // found, before refreshFields fills it.
        this.photoCountEdit.setOnFocusChangeListener(this);
        // registerAndFind gets the previous field, viewIds and the layout; its result is cast to
        // the view type laid out under the id, and a mismatch throws ClassCastException here.
        this.paramRadioGroup = (RadioGroup) LikeUtils.registerAndFind(photoCountEdit, viewIds, view, R.id.ParamRadioGroup);
        this.sumVolumeRadio = (RadioButton) view.findViewById(R.id.ParamSumVolumeRadioButton);
        this.averageVolumeRadio = (RadioButton) view.findViewById(R.id.ParamAverageVolumeRadioButton);

        this.meterLengthEdit = (EditText) view.findViewById(R.id.MeterLengthEditText);
        this.meterLengthEdit.setOnFocusChangeListener(this);
        this.meterWidthEdit = (EditText) LikeUtils.registerAndFind(meterLengthEdit, viewIds, view, R.id.MeterWidthEditText);
        this.meterWidthEdit.setOnFocusChangeListener(this);
        this.meterWoodCoefEdit = (EditText) LikeUtils.registerAndFind(meterWidthEdit, viewIds, view, R.id.MeterWoodCoefEditText);
        // This lambda takes the place of the shared handler, since the coefficient needs a float
        // range check rather than the integer test.
        this.meterWoodCoefEdit.setOnFocusChangeListener((view1, b) -> {
            EditText ed = (EditText) view1;
            if (b) {
                // On gaining focus the cursor goes to the end, as in the shared handler.
                ed.setSelection(ed.length());
            } else {
                // the coefficient must lie strictly between 0 and 1
                if (ed.getText().length() > 0 && toFloatOrZero(this, ed.getText()) > 0 && toFloatOrZero(this, ed.getText()) < 1) {
                    // Reached for text such as "0.85"; "1", "0", "1.5" or "abc" (parsed as 0) fall
                    // to the red branch.
                    ed.setBackground(defaultBackground);
                } else {
                    // Unlike the shared handler, this one always tints on failure and ignores
                    // viewIds. The snackbar is shown only when getView() is not null.
                    View view2 = ParamsFragment.this.getView();
                    ed.setBackgroundColor(0xFFFF0000);
                    if (view2 != null) {
                        Snackbar.make(view2, ParamsFragment.this.getString(R.string.coef_error), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        this.volumeChoiceGroup = (RadioGroup) LikeUtils.registerAndFind(meterWoodCoefEdit, viewIds, view, R.id.ParamVolumeChoiceRadioGroup);
        this.volFactRadio = (RadioButton) view.findViewById(R.id.ParamIsVolFactCheckBox);
        this.volGostRadio = (RadioButton) view.findViewById(R.id.ParamIsVolGostCheckBox);
        this.volKubRadio = (RadioButton) view.findViewById(R.id.ParamIsVolKubCheckBox);
        this.volPileRadio = (RadioButton) view.findViewById(R.id.ParamIsVolPileCheckBox);

        this.sbegEdit = (EditText) view.findViewById(R.id.UtilSbegEditText);
        this.sbegEdit.setOnFocusChangeListener(this);
        this.pictureLongSizeEdit = (EditText) LikeUtils.registerAndFind(sbegEdit, viewIds, view, R.id.PictureLongSizeEditText);
        this.pictureLongSizeEdit.setOnFocusChangeListener(this);

        this.editorHintCheck = (CheckBox) LikeUtils.registerAndFind(pictureLongSizeEdit, viewIds, view, R.id.MeterEditorHintCheckBox);
        this.editorSoundCheck = (CheckBox) view.findViewById(R.id.MeterEditorSoundCheckBox);
        this.minDiamEdit = (EditText) view.findViewById(R.id.MeterEditorMinDiamEditText);
        this.minDiamEdit.setOnFocusChangeListener(this);
        this.maxDiamEdit = (EditText) LikeUtils.registerAndFind(minDiamEdit, viewIds, view, R.id.MeterEditorMaxDiamEditText);
        this.maxDiamEdit.setOnFocusChangeListener(this);
        this.detectMethodGroup = (RadioGroup) LikeUtils.registerAndFind(maxDiamEdit, viewIds, view, R.id.ParamDetectMetod);
        this.isFieldRadio = (RadioButton) view.findViewById(R.id.PasramIsFieldRadioButton);
        this.isFrameRadio = (RadioButton) view.findViewById(R.id.ParamIsFrameRadioButton);
        this.isPileRadio = (RadioButton) view.findViewById(R.id.ParamIsPileRadioButton);
        this.kubGroup1MinEdit  = (EditText) view.findViewById(R.id.KubGroup1MinEditText);
        this.kubGroup1MinEdit.setOnFocusChangeListener(this);
        this.kubGroup1MaxEdit  = (EditText) LikeUtils.registerAndFind(kubGroup1MinEdit, viewIds, view, R.id.KubGroup1MaxEditText);
        this.kubGroup1MaxEdit.setOnFocusChangeListener(this);
        this.kubGroup2MinEdit  = (EditText) LikeUtils.registerAndFind(kubGroup1MaxEdit, viewIds, view, R.id.KubGroup2MinEditText);
        this.kubGroup2MinEdit.setOnFocusChangeListener(this);
        this.kubGroup2MaxEdit  = (EditText) LikeUtils.registerAndFind(kubGroup2MinEdit, viewIds, view, R.id.KubGroup2MaxEditText);
        this.kubGroup2MaxEdit.setOnFocusChangeListener(this);
        this.boxMaxZoomEdit = (EditText) LikeUtils.registerAndFind(kubGroup2MaxEdit, viewIds, view, R.id.BoxMaxZoomEditText);
        this.boxMaxZoomEdit.setOnFocusChangeListener(this);
        this.boxBeginDiamEdit = (EditText) LikeUtils.registerAndFind(boxMaxZoomEdit, viewIds, view, R.id.BoxBeginDiamEditText);
        this.boxBeginDiamEdit.setOnFocusChangeListener(this);
        this.boxRulerRadEdit = (EditText) LikeUtils.registerAndFind(boxBeginDiamEdit, viewIds, view, R.id.BoxRulerRadEditText);
        this.boxRulerRadEdit.setOnFocusChangeListener(this);
        this.boxTriangleEdit = (EditText) LikeUtils.registerAndFind(boxRulerRadEdit, viewIds, view, R.id.BoxTriangleEditText);
        this.boxTriangleEdit.setOnFocusChangeListener(this);
        this.boxBorderSelectRadEdit = (EditText) LikeUtils.registerAndFind(boxTriangleEdit, viewIds, view, R.id.BoxBorderSelectRadEditText);
        this.boxBorderSelectRadEdit.setOnFocusChangeListener(this);
        this.boxLetupRadiusEdit = (EditText) LikeUtils.registerAndFind(boxBorderSelectRadEdit, viewIds, view, R.id.BoxLetupRadiusEditText);
        this.boxLetupRadiusEdit.setOnFocusChangeListener(this);
        this.boxLetupMoveEdit = (EditText) LikeUtils.registerAndFind(boxLetupRadiusEdit, viewIds, view, R.id.BoxLetupMoveEditText);
        this.boxLetupMoveEdit.setOnFocusChangeListener(this);
        this.boxLetupRuleEdit =  (EditText) LikeUtils.registerAndFind(boxLetupMoveEdit, viewIds, view, R.id.BoxLetupRuleEditText);
        this.boxLetupRuleEdit.setOnFocusChangeListener(this);
        this.topOnlyCheck = (CheckBox) LikeUtils.registerAndFind(boxLetupRuleEdit, viewIds, view, R.id.MeterTopOnlyCheckBox);
        this.sensitivityEdit = (EditText) view.findViewById(R.id.BoxSensivityEditText);
        this.sensitivityEdit.setOnFocusChangeListener(this);
        // The last registerAndFind call finds a TextView that only displays the device's
        // Settings.Secure ANDROID_ID value.
        TextView androidIdText = (TextView) LikeUtils.registerAndFind(sensitivityEdit, viewIds, view, R.id.AndroidIdTextView);
        ParamsRecord settings = this.params;
        // requireActivity throws IllegalStateException when the fragment is not attached.
        Context context = requireActivity();
        // Throws NullPointerException here when onCreate left params null, before refreshFields
        // would fail further down.
        Objects.requireNonNull(settings);
        androidIdText.setText(Settings.Secure.getString(context.getContentResolver(), "android_id"));

        this.keyEdit = (EditText) view.findViewById(R.id.KeyEditText);
        // The key field is never validated or tinted; this lambda only drives the dialog and the
        // key lookup.
        this.keyEdit.setOnFocusChangeListener((view1, b) -> {
            EditText ed = (EditText) view1;
            if (b) {
                // Each time the field gains focus a confirm dialog opens; its answer comes back
                // through onActivityResult, since the dialog targets this fragment with request
                // code 1.
                MessageDialogFragment dialog = MessageDialogFragment.newConfirmInstance(getString(R.string.key_request));
                dialog.setTargetFragment(ParamsFragment.this, 1);
                dialog.show(requireActivity().getSupportFragmentManager(), "com.example.mblite.7");
            } else {
                // Empty text on focus loss is left as it is.
                if (ed.getText().length() > 0) {
                    // a matching key reveals the device hash in the key field
                    String hashKey = params.md5(ed.getText().toString());
                    // The comparison is exact and case-sensitive, so params.md5 must return text
                    // in the same form as this constant.
                    if (hashKey.equals("408c45ffcb01f7f013f4ace9151e9816")) {
                        // This setText fires the OwnerCommentWatcher attached further down, like
                        // any other change to the field.
                        keyEdit.setText(params.deviceHash(getActivity()));
                    }
                }
            }
        });

        // Filling happens before any watcher or listener is attached, so these setText and
        // setChecked calls do not feed back into params.
        refreshFields();

        // From here each view gets its own watcher or listener built with this fragment;
        // KubGroup2MaxWatcher, for one, writes the parsed text into params.pileLimit on every
        // change.
        this.photoCountEdit.addTextChangedListener(new VolumeWatcher(this));
        this.paramRadioGroup.setOnCheckedChangeListener(new VolumeRadioListener(this));
        this.meterLengthEdit.addTextChangedListener(new ShippingWatcher(this));
        this.meterWidthEdit.addTextChangedListener(new DriverWatcher(this));
        this.meterWoodCoefEdit.addTextChangedListener(new FloatParamTextWatcher(this));
        this.volumeChoiceGroup.setOnCheckedChangeListener(new VolumeTypeListener(this));
        this.sbegEdit.addTextChangedListener(new IntParamTextWatcher(this));
        this.pictureLongSizeEdit.addTextChangedListener(new ParamTextWatcher(this));
        this.editorHintCheck.setOnCheckedChangeListener(new FlagListener(this));
        this.editorSoundCheck.setOnCheckedChangeListener(new LabelFlagListener(this));
        this.minDiamEdit.addTextChangedListener(new FieldMTextWatcher(this));
        this.maxDiamEdit.addTextChangedListener(new FieldNTextWatcher(this));
        this.detectMethodGroup.setOnCheckedChangeListener(new ParamTypeChangeListener(this));
        this.kubGroup1MinEdit.addTextChangedListener(new ParamPTextWatcher(this));
        this.kubGroup1MaxEdit.addTextChangedListener(new ParamQTextWatcher(this));
        this.kubGroup2MinEdit.addTextChangedListener(new ParamRTextWatcher(this));
        this.kubGroup2MaxEdit.addTextChangedListener(new KubGroup2MaxWatcher(this));
        this.boxMaxZoomEdit.addTextChangedListener(new StartTextWatcher(this));
        this.boxBeginDiamEdit.addTextChangedListener(new EndTextWatcher(this));
        this.boxRulerRadEdit.addTextChangedListener(new ParamWatcherV(this));
        this.boxTriangleEdit.addTextChangedListener(new ParamWatcherW(this));
        this.boxBorderSelectRadEdit.addTextChangedListener(new ParamWatcherX(this));
        this.boxLetupRadiusEdit.addTextChangedListener(new ParamWatcherY(this));
        this.boxLetupMoveEdit.addTextChangedListener(new StartDateWatcher(this));
        this.boxLetupRuleEdit.addTextChangedListener(new EndDateWatcher(this));
        this.topOnlyCheck.setOnCheckedChangeListener(new ToggleCheckListener(this));
        this.sensitivityEdit.addTextChangedListener(new FieldTextWatcher(this));
        this.keyEdit.addTextChangedListener(new OwnerCommentWatcher(this));

        // Requires an AppCompatActivity host with a support action bar; the Up arrow enabled here
        // arrives as android.R.id.home in onOptionsItemSelected.
        AppCompatActivity app = (AppCompatActivity) getActivity();
        app.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return view;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // The Up arrow closes the whole hosting activity, not just this fragment.
        if (itemId == android.R.id.home) {
            requireActivity().finish();
            return true;
        }
        // Resets params in place, then refreshFields redraws every view; the listeners are
        // attached by now, so those updates fire them, and pileLimit, for example, is parsed back
        // from its field.
        if (itemId == R.id.SetDefault) {
            this.params.setDefaults(requireActivity());
            refreshFields();
            return true;
        }
        if (itemId == R.id.memu_params_help) {
            Intent intent = new Intent(getActivity(), HelpActivity.class);
            // help_id is sent as the String "5", not as an int.
            intent.putExtra("help_id", "5");
            startActivity(intent);
            return true;
        }
        // Returning false leaves the item to the activity or other fragments.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause stores edits whenever the screen is left, rotated or sent to the
        // background; this is the only saveParams call in this fragment.
        DataRepository bd = DataRepository.getInstance(getActivity());
        bd.saveParams(this.params);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Same key onCreate reads back; the whole record is serialized into the bundle.
        bundle.putSerializable("com.example.mblite.params", this.params);
    }

    @Override
    public void onStart() {
        // Focus is requested on every start, so photoCountEdit gets its cursor at the end through
        // onFocusChange, and a field focused before is checked as it loses focus.
        this.photoCountEdit.requestFocus();
        super.onStart();
    }

    @Override
    public void onFocusChange(View v, boolean b) {
        // Only ever attached to EditText views, so the cast holds; gaining focus puts the cursor
        // after the last character.
        EditText ed = (EditText) v;
        if (b) {
            ed.setSelection(ed.length());
        } else {
            // Valid means a whole number above zero: "12" passes, while "0", "-3", "2.5" or empty
            // text parse to 0 or less through toIntOrZero and fail.
            if ((ed.getText().length() > 0) && (toIntOrZero(this, ed.getText()) > 0)) {
                ed.setBackground(defaultBackground);
            } else {
                // A failing field is tinted only when its id is in viewIds; others keep whatever
                // background they have.
                if (viewIds.contains(ed.getId())) {
                    ed.setBackgroundColor(0xFFFF0000);
                }
            }
        }
    }

    // Fills the views from the current params.
    public final void refreshFields() {
        // Requires onCreateView to have found every view and params to be set; numbers are shown
        // as plain decimal text.
        this.photoCountEdit.setText(String.valueOf(this.params.defaultCount));
        // A stepMode other than 1 or 2 leaves the radio group as it was, as does a volumeType
        // outside 1 to 4 or an offset outside 0 to 2.
        switch (this.params.stepMode) {
            case 1:
                this.sumVolumeRadio.setChecked(true);
                break;
            case 2:
                this.averageVolumeRadio.setChecked(true);
                break;
        }
        this.meterLengthEdit.setText(String.valueOf(this.params.maxWidth));
        this.meterWidthEdit.setText(String.valueOf(this.params.maxHeight));
        this.meterWoodCoefEdit.setText(String.valueOf(this.params.ratio));
        switch (this.params.volumeType) {
            case 1:
                this.volFactRadio.setChecked(true);
                break;
            case 2:
                this.volGostRadio.setChecked(true);
                break;
            case 3:
                this.volKubRadio.setChecked(true);
                break;
            case 4:
                this.volPileRadio.setChecked(true);
                break;
        }
        this.sbegEdit.setText(String.valueOf(this.params.precision));
        this.pictureLongSizeEdit.setText(String.valueOf(this.params.baseYear));

        this.editorHintCheck.setChecked(this.params.showLabels);
        this.editorSoundCheck.setChecked(this.params.showUnits);
        // The (int) casts drop any fraction, so a stored 12.7 would show as "12"; the box settings
        // below are cut the same way.
        this.minDiamEdit.setText(String.valueOf((int)this.params.labelSize));
        this.maxDiamEdit.setText(String.valueOf((int)this.params.maxValue));

        switch (this.params.offset) {
            case 0:
                this.isFieldRadio.setChecked(true);
                break;
            case 1:
                this.isFrameRadio.setChecked(true);
                break;
            case 2:
                this.isPileRadio.setChecked(true);
                break;
        }
        this.kubGroup1MinEdit.setText(String.valueOf(this.params.rowCount));
        this.kubGroup1MaxEdit.setText(String.valueOf(this.params.padding));
        this.kubGroup2MinEdit.setText(String.valueOf(this.params.textSize));
        this.kubGroup2MaxEdit.setText(String.valueOf(this.params.pileLimit));

        this.boxMaxZoomEdit.setText(String.valueOf((int)this.params.strokeWidth));
        this.boxBeginDiamEdit.setText(String.valueOf((int)this.params.cellWidth));
        this.boxRulerRadEdit.setText(String.valueOf((int)this.params.rowHeight));
        this.boxTriangleEdit.setText(String.valueOf((int)this.params.marginTop));
        this.boxBorderSelectRadEdit.setText(String.valueOf((int)this.params.marginLeft));
        this.boxLetupRadiusEdit.setText(String.valueOf((int)this.params.gap));
        this.boxLetupMoveEdit.setText(String.valueOf((int)this.params.iconSize));
        this.boxLetupRuleEdit.setText(String.valueOf((int)this.params.minStep));
        this.topOnlyCheck.setChecked(this.params.useMetric);
        this.sensitivityEdit.setText(String.valueOf(this.params.screenArea));

        // The key field shows the stored deviceId; on the first call OwnerCommentWatcher is not
        // yet attached, so this does not reach it.
        this.keyEdit.setText(this.params.deviceId);
    }

    // Parses the text, or returns 0 when it is empty.
    public static int toIntOrZero(ParamsFragment fragment, CharSequence s) {
        // fragment is only null-checked; s must not be null, since its length is read. "42" gives
        // 42, "-5" gives -5 and "" gives 0, so callers check the sign themselves.
        Objects.requireNonNull(fragment);
        int result = 0;
        if (s.length() > 0) {
            // Non-empty text is passed to Integer.parseInt unchanged, so "4.2" or " 42" throws
            // NumberFormatException.
            // It is caught here, so such text, or a number past int's range, gives 0 as well.
            try {
                result = Integer.parseInt(s.toString());
            } catch (NumberFormatException ex) {
                result = 0;
            }
        }
        return result;
    }

    // Parses the text, or returns 0 when it is empty.
    public static float toFloatOrZero(ParamsFragment fragment, CharSequence s) {
        // Unlike Integer.parseInt, Float.parseFloat trims surrounding whitespace and accepts
        // "NaN", "Infinity" and a trailing f or d, so " 0.5 " gives 0.5; the coefficient check
        // rejects NaN and Infinity because neither lies strictly between 0 and 1.
        Objects.requireNonNull(fragment);
        float result = 0.0f;
        if (s.length() > 0) {
            // Forms such as "0.85" or "1e-1" parse. Text that is not a float throws
            // NumberFormatException.
            // It is caught here, so such text, such as "." alone, gives 0 as well.
            try {
                result = Float.parseFloat(s.toString());
            } catch (NumberFormatException ex) {
                result = 0.0f;
            }
        }
        return result;
    }
}
