/*
 * Edits one measurement record: a list of rows keyed by level, each with a count, plus a width and
 * two inclusive level ranges. The user types a level into the diameter field to lock the matching
 * row, then enters or adjusts that row's count. The adapter shows the rows, and binding a locked
 * row copies its level and count back into the input fields. Count edits, range fields losing
 * focus and adapter rebuilds go through updateVolumes, which calls computeTotals to store group
 * and total volumes on the record and refresh the labels and title. The selection is shared state:
 * hasSelection, selectedIndex and each row's locked flag must agree, and saveMeter writes the
 * record and its rows through DataRepository.
 */
package app.galrenix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import com.quaderen.sedelnikoff.mblite.DataRepository;
import com.quaderen.sedelnikoff.mblite.MessageDialogFragment;
import com.quaderen.sedelnikoff.mblite.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Also serves as the focus listener for the four range fields; see onFocusChange.
 */
public class KubFragment extends Fragment implements View.OnFocusChangeListener {

	/**
	 * The record being edited; its segments list is the full row set, and its width, height,
	 * layers, mode and unit fields are bound to the input fields.
	 */
	public TrackRecord kubMeter;
	/**
	 * Shared settings from the repository; only labelSize and maxValue are read, as the level
	 * limits shown on screen.
	 */
	public ParamsRecord params;

	/**
	 * Background of the width field captured at view creation; put back on any field when its
	 * error highlight is cleared.
	 */
	public Drawable defaultBackground;
	/**
	 * Ids of the fields validateInputs checks for emptiness: the width field plus the four range
	 * fields.
	 */
	public List<Integer> fieldIds;
	public LogAdapter adapter;

	public EditText diamEditText;
	public EditText countEditText;
	public RecyclerView recyclerView;

	public TextView group1VolumeTextView;
	public TextView group2VolumeTextView;
	public TextView totalVolumeTextView;

	public EditText group1MinEditText;
	public EditText group1MaxEditText;
	public EditText group2MinEditText;
	public EditText group2MaxEditText;

	/**
	 * Rows currently shown: either kubMeter.segments itself or, while collapsed, a new list
	 * holding the same Measurement objects, so count edits in either view change the record.
	 */
	public List<Measurement> entries;
	/**
	 * True while a row is selected; onBindViewHolder also sets it again whenever it binds a locked
	 * row.
	 */
	public boolean hasSelection;
	public boolean collapsed;
	/**
	 * Index into entries of the selected row, or -1 after clearSelection or collapsing.
	 */
	public int selectedIndex;
	public ImageButton collapseButton;

	/**
	 * Adapter position to scroll back to on resume or on expanding; -1 means none, and
	 * setupAdapter ignores values below 1.
	 */
	public int savedScrollPosition;
	/**
	 * One scroller reused for every programmatic scroll, so the target row lands at the top of the
	 * list.
	 */
	public RecyclerView.SmoothScroller scrollState;
	public LinearLayoutManager layoutManager;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true); // call onCreateOptionsMenu()
		setRetainInstance(true); // retain on rotation
		// The saved bundle is read first so a recreated fragment keeps unsaved edits; otherwise
		// the record is looked up by the UUID passed as an argument.
		if (savedInstanceState != null) {
			kubMeter = (TrackRecord)savedInstanceState.getSerializable("com.example.mblite.kub_meter");
		} else {
			Bundle args = getArguments();
			if (args != null) {
				kubMeter = DataRepository.getInstance(getActivity()).getKubMeter((UUID)args.getSerializable("com.quaderen.example.mblite.param"));
			}
		}
		// When neither source yields a record, the repository is asked for one under a fresh
		// random UUID.
		if (kubMeter == null) {
			UUID uuid = UUID.randomUUID();
			kubMeter = DataRepository.getInstance(getActivity()).getKubMeter(uuid);
		}
		// Starts in the expanded view, sharing the record's own row list.
		entries = kubMeter.segments;
		params = DataRepository.getInstance(getActivity()).params;
		fieldIds = new ArrayList<>();
		savedScrollPosition = -1;
		scrollState = new LinearSmoothScroller(requireActivity()) {
			@Override
			public int getVerticalSnapPreference() {return -1; } // snap to start
		};
		hasSelection = false;
		collapsed = false;
		selectedIndex = 0;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
		savedInstanceState.putSerializable("com.example.mblite.kub_meter", kubMeter);
	}

	@Override
	@SuppressWarnings("unused")
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.menu_kub, menu);
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_kub, parent, false);

		EditText lengthEditText = v.findViewById(R.id.lengthEditText);
		lengthEditText.setText(String.valueOf(kubMeter.width));
		defaultBackground = lengthEditText.getBackground();
		fieldIds.add(lengthEditText.getId());
		lengthEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				EditText e = (EditText)view;
				if (hasFocus) {
					e.setSelection(e.length());
				} else {
					// If parsing fails, val keeps the current width, so only a new valid number
					// reloads anything.
					if (e.getText().length() > 0) {
						e.setBackground(defaultBackground);
						int val = kubMeter.width;
						try {
							val = Integer.parseInt(e.getText().toString());
						} catch (NumberFormatException ex) {
							if (getView() != null) {
								Snackbar.make(getView(), getString(R.string.number_format_error), Snackbar.LENGTH_LONG).show();
							}
						}
						// A changed width reloads the rows for that width from the repository and
						// resets the selection, collapse state and star icon before rebuilding the
						// adapter without scrolling.
						if (kubMeter.width != val) {
							kubMeter.width = val;
							DataRepository.getInstance(getActivity()).loadKubLogs(kubMeter);
							hasSelection = false;
							collapsed = false;
							entries = kubMeter.segments;
							collapseButton.setImageResource(android.R.drawable.btn_star_big_on);
							selectedIndex = 0;
							setupAdapter(-1);
						}
					} else {
						// An empty width field is only highlighted; the stored width stays as it
						// was.
						e.setBackgroundColor(-956336524);
					}
				}
			}
		});
		// The keyboard action hides the keyboard and moves on to the diameter field.
		lengthEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				hideKeyboard(KubFragment.this);
				diamEditText.requestFocus();
				return true;
			}
		});

		diamEditText = v.findViewById(R.id.logDiamEditText);
		diamEditText.requestFocus();
		diamEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				EditText e = (EditText)view;
				// Gaining focus empties the field and drops any selection, so each diameter typed
				// starts a fresh lookup.
				if (hasFocus) {
					e.setText("");
					clearSelection(KubFragment.this);
				} else {
					if (e.getText().length() > 0) {
						try {
							int diam = Integer.parseInt(e.getText().toString());
							// make even
							if (diam > 14) {
								// Odd values above 14 round up to the next even number: 15 gives
								// 7.5 + 0.5 = 8.0, so 16; 16 gives 8.5, truncated to 8, so it
								// stays 16. Values of 14 and below are kept as typed.
								double f = diam / 2.0 + 0.5;
								diam = (int)f * 2;
							}
							// Locks and selects the first row whose level equals the diameter;
							// this relies on hasSelection having been cleared when the field
							// gained focus.
							for (int i = 0; i < entries.size(); i++) {
								Measurement entry = entries.get(i);
								if (entry.level == diam) {
									entry.locked = true;
									selectedIndex = i;
									hasSelection = true;
									break;
								}
							}
							if (hasSelection) {
								e.setBackground(defaultBackground);
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								} else {
									setupAdapter(-1);
								}
								// Brings the matched row into view 10 pixels below the top of the
								// list.
								layoutManager.scrollToPositionWithOffset(selectedIndex, 10);
							} else {
								// No row has that level, so the field is highlighted and nothing
								// is selected.
								e.setBackgroundColor(-956336524);
							}
						} catch (NumberFormatException ex) {
							if (getView() != null) {
								Snackbar.make(getView(), getString(R.string.number_format_error), Snackbar.LENGTH_LONG).show();
							}
							e.setBackgroundColor(-956336524);
						}
					}
				}
			}
		});
		diamEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				countEditText.requestFocus();
				return true;
			}
		});

		countEditText = v.findViewById(R.id.logCountEditText);
		countEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean hasFocus) {
				EditText e = (EditText)view;
				// Emptied on focus so the new count is typed from scratch.
				if (hasFocus) {
					e.setText("");
				} else {
					// Leaving the field commits the number to the selected row; without a
					// selection the typed text is left in place.
					if (hasSelection && e.getText().length() > 0) {
						try {
							entries.get(selectedIndex).count = Integer.parseInt(e.getText().toString());
							updateVolumes();
							adapter.notifyDataSetChanged();
						} catch (NumberFormatException ex) {
							if (getView() != null) {
								Snackbar.make(getView(), getString(R.string.number_format_error), Snackbar.LENGTH_LONG).show();
							}
							e.setBackgroundColor(-956336524);
						}
						e.setText("");
					}
				}
			}
		});
		countEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Emptying and focusing the diameter field triggers its focus handler, which
				// clears the selection for the next lookup.
				diamEditText.setText("");
				diamEditText.requestFocus();
				return true;
			}
		});

		ImageButton setButton = v.findViewById(R.id.setButton);
		// Commits the typed count to the selected row, then ends the selection, either directly
		// when the diameter field already has focus or by moving focus there, whose handler clears
		// it.
		setButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (hasSelection) {
					if (countEditText.getText().length() > 0) {
						try {
							entries.get(selectedIndex).count = Integer.parseInt(countEditText.getText().toString());
						} catch (NumberFormatException ex) {
							Snackbar.make(requireView(), getString(R.string.number_format_error), Snackbar.LENGTH_LONG).show();
							countEditText.setBackgroundColor(-956336524);
						}
						countEditText.setText("");
						updateVolumes();
					}
					if (diamEditText.hasFocus()) {
						diamEditText.setText("");
						clearSelection(KubFragment.this);
					} else {
						diamEditText.requestFocus();
					}
					adapter.notifyDataSetChanged();
				} else {
					Snackbar.make(requireView(), getString(R.string.set_diam), Snackbar.LENGTH_LONG).show();
				}
				hideKeyboard(KubFragment.this);
			}
		});

		ImageButton clearButton = v.findViewById(R.id.clearButton);
		// Zeroes the selected row's count and resets both fields for the next entry; without a
		// selection it only resets the fields.
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (hasSelection) {
					entries.get(selectedIndex).count = 0;
					adapter.notifyDataSetChanged();
					updateVolumes();
				}
				diamEditText.setBackground(defaultBackground);
				diamEditText.requestFocus();
				diamEditText.setText("");
				countEditText.setText("");
				hideKeyboard(KubFragment.this);
			}
		});

		collapseButton = v.findViewById(R.id.collapseButton);
		collapseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				diamEditText.setBackground(defaultBackground);
				diamEditText.requestFocus();
				diamEditText.setText("");
				countEditText.setText("");
				collapsed = !collapsed;
				if (collapsed) {
					// Remembers the first visible row of the full list so expanding can return to
					// it.
					savedScrollPosition = layoutManager.findFirstVisibleItemPosition();
					collapseButton.setImageResource(android.R.drawable.btn_star_big_off);
					// The collapsed view is a new list of the rows with a count above zero; every
					// row is unlocked and the index reset, so no selection points at a position in
					// the full list.
					entries = new ArrayList<>();
					for (Measurement entry : kubMeter.segments) {
						entry.locked = false;
						if (entry.count > 0) {
							entries.add(entry);
						}
					}
					hasSelection = false;
					selectedIndex = -1;
					setupAdapter(-1);
				} else {
					collapseButton.setImageResource(android.R.drawable.btn_star_big_on);
					clearSelection(KubFragment.this);
					// Expanding restores the record's own list, scrolls back to the remembered
					// row, then forgets it.
					entries = kubMeter.segments;
					setupAdapter(savedScrollPosition);
					savedScrollPosition = -1;
				}
			}
		});

		recyclerView = v.findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int scrollState) {
			}
		});

		group1MinEditText = v.findViewById(R.id.group1MinEditText);
		group1MinEditText.setText(String.valueOf(kubMeter.height));
		fieldIds.add(group1MinEditText.getId());
		// With this as focus listener, volumes are recomputed only when the field loses focus, not
		// on each keystroke.
		group1MinEditText.setOnFocusChangeListener(this);
		group1MinEditText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override public void afterTextChanged(Editable charSequence) {}
			// Each keystroke writes the parsed value straight to the record, and an empty field
			// stores 0. A non-numeric or overflowing value shows a message and puts the previous
			// value back, which runs this watcher again with valid text.
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				if (charSequence.length() > 0) {
					try {
						kubMeter.height = Integer.parseInt(charSequence.toString());
					} catch (NumberFormatException ex) {
						if (getView() != null) {
							Snackbar.make(getView(), getString(R.string.number_format_error), Snackbar.LENGTH_LONG).show();
						}
						group1MinEditText.setText(String.valueOf(kubMeter.height));
						group1MinEditText.setSelection(group1MinEditText.length());
					}
				} else {
					kubMeter.height = 0;
				}
			}
		});
		group1MinEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				group1MaxEditText.requestFocus();
				return true;
			}
		});

		group1MaxEditText = v.findViewById(R.id.group1MaxEditText);
		group1MaxEditText.setText(String.valueOf(kubMeter.layers));
		fieldIds.add(group1MaxEditText.getId());
		group1MaxEditText.setOnFocusChangeListener(this);
		group1MaxEditText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override public void afterTextChanged(Editable charSequence) {}
			// Same write-through as the first range field, bound to layers.
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				if (charSequence.length() > 0) {
					try {
						kubMeter.layers = Integer.parseInt(charSequence.toString());
					} catch (NumberFormatException ex) {
						if (getView() != null) {
							Snackbar.make(getView(), getString(R.string.number_format_error), Snackbar.LENGTH_LONG).show();
						}
						group1MaxEditText.setText(String.valueOf(kubMeter.layers));
						group1MaxEditText.setSelection(group1MaxEditText.length());
					}
				} else {
					kubMeter.layers = 0;
				}
			}
		});
		group1MaxEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				group2MinEditText.requestFocus();
				return true;
			}
		});

		group2MinEditText = v.findViewById(R.id.group2MinEditText);
		group2MinEditText.setText(String.valueOf(kubMeter.mode));
		fieldIds.add(group2MinEditText.getId());
		group2MinEditText.setOnFocusChangeListener(this);
		group2MinEditText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override public void afterTextChanged(Editable charSequence) {}
			// Same write-through, bound to mode.
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				if (charSequence.length() > 0) {
					try {
						kubMeter.mode = Integer.parseInt(charSequence.toString());
					} catch (NumberFormatException ex) {
						if (getView() != null) {
							Snackbar.make(getView(), getString(R.string.number_format_error), Snackbar.LENGTH_LONG).show();
						}
						group2MinEditText.setText(String.valueOf(kubMeter.mode));
						group2MinEditText.setSelection(group2MinEditText.length());
					}
				} else {
					kubMeter.mode = 0;
				}
			}
		});
		group2MinEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				group2MaxEditText.requestFocus();
				return true;
			}
		});

		group2MaxEditText = v.findViewById(R.id.group2MaxEditText);
		group2MaxEditText.setText(String.valueOf(kubMeter.unit));
		fieldIds.add(group2MaxEditText.getId());
		group2MaxEditText.setOnFocusChangeListener(this);
		group2MaxEditText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override public void afterTextChanged(Editable charSequence) {}
			// Same write-through, bound to unit.
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				if (charSequence.length() > 0) {
					try {
						kubMeter.unit = Integer.parseInt(charSequence.toString());
					} catch (NumberFormatException ex) {
						if (getView() != null) {
							Snackbar.make(getView(), getString(R.string.number_format_error), Snackbar.LENGTH_LONG).show();
						}
						group2MaxEditText.setText(String.valueOf(kubMeter.unit));
						group2MaxEditText.setSelection(group2MaxEditText.length());
					}
				} else {
					kubMeter.unit = 0;
				}
			}
		});
		group2MaxEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				hideKeyboard(KubFragment.this);
				diamEditText.requestFocus();
				return true;
			}
		});

		TextView minDiamTextView = v.findViewById(R.id.minDiamTextView);
		// The int casts drop any fraction from the stored limits.
		minDiamTextView.setText(String.valueOf((int)params.labelSize));
		TextView maxDiamTextView = v.findViewById(R.id.maxDiamTextView);
		maxDiamTextView.setText(String.valueOf((int)params.maxValue));

		group1VolumeTextView = v.findViewById(R.id.group1VolumeTextView);
		group2VolumeTextView = v.findViewById(R.id.group2VolumeTextView);
		totalVolumeTextView = v.findViewById(R.id.totalVolumeTextView);

		return v;
	}

	public static void hideKeyboard(KubFragment fragment) {
		// Uses the window token of the focused view; when nothing in the activity has focus it
		// does nothing.
		if (fragment.requireActivity().getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager)
					fragment.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(
						Objects.requireNonNull(fragment.requireActivity().getCurrentFocus()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * Clears the current selection.
	 */
	public static void clearSelection(KubFragment fragment) {
		// Unlocks rows only in the list currently shown; -1 marks that no row is selected.
		fragment.hasSelection = false;
		fragment.selectedIndex = -1;
		for (Measurement entry : fragment.entries) {
			entry.locked = false;
		}
	}

	// Recreates the adapter and scrolls to the given position if it is positive
	public final void setupAdapter(int pos) {
		// The new adapter wraps whichever list entries refers to now; volumes are recomputed so
		// the labels match the record.
		adapter = new LogAdapter(entries);
		recyclerView.setAdapter(adapter);
		if (pos > 0) {
			scrollState.setTargetPosition(pos);
			layoutManager.startSmoothScroll(scrollState);
		}
		updateVolumes();
	}

	/**
	 * One row; position and entry are set on each bind so the click handler knows which row was
	 * tapped.
	 */
	public class LogViewHolder extends RecyclerView.ViewHolder {

		public final TextView wTextView;
		public final TextView vTextView;
		public final TextView lcTextView;
		public final TextView vtTextView;
		public final LinearLayout logsLayout;
		public Measurement entry;
		public int position;

		public LogViewHolder(View view) {
			super(view);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					KubFragment outer = outer();
					// The assignment sets hasSelection to true when the tapped row was unlocked;
					// selecting then locks each row whose time equals the tapped row's and unlocks
					// the rest. Tapping a locked row unlocks it and empties both fields, while
					// selectedIndex keeps its old value.
					if (outer.hasSelection = !entry.locked) {
						outer.selectedIndex = position;
						for (Measurement entry : outer.entries) {
							entry.locked = entry.time == LogViewHolder.this.entry.time;
						}
					} else {
						entry.locked = false;
						outer.diamEditText.setText("");
						countEditText.setText("");
					}
					// The rebind lets onBindViewHolder copy the locked row's level and count into
					// the fields.
					adapter.notifyDataSetChanged();
				}
			});
			wTextView = view.findViewById(R.id.wTextView);
			vTextView = view.findViewById(R.id.vTextView);
			lcTextView = view.findViewById(R.id.lcTextView);
			vtTextView = view.findViewById(R.id.vtTextView);
			logsLayout = view.findViewById(R.id.logsLayout);
		}

		final KubFragment outer() {
			return KubFragment.this;
		}
	}

	/**
	 * Holds the list it was built with, so setupAdapter must build a new adapter whenever entries
	 * is replaced.
	 */
	public class LogAdapter extends RecyclerView.Adapter {

		public final List<Measurement> entries;

		public LogAdapter(List<Measurement> entries) {
			this.entries = entries;
		}

		@Override
		public int getItemCount() {
			return entries.size();
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.kub_list_item_logs, parent, false);
			return new LogViewHolder(view);
		}

		@SuppressLint("SetTextI18n")
		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
			LogViewHolder logHolder = (LogViewHolder)holder;
			Measurement entry = entries.get(pos);
			logHolder.position = pos;
			logHolder.entry = entry;
			logHolder.wTextView.setText(String.valueOf(entry.level));
			// The ( flag prints negative values in parentheses; three decimals are shown.
			logHolder.vTextView.setText(String.format("%(.3f", logHolder.entry.scale));
			logHolder.lcTextView.setText(String.valueOf(logHolder.entry.count));
			logHolder.vtTextView.setText(String.format("%(.3f", logHolder.entry.scaledCount()));
			Log.d("KubFragment", String.valueOf(logHolder.entry.locked));
			// Binding a locked row also updates the fragment: it reasserts the selection and index
			// and fills the diameter field, while the count field is skipped when focused so
			// typing is not overwritten.
			if (logHolder.entry.locked) {
				logHolder.logsLayout.setBackgroundColor(Color.LTGRAY);
				hasSelection = true;
				selectedIndex = logHolder.position;
				diamEditText.setText(String.valueOf(logHolder.entry.level));
				if (!countEditText.hasFocus()) {
					countEditText.setText(String.valueOf(logHolder.entry.count));
				}
			} else {
				logHolder.logsLayout.setBackgroundColor(Color.WHITE);
			}
		}
	}

	@Override
	@SuppressWarnings("unused")
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// The clear action asks for confirmation; the dialog answers through onActivityResult with
		// request code 10.
		int id = item.getItemId();
		if (id == R.id.action_clear) {
			MessageDialogFragment dialog = MessageDialogFragment.newConfirmInstance(getString(R.string.clear_counts));
			dialog.setTargetFragment(this, 10);
			dialog.show(requireActivity().getSupportFragmentManager(), "com.example.mblite.1");
			return true;
		}
		return false;
	}

	// Dialog callback
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or otherwise non-OK result is ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == 10) {
			// The YESNO extra holds the answer; on yes every row in the shown list is zeroed.
			// While collapsed that list holds the rows that had counts, so their counts in the
			// record are cleared as well.
			if ((Boolean)data.getSerializableExtra("YESNO")) {
				for (Measurement entry : entries) {
					entry.count = 0;
				}
				updateVolumes();
				adapter.notifyDataSetChanged();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the adapter on each resume and scrolls to the position onPause stored.
		setupAdapter(savedScrollPosition);
	}

	@Override
	public void onPause() {
		super.onPause();
		// save position before selection lose
		if (hasSelection && selectedIndex >= 0) {
			// One row above the selection, so after resume the selected row sits just below the
			// top; selectedIndex 5 stores 4, and selectedIndex 1 stores 0, which setupAdapter does
			// not scroll to.
			savedScrollPosition = selectedIndex - 1;
		} else {
			savedScrollPosition = layoutManager.findFirstVisibleItemPosition();
		}
	}

	/**
	 * Shared handler for the four range fields: their watchers already stored the value, so losing
	 * focus only recomputes volumes, or highlights the field when it is empty (its value is then
	 * 0).
	 */
	public void onFocusChange(View view, boolean hasFocus) {
		EditText e = (EditText)view;
		if (hasFocus) {
			e.setSelection(e.length());
		} else {
			if (e.getText().length() > 0) {
				e.setBackground(defaultBackground);
				updateVolumes();
			} else {
				e.setBackgroundColor(-956336524);
			}
		}
	}

	/**
	 * Returns false if any registered field is empty, highlighting each empty one and restoring
	 * the background of filled ones; with no view nothing is checked and true is returned.
	 */
	public boolean validateInputs() {
		boolean res = true;
		for (int id : fieldIds) {
			if (getView() != null) {
				EditText editText = getView().findViewById(id);
				if (editText.getText().length() < 1) {
					editText.setBackgroundColor(-956336524);
					res = false;
				} else {
					editText.setBackground(defaultBackground);
				}
			}
		}
		return res;
	}

	/**
	 * Adds incr to the selected row's count, clamped at zero: count 2 with incr -3 gives -1,
	 * stored as 0 with a message. Without a selection it only prompts to pick a row.
	 */
	public final void adjustCount(int incr) {
		if (hasSelection) {
			int lc = entries.get(selectedIndex).count + incr;
			if (lc < 0) {
				lc = 0;
				Snackbar.make(requireView(), getString(R.string.too_small), Snackbar.LENGTH_LONG).show();
			}
			entries.get(selectedIndex).count = lc;
			adapter.notifyDataSetChanged();
			updateVolumes();
		} else {
			Snackbar.make(requireView(), getString(R.string.click_rec), Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Counts as unsaved when the record has no stored row yet (serial 0 or below) or differs, by
	 * equals, from the repository's copy for the same uuid.
	 */
	public boolean hasUnsavedChanges() {
		if (kubMeter != null) {
			return kubMeter.serial <= 0 || !kubMeter.equals(DataRepository.getInstance(getActivity()).getKubMeter(kubMeter.uuid));
		}
		return false;
	}

	public boolean saveMeter() {
		boolean res = false;
		// Totals are computed first so the stored volumes match the current counts.
		computeTotals();
		// Below 1 means no row yet: insert it, and only for a positive row id adopt that id as
		// serial before saveKubLogs runs. SQLiteDatabase.insert returns -1 on error, which leaves
		// the result false.
		if (kubMeter.serial < 1) {
			DataRepository repository = DataRepository.getInstance(getActivity());
			ContentValues values = repository.dbHelper.kubMeterToValues(kubMeter);
			long rowId = repository.dbHelper.getWritableDatabase().insert("kub_meter", null, values);
			if (rowId > 0) {
				kubMeter.serial = rowId;
				res = repository.saveKubLogs(kubMeter);
			}
		} else if (!kubMeter.equals(DataRepository.getInstance(getActivity()).getKubMeter(kubMeter.uuid))) {
			DataRepository repository = DataRepository.getInstance(getActivity());
			// A changed stored record gets a new modifiedAt, and the && means its rows are saved
			// only when the update touched a row.
			kubMeter.modifiedAt = new Date();
			ContentValues values = repository.dbHelper.kubMeterToValues(kubMeter);
			res = repository.dbHelper.getWritableDatabase().update("kub_meter", values, "_id = ?",
					new String[] {String.valueOf(kubMeter.serial)}) > 0 && repository.saveKubLogs(kubMeter);
		} else {
			// Nothing differs from the stored copy, which counts as a successful save.
			res = true;
		}
		return res;
	}

	/**
	 * Walks the record's full row list, not the collapsed view; range bounds are inclusive and a
	 * row inside both ranges counts in both. Rows at level 16 with count 2 and level 20 with count
	 * 3, with ranges 14..18 and 18..24, return {5, 2, 3}: total, first range, second range. The
	 * volumes go to scale, valueA and valueB.
	 */
	public final int[] computeTotals() {
		int[] out = new int[] {0, 0, 0};
		double v1 = 0;
		double v2 = 0;
		double v = 0;
		for (Measurement entry : kubMeter.segments) {
			v += entry.scaledCount();
			out[0] += entry.count;
			if (entry.level >= kubMeter.height && entry.level <= kubMeter.layers) {
				v1 += entry.scaledCount();
				out[1] += entry.count;
			}
			if (entry.level >= kubMeter.mode && entry.level <= kubMeter.unit) {
				v2 += entry.scaledCount();
				out[2] += entry.count;
			}
		}
		kubMeter.scale = v1;
		kubMeter.valueA = v2;
		kubMeter.valueB = v;

		return out;
	}

	@SuppressLint("DefaultLocale")
	public final void updateVolumes() {
		// Counts in the title follow the computeTotals order: total, first range, second range.
		int[] counts = computeTotals();
		// Update textView
		group1VolumeTextView.setText(String.format("%(.3f", kubMeter.scale));
		group2VolumeTextView.setText(String.format("%(.3f", kubMeter.valueA));
		totalVolumeTextView.setText(String.format("%(.3f", kubMeter.valueB));
		// Update appBar title
		requireActivity().setTitle(getString(R.string.logs)
				+ "  " + counts[0] + "/ " + counts[1] + "/ " + counts[2]);
	}

}
