/*
 * Saves an edited Measurement2 off the main thread, then recomputes and stores the PCard row found
 * by the meter's uuid. execute must get a Context and the Measurement2 as its first two
 * parameters. doInBackground computes all four totals, saves the meter, loads and refreshes the
 * card, and returns Boolean true, or false with a text left in errorMessage. onPreExecute locks
 * the editor fragment's UI and onPostExecute restores it, then updates the title or shows the
 * error.
 */
package app.galrenix;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.view.View;

import com.quaderen.sedelnikoff.mblite.DataRepository;
import com.quaderen.sedelnikoff.mblite.MbliteDbHelper;
import com.quaderen.sedelnikoff.mblite.MessageDialogFragment;
import com.quaderen.sedelnikoff.mblite.R;

import java.util.UUID;

import util.Preferences;

public class PCardLoadTask extends AsyncTask<Object, Integer, Object> {

    //Обработчик начала работы
    public interface ProgressCallback{

    }

    //Обработчик результата
    public interface ResultCallback{

    }

    /**
     * Set only on failure paths and read in onPostExecute, where it is appended to the error
     * title.
     */
    public String errorMessage;
    /**
     * Must be a MeterEditorFragment.SaveProgressCallback set before execute, because onPreExecute
     * casts it to reach the fragment.
     */
    public ProgressCallback progressHook;
    /**
     * Must be a MeterEditorFragment.SaveResultCallback, because onPostExecute casts it to get the
     * fragment and the closeAfterSave flag.
     */
    public ResultCallback doneHook;

    @Override
    public Object doInBackground(Object[] objects) {
        long newId;
        Context context = (Context) objects[0];
        Measurement2 editing = (Measurement2) objects[1];
        try {
            // Fills all four metric fields of the meter before it is saved; any exception here
            // returns false before anything is written.
            PhotoUtils.computeAllTotals(context, editing);
        } catch (Exception e) {
            errorMessage = e.getMessage();
            return false;
        }
        newId = DataRepository.getInstance(context).saveMeter(editing);
        // A saveMeter id of 0 or below counts as a failed save and leads to the err_upd message.
        if(newId > 0){
            DataRepository repository = DataRepository.getInstance(context);
            UUID pcardUuid = editing.uuid;
            SQLiteOpenHelper dbHelper = repository.dbHelper;
            String uuidText = pcardUuid.toString();
            Cursor cursor = dbHelper.getReadableDatabase()
                    .rawQuery("select _id, uuid, shipping_date, owner, driver, car_num, volume_metod, logs_count, volume, comment, created, updated from pcards where uuid = ?",
                    new String[]{uuidText});
            PCard pcard;
            // try-with-resources closes the wrapper even if getPcard throws.
            try (MbliteDbHelper.PcardCursor wrapper = new MbliteDbHelper.PcardCursor(cursor)) {
                // On an empty result moveToFirst finds no row and isAfterLast is true, so pcard
                // becomes null and the pcard_not_found message is used.
                wrapper.moveToFirst();
                if (!wrapper.isAfterLast()) {
                    pcard = wrapper.getPcard();
                } else {
                    pcard = null;
                }
            }
            if(pcard != null) {
                // refreshCard recomputes volume and logsCount from the stored meters, which now
                // include the one just saved, and updatePcard persists those values.
                PhotoUtils.refreshCard(context, pcard);
                DataRepository.getInstance(context).updatePcard(pcard);
                return true;
            }else {
                errorMessage = context.getString(R.string.pcard_not_found);
                return false;
            }
        }else {
            errorMessage = context.getString(R.string.err_upd);
            return false;
        }
    }

    @Override
    public void onPostExecute(Object o) {
        // Safe to unbox because every path in doInBackground returns true or false.
        boolean success = (Boolean) o;
        MeterEditorFragment.SaveResultCallback callback = (MeterEditorFragment.SaveResultCallback) doneHook;
        MeterEditorFragment fragment = callback.fragment;
        if (fragment.isAdded()) {
            // Undoes onPreExecute's lock, disabled controls and visible progress, but only when
            // fragment.isAdded() is true.
            fragment.setButtonsEnabled(true);
            fragment.setToolsEnabled(true);
            Preferences.unlockOrientation(fragment.getActivity());
            fragment.progressContainer.setVisibility(View.INVISIBLE);
            if (success) {
                fragment.updateTitle();
                if (callback.closeAfterSave) {
                    // closeAfterSave decides whether the editor closes after a successful save or
                    // stays open.
                    fragment.finishWithResult();
                }
            } else {
                MessageDialogFragment.newMessageInstance(fragment.getString(R.string.error) + errorMessage)
                        .show(fragment.requireActivity().getSupportFragmentManager(), "com.quaderen.example.mblite.1");
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        MeterEditorFragment fragment = ((MeterEditorFragment.SaveProgressCallback) progressHook).fragment;
        // Runs on the main thread before doInBackground starts.
        fragment.progressContainer.setVisibility(View.VISIBLE);
        Preferences.lockOrientation(fragment.getActivity());
        // The lock here is paired with the unlock in onPostExecute.
        fragment.setButtonsEnabled(false);
        fragment.setToolsEnabled(false);
    }
}
