/*
 * Shows and edits one PCard taken from the fragment arguments. Every text field and the volume
 * radio group write straight into pcard as they change. Because of this, fillFields, which sets
 * those widgets, also copies the given card's values into pcard through the same listeners.
 * onStart fills the form and loads the first photo, onStop releases it, and updateTotals
 * recomputes meters, volume and log count through PhotoUtils.refreshCard. A long press on the car
 * number loads the latest stored card whose number starts with the typed text.
 */
package app.galrenix;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.quaderen.sedelnikoff.mblite.DataRepository;
import com.quaderen.sedelnikoff.mblite.MbliteDbHelper;
import com.quaderen.sedelnikoff.mblite.MessageDialogFragment;
import com.quaderen.sedelnikoff.mblite.R;

import java.util.Objects;

public class PCardFragment extends androidx.fragment.app.Fragment {

    public PCard pcard;
    public TextView shippingDateView, metersView, logsView, volumeView;
    public EditText commentEdit;
    public ImageView photoView;
    public AutoCompleteTextView ownerEdit, driverEdit, carNumEdit;
    public TextView phCountView;
    public RadioButton sumRadio, averageRadio;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retained so the same pcard, with its unsaved edits, survives activity recreation.
        setRetainInstance(true);
        // getArguments() must not be null here; the card is read from the arguments under this
        // key.
        pcard = (PCard) getArguments().getSerializable("com.quaderen.example.mblite.pcard");

    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent,
                             Bundle bundle){
        View view = inflater.inflate(R.layout.fragment_pcard,parent,false);
        photoView = (ImageView) view.findViewById(R.id.PCardImageView);
        phCountView = (TextView)view.findViewById(R.id.PhCountTextView);
        shippingDateView = (TextView)view.findViewById(R.id.ShippingDateTextView);
        ownerEdit = (AutoCompleteTextView)view.findViewById(R.id.OwnerEditText);
        // Each of the three fields gets suggestions from the repository and the focus listener
        // defined below.
        ownerEdit.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_dropdown_item_1line, DataRepository.getInstance(getActivity()).getOwners()));
        ownerEdit.setOnFocusChangeListener(new DropDownFocusListener());
        driverEdit = (AutoCompleteTextView)view.findViewById(R.id.DriverEditText);
        driverEdit.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_dropdown_item_1line, DataRepository.getInstance(getActivity()).getDrivers()));
        driverEdit.setOnFocusChangeListener(new DropDownFocusListener());
        carNumEdit = (AutoCompleteTextView)view.findViewById(R.id.CarNumEditText);
        carNumEdit.setAdapter(new ArrayAdapter<>(requireActivity(), android.R.layout.simple_dropdown_item_1line, DataRepository.getInstance(getActivity()).getCarNums()));
        carNumEdit.setOnFocusChangeListener(new DropDownFocusListener());
        carNumEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                carNumEdit.dismissDropDown();
                final DataRepository dataRepository = DataRepository.getInstance(getActivity());
                String carNum = carNumEdit.getText().toString();
                // the latest card with a matching car number fills the form
                Cursor rawCursor = dataRepository.dbHelper.getReadableDatabase()
                        .rawQuery("select _id, uuid, shipping_date, owner, driver, car_num, volume_metod, logs_count, volume, comment, created, updated from pcards where car_num like ? order by shipping_date desc",
                        new String[]{carNum + "%"});
                // The text is a LIKE prefix match, so empty text matches every card. Rows come
                // newest shipping date first and only the first one is read. An empty result
                // leaves card null and the form unchanged, and try-with-resources closes the
                // cursor.
                PCard card = null;
                try (MbliteDbHelper.PcardCursor cursor = new MbliteDbHelper.PcardCursor(rawCursor)) {
                    cursor.moveToFirst();
                    if(!cursor.isAfterLast()) card = cursor.getPcard();
                }
                if(card!=null) {
                    // The owner is copied directly; the other fields reach pcard through the text
                    // watchers when fillFields sets them.
                    pcard.owner = card.owner;
                    fillFields(card);
                }
                // Returning true consumes the long press.
                return true;
            }
        });
        metersView = (TextView)view.findViewById(R.id.MetersTextView);
        logsView = (TextView)view.findViewById(R.id.LogsTextView);
        volumeView = (TextView)view.findViewById(R.id.vTextView);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.RadioGroup);
        sumRadio = (RadioButton) view.findViewById(R.id.SumVolumeRadioButton);
        averageRadio = (RadioButton) view.findViewById(R.id.AverageVolumeRadioButton);
        commentEdit = (EditText)view.findViewById(R.id.CommentEditText);
        commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override public void onFocusChange(View v, boolean b) {
                // Moves the cursor to the end whenever the comment gains focus.
                if(b) commentEdit.setSelection(commentEdit.length());
            }
        });
        ownerEdit.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,int count,int after){}

            public void onTextChanged(CharSequence s,int start,int before,int count) {
                pcard.owner = s.toString();
            }

        });
        driverEdit.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,int count,int after){}

            public void onTextChanged(CharSequence s,int start,int before,int count) {
                pcard.driver = s.toString();
            }

        });
        carNumEdit.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,int count,int after){}

            public void onTextChanged(CharSequence s,int start,int before,int count) {
                pcard.carNum = s.toString();
            }

        });
        // Stores 1 for the sum button and 2 for the average button; any other id leaves
        // volumeMethod and the totals as they are.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.SumVolumeRadioButton){
                    pcard.volumeMethod= 1;
                    updateTotals(); // пересчитываем
                } else if(checkedId == R.id.AverageVolumeRadioButton){
                    pcard.volumeMethod= 2;
                    updateTotals(); // пересчитываем
                }
            }

        });
        commentEdit.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start,int count,int after){}

            public void onTextChanged(CharSequence s,int start,int before,int count) {
                pcard.comment = s.toString();
            }

        });
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        // Throws NullPointerException if the host activity has no support action bar.
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The form is refilled on every start, which also reloads the photo that onStop released.
        fillFields(pcard);
        // Keeps the soft keyboard hidden while the card is shown.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        requireActivity().setTitle(DataRepository.dateFormat.format(pcard.shippingDate));
    }
    @Override
    public void onStop() {
        super.onStop();
        PhotoUtils.releaseImage(photoView);
    }
    @SuppressLint("DefaultLocale")
    public final void updateTotals() {
        metersView.setText(String.valueOf(PhotoUtils.refreshCard(getActivity(), pcard)));
        volumeView.setText(String.format("%(.2f",pcard.volume));
        logsView.setText(String.valueOf(pcard.logsCount));
    }
    /**
     * Null is ignored. Setting the fields fires their text watchers, which write card's owner,
     * driver, car number and comment into pcard. setChecked fires the radio listener, which stores
     * the method and recomputes the totals.
     */
    public final void fillFields(PCard card){
        if(card == null) return;
        //Shipping date
        shippingDateView.setText(DataRepository.dateFormat.format(card.shippingDate));
        //Owner
        ownerEdit.setText(card.owner);
        //Drivers
        driverEdit.setText(card.driver);
        driverEdit.dismissDropDown();
        //Car nums
        carNumEdit.setText(card.carNum);
        carNumEdit.dismissDropDown();
        //Volume_metod
        switch (card.volumeMethod){
            case 1:
                sumRadio.setChecked(true);
                averageRadio.setChecked(false);
                break;
            case 2:
                sumRadio.setChecked(false);
                averageRadio.setChecked(true);
                break;
        }
        //Comment
        commentEdit.setText(card.comment);
        //Photo count and photo
        if(pcard.id>0) {
            final DataRepository dataRepository = DataRepository.getInstance(getActivity());
            int photoes = dataRepository.countPhotos(pcard.uuid);
            phCountView.setText(getString(R.string.all)+photoes+ getString(R.string.photo));
            ItemRecord photoRecord = dataRepository.getPhoto(pcard.uuid);
            if(photoRecord!=null){
                // The first photo record found for the card is shown as a scaled drawable; without
                // one, the view's image is released.
                BitmapDrawable bitmap = PhotoUtils.loadScaledDrawable(requireActivity(), photoRecord.title, 5);
                photoView.setImageDrawable(bitmap);
            } else PhotoUtils.releaseImage(photoView);
        }
        updateTotals();
    }
    /**
     * When a field gains focus, closes any suggestion list and puts the cursor at the end. An
     * exception inside the try, such as a failed cast to AutoCompleteTextView, shows the
     * err_convert message dialog instead.
     */
    public class DropDownFocusListener implements View.OnFocusChangeListener{
        @Override public void onFocusChange(View v, boolean b) {
            EditText editText = (EditText)v;
            if(b== true){
                try{
                    ((AutoCompleteTextView)v).dismissDropDown();
                }catch(Exception e){
                    final MessageDialogFragment messageFragment =
                            MessageDialogFragment.newMessageInstance(getString(R.string.err_convert));
                    messageFragment.show(requireActivity().getSupportFragmentManager(),
                            "com.quaderen.sample.mblite.4");
                }
                editText.setSelection(editText.length());
            }
        }
    }
}
