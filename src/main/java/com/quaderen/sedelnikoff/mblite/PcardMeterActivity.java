/*
 * Runs the editing screen for one card and switches between four pages picked by tabs: the card
 * form, a pager of the card's photos, a pager of its meters and a single `KubFragment` page, with
 * `mode` recording which one is open. Every tab change first validates and saves the open page on
 * a background task through `saveByMode`, and opens the page for the new tab only after that save
 * succeeds, so what one page wrote is in the database before the next one loads. New photos and
 * meters come from the camera or a document picker through one shared cache file, are stored in
 * the database and appended to the lists behind the pager adapters. Confirmation dialogs answer
 * through `onResult`, which uses `dialogType` to tell deletion, exit and recognized-value
 * confirmation apart. The card, its params, `mode` and `dialogType` survive recreation through the
 * saved instance state.
 */
package com.quaderen.sedelnikoff.mblite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.material.tabs.TabLayout;

import util.IoUtils;

import widget.SnackbarActionListener;

import app.galrenix.ParamsRecord;
import app.galrenix.ItemRecord;
import app.galrenix.KubFragment;
import app.galrenix.Marker;
import app.galrenix.Measurement2;
import app.galrenix.MeterFragment;
import core.ModelInstaller;
import app.galrenix.PCard;
import app.galrenix.PCardFragment;
import app.galrenix.PhotoFragment;
import app.galrenix.PhotoPoint;
import app.galrenix.PhotoUtils;
import app.galrenix.PlateRecognizer;
import app.galrenix.SingleFragmentActivity;

import util.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import androidx.core.app.NavUtils;

public class PcardMeterActivity extends SingleFragmentActivity implements MessageDialogFragment.OnResultListener, TabLayout.OnTabSelectedListener {
    public Toolbar toolbar;
    public FloatingActionButton addFab;
    public FloatingActionButton subFab;
    public FloatingActionButton plusFab;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * Overlay made visible in each background task's onPreExecute and hidden again in its
     * onPostExecute; onCreate starts it invisible.
     */
    public View progressView;

    /**
     * The card under edit, loaded by id in onCreate or restored from saved state; the add button
     * on the card page replaces it with a newly inserted card.
     */
    public PCard pcard;
    /**
     * Open page: 0 card form, 1 photos, 2 meters, 3 the `KubFragment` page, which matches tab
     * positions 0 to 3; -1 only on a fresh start until onCreate opens the card form. It picks the
     * branch taken by saveByMode, validateCurrentPage, onBackPressed, onResult and the menu.
     */
    public int mode;
    /**
     * Adapter of whichever pager page is open, rebuilt by openPhotoPages and openMeterPages; its
     * backing list (`photos` or `meters`) must change together with a notifyDataSetChanged call so
     * page positions keep indexing that list.
     */
    public AbstractPagerAdapter pagerAdapter;
    public TabLayout.Tab kubTab;
    public TabLayout.Tab metersTab;
    /**
     * Held only for mode 3; set when the page is built, or after recreation taken back from
     * currentFragment in onCreate.
     */
    public KubFragment meterEditFragment;
    public List<Measurement2> meters;
    public List<ItemRecord> photos;
    public ParamsRecord pcardParams;
    /**
     * Filled lazily on the background thread from the repository's shared `meterCalc`, so later
     * recognitions skip setup.
     */
    public PlateRecognizer recognizer;
    /**
     * Open confirmation: 3 delete, 4 store recognized value, 5 exit without saving; kept in saved
     * state so onResult still reads it when the answer arrives after recreation.
     */
    public int dialogType;
    /**
     * First recognized text, kept between the confirmation dialog and onResult, which writes it to
     * the card.
     */
    public String recognizedValue;
    public AppBarLayout appBar;

    /**
     * onCreate reads the same extra with default -1 and treats any negative id as an error, shows
     * a message and finishes.
     */
    public static Intent createIntent(final Context context, final long pcardId) {
        final Intent intent = new Intent(context, PcardMeterActivity.class);
        intent.putExtra("com.quaderen.example.mblite.extra_pcard_id", pcardId);
        return intent;
    }

    /**
     * Отключает / включает скроллинг панели инструментов
     * в соответствии с режимом.
     *
     * @param isEnabled true - включен, иначе - отключен
     */
    public void setToolbarScrollEnabled(final boolean isEnabled) {

        // open* methods call this from onCreate only after both views are found, so the null check
        // only matters for other callers.
        if (toolbar != null && appBar != null) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();

            CoordinatorLayout.LayoutParams appBarParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();

            // Flag value 5 is SCROLL_FLAG_SCROLL (1) plus SCROLL_FLAG_ENTER_ALWAYS (4): the
            // toolbar leaves on upward scrolling and returns on any downward scroll. The
            // AppBarLayout behavior in the coordinator drives that movement, so it is installed or
            // removed together with the flags.
            if (isEnabled) {
                // scroll | enterAlways
                params.setScrollFlags(5);

                appBarParams.setBehavior(new AppBarLayout.Behavior());

            } else {
                params.setScrollFlags(0);
                appBarParams.setBehavior(null);
            }

            // Only the app bar's params are reassigned so the coordinator picks up the changed
            // behavior; the toolbar params object is changed in place.
            appBar.setLayoutParams(appBarParams);
        }
    }

    /**
     * Runs plate recognition on the stored preview of one photo off the UI thread; onPostExecute
     * turns the outcome into one of three dialogs: a confirmation of the first text, a
     * nothing-recognized message, or an error carrying the exception message.
     */
    @SuppressLint("StaticFieldLeak")
    public class RecognizeTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Kept as a field so onPostExecute can recycle it on the UI thread once recognition is
         * over.
         */
        public Bitmap bitmap;
        public String errorMessage;
        public List<String> recognizedTexts;

        public RecognizeTask() {
            recognizedTexts = null;
        }

        @Override
        public void onPreExecute() {

            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        public Boolean doInBackground(String... params) {

            // params[0] is the image key from the current photo record's `title`, passed by
            // onOptionsItemSelected.
            bitmap = PhotoUtils.loadPreview(getApplicationContext(), params[0]);
            try {
                // The first use installs the model and stores a PlateRecognizer on the repository
                // singleton; any later task, even from a new activity instance, reuses that object
                // instead of installing again.
                if (recognizer == null) {
                    DataRepository dataSource = DataRepository.getInstance(getApplicationContext());
                    if (dataSource.meterCalc == null) {
                        ModelInstaller.install(dataSource.context);
                        dataSource.meterCalc = new PlateRecognizer(dataSource.context);
                    }
                    recognizer = dataSource.meterCalc;
                }
                // An exception from installing, constructing or recognizing ends the task with
                // false and its message kept for the error dialog.
                recognizedTexts = recognizer.recognize(bitmap);

            } catch (Exception e) {
                errorMessage = e.getMessage();
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean isSuccess) {

            progressView.setVisibility(View.INVISIBLE);
            if (bitmap != null) {
                bitmap.recycle();
            }

            if (isSuccess) {

                // Only the first text is offered; for texts ["A1", "B2"] the dialog asks about
                // "A1", and a positive answer makes onResult store it as the card's carNum.
                if (recognizedTexts != null && recognizedTexts.size() > 0) {
                    recognizedValue = recognizedTexts.get(0);
                    // confirmation of saving the recognized value
                    dialogType = 4;
                    MessageDialogFragment.newConfirmInstance(
                            getString(R.string.recog_on) + recognizedValue + "?").show(getSupportFragmentManager(),
                            "com.quaderen.example.mblite.5");

                } else {
                    // A null or empty list still counts as success and gets its own message rather
                    // than the error one.
                    MessageDialogFragment.newMessageInstance(
                            getString(R.string.recog_off)).show(getSupportFragmentManager(),
                            "com.quaderen.example.mblite.5");
                }

            } else {
                MessageDialogFragment.newMessageInstance(getString(R.string.error)
                        + errorMessage).show(getSupportFragmentManager(),
                        "com.quaderen.example.mblite.5");
            }
        }
    }

    /**
     * Finishes when no parent activity is declared, otherwise hands the up navigation to
     * `NavUtils`.
     */
    public final void closeOrNavigateUp() {

        final Intent intent = getParentActivityIntent();
        if (intent == null) {
            finish();

        } else {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    /**
     * Called by onBackPressed when in-memory data differs from the stored copy; a positive answer
     * makes onResult leave without saving, a negative one leaves the screen open.
     */
    public final void confirmExit() {
        // exit confirmation
        dialogType = 5;
        MessageDialogFragment.newConfirmInstance(getString(R.string.exit_msg)).show(getSupportFragmentManager(),
                "com.quaderen.example.mblite.5");
    }

    // Асинхронное сохранение "на лету" + выход.
    @SuppressLint("StaticFieldLeak")
    public final void saveAndMaybeExit(final boolean isExit) {

        // Validation runs on the UI thread before the task starts; on a failing meter page
        // validateCurrentPage has already brought that page to the front, and nothing is saved.
        if (!validateCurrentPage()) {
            return;
        }

        // The activity handed to execute is not read; the task saves through the outer instance.
        // isExit true comes from the home button, false from the save menu item, which only stores
        // and stays.
        new AsyncTask<Activity, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(final Activity... params) {

                return saveByMode(PcardMeterActivity.this);
            }

            // Runs in the UI thread. Long save operation is finished.
            @Override
            protected void onPostExecute(final Boolean isSuccess) {

                if (progressView != null) {
                    progressView.setVisibility(View.INVISIBLE);
                }

                if (isSuccess) {
                    if (isExit) {
                        closeOrNavigateUp();
                    }
                } else {
                    // On a failed save the screen stays open whatever isExit was, so unsaved edits
                    // remain on screen.
                    MessageDialogFragment.newMessageInstance(
                            getString(R.string.vol_exec_error)).show(getSupportFragmentManager(),
                            "com.quaderen.example.mblite.5");
                }
            }

            // Runs in the UI thread
            @Override
            protected void onPreExecute() {
                progressView.setVisibility(View.VISIBLE);
            }

        }.execute(this);
    }

    // Runs in a background thread.
    public static boolean saveByMode(final PcardMeterActivity obj) {

        // Writes what the open page edits. False comes back only when a meter fragment throws or
        // the kub page refuses to save; mode -1 and other values write nothing and return true,
        // which lets a tab switch proceed.
        DataRepository dataSource;

        if (obj.mode == 0) {
            dataSource = DataRepository.getInstance(obj);
            dataSource.updatePcard(obj.pcard);

        } else if (obj.mode == 1) {
            // Only pages whose fragments the adapter currently holds are visited; getFragment
            // gives null for pages not instantiated and those are skipped. Each held photo record
            // is written back to the row whose `_id` equals its `number`.
            for (int i = 0; i < obj.pagerAdapter.getCount(); i++) {
                PhotoFragment item = (PhotoFragment) obj.pagerAdapter.getFragment(i);
                if (item != null) {
                    dataSource = DataRepository.getInstance(item.getActivity());
                    ItemRecord photo = item.photo;
                    MbliteDbHelper helper = dataSource.dbHelper;
                    ContentValues values = helper.photosvToValues(photo);
                    helper.getWritableDatabase().update("photosv", values, "_id = ?",
                            new String[]{String.valueOf(photo.number)});
                }
            }
        } else if (obj.mode == 2) {

            try {
                // One exception from any meter fragment ends the loop and returns false, so
                // refreshCard and the card update below do not run for that attempt.
                for (int i = 0; i < obj.pagerAdapter.getCount(); i++) {
                    MeterFragment item = (MeterFragment) obj.pagerAdapter.getFragment(i);
                    if (item != null) {
                        item.saveChanges();
                    }
                }

            } catch (Exception e) {
                return false;
            }

            // The card goes through refreshCard before its row is updated, the same order used
            // after a kub save and after a meter deletion.
            PhotoUtils.refreshCard(obj.getApplicationContext(), obj.pcard);
            dataSource = DataRepository.getInstance(obj);
            dataSource.updatePcard(obj.pcard);

        } else if (obj.mode == 3) {
            // With no kub fragment held nothing is written and true is returned.
            if (obj.meterEditFragment != null) {
                if (!obj.meterEditFragment.saveMeter()) {
                    return false;
                }

                PhotoUtils.refreshCard(obj.getApplicationContext(), obj.pcard);
                dataSource = DataRepository.getInstance(obj);
                dataSource.updatePcard(obj.pcard);
            }
        }
        return true;
    }

    /**
     * Asks the camera to write its picture into `tmp.jpg` in the cache directory, exposed through
     * the FileProvider authority; onActivityResult reads that same file for request codes 1 and 2,
     * and for code 6 it copies the picked image there first.
     */
    public static void launchCamera(final PcardMeterActivity activity, final int requestCode) {

        final Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final File tmp = new File(activity.getCacheDir(), "tmp.jpg");

        Uri uri = FileProvider.getUriForFile(activity,
                "com.quaderen.example.mblite.provider", tmp);
        takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(takePhoto, requestCode);
    }

    /**
     * Only meter and kub pages validate; every other mode passes. On the meter pager the first
     * held page that fails is selected and titled, e.g. index 2 of 5 meters gives title position 3
     * of 5.
     */
    public final boolean validateCurrentPage() {

        if (mode == 2) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                MeterFragment item = (MeterFragment) pagerAdapter.getFragment(i);
                if (item != null) {

                    if (!item.validateInputs()) {
                        viewPager.setCurrentItem(i);
                        updateTitle("com.quaderen.example.mblite.meter", i + 1, meters.size());
                        return false;
                    }
                }
            }
        } else if (mode == 3) {
            if (meterEditFragment != null) {

                return meterEditFragment.validateInputs();
            }
        }
        return true;
    }

    /**
     * Returns no fragment; the pages are placed later by the open* methods through showFragment
     * and the pagers.
     */
    @Override
    public Fragment createFragment() {

        return null;
    }

    /**
     * Выбрать страницу метра по его id, иначе - первую страницу.
     *
     * @param serial id метра
     */
    public final void selectMeter(final long serial) {

        // Linear search by serial. openMeterPages and deletion pass 0L, which lands on a meter
        // whose serial is 0 if one exists, else on the first page. With an empty list page 0 is
        // set and updateTitle gets count 0, so the title becomes `not_meter`.
        for (int i = 0; i < meters.size(); i++) {
            if (meters.get(i).serial == serial) {
                viewPager.setCurrentItem(i);
                updateTitle("com.quaderen.example.mblite.meter", i + 1, meters.size());
                return;
            }
        }

        viewPager.setCurrentItem(0);
        updateTitle("com.quaderen.example.mblite.meter", 1, meters.size());
    }

    /**
     * Выбрать страницу фото по его id, иначе - первую страницу.
     *
     * @param id id фото
     */
    public final void selectPhoto(final long id) {

        // Same search by photo row id; after an insert onActivityResult passes the new row id so
        // the fresh photo is shown, and an empty list gives the `not_photo` title.
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).number == id) {
                viewPager.setCurrentItem(i);
                updateTitle("com.quaderen.example.mblite.photo", i + 1, photos.size());
                return;
            }
        }

        viewPager.setCurrentItem(0);
        updateTitle("com.quaderen.example.mblite.photo", 1, photos.size());
    }

    /**
     * true serves the kub page: minus and plus shown, add hidden; false shows only the add button.
     */
    public final void setFabVisibility(final boolean flag) {

        if (flag) {
            addFab.hide();
            subFab.show();
            plusFab.show();
        } else {
            addFab.show();
            subFab.hide();
            plusFab.hide();
        }
    }

    /**
     * Loads the card's meters from the repository, builds a fresh adapter over `meters` and ends
     * on the first page or the one with serial 0.
     */
    public final void openMeterPages() {
        setFabVisibility(false);

        // Pager pages allow toolbar scrolling only when the layout mode preference is "L".
        setToolbarScrollEnabled(Preferences.getLayoutMode(this).equals("L"));
        viewPager = clearFragmentAndGetPager();

        DataRepository dataSource = DataRepository.getInstance(this);
        meters = dataSource.getMetersByPcard(pcard.uuid);
        pagerAdapter = new AbstractPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return meters.size();
            }

            @Override
            public Fragment getItem(final int position) {
                // Each page gets its meter and the card as arguments; the fragment is built anew
                // whenever the adapter asks.
                final Measurement2 measurement = meters.get(position);
                Bundle args = new Bundle();
                args.putSerializable("com.quaderen.example.mblite.meter", measurement);
                args.putSerializable("com.quaderen.example.mblite.pcard", pcard);
                Fragment fragment = new MeterFragment();
                fragment.setArguments(args);
                return fragment;
            }

            // Returning POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, so
            // after a removal or an append the pages again match `meters` by position.
            @Override
            public int getItemPosition(final Object object) {
                // POSITION_NONE
                return -2;
            }
        };

        viewPager.setAdapter(pagerAdapter);
        // Each page change updates the "position of count" title.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageSelected(final int index) {
                updateTitle("com.quaderen.example.mblite.meter", index + 1, meters.size());
            }

            public void onPageScrolled(final int arg0, final float arg1, int arg2) {

            }

            public void onPageScrollStateChanged(final int arg0) {

            }
        });

        // The mode switches only once the adapter is in place, because saveByMode and
        // validateCurrentPage cast the adapter's fragments by mode.
        mode = 2;
        selectMeter(0L);
    }

    public final void openKubPages() {
        setFabVisibility(true);

        setToolbarScrollEnabled(Preferences.getLayoutMode(this).equals("L"));

        // A new page is built unless a KubFragment is already showing and held; after recreation
        // in mode 3 onCreate takes back the shown fragment, so it is kept with its state.
        if (!(currentFragment() instanceof KubFragment) || meterEditFragment == null) {
            KubFragment fragment = new KubFragment();
            Bundle args = new Bundle();
            args.putSerializable("com.quaderen.example.mblite.param", pcard.uuid);
            fragment.setArguments(args);
            meterEditFragment = fragment;
            mode = 3;

            // The pager's adapter is cleared before the kub fragment is shown in its place.
            if (viewPager != null) {
                viewPager.setAdapter(null);
                viewPager = null;
            }

            showFragment(meterEditFragment);
        }
    }

    public final void openPcardEdit() {
        setFabVisibility(false);
        // The card form always allows toolbar scrolling, unlike the other pages, which follow the
        // layout mode.
        setToolbarScrollEnabled(true);

        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager = null;
        }

        mode = 0;
        // The form receives the card as its argument; saveByMode in mode 0 stores the `pcard`
        // field.
        Fragment fragment = new PCardFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.quaderen.example.mblite.pcard", pcard);
        fragment.setArguments(args);
        showFragment(fragment);
    }

    public final void openPhotoPages() {
        setFabVisibility(false);

        setToolbarScrollEnabled(Preferences.getLayoutMode(this).equals("L"));
        viewPager = clearFragmentAndGetPager();

        DataRepository dataSource = DataRepository.getInstance(this);
        ArrayList<ItemRecord> list = new ArrayList<>();
        // The cursor is closed by the try block. With no rows moveToFirst fails and isAfterLast is
        // already true, so the list stays empty and the title becomes `not_photo`.
        try (MbliteDbHelper.PhotosvCursor cursor = dataSource.dbHelper.queryPhotosv(pcard.uuid.toString())) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(cursor.getPhotosv());
                cursor.moveToNext();
            }
        }
        // The list is replaced before the adapter reads it through getCount and getItem.
        photos = list;
        pagerAdapter = new AbstractPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public Fragment getItem(final int position) {
                final ItemRecord photo = photos.get(position);
                Bundle args = new Bundle();
                args.putSerializable("com.quaderen.example.mblite.photov", photo);
                Fragment fragment = new PhotoFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getItemPosition(final Object object) {
                // POSITION_NONE
                return -2;
            }
        };

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageSelected(final int index) {
                updateTitle("com.quaderen.example.mblite.photo", index + 1, photos.size());
            }

            public void onPageScrolled(final int arg0, final float arg1, int arg2) {

            }

            public void onPageScrollStateChanged(final int arg0) {

            }
        });


        // Photo mode is set before selection, matching the order in openMeterPages.
        mode = 1;
        selectPhoto(0L);
    }

    /**
     * Builds label, position, `from` text and count; position 2 and count 5 give the `num_photo`
     * text, "2", the `from` text and "5". A count of 0 shows the empty text, and any other id
     * leaves the title unchanged.
     */
    public final void updateTitle(final String id, final long pagePosition, final long count) {

        if (id.equals("com.quaderen.example.mblite.photo")) {
            if (count == 0) {
                setTitle(getString(R.string.not_photo));
            } else {
                setTitle(getString(R.string.num_photo) + pagePosition + getString(R.string.from) + count);
            }
        } else if (id.equals("com.quaderen.example.mblite.meter")) {
            if (count == 0) {
                setTitle(getString(R.string.not_meter));
            } else {
                setTitle(getString(R.string.num_neter) + pagePosition + getString(R.string.from) + count);
            }
        }
    }

    @Override
    public int getLayoutResId() {

        return R.layout.activity_pcard_meter;
    }

    /**
     * Обработка результата диалога.
     *
     * @param result true - положительный
     */
    @Override
    public void onResult(final boolean result) {

        // A negative answer does nothing for any dialog type.
        if (result) {
            if (dialogType == 4) {
                // save the recognized value
                pcard.carNum = recognizedValue;
                DataRepository db = DataRepository.getInstance(this);
                db.updatePcard(pcard);

            } else if (dialogType == 3) {
                // delete the current item
                if (mode == 0) {
                    // A card with id 0 or less has no row to delete; the screen is left in either
                    // case.
                    if (pcard.id > 0) {
                        DataRepository dataSource = DataRepository.getInstance(this);
                        dataSource.deletePcard(pcard);
                    }
                    closeOrNavigateUp();
                } else {
                    DataRepository dataSource;
                    // The pager's current position indexes `photos` because the adapter is built
                    // on that list. The row goes first, then the list entry, then the adapter
                    // rebuilds its pages and selectPhoto falls back to the first page with the new
                    // count.
                    if (mode == 1 && photos.size() > 0) {
                        final int pos = viewPager.getCurrentItem();
                        dataSource = DataRepository.getInstance(this);
                        SQLiteOpenHelper helper = dataSource.dbHelper;
                        helper.getWritableDatabase().delete("photosv", "_id = ?",
                                new String[]{String.valueOf(photos.get(pos).number)});
                        photos.remove(pos);
                        pagerAdapter.notifyDataSetChanged();
                        selectPhoto(0L);

                    } else if (mode == 2 && meters.size() > 0) {
                        // As for photos, but the card also goes through refreshCard and its row is
                        // updated after the meter row is gone.
                        final int pos = viewPager.getCurrentItem();
                        dataSource = DataRepository.getInstance(this);
                        SQLiteOpenHelper helper = dataSource.dbHelper;
                        helper.getWritableDatabase().delete("meters", "_id = ?",
                                new String[]{String.valueOf(meters.get(pos).serial)});
                        meters.remove(pos);
                        pagerAdapter.notifyDataSetChanged();
                        selectMeter(0L);
                        // The card's totals follow the deleted meter.
                        PhotoUtils.refreshCard(this, pcard);
                        dataSource.updatePcard(pcard);

                    }
                }
            } else if (dialogType == 5) {
                // exit without saving
                closeOrNavigateUp();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onTabSelected(final TabLayout.Tab tab) {

        // Validation can only fail in modes 2 and 3, which is why only those tabs are selected
        // back; without removing the listener that select() would re-enter this method and start a
        // save.
        if (!validateCurrentPage()) {
            // The activity stays out of the tab listeners only while `select()` runs on the tab of
            // the current mode. addOnTabSelectedListener does not add it twice.
            tabLayout.removeOnTabSelectedListener(this);

            if (mode == 2) {
                metersTab.select();
            } else if (mode == 3) {
                kubTab.select();
            }

            tabLayout.addOnTabSelectedListener(this);

            return;
        }

        // The save runs off the UI thread; the page for the new tab opens only in onPostExecute,
        // after success.
        new AsyncTask<TabLayout.Tab, Void, Boolean>() {

            private TabLayout.Tab selectedTab;

            @SuppressLint("WrongThread")
            @Override
            protected Boolean doInBackground(final TabLayout.Tab... params) {

                // The tab is kept for onPostExecute, where its position picks the page: 0 card, 1
                // photos, 2 meters, 3 kub.
                selectedTab = params[0];
                return saveByMode(PcardMeterActivity.this);
            }

            // Runs in the UI thread. Long save operation is finished.
            @Override
            protected void onPostExecute(final Boolean isSuccess) {

                progressView.setVisibility(View.INVISIBLE);

                if (isSuccess) {
                    switch (selectedTab.getPosition()) {
                        case 0:
                            openPcardEdit();
                            break;
                        case 1:
                            openPhotoPages();
                            break;
                        case 2:
                            openMeterPages();
                            break;
                        case 3:
                            openKubPages();
                        default:
                            break;
                    }
                    // Rebuilding the menu lets onCreateOptionsMenu add or remove the per-mode
                    // items for the new page.
                    invalidateOptionsMenu();
                } else {
                    MessageDialogFragment.newMessageInstance(
                            getString(R.string.vol_exec_error)).show(getSupportFragmentManager(),
                            "com.quaderen.example.mblite.5");

                    // On failure the tab of the current mode gets `select()` again, with the activity
                    // out of the tab listeners during the call.
                    tabLayout.removeOnTabSelectedListener(PcardMeterActivity.this);

                    if (mode == 2) {
                        metersTab.select();
                    } else if (mode == 3) {
                        kubTab.select();
                    }

                    tabLayout.addOnTabSelectedListener(PcardMeterActivity.this);
                }
            }

            // Runs in the UI thread
            @Override
            protected void onPreExecute() {
                progressView.setVisibility(View.VISIBLE);
            }

        }.execute(tab);
    }

    @Override
    public void onTabUnselected(final TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(final TabLayout.Tab tab) {

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result changes nothing and leaves the cache file as it is.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // 1 - photo for the card, 2 - camera shot for a meter, 6 - picked image for a meter
        if (requestCode == 1
                || requestCode == 2
                || requestCode == 6) {

            // The picker returns a content URI; its bytes are copied into `tmp.jpg` so all three
            // request codes go on from the same file. A copy error ends handling with
            // `err_create_file`.
            if (requestCode == 6) {
                final Uri uri = data.getData();
                if (uri != null) {
                    final File tmp = new File(getCacheDir(), "tmp.jpg");
                    try (final InputStream in = PcardMeterActivity.this.getContentResolver()
                            .openInputStream(uri);
                         final FileOutputStream os = new FileOutputStream(tmp)) {

                        IoUtils.copy(in, os);

                    } catch (final Exception e) {
                        MessageDialogFragment.newMessageInstance(getString(R.string.err_create_file)).show(getSupportFragmentManager(),
                                "com.quaderen.example.mblite.5");
                        return;
                    }
                }
            }

            // The image is compressed and stored under a random UUID key; a non-positive insert
            // result sets photoId back to null, which ends in the `no_bitmap` message.
            final File tmp = new File(getCacheDir(), "tmp.jpg");
            String photoId = null;
            if (tmp.exists() && tmp.isFile()) {
                final DataRepository dataSource = DataRepository.getInstance(this);
                final byte[] image = PhotoUtils.compressPhoto(this, tmp);
                photoId = UUID.randomUUID().toString();
                if (dataSource.dbHelper.insertPhoto(photoId, image) <= 0L) {
                    photoId = null;
                }
            }

            if (photoId != null) {
                if (requestCode == 1) {
                    // The photo record links to the card by uuid and to the stored image by its
                    // key in `title`; the row id becomes `number`, which selectPhoto then finds.
                    ItemRecord item = new ItemRecord();
                    item.uuid = pcard.uuid;
                    item.created = new Date();
                    item.title = photoId;
                    MbliteDbHelper helper = DataRepository.getInstance(this).dbHelper;
                    ContentValues values = helper.photosvToValues(item);
                    item.number = helper.getWritableDatabase().insert("photosv", null, values);
                    photos.add(item);
                    pagerAdapter.notifyDataSetChanged();
                    selectPhoto(item.number);

                } else if (requestCode == 2 || requestCode == 6) {

                    // The new meter is named by the image key and starts with the fixed geometry
                    // and style values below; its markers and annotations are written as child
                    // rows after the meter row.
                    Measurement2 item = new Measurement2();
                    item.name = photoId;
                    item.uuid = pcard.uuid;
                    item.created = new Date();
                    item.rotation = -1.0F;
                    item.strokeColor = 255;
                    item.strokeWidth = 50;
                    item.originX = 0.0F;
                    item.originY = 0.0F;
                    item.startX = -1.0F;
                    item.startY = -1.0F;
                    item.endX = -1.0F;
                    item.endY = -1.0F;
                    item.visible = false;
                    item.locked = false;
                    item.startDate = new Date();

                    DataRepository dataSource = DataRepository.getInstance(this);
                    // The counter is read and incremented now but written only in the block below,
                    // e.g. stored 7 becomes 8.
                    final long counter = dataSource.prefs.getLong("com.quaderen.example.mblite.counter", 0L) + 1L;
                    item.startDate = new Date();
                    MbliteDbHelper helper = dataSource.dbHelper;
                    ContentValues values = helper.meterToValues(item);
                    long newId = helper.getWritableDatabase().insert("meters", null, values);
                    // The labeled block lets a failed child insert set newId to -1 and skip the
                    // counter write; with no failure the counter is written, even when the meter
                    // insert itself returned 0 or less.
                    saveChildren:
                    {
                        if (newId > 0) {
                            for (Marker marker : item.markers) {
                                if (dataSource.dbHelper.insertEllipseLog(marker) < 1L) {
                                    newId = -1L;
                                    break saveChildren;
                                }
                            }
                            for (PhotoPoint point : item.annotations) {
                                if (dataSource.dbHelper.insertPileBorder(point) < 1L) {
                                    newId = -1L;
                                    break saveChildren;
                                }
                            }
                        }
                        SharedPreferences.Editor editor = dataSource.prefs.edit();
                        editor.putLong("com.quaderen.example.mblite.counter", counter);
                        editor.apply();
                    }

                    // The params are copied onto the in-memory meter after the row was written, so
                    // the ContentValues built above do not hold them. An insert result of -99 is
                    // shown as `limit_meter_id`, other failures as `err_upd`.
                    if (newId > 0) {
                        item.serial = newId;

                        item.mode = pcardParams.volumeType;
                        item.pointCount = pcardParams.maxWidth;
                        item.scale = pcardParams.maxHeight;
                        item.tolerance = pcardParams.ratio;
                        item.locked = pcardParams.useMetric;
                        item.flags = pcardParams.offset;
                        meters.add(item);
                        pagerAdapter.notifyDataSetChanged();
                        selectMeter(item.serial);

                    } else if (newId == -99L) {
                        MessageDialogFragment.newMessageInstance(
                                getString(R.string.limit_meter_id)).show(getSupportFragmentManager(),
                                "com.quaderen.example.mblite.5");
                    } else {
                        MessageDialogFragment.newMessageInstance(
                                getString(R.string.err_upd)).show(getSupportFragmentManager(),
                                "com.quaderen.example.mblite.5");
                    }
                }
            } else {
                MessageDialogFragment.newMessageInstance(
                        getString(R.string.no_bitmap)).show(getSupportFragmentManager(),
                        "com.quaderen.example.mblite.5");
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Each branch compares the open page's in-memory data with a fresh database read; the
        // first difference opens the exit confirmation, otherwise the screen closes with nothing
        // saved.
        DataRepository dataSource;
        if (mode == 0) {
            dataSource = DataRepository.getInstance(this);
            PCard original = dataSource.getPcard(pcard.id);
            // The card is compared with its stored copy read by id.
            if (!pcard.equals(original)) {
                confirmExit();
                return;
            }
        }

        if (mode == 1) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                PhotoFragment item = (PhotoFragment) pagerAdapter.getFragment(i);
                if (item != null) {
                    final ItemRecord container = item.photo;
                    dataSource = DataRepository.getInstance(item.getActivity());
                    final long photoId = item.photo.number;
                    // The photo row is read again by `_id`; when no row is found the comparison
                    // value is null.
                    Cursor cursor = dataSource.dbHelper.getReadableDatabase()
                            .rawQuery("select _id, uuid_pcards, photovdate, photovfilename, photovcomment from photosv where _id = ?",
                                    new String[]{String.valueOf(photoId)});
                    ItemRecord original;
                    try (MbliteDbHelper.PhotosvCursor wrapper = new MbliteDbHelper.PhotosvCursor(cursor)) {
                        wrapper.moveToFirst();
                        original = !wrapper.isAfterLast() ? wrapper.getPhotosv() : null;
                    }
                    if (!container.equals(original)) {
                        confirmExit();
                        return;
                    }
                }
            }
        }

        if (mode == 2) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                MeterFragment item = (MeterFragment) pagerAdapter.getFragment(i);
                if (item != null) {
                    dataSource = DataRepository.getInstance(item.getActivity());
                    final Measurement2 original = dataSource.getMeter(item.meter.serial);
                    if (!item.meter.equals(original)) {
                        confirmExit();
                        return;
                    }
                }
            }
        }

        // The kub page reports its own unsaved state instead of being compared with the database
        // here.
        if (mode == 3 && meterEditFragment != null && meterEditFragment.hasUnsavedChanges()) {
            confirmExit();
            return;
        }

        closeOrNavigateUp();
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restored state wins over the intent: card, mode, params and dialog type come back as
        // written in onSaveInstanceState. In mode 3 the shown fragment becomes meterEditFragment
        // so openKubPages keeps it.
        if (savedInstanceState != null) {
            pcard = (PCard) savedInstanceState.getSerializable("com.quaderen.example.mblite.pcard");
            mode = savedInstanceState.getInt("com.quaderen.example.mblite.ftag");
            pcardParams = (ParamsRecord) savedInstanceState.getSerializable("com.quaderen.example.mblite.params");
            dialogType = savedInstanceState.getInt("com.quaderen.example.mblite.dialog");
            if (mode == 3) {
                meterEditFragment = (KubFragment) currentFragment();
            }
        } else {
            // On a fresh start the card is loaded by the extra; a missing id shows the error and
            // finishes before any view is bound.
            long id = getIntent().getLongExtra("com.quaderen.example.mblite.extra_pcard_id", -1);
            if (id >= 0) {
                DataRepository dataSource = DataRepository.getInstance(this);
                pcard = dataSource.getPcard(id);
            } else {
                MessageDialogFragment.newMessageInstance(
                        "Context error").show(getSupportFragmentManager(), "com.quaderen.example.mblite.5");
                finish();
                return;
            }
            // Mode -1 sends the switch below to its default branch, which opens the card form.
            mode = -1;
            pcardParams = DataRepository.getInstance(this).params;
        }

        final CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_content);
        progressView = findViewById(R.id.progressContainerPM);
        progressView.setVisibility(View.INVISIBLE);
        toolbar = (Toolbar) findViewById(R.id.tool);
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        setSupportActionBar(toolbar);

        // The minus and plus buttons act only on the kub page, changing its count by one step
        // each.
        subFab = (FloatingActionButton) findViewById(R.id.subFab);
        subFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mode == 3 && meterEditFragment != null) {
                    meterEditFragment.adjustCount(-1);
                }
            }
        });

        plusFab = (FloatingActionButton) findViewById(R.id.fabPlus);
        plusFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mode == 3 && meterEditFragment != null) {
                    meterEditFragment.adjustCount(1);
                }
            }
        });

        addFab = (FloatingActionButton) findViewById(R.id.fabAdd);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                DataRepository dataSource;
                switch (mode) {
                    case 0:
                        // A new card built from `pcardParams` replaces the current one. A result
                        // of -99 is shown as `max_pcards_count`. The edited card is stored first,
                        // as a tab switch stores it.
                        DataRepository.getInstance(getApplicationContext()).updatePcard(pcard);
                        pcard = new PCard(pcardParams);
                        dataSource = DataRepository.getInstance(getApplicationContext());

                        long newId = dataSource.insertPcard(pcard);
                        if (newId > 0) {
                            pcard.id = newId;
                            openPcardEdit();

                        } else if (newId == -99L) {
                            MessageDialogFragment.newMessageInstance(getString(R.string.max_pcards_count)).show(getSupportFragmentManager(),
                                    "com.quaderen.example.mblite.5");
                        } else {
                            MessageDialogFragment.newMessageInstance(
                                    getString(R.string.err_upd)).show(getSupportFragmentManager(),
                                    "com.quaderen.example.mblite.5");
                        }
                        break;

                    // New photos are allowed only below the params' limit; with a limit of 5 and 5
                    // photos stored, `max_photo_count` is shown and the camera does not start.
                    case 1:
                        dataSource = DataRepository.getInstance(getApplication());
                        if (dataSource.countPhotos(pcard.uuid) < pcardParams.defaultCount) {
                            launchCamera(PcardMeterActivity.this, 1);
                        } else {
                            MessageDialogFragment.newMessageInstance(getString(R.string.max_photo_count)).show(getSupportFragmentManager(),
                                    "com.quaderen.example.mblite.5");
                        }
                        break;
                    // The meter page takes a camera shot under request code 2.
                    case 2:
                        launchCamera(PcardMeterActivity.this, 2);

                    default:
                        break;
                }
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        TabLayout.Tab pcardTab = tabLayout.newTab();
        pcardTab.setText(getString(R.string.pcard_edit));
        TabLayout.Tab photoTab = tabLayout.newTab();
        photoTab.setText(getString(R.string.photo_edit));
        TabLayout.Tab metersTab = tabLayout.newTab();
        metersTab.setText(getString(R.string.meter_edit));
        this.metersTab = metersTab;
        TabLayout.Tab kubTab = tabLayout.newTab();
        kubTab.setText(getString(R.string.kub_edit_short));
        this.kubTab = kubTab;

        // addTab selects the added tab when its second argument is true; the layout is empty when
        // the card tab is added, so it is selected, and the photo tab sees a count of 1 and is
        // not.
        tabLayout.addTab(pcardTab, tabLayout.getTabCount() == 0);
        tabLayout.addTab(photoTab, tabLayout.getTabCount() == 0);
        tabLayout.addTab(metersTab);
        tabLayout.addTab(kubTab);

        // Each case opens the page for the restored mode. The activity is added to the tab listeners
        // only after this.
        switch (mode) {
            case 0:
                pcardTab.select();
                break;
            case 1:
                photoTab.select();
                openPhotoPages();
                break;
            case 2:
                metersTab.select();
                openMeterPages();
                break;
            case 3:
                kubTab.select();
                openKubPages();
                break;
            default:
                openPcardEdit();
                pcardTab.select();
                break;
        }

        tabLayout.addOnTabSelectedListener(this);

        // Trial mode holds when no device id is stored or it differs from deviceHash; the message
        // appears only when the params are also dirty.
        boolean openTrial = !(pcardParams.deviceId != null
                && pcardParams.deviceId.equals(pcardParams.deviceHash(getApplicationContext())));

        if (openTrial && (pcardParams.dirty)) {
            // Duration 0 is Snackbar.LENGTH_LONG.
            Snackbar ds = Snackbar.make(coordinatorLayout, coordinatorLayout.getResources()
                    .getText(R.string.limit_trial), 0);
            View.OnClickListener openPage = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Uri uri = Uri.parse("https://app.example/page").buildUpon().build();
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    PcardMeterActivity.this.startActivity(intent);
                }
            };

            final CharSequence text = ds.getContext().getText(R.string.go);
            // The action view inside the content layout is set by hand: a non-empty `go` label
            // shows it with a click that opens the external page, an empty label hides it.
            SnackbarContentLayout contentLayout = (SnackbarContentLayout) ((ViewGroup) ds.getView()).getChildAt(0);
            TextView actionView = contentLayout.getActionView();
            if (!TextUtils.isEmpty(text)) {
                actionView.setVisibility(View.VISIBLE);
                actionView.setText(text);
                actionView.setOnClickListener(new SnackbarActionListener(ds, openPage));
            } else {
                actionView.setVisibility(View.GONE);
                actionView.setOnClickListener(null);
            }
            // The trial message may wrap onto several lines instead of being cut to one.
            TextView tv = (TextView) ds.getView().findViewById(R.id.snackbar_text);
            tv.setSingleLine(false);
            ds.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.menu_pcard_meter, menu);
        // Items are added per mode; their ids are the two constants checked in
        // onOptionsItemSelected, and the kub page loses the delete item.
        if (mode == 1) {
            menu.add(Menu.NONE, MENU_RECOGNIZE_ID, 105,
                    getString(R.string.recognize)).setIcon(R.drawable.ic_recognize).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else if (mode == 2) {
            menu.add(Menu.NONE, MENU_LOAD_ALL_ID, 125,
                    getString(R.string.create_meter_from_photo)).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else if (mode == 3) {
            final MenuItem item = menu.findItem(R.id.action_delete);
            menu.removeItem(item.getItemId());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int eventId = item.getItemId();
        // Up saves first and leaves only after a successful save; a validation or save failure
        // keeps the screen open.
        if (eventId == android.R.id.home) {
            saveAndMaybeExit(true);
            return true;

        } else if (eventId == MENU_RECOGNIZE_ID) {
            // Recognition runs on the current page's image key and only on the photo page with at
            // least one photo.
            if (mode == 1 && photos.size() > 0) {
                int pos = viewPager.getCurrentItem();
                new RecognizeTask().execute(photos.get(pos).title);
            }
            return true;

        } else if (eventId == MENU_LOAD_ALL_ID) {
            try {
                // Asks for one openable image; the result returns as request code 6 and goes down
                // the meter path in onActivityResult. Failure to start, e.g. when no app handles
                // the intent, is shown as a message.
                final android.content.Intent intent = new android.content.Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, 6);

            } catch (final Exception e) {
                MessageDialogFragment.newMessageInstance(
                        getString(R.string.document_runtime_error)).show(getSupportFragmentManager(), "com.quaderen.example.mblite.5");
            }
            return true;

        } else if (eventId == R.id.action_delete) {
            // delete confirmation
            dialogType = 3;
            // onResult carries out the deletion for modes 0, 1 and 2; the kub page has no delete
            // item.
            MessageDialogFragment.newConfirmInstance(getString(R.string.del_request)).show(getSupportFragmentManager(),
                    "com.quaderen.example.mblite.5");
            return true;

        } else if (eventId == R.id.action_help) {
            // The help page is picked by the mode as text, e.g. "2" on the meter page.
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("help_id", String.valueOf(mode));
            startActivity(intent);
            return true;

        } else if (eventId == R.id.action_save_all) {
            saveAndMaybeExit(false);
            return true;

        } else {

            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {

        // The keys match those read in onCreate; lists and adapters are not saved and are rebuilt
        // by the open* methods.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("com.quaderen.example.mblite.pcard", pcard);
        savedInstanceState.putInt("com.quaderen.example.mblite.ftag", mode);
        savedInstanceState.putSerializable("com.quaderen.example.mblite.params", pcardParams);
        savedInstanceState.putInt("com.quaderen.example.mblite.dialog", dialogType);
    }

    /**
     * Ids of the menu items added at runtime in onCreateOptionsMenu.
     */
    private static final int MENU_RECOGNIZE_ID = 99;
    private static final int MENU_LOAD_ALL_ID = 130;

    /**
     * Keeps a position map of the fragments it has instantiated so the activity can reach live
     * pages; subclasses supply getCount and getItem from a list.
     */
    public abstract static class AbstractPagerAdapter extends FragmentStatePagerAdapter {

        public final SparseArray<Fragment> fragments = new SparseArray<>();

        public AbstractPagerAdapter(final FragmentManager fm) {

            // 1 - only the current fragment is resumed
            super(fm, 1);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Recorded after the base class returns, so getFragment sees both restored and newly
            // created pages.
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Removed before the base class destroys the page, so getFragment returns null for it
            // and the save and validate loops skip it.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getFragment(final int index) {
            return fragments.get(index);
        }
    }
}
