/*
 * Edits one measurement record on top of its photo. The record is restored from saved state or
 * loaded from DataRepository by an id extra, and wrapped in a CropView whose source is a
 * contrast-adjusted copy of the photo. Buttons, seek bars and the options menu change flags on the
 * editor and the record. Button states follow three toggles: meter.visible from the fill button,
 * editor.pressed from the ruler button and editor.guidesVisible from the pile button. The three
 * detection AsyncTasks each disable controls and lock orientation in onPreExecute, and undo that
 * in onPostExecute only while the fragment is added. Leaving or clearing asks through a dialog
 * whose answer returns in onActivityResult with request code 1 for exit or 2 for clear.
 */
package app.galrenix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.quaderen.sedelnikoff.mblite.DataRepository;
import com.quaderen.sedelnikoff.mblite.HelpActivity;
import com.quaderen.sedelnikoff.mblite.MessageDialogFragment;
import com.quaderen.sedelnikoff.mblite.MeterDrawingView;
import com.quaderen.sedelnikoff.mblite.R;
import com.quaderen.sedelnikoff.mblite.VerticalSeekBar;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import util.Preferences;

public class MeterEditorFragment extends Fragment
        implements SingleFragmentActivity.BackPressListener {
    /**
     * Set in onCreateOptionsMenu. setToolsEnabled dereferences it, so it must not run before the
     * menu has been created.
     */
    public Menu menu;
    /**
     * Cached preview bitmap. Only loadPhoto fills it, and callers receive copies. onStop recycles
     * it, and loadPhoto reloads it when it finds it recycled.
     */
    public Bitmap photo;
    /**
     * Record being edited. Unsaved changes are found by comparing it with equals against a fresh
     * copy fetched from DataRepository by meter.serial.
     */
    public Measurement2 meter;
    /**
     * Shared parameters from DataRepository. They supply the label and tone switches and the size
     * limits that detection is scaled by.
     */
    public ParamsRecord settings;
    public CropView editor;
    public MeterDrawingView drawingView;
    public TextView brightnessText;
    public TextView contrastText;

    public ImageButton addEllipseButton;
    public ImageButton delEllipseButton;
    public ImageButton fillButton;
    public ImageButton rulerButton;
    public ImageButton detectButton;
    public ImageButton brainButton;
    public ImageButton clearButton;
    public ImageButton pileButton;

    public View progressContainer;

    /**
     * Set to false by the detect button and true by the brain button just before a task starts.
     * LogRecognizeTask hands it to ObjectDetector.detect, including when EtalonDetectTask chains
     * into it.
     */
    public boolean useBrain;
    /**
     * Working copy of meter.flags: 0, 1 and 2 match the field, frame and pile menu items.
     * LogRecognizeTask reads it to choose the search area.
     */
    public int mode;

    /**
     * Kept so that saveMeter can skip starting a second save while this one still reports RUNNING.
     */
    public PCardLoadTask saveTask;

    /**
     * Enters ruler mode by tinting the ruler button and leaving only the add button usable, with
     * the ruler-handle icon, because in this mode it switches handles. Every other tool is
     * disabled. The ruler icon depends on editor.guidesVisible.
     */
    public final void showRulerMode() {
        tintButton(rulerButton);

        if (editor.guidesVisible)
            rulerButton.setImageResource(R.drawable.btn_pile_off);
        else
            rulerButton.setImageResource(R.drawable.btn_pile_on);

        addEllipseButton.setEnabled(true);
        addEllipseButton.setImageResource(R.drawable.btn_ruler_handle);
        delEllipseButton.setEnabled(false);
        delEllipseButton.setImageResource(R.drawable.btn_disabled);
        clearButton.setEnabled(false);
        clearButton.setImageResource(R.drawable.btn_disabled);
        detectButton.setEnabled(false);
        detectButton.setImageResource(R.drawable.btn_disabled);
        brainButton.setEnabled(false);
        brainButton.setImageResource(R.drawable.btn_disabled);
        fillButton.setEnabled(false);
        fillButton.setImageResource(R.drawable.btn_disabled);
        pileButton.setEnabled(false);
        pileButton.setImageResource(R.drawable.btn_disabled);
    }

    /**
     * Toggles up navigation and the save menu item together, so the screen can be neither left nor
     * saved while a task holds the controls.
     */
    public void setToolsEnabled(boolean enable) {
        Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar())
                .setDisplayHomeAsUpEnabled(enable);
        menu.findItem(R.id.action_save).setEnabled(enable);
    }

    /**
     * On enable, the add, delete, clear and pile buttons are turned on only when neither the fill
     * lock nor ruler mode is active. Otherwise they keep whatever state they had. Example: with
     * meter.visible true and guidesVisible false, add ends disabled, detect, brain, fill and ruler
     * are enabled, and delete, clear and pile stay as they were.
     */
    public void setButtonsEnabled(boolean enable) {
        if (enable) {
            if (!meter.visible && !editor.pressed)
            {
                addEllipseButton.setEnabled(true);
                addEllipseButton.setImageResource(R.drawable.btn_add_ellipse);
                delEllipseButton.setEnabled(true);
                delEllipseButton.setImageResource(R.drawable.btn_del_ellipse);
                clearButton.setEnabled(true);
                clearButton.setImageResource(R.drawable.btn_clear);
                pileButton.setEnabled(true);
                if (editor.guidesVisible) {
                    tintButton(pileButton);
                    pileButton.setImageResource(R.drawable.btn_pile_on);
                }
                else {
                    // Removes the accent tint that tintButton applied before the plain background
                    // is restored.
                    pileButton.getBackground().clearColorFilter();
                    pileButton.setBackgroundResource(android.R.drawable.btn_default_small);
                    pileButton.setImageResource(R.drawable.btn_pile_off);
                }
            }
            // Detection is only offered while pile guides are hidden, matching showPileLock.
            if (!editor.guidesVisible)
            {
                detectButton.setEnabled(true);
                detectButton.setImageResource(R.drawable.btn_detect);
                brainButton.setEnabled(true);
                brainButton.setImageResource(R.drawable.btn_brain);
            }
            fillButton.setEnabled(true);
            // The fill lock overrides the add button that may have been enabled above.
            if (meter.visible) {
                tintButton(fillButton);
                fillButton.setImageResource(R.drawable.btn_fill_on);
                addEllipseButton.setEnabled(false);
                addEllipseButton.setImageResource(R.drawable.btn_disabled);
            }
            else {
                fillButton.getBackground().clearColorFilter();
                fillButton.setBackgroundResource(android.R.drawable.btn_default_small);
                fillButton.setImageResource(R.drawable.btn_fill_off);
            }
            // The ruler button is always reset to its untinted, inactive look on this path.
            rulerButton.setEnabled(true);
            rulerButton.getBackground().clearColorFilter();
            rulerButton.setBackgroundResource(android.R.drawable.btn_default_small);
            rulerButton.setImageResource(R.drawable.btn_ruler);

        } else {
            // Disables all eight buttons and gives each the disabled icon, whatever mode is
            // active.
            addEllipseButton.setEnabled(false);
            delEllipseButton.setEnabled(false);
            clearButton.setEnabled(false);
            detectButton.setEnabled(false);
            brainButton.setEnabled(false);
            fillButton.setEnabled(false);
            rulerButton.setEnabled(false);
            pileButton.setEnabled(false);

            addEllipseButton.setImageResource(R.drawable.btn_disabled);
            delEllipseButton.setImageResource(R.drawable.btn_disabled);
            clearButton.setImageResource(R.drawable.btn_disabled);
            detectButton.setImageResource(R.drawable.btn_disabled);
            brainButton.setImageResource(R.drawable.btn_disabled);
            fillButton.setImageResource(R.drawable.btn_disabled);
            rulerButton.setImageResource(R.drawable.btn_disabled);
            pileButton.setImageResource(R.drawable.btn_disabled);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the editor, the cached photo and any running task across
        // configuration changes, so onCreate does not run again for those.
        setRetainInstance(true);

        // Saved state takes precedence over the intent. The intent lookup uses -1L when the id
        // extra is absent.
        if (savedInstanceState != null) {
            meter = (Measurement2) savedInstanceState.getSerializable("com.quaderen.examplesoft.mblite.meter");
        }
        else
            meter = DataRepository.getInstance(getActivity()).getMeter(
                    requireActivity().getIntent().getLongExtra("com.quaderen.examplesoft.mblite.m_meter_id", -1L));
        settings = DataRepository.getInstance(getActivity()).params;

        editor = new CropView(meter, settings);
        // Shown only when settings.showLabels is on. A change code of 1 shows the diameter
        // message, and any other code shows the move message.
        editor.changeListener = new CropView.CropChangeListener() {
            @Override
            public void onChanged(int i) {
                if (settings.showLabels)
                {
                    if (i == 1)
                        Snackbar.make(requireView(),
                                getString(R.string.diam_ch),
                                Snackbar.LENGTH_LONG).show();
                    else
                        Snackbar.make(requireView(),
                                getString(R.string.move_log),
                                Snackbar.LENGTH_LONG).show();
                }
            }
        };

        editor.cropListener = new MarkerAddedListener(this);

        // The starting source uses the same contrast formula as onContrastChanged, the stored
        // strokeWidth divided by 50. For example, 50 gives a factor of 1.0.
        editor.source = ObjectDetector.getInstance(getActivity()).enhanceContrast(loadPhoto(),
                (double)meter.strokeWidth / 50.);
        // Rebuilds the cropped image from the new source when a crop already exists.
        if (editor.cropped != null)
            editor.updateCropped();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meter_editor, container, false);

        drawingView = view.findViewById(R.id.ImageBoxDrawingView);
        // The drawing view renders and edits through the same CropView instance that the buttons
        // change.
        drawingView.setMeterWrapp(editor);

        addEllipseButton = view.findViewById(R.id.AddEllipseButton);
        // Works only once a reference is set (clampToSource) or in ruler mode. Otherwise it shows
        // the not_door message. Each tap sets editor.moved.
        addEllipseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor.clampToSource || editor.pressed)
                {
                    editor.moved = true;

                    if (editor.pressed)
                    {
                        // Cycles the active ruler handle between 1 and 2 and swaps which paint is
                        // highlighted. The default case handles -1, the value set on entering
                        // ruler mode.
                        switch (editor.activeHandle) {
                            case 1:
                                editor.activeHandle = 2;
                                editor.edgePaint.setColor(0xCC00FFFF);
                                editor.cornerPaint.setColor(0xAAFFFF00);
                                break;
                            case 2:
                                editor.activeHandle = 1;
                                editor.cornerPaint.setColor(0xCC00FFFF);
                                editor.edgePaint.setColor(0xAAFFFF00);
                                break;
                            default:
                                // The first handle is chosen when the ruler runs left to right.
                                // Example: startX 100 and endX 300 select handle 1 and highlight
                                // the corner paint.
                                if (editor.config.startX < editor.config.endX) {
                                    editor.activeHandle = 1;
                                    editor.cornerPaint.setColor(0xCC00FFFF);
                                    editor.edgePaint.setColor(0xAAFFFF00);
                                } else {
                                    editor.activeHandle = 2;
                                    editor.edgePaint.setColor(0xCC00FFFF);
                                    editor.cornerPaint.setColor(0xAAFFFF00);
                                }
                        }
                    } ///if ruler mode
                    else
                    {
                        // With pile guides visible and at least three points, the polygon counts
                        // as complete, so new taps no longer add points. Any selected point is
                        // cleared.
                        if (editor.guidesVisible && editor.config.annotations.size() >= 3) {
                            editor.tooFewPoints = false;
                            if (editor.config.hasSelectedAnnotation()) {
                                editor.clearSelection();
                            }
                        } ///if enough pile points
                        else
                            if (editor.config.hasSelectedMarker()) {
                                    // Outside pile mode, dropping the marker selection makes the
                                    // next tap place a new marker rather than edit the selected
                                    // one.
                                    editor.deselect();
                            }
                    }

                    drawingView.invalidate();

                    if (settings.showLabels)
                    {
                        if (editor.pressed)
                            Snackbar.make(v,
                                    getString(R.string.set_etalon),
                                    Snackbar.LENGTH_LONG).show();
                        else
                            Snackbar.make(v,
                                    getString(R.string.log_place),
                                    Snackbar.LENGTH_LONG).show();
                    }
                }
                else
                    MessageDialogFragment.newMessageInstance(getString(R.string.not_door))
                            .show(requireActivity()
                                    .getSupportFragmentManager(), "com.quaderen.examplesoft.mblite.1");
            }
        });

        delEllipseButton = view.findViewById(R.id.DelEllipseButton);
        // Deletes one item in one of three ways: the last pile point while the polygon is
        // incomplete, the selected pile point, or the selected marker. ri stays -1 when nothing is
        // removed, which triggers the toast. Example: two points with tooFewPoints set removes
        // index 1 and redraws.
        delEllipseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.moved = false;
                int ri=-1;
                if (editor.guidesVisible)
                {
                    if (editor.tooFewPoints) {
                        if (editor.config.annotations.size() > 0) {
                            ri = editor.config.annotations.size()-1;
                            editor.config.annotations.remove(editor.config.annotations.size() - 1);
                        }
                    } ///if remove last annotation
                    else {
                        if (editor.config.hasSelectedAnnotation()) {
                            ri = editor.config.selectedAnnotation;
                            editor.config.annotations.remove(ri);
                            editor.config.selectedAnnotation = -1;
                            // Recomputes the incomplete-polygon flag, since removing a point can
                            // drop the count below three.
                            editor.updateTooFew();
                        } ///if selected annotation exists
                    } ///if remove selected annotation
                }
                else {
                    if (editor.config.hasSelectedMarker()) {
                        ri = editor.config.selectedMarker;
                        editor.config.markers.remove(ri);
                        // Clears the selection so the index no longer refers to a shifted or
                        // missing marker.
                        editor.config.selectedMarker = -1;
                    } ///if selected marker exists
                } ///if remove selected marker

                if (ri < 0) //remove fail
                    Toast.makeText(getActivity(), R.string.no_select, Toast.LENGTH_LONG).show();
                else
                    drawingView.invalidate();
            }
        });

        fillButton = view.findViewById(R.id.FillImageButton);
        // Toggles the fill lock. Locking makes the editor read-only and disables the editing
        // buttons. Unlocking makes it editable again and recomputes button states.
        fillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                meter.visible = !meter.visible;
                if (meter.visible) //if visible
                {
                    showFillLock();
                    if (settings.showLabels) {
                        Snackbar.make(view,
                                getString(R.string.cicle_lock),
                                Snackbar.LENGTH_LONG).show();
                    }
                } else ///if invisible
                {
                    editor.setEditable(true);
                    setButtonsEnabled(true);
                    if (settings.showLabels) {
                        Snackbar.make(view,
                                getString(R.string.cicle_unlock),
                                Snackbar.LENGTH_LONG).show();
                    }
                }

                drawingView.invalidate();
            }
        });

        rulerButton = view.findViewById(R.id.RulerButton);
        rulerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles ruler mode. editor.moved is reset on both entry and exit.
                editor.pressed = !editor.pressed;

                editor.moved = false;

                if (editor.pressed) //if marker
                {
                    // On entry the handle is set to -1 and both paints are highlighted, so the add
                    // button's default case picks the first handle. resetRect then restores the
                    // ruler rectangle.
                    editor.bounded = false;
                    editor.activeHandle = -1;
                    editor.edgePaint.setColor(0xCC00FFFF);
                    editor.cornerPaint.setColor(0xCC00FFFF);
                    editor.resetRect();
                } ///if marker

                drawingView.invalidate();

                if (editor.pressed)
                {
                    showRulerMode();
                    // Entering ruler mode also sets clampToSource. This handler never clears it
                    // again.
                    editor.clampToSource = true;
                    if (settings.showLabels) {
                        Snackbar.make(v,
                                getString(R.string.scaling_on),
                                Snackbar.LENGTH_LONG).show();
                    }
                } ///if scaling
                else {
                    // Leaving ruler mode recomputes the normal button states from the current
                    // toggles.
                    setButtonsEnabled(true);
                    if (settings.showLabels) {
                        Snackbar.make(v,
                                getString(R.string.scaling_off),
                                Snackbar.LENGTH_LONG).show();
                    }
                } ///if no scaling
            }
        });

        detectButton = view.findViewById(R.id.DetectButton);
        // With a reference set, logs are recognised inside the crop rectangle. Otherwise
        // EtalonDetectTask first looks for the reference segment and then chains into log
        // recognition on success.
        detectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useBrain = false;
                if (editor.clampToSource) {
                    if (settings.showLabels) {
                        Snackbar.make(view, getString(R.string.recog_logs), Snackbar.LENGTH_LONG).show();
                    }
                    new LogRecognizeTask().execute(editor.getCropRect());
                }
                else
                    new EtalonDetectTask().execute();
            }
        });

        brainButton = view.findViewById(R.id.BrainButton);
        brainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the detect button, except that ObjectDetector.detect receives true
                // for its last argument.
                useBrain = true;

                if (editor.clampToSource) {
                    if (settings.showLabels) {
                        Snackbar.make(view, getString(R.string.recog_logs), Snackbar.LENGTH_LONG).show();
                    }
                    new LogRecognizeTask().execute(editor.getCropRect());
                } else
                    new EtalonDetectTask().execute();
            }
        });

        clearButton = view.findViewById(R.id.ClearImageButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageDialogFragment f = MessageDialogFragment
                        .newConfirmInstance(getString(R.string.clear_msg));
                // Request code 2 routes the confirmation to the clearing branch of
                // onActivityResult.
                f.setTargetFragment(MeterEditorFragment.this, 2);
                f.show(requireActivity().getSupportFragmentManager(), "com.quaderen.examplesoft.mblite.1");
            }
        });

        pileButton = view.findViewById(R.id.PileButton);
        pileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the pile guides and recomputes the incomplete-polygon flag for the
                // current point count.
                editor.guidesVisible = !editor.guidesVisible;
                editor.moved = false;
                editor.updateTooFew();
                drawingView.invalidate();

                if (editor.guidesVisible)
                {
                    showPileLock();
                    if (settings.showLabels) {
                        Snackbar.make(view, getString(R.string.pile_on), Snackbar.LENGTH_LONG).show();
                    }
                }
                else
                {
                    pileButton.setImageResource(R.drawable.btn_pile_off);

                    setButtonsEnabled(true);
                    if (settings.showLabels) {
                        Snackbar.make(view, getString(R.string.pile_off), Snackbar.LENGTH_LONG).show();
                    }

                    // When the guides are hidden, the total for mode 4 is recomputed into
                    // metricFour and the title is refreshed.
                    meter.metricFour = PhotoUtils.computeTotal(getActivity(),
                            meter, 4);

                    updateTitle();
                }
            }
        });

        brightnessText = view.findViewById(R.id.BrightnessTextView);
        contrastText = view.findViewById(R.id.ContrastTextView);

        progressContainer = view.findViewById(R.id.progressContainerME);
        // Hidden until a task's onPreExecute shows it.
        progressContainer.setVisibility(View.INVISIBLE);

        // The layout has either horizontal or vertical seek bars. This lookup decides which set of
        // ids is wired.
        if (view.findViewById(R.id.BrightnessSeekBar) != null)
        {
            SeekBar seekBar = view.findViewById(R.id.BrightnessSeekBar);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The label shows progress minus 255. For example, 300 shows "45" and 255
                    // shows "0". The raw progress is stored in meter.strokeColor.
                    brightnessText.setText(String.valueOf(seekBar.getProgress() - 255));

                    editor.setBrightness(seekBar.getProgress());
                    drawingView.invalidate();

                    meter.strokeColor = seekBar.getProgress();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Set after the listener is attached, so a stored value that differs from the current
            // progress goes through the listener and updates the editor.
            seekBar.setProgress(meter.strokeColor);

            SeekBar seekBar1 = view.findViewById(R.id.ContrastSeekBar);
            seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Rebuilds the editor source with the new contrast. The raw progress is stored
                    // in meter.strokeWidth.
                    onContrastChanged(seekBar.getProgress());

                    meter.strokeWidth = seekBar.getProgress();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            seekBar1.setProgress(meter.strokeWidth);
        } ///if layout normal

        else
        {
            VerticalSeekBar vbar = view.findViewById(R.id.BrightnessVerticalSeekBar);
            vbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    brightnessText.setText(String.valueOf(seekBar.getProgress() - 255));

                    editor.setBrightness(seekBar.getProgress());
                    drawingView.invalidate();

                    meter.strokeColor = seekBar.getProgress();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            vbar.setProgress(meter.strokeColor);

            // The vertical layout also sets the brightness label directly from the stored value.
            brightnessText.setText(String.valueOf(meter.strokeColor - 255));

            vbar = view.findViewById(R.id.ContrastVerticalSeekBar);
            vbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    onContrastChanged(seekBar.getProgress());

                    meter.strokeWidth = seekBar.getProgress();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            vbar.setProgress(meter.strokeWidth);
        }

        // Restores the toggles for a recreated view in a fixed order: fill lock, then ruler mode,
        // then pile lock. Each step disables further buttons.
        if (meter.visible) //if restore fill lock state
            showFillLock();
        else
            editor.setEditable(true);

        if (editor.pressed) //if restore scaling state
            showRulerMode();
        if (editor.guidesVisible) //if display guideline
            showPileLock();

        Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar())
                .setDisplayHomeAsUpEnabled(true);

        updateTitle();

        return view;
    }

    @SuppressLint("DefaultLocale")
    public final void updateTitle() {
        requireActivity().setTitle(getString(R.string.val_eq) +
                (String.format("%(.2f", meter.getMetricForMode())) + " \u043c3");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Kept so that setToolsEnabled can later enable or disable the save item.
        this.menu = menu;

        inflater.inflate(R.menu.menu_editor, menu);

        mode = meter.flags;
        MenuItem v;
        // Checks the radio item that matches meter.flags. An unknown value such as 7 checks the
        // pile item and sets mode to 2, but leaves meter.flags at 7.
        switch (meter.flags)
        {
            case 0:
                v = (MenuItem)menu.findItem(R.id.set_field);
                break;
            case 1:
                v = (MenuItem)menu.findItem(R.id.set_frame);
                break;
            default:
            case 2:
                v = (MenuItem)menu.findItem(R.id.set_pile);
                mode = 2; //unknown flags fall back to pile mode
                break;
        }
        v.setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = item.getItemId();
        if (i == android.R.id.home)
        {
            // Saves and exits when the record differs from the stored copy. When nothing has
            // changed, it closes straight away.
            if (!meter.equals(DataRepository.getInstance(getActivity()).getMeter(meter.serial)))
                saveMeter(true);
            else
            {
                finishWithResult();
            }

            return true;
        }
        else if (i == R.id.memu_editor_help)
        {
            Intent intent = new Intent(getActivity(), HelpActivity.class);
            intent.putExtra("help_id", "4");
            startActivity(intent);

            return true;
        }
        else if (i == R.id.action_save)
        {
            // The incomplete-polygon flag is refreshed before saving, so it matches the current
            // point count.
            editor.updateTooFew();

            // Saves without closing the editor.
            saveMeter(false);

            return true;
        }
        else if (i == R.id.set_field)
        {
            // Each mode item writes mode and meter.flags together, so the next recognition and the
            // saved record agree.
            mode = 0;
            meter.flags = mode;
            item.setChecked(true);

            return true;
        }
        else if (i == R.id.set_frame)
        {
            mode = 1;
            meter.flags = mode;
            item.setChecked(true);

            return true;
        }
        else if (i == R.id.set_pile)
        {
            mode = 2;
            meter.flags = mode;
            item.setChecked(true);

            return true;
        }
        else return false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Stored under the key that onCreate reads back when savedInstanceState is present.
        savedInstanceState.putSerializable("com.quaderen.examplesoft.mblite.meter", meter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Balances the lockOrientation of the tasks' onPreExecute, which otherwise is released only
        // in onPostExecute behind isAdded().
        Preferences.unlockOrientation(getActivity());

        // Frees both bitmaps while stopped. loadPhoto reloads the photo when it finds it recycled.
        if (photo != null) {
            photo.recycle();
        }

        if (editor != null)
        {
            if (editor.cropped != null)
                editor.cropped.recycle();
        }
    }

    @Override
    public void onBack() {
        // Same unsaved-change test as the up button. Request code 1 sends a confirmed answer to
        // finishWithResult.
        if (!meter.equals(DataRepository.getInstance(getActivity()).getMeter(meter.serial))) //if unsaved changes
        {
            MessageDialogFragment f = MessageDialogFragment
                    .newConfirmInstance(getString(R.string.exit_msg));
            f.setTargetFragment(MeterEditorFragment.this, 1);
            f.show(requireActivity().getSupportFragmentManager(), "com.quaderen.examplesoft.mblite.1");
        }
        else
        {
            finishWithResult();
        }
    }

    public final void saveMeter(boolean exit) {

        // Without a reference, the four ruler coordinates are stored as -1.
        if (!editor.clampToSource) {
            meter.startX = -1;
            meter.endX = -1;
            meter.startY = -1;
            meter.endY = -1;
        }

        drawingView.invalidate();
        // A save request that arrives while an earlier save is running is dropped.
        if (saveTask == null || !saveTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            saveTask = new PCardLoadTask();
            saveTask.progressHook = new SaveProgressCallback(this);
            saveTask.doneHook = new SaveResultCallback(this, exit);

            // The callbacks hold the fragment so the task can report progress and results. With
            // exit true, a successful save also closes the editor.
            saveTask.execute(getActivity(),meter);
        }
    }

    public final void finishWithResult() {
        // Always reports RESULT_OK with an empty intent, whether or not anything was saved.
        Intent i = new Intent();
        requireActivity().setResult(Activity.RESULT_OK, i);
        requireActivity().finish();
    }

    /**
     * Pile mode highlights the pile button and turns off detection. All other buttons keep their
     * current state.
     */
    public final void showPileLock() {
        tintButton(pileButton);
        pileButton.setImageResource(R.drawable.btn_pile_on);

        detectButton.setEnabled(false);
        detectButton.setImageResource(R.drawable.btn_disabled);
        brainButton.setEnabled(false);
        brainButton.setImageResource(R.drawable.btn_disabled);
    }

    public final void showFillLock() {
        // Makes the editor read-only and disables every editing button except fill, ruler, detect
        // and brain.
        editor.setEditable(false);
        tintButton(fillButton);
        fillButton.setImageResource(R.drawable.btn_fill_on);

        addEllipseButton.setEnabled(false);
        addEllipseButton.setImageResource(R.drawable.btn_disabled);
        delEllipseButton.setEnabled(false);
        delEllipseButton.setImageResource(R.drawable.btn_disabled);
        clearButton.setEnabled(false);
        clearButton.setImageResource(R.drawable.btn_disabled);
        pileButton.setEnabled(false);
        pileButton.setImageResource(R.drawable.btn_disabled);

        drawingView.invalidate();
    }

    public final Bitmap loadPhoto()
    {
        // Reloads the preview when there is none or it has been recycled. The result is null when
        // the preview cannot be loaded.
        if (photo == null || photo.isRecycled())
        {
            photo = PhotoUtils.loadPreview(getActivity(),
                    meter.name);
        } ///if not photo available

        // Returns a copy so callers can recycle or change it without affecting the cached photo.
        // The tasks recycle the copies they receive.
        return photo == null ? null : photo.copy(photo.getConfig(), photo.isMutable());
    }

    public void onContrastChanged(int progress) {
        // Progress divided by 50 gives the contrast factor, and the label shows (factor - 1) ×
        // 100. For example, 75 gives 1.5 and "50", and 25 gives 0.5 and "-50".
        double contrast = (double)progress / 50.;
        contrastText.setText(String.valueOf((int)((contrast - 1) * 100)));

        // Always starts from a fresh copy of the photo, so repeated changes do not build on each
        // other.
        Bitmap result = ObjectDetector
                .getInstance(getActivity())
                .enhanceContrast(loadPhoto(), contrast);

        editor.source = result;
        if (editor.cropped != null)
            editor.updateCropped();
        drawingView.invalidate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Answers other than RESULT_OK, such as a dismissed dialog, change nothing.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode)
        {
            case 1:
                // The dialog returns its choice as a Boolean extra named "YESNO".
                if ((Boolean) data.getSerializableExtra("YESNO")) {
                    finishWithResult();
                }
                break;

            case 2: //DO_CLEAR
                // Clearing removes the fill lock and makes the editor editable. It then empties
                // either the pile points or the markers, depending on whether the guides are
                // shown.
                if ((Boolean) data.getSerializableExtra("YESNO"))
                {
                    addEllipseButton.setEnabled(true);
                    editor.setEditable(true);
                    meter.visible = false;
                    if (editor.guidesVisible)
                    {
                        editor.config.annotations.clear();
                        // No points remain, so the polygon is marked incomplete again.
                        editor.tooFewPoints = true;
                    } else
                    {
                        meter.markers.clear();
                    }

                    drawingView.invalidate();

                    try {

                        // Totals are recomputed for the cleared record. A failure appears in a
                        // message dialog and the title is not updated.
                        PhotoUtils.computeAllTotals(getActivity(), meter);
                        updateTitle();
                    }
                    catch (Exception e)
                    {
                        MessageDialogFragment newFragment = MessageDialogFragment.newMessageInstance(getString(R.string.value_error) + e.getMessage());
                        newFragment.show(requireActivity().getSupportFragmentManager(), "com.quaderen.examplesoft.mblite.1");
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    public final void tintButton(ImageButton button)
    {
        // Multiplies the accent colour over the button background on API 23 and above. On older
        // versions buttons are not tinted.
        if (Build.VERSION.SDK_INT >= 23) {
            button.getBackground().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(requireActivity(),
                    R.color.colorAccent), PorterDuff.Mode.MULTIPLY));
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class CircleRefineTask extends AsyncTask<Marker, Void, Boolean>
    {
        public String errorMessage = null;

        @Override
        protected Boolean doInBackground(Marker... m)
        {
            FragmentActivity activity = requireActivity();
            Marker r = m[0];
            Bitmap source = loadPhoto();
            if (source == null)
            {
                errorMessage = getString(R.string.photo_read_error);
                return false;
            }

            double searchRadius;
            // The window size starts at cellWidth × scaled distance when there are fewer than 10
            // markers, and at 0 otherwise. It then grows to the largest marker size. Example: 20 ×
            // 2 gives 40, and a marker whose midpoint() is 30 raises it to 60.
            if (meter.markers.size() < 10) ///scaled to object size
                searchRadius = settings.cellWidth * meter.getScaledDistance();
            else
                searchRadius = 0.0;
            for (Marker mm: meter.markers) {
                double logSize = mm.midpoint() * 2.0;
                if (logSize > searchRadius)
                    searchRadius = logSize; ///scaled to log size
            }

            double x = r.left;
            double y = r.top;

            ObjectDetector detector = ObjectDetector.getInstance(activity);
            Mat mat = new Mat();
            // The image is converted to an OpenCV Mat so that a region can be cut from it.
            Utils.bitmapToMat(source, mat);

            // search window around the marker, clipped to the image
            Rect roi = new Rect(0, 0, 0, 0);
            // The window is centred on the marker and clipped at 0 on the low side. Example: x 10
            // and searchRadius 50 give half 25 and roi.x = max(0, -15) = 0. roi.width then stays 50
            // unless mat.cols() leaves less room past roi.x.
            double half = searchRadius / 2.0;
            roi.x = (int) Math.max(0.0, x - half);
            roi.y = (int) Math.max(0.0, y - half);
            roi.width = (int) (roi.x + searchRadius > mat.cols() ? mat.cols() - roi.x : searchRadius);
            roi.height = (int) (roi.y + searchRadius > mat.rows() ? mat.rows() - roi.y : searchRadius);
            Mat sub = mat.submat(roi);
            Imgproc.cvtColor(sub, sub, 7);

            ObjectDetector.Candidate objectCandidate;
            // The window's rectangle is passed along with the fitted circle to build the
            // candidate.
            ObjectDetector.Candidate circle = detector.fitCircle(sub);
            if (circle != null)
                objectCandidate = new ObjectDetector.Candidate(circle, roi);
            else
                objectCandidate = null;

            // The photo copy is recycled once the Mat holds the pixels.
            source.recycle();

            if (objectCandidate == null)
                return false;

            // Accepts a diameter between labelSize and maxValue, both scaled. Example: 10, 80 and
            // a scale of 1.5 accept diameters from 15 to 120.
            if (objectCandidate.radius * 2.0 >= settings.labelSize * meter.getScaledDistance()
                    && objectCandidate.radius * 2.0 <= settings.maxValue * meter.getScaledDistance()) {

                float radius = (float)objectCandidate.radius;
                // The radius is copied only when it is above 5. The centre is updated in either
                // case.
                if (radius / 1.0 > 5) {
                    r.high = radius;
                    r.low = radius;
                }
                r.left = (float)objectCandidate.center.x; ///assign best candidate
                r.top = (float)objectCandidate.center.y;
                return true;
            }

            return false;
        }

        @Override
        protected void onPreExecute()
        {
            // Shows progress, locks orientation and disables buttons and tools until
            // onPostExecute.
            progressContainer.setVisibility(View.VISIBLE);
            Preferences.lockOrientation(getActivity());
            setButtonsEnabled(false);
            setToolsEnabled(false);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Re-enabling controls and unlockOrientation both sit behind isAdded(); when it is false,
            // the lock stays held here.
            if (isAdded()) {
                setButtonsEnabled(true);
                setToolsEnabled(true);
                Preferences.unlockOrientation(getActivity());
                progressContainer.setVisibility(View.INVISIBLE);

                if (result) {
                    drawingView.invalidate();
                } else {
                    if (errorMessage != null)
                        MessageDialogFragment.newMessageInstance(errorMessage)
                                .show(requireActivity()
                                        .getSupportFragmentManager(), "com.quaderen.examplesoft.mblite.1");
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class LogRecognizeTask extends AsyncTask<Rect, Void, Boolean> {

        public String errorMessage = null;

        @Override
        protected Boolean doInBackground(Rect... r) //input area coordinates
        {
            double limitScale = meter.getScaledDistance();
            if (getActivity() == null)
                return false;
            FragmentActivity activity = getActivity();

            // A scaled distance above 9999 is rejected with the scale error before any image work
            // starts.
            if(limitScale > 9999.0)
            {
                errorMessage = getString(R.string.scale_err);
                return false;
            }

            // seed is the same list object as meter.markers, so clearing or filling it changes the
            // record directly.
            List<Marker> seed = meter.markers;
            Bitmap source = loadPhoto();
            if (source == null)
            {
                errorMessage = getString(R.string.photo_read_error);
                return false;
            }

            int replaceMode = mode;
            // Pile mode needs a closed polygon, so with fewer than three points it falls back to
            // the whole photo.
            if (replaceMode == 2 && meter.annotations.size() < 3)
                replaceMode = 0;

            Rect area;

            switch (replaceMode) {
                case 1: //frame
                    // Frame mode searches the crop rectangle passed to execute.
                    area = r[0];
                    break;

                case 2: //pile
                    // Minimums start from r[0].width and r[0].height rather than from the first point, so
                    // the box's lower corner never lies beyond those values. Maximums start at 0.
                    double minX = r[0].width, minY = r[0].height;
                    double maxX = 0, maxY = 0;
                    // The box spans the pile points, with latitude as x and longitude as y.
                    // Example: points (50,80), (200,60) and (120,300) with r[0] at least 400 by
                    // 500 give corners (50,60) and (200,300).
                    for (PhotoPoint pb: meter.annotations) {
                        double px = pb.latitude;
                        if (px > maxX)
                            maxX = px;
                        if (px < minX)
                            minX = px;
                        double py = pb.longitude;
                        if (py > maxY)
                            maxY = py;
                        if (py < minY)
                            minY = py;
                    }
                    area = new Rect(new Point(minX, minY),
                            new Point(maxX, maxY));
                    break;

                default: //whole photo
                    area = new Rect(new Point(0., 0.),
                            new Point(source.getWidth(), source.getHeight()));
                    break;
            }

            List<ObjectDetector.Candidate> objects;

            try {
                // The diameter limits are the configured sizes multiplied by the scaled distance.
                // A RuntimeException is reported together with the out-of-memory text.
                objects = ObjectDetector
                    .getInstance(activity)
                        .detect(source,
                                area,
                                settings.labelSize * limitScale,
                                settings.maxValue * limitScale,
                                useBrain);
            }
            catch (RuntimeException er)
            {
                errorMessage = er.getMessage() +
                        "  " + getString(R.string.out_mem);
                return false;
            }

            source.recycle();

            // Markers are replaced only when at least one candidate was found. If the pile filter
            // then rejects them all, the list is left empty and the task still succeeds.
            if (objects.size() > 0) {
                seed.clear();

                marker_nextCandidate:
                    for (ObjectDetector.Candidate c : objects) {

                    if (replaceMode == 2) //filter pile points
                    {
                        List<PhotoPoint> path = meter.annotations;
                        int nPol = path.size();
                        double testx = c.center.x, testy = c.center.y;
                        float[] polyX = new float[nPol], polyY = new float[nPol];
                        int i, j;
                        boolean inside = false;
                        for (i = 0; i < nPol; i++) {
                            polyX[i] = path.get(i).latitude;
                            polyY[i] = path.get(i).longitude;
                        }

                        // Even-odd ray test: each polygon edge that spans the centre's y and lies
                        // left of it flips inside. Example: the square (0,0), (10,0), (10,10),
                        // (0,10) and the point (5,5) cross only the x=0 edge, so the point is
                        // inside.
                        for (i = 0, j = nPol - 1; i < nPol; j = i++) {
                            if ((polyY[i] <= testy && testy < polyY[j] || polyY[j] <= testy && testy < polyY[i]) &&
                                    (testx > (testy - polyY[i]) * (polyX[j] - polyX[i]) / (polyY[j] - polyY[i]) + polyX[i]))
                                inside = !inside;
                        }

                        if (!inside) //center out of pile
                        {
                            continue marker_nextCandidate;
                        }
                    }

                    // Each kept candidate becomes a marker at its centre, with its radius and the
                    // record's name.
                    seed.add(new Marker((float) c.center.x,
                            (float) c.center.y, (float) c.radius, meter.name));
                } ///for all candidate objects

                // The selection is cleared because its index referred to the old list. The fill
                // lock is also dropped so the new markers stay editable.
                meter.selectedMarker = -1;

                meter.visible = false;

                try {

                    // A failure while recomputing totals turns the whole run into an error,
                    // although the markers have already been replaced.
                    PhotoUtils.computeAllTotals(activity, meter);
                }
                catch (Exception e)
                {
                    errorMessage = getString(R.string.value_error) + e.getMessage();

                    return false;
                }

                return true;
            } ///if lumbers detected
            else {
                errorMessage = getString(R.string.null_logs);
                return false;
            }
        }

        @Override
        protected void onPreExecute()
        {
            progressContainer.setVisibility(View.VISIBLE);
            Preferences.lockOrientation(getActivity());
            setButtonsEnabled(false);
            setToolsEnabled(false);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (isAdded()) {
                if (result) {
                    // On success, editing is re-enabled, the view is redrawn, the title is
                    // refreshed and, when labels are on, the number of markers is shown.
                    editor.setEditable(true);
                    drawingView.invalidate();
                    updateTitle();
                    if (settings.showLabels && getView() != null) {
                        Snackbar.make(getView(),
                                getString(R.string.logs_detected) +
                                        meter.markers.size(),
                                Snackbar.LENGTH_LONG).show();
                    }
                } ///if any circles recognized
                else {
                    // Shows the specific error when one was set. Otherwise it shows the generic
                    // detector error.
                    if (errorMessage != null)
                        MessageDialogFragment.newMessageInstance(errorMessage)
                                .show(requireActivity()
                                        .getSupportFragmentManager(), "com.quaderen.examplesoft.mblite.1");
                    else
                        MessageDialogFragment.newMessageInstance(getString(R.string.lumbersDetectorError))
                                .show(requireActivity()
                                        .getSupportFragmentManager(), "com.quaderen.examplesoft.mblite.1");
                }

                if (settings.showUnits) {
                    // When settings.showUnits is on, plays a 500 ms tone on the alarm stream at
                    // volume 75. The generator is released after the same delay.
                    ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_ALARM, 75);
                    toneGen1.startTone(93, 500);
                    drawingView.postDelayed(toneGen1::release, 500);
                }

                // Controls and orientation are restored after both success and failure.
                setButtonsEnabled(true);
                setToolsEnabled(true);
                Preferences.unlockOrientation(getActivity());
                progressContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class EtalonDetectTask extends AsyncTask<Void, Void, Boolean>
    {
        public String errorMessage = null;
        /**
         * Holds the chosen segment as x1, y1, x2, y2. It is null when none was found.
         */
        public double[] circle;

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            FragmentActivity activity = requireActivity();

            Bitmap original = loadPhoto();
            if (original == null)
            {
                errorMessage = getString(R.string.photo_read_error);
                return false;
            }

            ObjectDetector detector = ObjectDetector
                    .getInstance(activity);

            Mat threeChannel = new Mat();
            Utils.bitmapToMat(original, threeChannel);
            // Single-channel mask, all zero at the start. Pixels that match the colour range are
            // set to 255 below.
            Mat outerBox = new Mat(threeChannel.size(),
                    CvType.CV_8UC1, new Scalar(0.0));

            Mat blur = new Mat();
            Imgproc.cvtColor(threeChannel, blur, 41);

            // Sized as channels × pixels so one get() call copies the whole converted image.
            byte[] buf = new byte[blur.channels() * (blur.cols() * blur.rows())];
            blur.get(0, 0, buf);
            int hue, saturation, value;

            byte[] envelope = new byte[outerBox.cols() * outerBox.rows()];
            Arrays.fill(envelope, (byte)0);

            // mark pixels inside the reference colour range
            int pos = 0;
            // Each position reads three bytes in hue, saturation, value order, so buf must hold
            // three values per pixel. Its length matches that only when blur.channels() is 3.
            while (pos < blur.cols() * blur.rows()) {

                hue = (int)buf[pos * 3] & 0xFF;
                saturation = (int)buf[pos * 3 + 1] & 0xFF;
                value = (int)buf[pos * 3 + 2] & 0xFF;

                // Example: the pixel (110, 200, 100) is marked, but (110, 180, 100) is not because
                // its saturation is not above 185.
                if (hue < 120 && hue > 100 && value > 10 && value < 200 && saturation > 185)
                    envelope[pos] = (byte)255;

                pos++;
            }

            outerBox.put(0,0, envelope);
            threeChannel.release();
            blur.release();

            Mat circles = new Mat();
            // Half the smaller of outerBox.cols() and outerBox.rows(); for example 640 and 480 give 240.
            double minLength = Math.min(outerBox.cols(), outerBox.rows()) / 2.0;
            double maxGap = 10.0;
            // Probabilistic Hough transform on the mask with a 1-pixel and 1-degree resolution,
            // 200 votes, a minimum length of minLength and gaps of up to 10. Each output row holds
            // x1, y1, x2, y2.
            Imgproc.HoughLinesP(outerBox, circles, 1.0, Math.PI/180.0,
                    200, minLength, maxGap);
            outerBox.release();

            // keep the longest segment found
            double[] max = null;
            double maxArea = 0;
            for (int i = 0; i < circles.rows(); i++)
            {
                double[] circle = circles
                        .get(i, 0);

                // Segments are ranked by the distance between their endpoints, and the first
                // longest one wins ties.
                double area = detector.distance(circle[0], circle[1], circle[2], circle[3]);
                if (area > maxArea) {
                    maxArea = area;
                    max = circle;
                }
            }

            circle = max;
            circles.release();

            original.recycle();

            // When no segment passes, the result is the not_door message shown by onPostExecute.
            if (circle == null) {
                errorMessage = getString(R.string.not_door);
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute()
        {
            progressContainer.setVisibility(View.VISIBLE);
            Preferences.lockOrientation(getActivity());
            setButtonsEnabled(false);
            setToolsEnabled(false);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (isAdded()) {
                setButtonsEnabled(true);
                setToolsEnabled(true);
                Preferences.unlockOrientation(getActivity());
                progressContainer.setVisibility(View.INVISIBLE);

                if (result) {
                    // Drops the fill lock and copies the segment into the ruler start and end
                    // points in the order x1, y1, x2, y2.
                    meter.visible = false;
                    meter.startX = (float)circle[0];
                    meter.startY = (float)circle[1];
                    meter.endX = (float)circle[2];
                    meter.endY = (float)circle[3];

                    // With a reference now set, later taps on detect or brain go straight to log
                    // recognition in the crop rectangle.
                    editor.clampToSource = true;
                    drawingView.invalidate();

                    // Started on the main thread after this task's controls are restored. Its own
                    // onPreExecute disables them again and relocks orientation.
                    new LogRecognizeTask().execute(editor.getCropRect());
                } else {
                    if (errorMessage != null)
                        MessageDialogFragment.newMessageInstance(errorMessage)
                                .show(requireActivity()
                                        .getSupportFragmentManager(), "com.quaderen.examplesoft.mblite.1");
                }
            }
        }
    }

    /**
     * Set as the editor's cropListener. MeterDrawingView takes the fragment from it to start the
     * circle refinement of a newly placed marker.
     */
    public static class MarkerAddedListener implements CropView.CropListener {
        /**
         * The editor keeps this listener, and the listener keeps the fragment reachable.
         */
        public final MeterEditorFragment fragment;

        public MarkerAddedListener(MeterEditorFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Handed to the save task, which takes the fragment from it in onPreExecute.
     */
    public static class SaveProgressCallback implements PCardLoadTask.ProgressCallback {
        public final MeterEditorFragment fragment;

        public SaveProgressCallback(MeterEditorFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Handed to the save task. closeAfterSave is the exit argument of saveMeter: the editor is
     * closed after a successful save.
     */
    public static class SaveResultCallback implements PCardLoadTask.ResultCallback {
        public final MeterEditorFragment fragment;
        public final boolean closeAfterSave;

        public SaveResultCallback(MeterEditorFragment fragment, boolean closeAfterSave) {
            this.fragment = fragment;
            this.closeAfterSave = closeAfterSave;
        }
    }
}
