/*
 * Shows one stored measurement (`meter`) from the fragment arguments: its image, creation date,
 * three editable fields, a volume-mode radio group and four computed totals. Text watchers write
 * each edit straight into `meter`. Leaving a field checks its value and calls `saveInBackground`,
 * which recomputes the totals off the UI thread and then refreshes the summary. Tapping the image
 * first recomputes and saves any unsaved changes and refreshes the card, then opens
 * `MeterEditorActivity` for a result. On return, the meter is reloaded from `DataRepository` and
 * swapped into the activity's list. The options menu toggles `locked` and derives a tolerance
 * coefficient from the totals and the image area.
 */
package app.galrenix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.quaderen.sedelnikoff.mblite.DataRepository;
import com.quaderen.sedelnikoff.mblite.MeterEditorActivity;
import com.quaderen.sedelnikoff.mblite.MessageDialogFragment;
import com.quaderen.sedelnikoff.mblite.PcardMeterActivity;
import com.quaderen.sedelnikoff.mblite.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MeterFragment extends Fragment {

    public static final int DEFAULT_MODE = 0;

    /**
     * Request code that `openEditor` passes to `startActivityForResult`; `onActivityResult`
     * matches it to reload the meter.
     */
    private static final int EDITOR_RESULT = 1;

    /**
     * Working copy that the watchers change in place. It is compared with the stored copy to
     * decide whether to recompute, and it is replaced after the editor returns.
     */
    public Measurement2 meter;
    /**
     * Read and written only on the image-click path, after the meter has been saved.
     */
    public PCard pcard;
    public ParamsRecord settings;

    public ImageButton meterImage;
    public EditText widthEdit;
    public EditText lengthEdit;
    /**
     * Ids of the three edit fields that `validateInputs` checks; filled in `onCreateView`.
     */
    public List<Integer> editIds;
    public EditText woodCoefEdit;
    /**
     * Background taken from the date view; it is used to undo the red marking on an edit field
     * once its value is valid again.
     */
    public Drawable defaultBackground;
    public TextView lcText;
    public TextView volFactText;
    public TextView volGostText;
    public TextView volKubText;
    public TextView volPileText;

    public ProgressBar progressBar;

    public MeterFragment() {
        // required
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so `meter` keeps unsaved edits and
        // `onCreate` does not re-read the arguments.
        setRetainInstance(true);
        meter = (Measurement2) getArguments()
                .getSerializable("com.quaderen.example.mblite.meter");
        pcard = (PCard) getArguments()
                .getSerializable("com.quaderen.example.mblite.pcard");
        settings = DataRepository
                .getInstance(getActivity()).params;
        // Without this, `onCreateOptionsMenu` and `onOptionsItemSelected` would never be called.
        setHasOptionsMenu(true);
        editIds = new ArrayList<>();
    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_meter, menu);
        // The checkbox starts from the stored `locked` flag.
        menu.findItem(R.id.is_top_only).setChecked(meter.locked);
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Computed before dispatch, even for the lock toggle, which does not use it.
        double area = PhotoUtils.computeArea(meter);

        if (item.getItemId() == R.id.is_top_only) {
            // Checkable menu items do not toggle themselves, so the state is flipped here and then
            // copied into the meter.
            item.setChecked(!item.isChecked());
            meter.locked = item.isChecked();
            saveInBackground();
            return true;
        }

        // The guard keeps the division sane: with an area of 1 or less, the coefficient items fall
        // through and return false.
        if (area > 1) {
            if (item.getItemId() == R.id.w_k_fact) {
                // coef = metricOne / pointCount × 1,000,000 / area. For example, metricOne 2.0,
                // pointCount 4 and area 1,000,000 give 0.5 × 1,000,000 / 1,000,000 = 0.5. A
                // pointCount of 0 yields an infinite value, which `applyCoef` rejects.
                applyCoef((float) (meter.metricOne / meter.pointCount * 1_000_000 / area));
                return true;
            } else if (item.getItemId() == R.id.w_k_gost) {
                applyCoef((float) (meter.metricTwo / meter.pointCount * 1_000_000 / area));
                return true;
            } else if (item.getItemId() == R.id.w_k_kub) {
                // This mode divides by the closest stored length instead of `pointCount`. If none
                // is found (0 or less), nothing is applied, but the item still counts as handled.
                int length = DataRepository
                        .getInstance(getActivity()).findClosestLength(meter.pointCount);
                if (length > 0) {
                    applyCoef((float) (meter.metricThree / length * 1_000_000 / area));
                }
                return true;
            }
        }
        return false;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                  @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_meter, container, false);

        progressBar = rootView.findViewById(R.id.MeterProgressBar);
        // Hidden until a background job starts; each job shows it in `onPreExecute` and hides it
        // in `onPostExecute`.
        progressBar.setVisibility(View.INVISIBLE);

        meterImage = rootView.findViewById(R.id.MeterImageView);

        meterImage.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View view) {
                // Unsaved changes are recalculated and stored before the editor opens
                if (!meter.equals(DataRepository.getInstance(getActivity()).getMeter(meter.serial))) {
                    // Runs with the application context as its only parameter. It recomputes the
                    // totals, saves the meter, then refreshes and stores the card, stopping at the
                    // first failure.
                    new AsyncTask() {
                        public String errorMessage;

                        @Override
                        public void onPreExecute() {
                            progressBar.setVisibility(View.VISIBLE);
                        }


                        @Override
                        public Boolean doInBackground(Object[] objects) {
                            try {
                                PhotoUtils.computeAllTotals(
                                        (Context) objects[0], meter);
                            } catch (Exception e) {
                                errorMessage = e.getMessage();
                                return Boolean.FALSE;
                            }
                            // A result of 0 or less from `saveMeter` counts as failure, so the
                            // card is not refreshed and the editor is not opened.
                            if (DataRepository
                                    .getInstance(getActivity())
                                    .saveMeter(meter) <= 0) {
                                errorMessage = getString(R.string.err_upd);
                                return Boolean.FALSE;
                            }
                            // The card is refreshed only after the meter is stored, so it sees the
                            // new totals.
                            PhotoUtils.refreshCard((Context) objects[0], pcard);
                            DataRepository.getInstance(
                                    (Context) objects[0]).updatePcard(pcard);
                            return Boolean.TRUE;
                        }


                        @Override
                        public void onPostExecute(Object result) {
                            progressBar.setVisibility(View.INVISIBLE);
                            // Success refreshes the summary before opening the editor. Failure
                            // shows the message in a dialog and leaves the editor closed.
                            if ((Boolean) result) {
                                updateSummary();
                                openEditor(MeterFragment.this);
                            } else {
                                MessageDialogFragment
                                        .newMessageInstance(
                                                "Error ExecutorService: " + errorMessage)
                                        .show(requireActivity().getSupportFragmentManager(), "com.example.mblite.2");
                            }
                        }

                    }.execute(new Context[]{requireActivity().getApplicationContext()});
                } else {
                    // Nothing differs from the stored copy, so the editor opens at once without
                    // recomputing.
                    openEditor(MeterFragment.this);
                }
            }

        });

        TextView meterDateText = rootView.findViewById(R.id.MeterDateTextView);
        defaultBackground = meterDateText.getBackground();
        meterDateText.setText(DataRepository
                .dateTimeFormat.format(meter.created));

        lengthEdit = rootView.findViewById(R.id.LengthEditText);
        editIds.add(lengthEdit.getId());
        lengthEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                EditText lengthEdit = (EditText) view;
                if (hasFocus) {
                    // On focus the cursor goes to the end of the text, so typing appends.
                    lengthEdit.setSelection(lengthEdit.length());
                } else if (lengthEdit.getText().length() > 0 &&
                        Integer.parseInt(lengthEdit.getText().toString()) > 0) {
                    // Reached on focus loss with a positive number. The red marking is cleared and
                    // the change is recomputed.
                    lengthEdit.setBackground(defaultBackground);
                    // In mode 3 the length snaps to the closest stored length. `setText` runs the
                    // watcher, which updates `pointCount` before the save.
                    if (meter.mode == 3) {
                        int length = DataRepository
                                .getInstance(getActivity()).findClosestLength(meter.pointCount);
                        if (length > 0) {
                            lengthEdit.setText(String.valueOf(length));
                        }
                    }
                    saveInBackground();
                } else {
                    // Empty or non-positive text marks the field red and skips the save.
                    lengthEdit.setBackgroundColor(Color.RED);
                }
            }
        });
        // The text is filled before the watcher is attached, so the initial value does not pass
        // back through it.
        lengthEdit.setText(String.valueOf(meter.pointCount));
        lengthEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty text stores 0. Text that `parseInt` rejects, such as a number beyond int
                // range, shows a message and restores the last good value.
                if (charSequence.length() > 0) {
                    try {
                        meter.pointCount = Integer.parseInt(charSequence.toString());
                    } catch (NumberFormatException e) {
                        if (getView() != null) {
                            Snackbar.make(getView(),
                                    getString(R.string.number_format_error), Snackbar.LENGTH_LONG).show();
                        }
                        // This `setText` re-enters `onTextChanged` with valid text, which stores
                        // the same value again.
                        lengthEdit.setText(String.valueOf(meter.pointCount));
                        lengthEdit.setSelection(lengthEdit.length());
                    }
                } else {
                    meter.pointCount = 0;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        widthEdit = rootView.findViewById(R.id.WidthEditText);
        editIds.add(widthEdit.getId());
        widthEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                EditText widthEdit = (EditText) view;
                if (hasFocus) {
                    widthEdit.setSelection(widthEdit.length());
                } else if (widthEdit.getText().length() > 0 &&
                        Integer.parseInt(widthEdit.getText().toString()) > 0 ) {
                    widthEdit.setBackground(defaultBackground);
                    saveInBackground();
                } else {
                    widthEdit.setBackgroundColor(Color.RED);
                }
            }
        });
        // Same rules as the length field, applied to meter.scale.
        widthEdit.setText(String.valueOf(meter.scale));
        // Mirrors the length watcher, but writes `meter.scale`.
        widthEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    try {
                        meter.scale = Integer.parseInt(charSequence.toString());
                    } catch (NumberFormatException e) {
                        if (getView() != null) {
                            Snackbar.make(getView(),
                                    getString(R.string.number_format_error), Snackbar.LENGTH_LONG).show();
                        }
                        widthEdit.setText(String.valueOf(meter.scale));
                        widthEdit.setSelection(widthEdit.length());
                    }
                } else {
                    meter.scale = 0;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        woodCoefEdit = rootView.findViewById(R.id.WoodCoefEditText);
        editIds.add(woodCoefEdit.getId());
        woodCoefEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                EditText wcf = (EditText) view;
                if (hasFocus) {
                    wcf.setSelection(wcf.length());
                } else if (wcf.getText().length() > 0
                        && Float.parseFloat(wcf.getText().toString()) >= 0
                        && Float.parseFloat(wcf.getText().toString()) <= 1) {
                    wcf.setBackground(defaultBackground);
                    saveInBackground();
                } else {
                    wcf.setBackgroundColor(Color.RED);
                }
            }
        });
        // Filled before the watcher is attached, so the initial value is not re-parsed.
        woodCoefEdit.setText(String.valueOf(meter.tolerance));
        woodCoefEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Values outside 0..1 leave meter.tolerance unchanged but keep the text, so losing
                // focus then marks the field red. Empty text stores 0.
                if (charSequence.length() > 0) {
                    try {
                        float wcf = Float.parseFloat(charSequence.toString());
                        if (wcf >= 0 && wcf <= 1) {
                            meter.tolerance = wcf;
                        } else {
                            if (getView() != null) {
                                Snackbar.make(getView(),
                                        getString(R.string.coef_error), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } catch (NumberFormatException e) {
                        if (getView() != null) {
                            Snackbar.make(getView(),
                                    getString(R.string.number_format_error), Snackbar.LENGTH_LONG).show();
                        }
                        // "0." parses as 0.0, so the re-entered watcher stores a tolerance of 0.
                        woodCoefEdit.setText("0.");
                        woodCoefEdit.setSelection(woodCoefEdit.length());
                    }
                } else {
                    meter.tolerance = 0.0f;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        woodCoefEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The keyboard is hidden only for Done or Next, and only while some view has
                // focus.
                if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
                        && requireActivity().getCurrentFocus() != null) {
                    InputMethodManager inputManager = (InputMethodManager)
                            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(Objects.requireNonNull(
                                requireActivity().getCurrentFocus()).getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                }
                // Moving focus to the length field makes the coefficient field lose focus, which
                // runs its range check and save. Every editor action is consumed.
                lengthEdit.requestFocus();

                return true;
            }
        });

        lcText = rootView.findViewById(R.id.lcTextView);

        RadioGroup volChiceradioGroup = rootView.findViewById(R.id.VolumeChoiceRadioGroup);
        RadioButton isVolFactCheckBox = rootView.findViewById(R.id.IsVolFactCheckBox);
        RadioButton isVolGostCheckBox = rootView.findViewById(R.id.IsVolGostCheckBox);
        RadioButton isVolKubCheckBox = rootView.findViewById(R.id.IsVolKubCheckBox);
        RadioButton isVolPileCheckBox = rootView.findViewById(R.id.IsVolPileCheckBox);

        // Modes 1 to 4 pre-check the matching button; any other value leaves none checked. This
        // runs before the group listener is set, so it does not fire it.
        switch (meter.mode) {
            case 1:
                isVolFactCheckBox.setChecked(true);
                break;
            case 2:
                isVolGostCheckBox.setChecked(true);
                break;
            case 3:
                isVolKubCheckBox.setChecked(true);
                break;
            case 4:
                isVolPileCheckBox.setChecked(true);
                break;
        }

        volChiceradioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup volChiceradioGroup, int i) {
                // Only mode 3 triggers a recompute here. The other modes change `meter.mode`
                // without calling `saveInBackground`.
                volChiceradioGroup.requestFocus();
                if (i == R.id.IsVolFactCheckBox) {
                    meter.mode = 1;
                } else if (i == R.id.IsVolGostCheckBox) {
                    meter.mode = 2;
                } else if (i == R.id.IsVolKubCheckBox) {
                    meter.mode = 3;
                    int length = DataRepository
                            .getInstance(getActivity()).findClosestLength(meter.pointCount);
                    if (length > 0) {
                        // `setText` updates `pointCount` through the length watcher before the
                        // save below.
                        lengthEdit.setText(String.valueOf(length));
                        lengthEdit.setSelection(lengthEdit.length());
                    }
                    saveInBackground();
                } else if (i == R.id.IsVolPileCheckBox) {
                    meter.mode = 4;
                }
            }
        });

        volFactText = rootView.findViewById(R.id.VolFactTextView);
        volGostText = rootView.findViewById(R.id.VolGostTextView);
        volKubText = rootView.findViewById(R.id.VolKubTextView);
        volPileText = rootView.findViewById(R.id.VolPileTextView);

        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        // This throws if the hosting activity has no support action bar.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

        // The first display uses the totals already stored in `meter`.
        updateSummary();

        return rootView;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A cancelled or failed editor leaves the current `meter` untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (reqCode == EDITOR_RESULT) {
            // The editor's changes are reloaded from the repository by serial and replace the
            // working copy.
            meter = DataRepository
                    .getInstance(getActivity()).getMeter(meter.serial);
            // The activity's list takes the same reloaded meter, so a rebuilt page and the next
            // save keep the editor's changes.
            List<Measurement2> meters = ((PcardMeterActivity) requireActivity()).meters;
            for (int i = 0; i < meters.size(); i++) {
                // Entries are matched by serial, and every entry with that serial is replaced.
                if (meters.get(i).serial == meter.serial) meters.set(i, meter);
            }
            updateSummary();
        } else {
            super.onActivityResult(reqCode, resultCode, data);
        }

    }


    @Override
    public void onStart() {
        super.onStart();
        // The image is loaded on start and released in `onStop`, so it is held only while the
        // fragment is started.
        BitmapDrawable bitmap =
                PhotoUtils.loadScaledDrawable(requireActivity(), meter.name, 2);
        meterImage.setImageDrawable(bitmap);
    }


    @Override
    public void onStop() {
        super.onStop();
        PhotoUtils.releaseImage(meterImage);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The hint appears only when `showLabels` is set.
        if (settings.showLabels) {
            Snackbar.make(view,
                    getString(R.string.go_edit_block), Snackbar.LENGTH_LONG).show();
        }
    }


    /**
     * The result comes back to this fragment's `onActivityResult` under `EDITOR_RESULT`; the
     * editor finds the meter by its serial.
     */
    public static void openEditor(MeterFragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), MeterEditorActivity.class);
        intent.putExtra("com.quaderen.examplesoft.mblite.m_meter_id", fragment.meter.serial);
        fragment.startActivityForResult(intent, EDITOR_RESULT);
    }


    /**
     * Only emptiness is checked here, not ranges. Any empty field turns red and makes the result
     * false. With no view, the inputs count as valid.
     */
    public boolean validateInputs() {
        if (getView() != null) {
            boolean isAllValid = true;
            for (Integer editId : editIds) {
                EditText edit = getView().findViewById(editId);
                if (edit.getText().length() < 1) {
                    edit.setBackgroundColor(Color.RED);
                    isAllValid = false;
                } else {
                    edit.setBackground(defaultBackground);
                }
            }
            return isAllValid;
        } else {
            return true;
        }
    }


    /**
     * Synchronous counterpart that runs on the caller's thread. It does nothing if the meter is
     * unchanged or an input is empty. It throws if the totals fail or `saveMeter` returns 0 or
     * less.
     */
    public void saveChanges() throws Exception {
        if (!meter.equals(DataRepository
                .getInstance(getActivity()).getMeter(meter.serial))
                && validateInputs()) {
            PhotoUtils.computeAllTotals(
                    requireActivity().getApplicationContext(), meter);
            if (DataRepository
                    .getInstance(getActivity()).saveMeter(meter) <= 0)
                throw new Exception();
        }
    }


    @SuppressLint("StaticFieldLeak")
    public final void saveInBackground() {
        // Same guard as `saveChanges`. The background step only recomputes the totals into
        // `meter`, and the summary is then refreshed from them.
        if (!meter.equals(DataRepository
                .getInstance(getActivity()).getMeter(meter.serial))
                && validateInputs()) {
            new AsyncTask() {
                public Exception exception;

                @Override
                public void onPreExecute() {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public Boolean doInBackground(Object[] objects) {
                    try {
                        PhotoUtils.computeAllTotals(
                                (Context) objects[0], meter);
                    } catch (Exception e) {
                        // Kept so that `onPostExecute`, on the UI thread, can show its message.
                        exception = e;
                        return Boolean.FALSE;
                    }
                    return Boolean.TRUE;
                }


                @Override
                public void onPostExecute(Object result) {
                    progressBar.setVisibility(View.INVISIBLE);
                    if ((Boolean) result) {
                        updateSummary();
                    } else {
                        MessageDialogFragment
                                .newMessageInstance(
                                        "Error ExecutorService: " + exception.getMessage())
                                .show(requireActivity().getSupportFragmentManager(), "com.example.mblite.2");
                    }
                }

            }.execute(new Context[]{requireActivity().getApplicationContext()});
        }
    }


    public final void applyCoef(float coef) {
        // Values outside 0 to 1, including infinite or NaN results, are ignored. Setting the text
        // runs the coefficient watcher, which stores the tolerance before the recompute.
        if (coef >= 0 && coef <= 1) {
            woodCoefEdit.setText(String.valueOf(coef));
            saveInBackground();
        }
    }


    @SuppressLint("DefaultLocale")
    public final void updateSummary() {
        // The "(" flag puts negatives in parentheses: -1.234 shows as "(1.23)". Formatting uses
        // the default locale.
        volFactText.setText(String.format("%(.2f", meter.metricOne));
        volGostText.setText(String.format("%(.2f", meter.metricTwo));
        volKubText.setText(String.format("%(.2f", meter.metricThree));
        volPileText.setText(String.format("%(.2f", meter.metricFour));
        // Shows the number of markers on the meter.
        lcText.setText(String.valueOf(meter.markers.size()));
    }

}
