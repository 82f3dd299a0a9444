/*
 * Shows one photo record: its creation date, its note in an editable field, and the image. The
 * ItemRecord comes from the arguments in onCreate, and note edits are written into that object as
 * the user types. Each onStart loads a screen-sized drawable on a background AsyncTask and puts it
 * in photoView. onStop, or a load that finishes after the stop, recycles the bitmap through
 * PhotoUtils.releaseImage.
 */
package app.galrenix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.quaderen.sedelnikoff.mblite.DataRepository;
import com.quaderen.sedelnikoff.mblite.R;

//Это фрагмент, управляющий вьюшкой одной фотографии
public class PhotoFragment extends Fragment {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Shared by onCreateView, the background load in onStart and onStop, which releases its
     * bitmap.
     */
    public ImageView photoView;
    public ItemRecord photo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not created again on configuration change, so photo, with any
        // note edits, is kept rather than read again from the arguments.
        setRetainInstance(true);
        // The arguments must hold an ItemRecord under this key.
        photo = (ItemRecord) getArguments().getSerializable("com.quaderen.example.mblite.photov");
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photov, parent, false);
        TextView dateTextView = v.findViewById(R.id.DateTextView);
        dateTextView.setText(DataRepository.dateTimeFormat.format(photo.created));
        photoView = v.findViewById(R.id.PhotoImageView);
        EditText noteText = v.findViewById(R.id.PhotoCommentEditText);
        noteText.setText(photo.note);
        noteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text goes into the photo object held by this fragment on every keystroke.
                photo.note = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return v;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onStart() {
        super.onStart();
        // Keeps the soft keyboard hidden when the screen opens, even though the note field can
        // take focus.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The anonymous task keeps a reference to this fragment until it finishes, which is what
        // the StaticFieldLeak suppression covers.
        new AsyncTask<Activity, Integer, Object>() {

            BitmapDrawable drawable;

            @Override
            public Object doInBackground(Activity... activities) {
                // A scale factor of 1 targets the full display size; a null result means no stored
                // body exists for photo.title.
                drawable = PhotoUtils.loadScaledDrawable(activities[0], photo.title, 1);
                return drawable != null;
            }

            @Override
            public void onPostExecute(Object result) {
                super.onPostExecute(result);
                // The image is set only when a drawable was produced and getActivity() is still non-null at
                // completion.
                if ((boolean) result && getActivity() != null) {
                    photoView.setImageDrawable(drawable);
                }
                // A load that ends after onStop is released as onStop releases a shown image.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    PhotoUtils.releaseImage(photoView);
                }
            }

        }.execute(getActivity());
    }


    @Override
    public void onStop() {
        super.onStop();
        // Recycles the shown bitmap; the next onStart loads the image again.
        PhotoUtils.releaseImage(photoView);
    }
}
