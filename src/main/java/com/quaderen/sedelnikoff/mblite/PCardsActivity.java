/*
 * Hosts PCardsFragment under a toolbar, navigation drawer, floating button and progress overlay,
 * and runs the imports that fill the app's SQLite database. On a launch where the pcards table is
 * empty, it seeds the kubaturnick data from the bundled KUB.xls asset if that table is also empty,
 * then starts CopyPhotosTask. The drawer's folder import is answered in onActivityResult:
 * FileCopyTask stages the folder's .jpg and .db files in the cache directory and, on success,
 * starts DatabaseMergeTask, which stores the staged photos and merges each staged database into
 * the main one. The spreadsheet import copies the picked file to tmp.xls in the cache and hands it
 * to KubImportTask. The cache directory is the staging area shared by these steps, and each task
 * disables the floating button and shows the progress container while it runs.
 */
package com.quaderen.sedelnikoff.mblite;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import app.galrenix.DbFileFilter;
import app.galrenix.ExtensionFileFilter;
import app.galrenix.PhotoUtils;
import app.galrenix.SingleFragmentActivity;

import util.IoUtils;
import util.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements the drawer's item listener and PCardsFragment's action-mode callback; the inner
 * AsyncTask classes are non-static so they can use the activity's views, cache directory and
 * fragment manager directly.
 */
@SuppressWarnings("ConstantConditions")
public class PCardsActivity extends SingleFragmentActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        PCardsFragment.ActionModeListener {

    /**
     * These view references are public and set in onCreate; the tasks and setAppBarScrollable read
     * them, so they are null until onCreate has run.
     */
    public Toolbar toolbar;
    public AppBarLayout appBarLayout;
    public View progressContainer;
    public DrawerLayout drawerLayout;
    public FloatingActionButton fab;
    public ActionBarDrawerToggle drawerToggle;
    public CoordinatorLayout coordinatorLayout;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_pcards;
    }

    @Override
    public Fragment createFragment() {
        return new PCardsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.appbarlayout);
        setSupportActionBar(toolbar);
        progressContainer = findViewById(R.id.progressContainer);
        // INVISIBLE rather than GONE keeps the container's place in the layout; each task shows it
        // in onPreExecute and hides it again in onPostExecute.
        progressContainer.setVisibility(View.INVISIBLE);
        coordinatorLayout = findViewById(R.id.CoordinatorLayout);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        // register the toggle as a drawer listener
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState makes the toolbar indicator match the drawer's current open or closed state.
        drawerToggle.syncState();

        fab = findViewById(R.id.fab);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        int count;
        // Seeding depends on the card count; count(*) yields one row, and the isAfterLast guard
        // falls back to 0 if the cursor has none.
        try (Cursor cursor = DataRepository.getInstance(this).dbHelper
                .getReadableDatabase().rawQuery("select count(*) from pcards", null)) {
            cursor.moveToFirst();
            count = cursor.isAfterLast() ? 0 : cursor.getInt(0);
        }
        // First-launch path, e.g. a fresh install with 0 cards shows the begin_init message,
        // imports KUB only if kubaturnick also has 0 rows, and starts CopyPhotosTask in either
        // case.
        if (count < 1) {
            MessageDialogFragment.newMessageInstance(getString(R.string.begin_init)).show(getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.6");
            AssetManager am = getAssets();

            try (Cursor cursor = DataRepository.getInstance(this).dbHelper
                    .getReadableDatabase().rawQuery("select count(*) from kubaturnick", null)) {
                cursor.moveToFirst();
                count = cursor.isAfterLast() ? 0 : cursor.getInt(0);
            }
            if (count < 1) {
                // The asset is staged as tmp.xls in the cache, the same name the manual
                // spreadsheet import in onActivityResult writes; KubImportTask deletes it after a
                // successful import.
                File kubFile = new File(getCacheDir(), "tmp.xls");
                try (InputStream is = am.open("kub/KUB.xls")) {
                    try (FileOutputStream fos = new FileOutputStream(kubFile)) {
                        IoUtils.copy(is, fos);
                    }
                } catch (IOException ex) {
                    MessageDialogFragment.newMessageInstance(ex.getMessage()).show(getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.6");
                }
                // Started after the copy attempt whether or not it threw, so the import runs on
                // whatever tmp.xls holds at that point.
                new KubImportTask().execute(kubFile);
            }
            // AsyncTask.execute queues tasks on one serial executor, so this background work runs
            // after KubImportTask's has finished.
            new CopyPhotosTask(this).execute(am);
        }

    }

    /**
     * Background merge that follows FileCopyTask; the context passed to execute is the one used to
     * reach DataRepository's database helper, while the cache directory comes from the enclosing
     * activity.
     */
    @SuppressLint("StaticFieldLeak")
    public class DatabaseMergeTask extends AsyncTask<Context, Void, Boolean> {

        public static final int DEFAULT_FLAGS = 0;

        @Override
        public Boolean doInBackground(Context... contexts) {
            MbliteDbHelper dbHelper;
            Context context = contexts[0];

            // Photos first: for each staged JPG the key is the name up to the first dot, e.g.
            // "a1b2.jpg" gives "a1b2" and "x.y.jpg" gives "x".
            for (File file : getCacheDir().listFiles(ExtensionFileFilter.JPG_FILTER) )
            {
                // добавляем в БД фото, которых там ещё нет
                String photoFileName = file.getName().substring(0, file.getName().indexOf("."));
                Cursor cursor = DataRepository.getInstance(context).dbHelper
                        .getReadableDatabase().rawQuery("select photo_body from photos where photo_uuid = ?", new String[]{photoFileName});
                boolean result;

                try {
                    // A fresh cursor sits before the first row, where Cursor.isAfterLast is true
                    // only if the result is empty, so true means no photos row has this photo_uuid
                    // yet.
                    result = cursor.isAfterLast();
                } finally {
                    cursor.close();
                }

                if (result) {
                    dbHelper = DataRepository.getInstance(context).dbHelper;
                    // The compressed image is stored but the JPG stays in the cache;
                    // DatabaseMergeTask never deletes staged JPGs, only CacheClearTask does.
                    dbHelper.insertPhoto(photoFileName,
                            PhotoUtils.compressPhoto(context, file));
                }

            }

            // Each staged database gets the full merge below and is deleted at the end; photos are
            // stored beforehand so the cleanup, which drops meters and photosv rows lacking a
            // photo, sees the photos just added.
            for (File file : getCacheDir().listFiles(DbFileFilter.DB_FILTER))
            {
                dbHelper = DataRepository.getInstance(context).dbHelper;

                // достаем mblite
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Foreign-key enforcement is off while rows from the attached file are copied and
                // is switched back on after this file's cleanup.
                db.setForeignKeyConstraintsEnabled(false);
                // Attaching the staged file under the schema name ka_temp lets each statement read
                // ka_temp tables and write main tables in one pass; it is detached after the
                // meters step.
                db.execSQL("attach database ? as ka_temp", new Object[]{file.getAbsolutePath()});
                // Copies cards whose uuid is absent from main.pcards. Owner is legal_status, a
                // space and corp_name from the attached corps row matched by INN; with no match
                // the left join yields nulls, the concatenation is null, and so is owner.
                db.execSQL("insert into main.pcards (uuid, " +
                        "shipping_date, owner, " +
                        "driver, car_num, " +
                        "volume_metod, logs_count, " +
                        "volume, comment, " +
                        "created, " +
                        "updated ) " +
                        "select ka.uuid, " +
                        "ka.shipping_date, corps.legal_status || \" \" || corps.corp_name, " +
                        "ka.driver, ka.car_num, " +
                        "ka.volume_metod, ka.logs_count, " +
                        "ka.volume, ka.comment, " +
                        "ka.created, " +
                        "ka.updated from " +
                        "ka_temp.pcards ka left outer join " +
                        "ka_temp.corps corps on " +
                        "ka.owner_inn = corps.inn " +
                        "where not exists (select m._id from main.pcards m where m.uuid = ka.uuid)");
                // Runs after the card insert so rows for cards just added find their uuid in
                // main.pcards. Filenames are stored without extension: substr with start 0 and
                // length instr(name,'.') keeps the characters before the first dot, e.g.
                // "img7.jpg" has instr 5 and becomes "img7". Rows whose stripped name is already
                // present are skipped.
                db.execSQL("insert into main.photosv (uuid_pcards, photovdate, photovfilename, photovcomment) " +
                        "select ka.uuid_pcards, ka.photovdate, substr(ka.photovfilename, 0, instr(ka.photovfilename, '.')), ka.photovcomment " +
                        "from ka_temp.photosv ka,  main.pcards mp " +
                        "where ka.uuid_pcards = mp.uuid " +
                        "and not exists (select m._id from main.photosv m where m.photovfilename = substr(ka.photovfilename, 0, instr(ka.photovfilename, '.')))");
                // для тех, у кого updated больше
                Cursor cursor = dbHelper.getReadableDatabase().
                        rawQuery("select ka._id _id, " +
                                        "ka.uuid uuid, " +
                                        "ka.shipping_date shipping_date, " +
                                        "(corps.legal_status || \" \" || corps.corp_name) owner, " +
                                        "ka.driver driver, " +
                                        "ka.car_num car_num, " +
                                        "ka.volume_metod volume_metod, " +
                                        "ka.logs_count, " +
                                        "ka.volume, " +
                                        "ka.comment comment, " +
                                        "ka.created created, " +
                                        "ka.updated updated " +
                                        "from " +
                                        "ka_temp.pcards ka left outer join " +
                                        "ka_temp.corps corps on " +
                                        "ka.owner_inn = corps.inn, " +
                                        "main.pcards m " +
                                        "where " +
                                        "ka.uuid = m.uuid " +
                                        "and ifnull(ka.updated,0) > ifnull(m.updated,0)",
                                null);
                // Cards present in both databases are updated only when the incoming updated value
                // is strictly greater, nulls counting as 0: incoming 5 over stored null updates,
                // equal values do not. The select repeats the insert's owner expression, aliases
                // columns after main.pcards, and each row goes through updatePcard.
                MbliteDbHelper.PcardCursor p_cursor;
                p_cursor = new MbliteDbHelper.PcardCursor(cursor);
                p_cursor.moveToFirst();

                // An empty result leaves the cursor after the last row at once, so nothing is
                // updated.
                while (!p_cursor.isAfterLast()) {

                    dbHelper.updatePcard(p_cursor.getPcard());
                    p_cursor.moveToNext();

                }
                p_cursor.close();

                // записи ellipse_log
                // удаляем для тех, у кого updated больше
                db.execSQL("delete from main.ellipse_log where meter_file_name in " +
                        "(select substr(ka.meterfilename, 0, instr(ka.meterfilename, '.')) " +
                        "from ka_temp.meters ka, main.meters m " +
                        "where substr(ka.meterfilename, 0, instr(ka.meterfilename, '.')) = m.meterfilename " +
                        "and ifnull(ka.updated,0) > ifnull(m.updated,0))");
                // The ellipse and border steps must run before the meters insert and update: their
                // newer checks compare with main.meters.updated as it stood before this merge, and
                // their not-exists checks must not yet see the incoming meters. The delete above
                // clears ellipses of meters whose incoming copy is newer; this re-inserts them
                // from the attached file, joined to their meter by full filename and stored by
                // stripped name.
                db.execSQL("insert into main.ellipse_log (meter_file_name, position_x, position_y, wide_radius, narrow_radius, rotation_angle, is_selected) " +
                        "select substr(ka.meter_file_name, 0, instr(ka.meter_file_name, '.')), position_x, position_y, wide_radius, narrow_radius, rotation_angle, is_selected " +
                        "from ka_temp.ellipse_log ka, ka_temp.meters ma, main.meters m where ka.meter_file_name = ma.meterfilename " +
                        "and substr(ma.meterfilename, 0, instr(ma.meterfilename, '.')) = m.meterfilename " +
                        "and ifnull(ma.updated,0) > ifnull(m.updated,0)");
                // Ellipses of meters main does not have yet; the meters themselves are inserted
                // below. A meter that exists with an equal or older incoming updated value matches
                // neither insert, so its stored ellipses are kept.
                db.execSQL("insert into main.ellipse_log (meter_file_name, position_x, position_y, wide_radius, narrow_radius, rotation_angle, is_selected )" +
                        "select substr(ka.meter_file_name, 0, instr(ka.meter_file_name, '.')), position_x, position_y, wide_radius, narrow_radius, rotation_angle, is_selected " +
                        "from ka_temp.ellipse_log ka, ka_temp.meters ma where ka.meter_file_name = ma.meterfilename " +
                        "and not exists (select m._id from main.meters m where m.meterfilename = substr(ma.meterfilename, 0, instr(ma.meterfilename, '.')))");

                // записи рамки
                // удаляем для тех, у кого updated больше
                db.execSQL("delete from main.pile_border where meter_file_name in " +
                        "(select substr(ka.meterfilename, 0, instr(ka.meterfilename, '.')) " +
                        "from ka_temp.meters ka, main.meters m " +
                        "where substr(ka.meterfilename, 0, instr(ka.meterfilename, '.')) = m.meterfilename " +
                        "and ifnull(ka.updated,0) > ifnull(m.updated,0))");
                // Border points follow the same delete-then-reinsert rule as the ellipses for
                // meters whose incoming updated value is newer.
                db.execSQL("insert into main.pile_border (meter_file_name, position_x, position_y, is_selected) " +
                        "select substr(ka.meter_file_name, 0, instr(ka.meter_file_name, '.')), position_x, position_y, is_selected " +
                        "from ka_temp.pile_border ka, ka_temp.meters ma, main.meters m where ka.meter_file_name = ma.meterfilename " +
                        "and substr(ma.meterfilename, 0, instr(ma.meterfilename, '.')) = m.meterfilename " +
                        "and ifnull(ma.updated,0) > ifnull(m.updated,0)");
                // Border points for meters that main does not have yet.
                db.execSQL("insert into main.pile_border (meter_file_name, position_x, position_y, is_selected) " +
                        "select substr(ka.meter_file_name, 0, instr(ka.meter_file_name, '.')), position_x, position_y, is_selected " +
                        "from ka_temp.pile_border ka, ka_temp.meters ma where ka.meter_file_name = ma.meterfilename " +
                        "and not exists (select m._id from main.meters m where m.meterfilename = substr(ma.meterfilename, 0, instr(ma.meterfilename, '.')))");

                // записи meters
                db.execSQL("insert into main.meters (meterfilename, " +
                        "uuid_pcards, " +
                        "meterdate, " +
                        "length, " +
                        "width, " +
                        "volumechoice, " +
                        "calc_metod, " +
                        "vol_fact, " +
                        "vol_gost, " +
                        "vol_kub, " +
                        "vol_pile, " +
                        "wood_coef, " +
                        "is_meter_top_only, " +
                        "pointerx1, " +
                        "pointery1, " +
                        "pointerx2, " +
                        "pointery2, " +
                        "editorbright, " +
                        "editorcontrast, " +
                        "editorscale, " +
                        "is_fill, " +
                        "created, " +
                        "updated ) " +
                        "select substr(ka.meterfilename, 0, instr(ka.meterfilename, '.')), " +
                        "ka.uuid_pcards, " +
                        "ka.meterdate, " +
                        "ka.length, " +
                        "ka.width, " +
                        "ka.volumechoice, " +
                        "ka.calc_metod, " +
                        "ka.vol_fact, " +
                        "ka.vol_gost, " +
                        "ka.vol_kub, " +
                        "ka.vol_pile, " +
                        "ka.wood_coef, " +
                        "ka.is_meter_top_only, " +
                        "ka.pointerx1, " +
                        "ka.pointery1, " +
                        "ka.pointerx2, " +
                        "ka.pointery2, " +
                        "ka.editorbright, " +
                        "ka.editorcontrast, " +
                        "ka.editorscale, " +
                        "ka.is_fill, " +
                        "ka.created, " +
                        "ka.updated " +
                        "from ka_temp.meters ka , main.pcards mp " +
                        "where ka.uuid_pcards = mp.uuid " +
                        "and not exists (select m._id from main.meters m where m.meterfilename = substr(ka.meterfilename, 0, instr(ka.meterfilename, '.')))");
                // для тех, у кого updated больше
                cursor = dbHelper.getReadableDatabase().
                        rawQuery("select ka._id _id, " +
                                        "substr(ka.meterfilename, 0, instr(ka.meterfilename, '.')) meterfilename, " +
                                        "ka.uuid_pcards uuid_pcards, " +
                                        "ka.meterdate meterdate, " +
                                        "ka.length length, " +
                                        "ka.width width, " +
                                        "ka.volumechoice volumechoice, " +
                                        "ka.calc_metod calc_metod, " +
                                        "ka.vol_fact vol_fact, " +
                                        "ka.vol_gost vol_gost, " +
                                        "ka.vol_kub vol_kub, " +
                                        "ka.vol_pile vol_pile, " +
                                        "ka.wood_coef wood_coef, " +
                                        "ka.is_meter_top_only is_meter_top_only,  " +
                                        "ka.pointerx1 pointerx1, " +
                                        "ka.pointery1 pointery1, " +
                                        "ka.pointerx2 pointerx2, " +
                                        "ka.pointery2 pointery2, " +
                                        "ka.editorbright editorbright, " +
                                        "ka.editorcontrast editorcontrast, " +
                                        "ka.editorscale editorscale, " +
                                        "ka.is_fill is_fill, " +
                                        "ka.created created, " +
                                        "ka.updated updated " +
                                        "from " +
                                        "ka_temp.meters ka, main.meters m " +
                                        "where " +
                                        "substr(ka.meterfilename, 0, instr(ka.meterfilename, '.')) = m.meterfilename " +
                                        "and ifnull(ka.updated,0) > ifnull(m.updated,0)",
                                null);
                // The insert above copies meters only if their card is in main.pcards and their
                // stripped filename is new. Meters that already exist with a newer incoming
                // updated value are read here, stripped name aliased as meterfilename, and each is
                // written through updateMeter.
                MbliteDbHelper.MeterCursor m_cursor;
                m_cursor = new MbliteDbHelper.MeterCursor(cursor);
                m_cursor.moveToFirst();

                while (!m_cursor.isAfterLast()) {
                    dbHelper.updateMeter(m_cursor.getMeter());
                    m_cursor.moveToNext();
                }
                m_cursor.close();

                // Detached before the cleanup, which touches only main tables.
                db.execSQL("detach database ka_temp");

                // clean db
                db.execSQL("delete from photosv where not exists (select 'x' from photos where photovfilename = photo_uuid)");
                // With the photosv delete above, removes rows whose filename matches no photo_uuid
                // in photos, e.g. a merged meter m5 is dropped if photos holds no m5.
                db.execSQL("delete from meters where not exists (select 'x' from photos where meterfilename = photo_uuid)");
                // Then removes photos referenced by neither meters nor photosv, including staged
                // JPGs stored above that no merged row uses.
                db.execSQL("delete from photos  where not exists (select 'x' from meters where meterfilename = photo_uuid) and not exists (select 'x' from photosv where photovfilename = photo_uuid)");

                db.setForeignKeyConstraintsEnabled(true);
                // Deleting the staged database keeps a later merge from processing it again;
                // staged JPGs remain in the cache.
                file.delete();
            }

            // Returns true once every staged file has been handled.
            return true;
        }

        @Override
        public void onPreExecute() {

            // Locking orientation keeps a rotation from recreating the activity while the task
            // works with its views; onPostExecute unlocks it.
            Preferences.lockOrientation(PCardsActivity.this);
            progressContainer.setVisibility(View.VISIBLE);
            fab.setEnabled(false);

        }

        @Override
        public void onPostExecute(Boolean result) {

            fab.setEnabled(true);
            progressContainer.setVisibility(View.INVISIBLE);
            Preferences.unlockOrientation(PCardsActivity.this);

            if (!result) {
                MessageDialogFragment.newMessageInstance(getString(R.string.err_copy_db)).show(getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.6");
            }
            else {
                Snackbar.make(coordinatorLayout, getString(R.string.db_conition), Snackbar.LENGTH_LONG).show();
                // A new PCardsFragment is passed to showFragment so the list is rebuilt from the
                // merged data.
                showFragment(new PCardsFragment());
            }
        }

    }

    /**
     * Copies the chosen folder's files into the cache for DatabaseMergeTask, which it starts on
     * success.
     */
    @SuppressLint("StaticFieldLeak")
    public class FileCopyTask extends AsyncTask<DocumentFile, Void, Boolean> {

        /**
         * Holds the exception that stopped the copy; onPostExecute reads it only when the result
         * is false.
         */
        public IOException error;

        @SuppressWarnings("deprecation")
        @Override
        public Boolean doInBackground(DocumentFile... docEntries) {
            DocumentFile entry = docEntries[0];
            ContentResolver resolver = getContentResolver();

            // Only direct children are considered; subfolders are skipped, not searched.
            for (DocumentFile child : entry.listFiles()) {
                if (!child.isFile()) {
                    continue;
                }
                // Only JPEG images and databases.
                if (child.getName().toLowerCase().endsWith(".jpg")
                        || child.getName().toLowerCase().endsWith(".db")
                        ) {

                    // Names match case-insensitively, so "IMG.JPG" qualifies; each file keeps its
                    // name in the cache, replacing an earlier file of that name.
                    File outputFile = new File(getCacheDir(), child.getName());

                    // If the resolver returns null, nothing is copied but the output file has
                    // already been created empty.
                    try (InputStream is = (FileInputStream) resolver.openInputStream(child.getUri())) {
                        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                            if (is != null) {
                                IoUtils.copy(is, fos);
                            }
                        }
                    } catch (IOException ex) {
                        // The first failing file ends the task; later files are not copied, and
                        // files already copied stay in the cache.
                        error = ex;
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public void onPreExecute() {

            Preferences.lockOrientation(PCardsActivity.this);
            progressContainer.setVisibility(View.VISIBLE);
            fab.setEnabled(false);

        }

        @Override
        public void onPostExecute(Boolean result) {
            fab.setEnabled(true);

            Preferences.unlockOrientation(PCardsActivity.this);
            progressContainer.setVisibility(View.INVISIBLE);

            if (!result)
                MessageDialogFragment.newMessageInstance(getString(R.string.import_error) + error.getMessage()).show(getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.6");
            else {
                // The merge starts only after every matching file is staged, and receives the
                // application context for its DataRepository lookups.
                new DatabaseMergeTask().execute(getApplicationContext());
            }

        }
    }

    /**
     * Runs IoUtils.importKub on a staged spreadsheet; used by both the first-launch seeding and
     * the drawer's spreadsheet import.
     */
    @SuppressLint("StaticFieldLeak")
    public class KubImportTask extends AsyncTask<File, Void, Boolean> {

        public Exception error;
        /**
         * Remembered so onPostExecute can delete the file after a successful import.
         */
        public File file;

        @Override
        public Boolean doInBackground(File... files) {
            file = files[0];

            try {
                IoUtils.importKub(getApplication(), files[0]);
            } catch (Exception ex) {
                error = ex;
                return false;
            }
            return true;
        }

        @Override
        public void onPreExecute() {
            fab.setEnabled(false);
            progressContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(Boolean result) {
            progressContainer.setVisibility(View.INVISIBLE);
            fab.setEnabled(true);

            // удаляем временный файл с КУБ.
            if (result) {
                // Only a successful import deletes the file; after a failure tmp.xls stays until
                // the next import overwrites it.
                file.delete();
                Snackbar.make(coordinatorLayout, getString(R.string.load_compl), Snackbar.LENGTH_LONG).show();
            }
            else {
                MessageDialogFragment.newMessageInstance(getString(R.string.kub_not_found) + " " + error.getMessage()).show(getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.6");
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; default back handling runs only when the drawer is
        // closed.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns a non-OK code, which is ignored without a message.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 0:
                // A null URI and a URI that is not a directory both fall through to the not_dir
                // message; only a directory starts FileCopyTask and returns early.
                Uri treeUri = data.getData();
                if (treeUri != null) {
                    DocumentFile entry = DocumentFile.fromTreeUri(this, treeUri);

                    // Check validness.
                    if (entry.isDirectory()) {
                        // копируем с карты фото и базы
                        new FileCopyTask().execute(entry);
                        return;
                    }
                }
                MessageDialogFragment.newMessageInstance(getString(R.string.not_dir)).show(getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.6");
                break;
            case 1:
                Uri fileUri = data.getData();
                File file;
                if (fileUri != null) {
                    // A pick that is not a single file is rejected before anything is copied.
                    if (!DocumentFile.fromSingleUri(this, fileUri).isFile()) {
                        MessageDialogFragment.newMessageInstance(getString(R.string.not_file)).show(getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.6");
                        return;
                    }

                    // Overwrites any earlier tmp.xls; on an I/O error the message is shown and no
                    // import starts.
                    file = new File(getCacheDir(), "tmp.xls");
                    // копируем файл в кэш
                    try (InputStream is = (FileInputStream) getContentResolver().openInputStream(fileUri)) {

                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            if (is != null) {
                                IoUtils.copy(is, fos);
                            }
                        }
                    } catch (IOException ex) {
                        MessageDialogFragment.newMessageInstance(ex.getMessage()).show(getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.6");
                        return;
                    }

                    new KubImportTask().execute(file);
                }
                else {
                    MessageDialogFragment.newMessageInstance(getString(R.string.not_file)).show(getSupportFragmentManager(), "com.quaderen.sedelnikoff.mblite.6");
                }
                break;
            default:
                // Other request codes go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * True sets SCROLL and ENTER_ALWAYS on the toolbar, so it hides when content scrolls up and
     * returns on any downward scroll, and attaches an AppBarLayout.Behavior; false clears both so
     * the toolbar stays put. Does nothing before onCreate sets the views.
     */
    public void setAppBarScrollable(boolean b) {

        if (toolbar != null && appBarLayout != null) {

            AppBarLayout.LayoutParams appBarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            if (b) {
                appBarParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
                AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
                appBarLayoutParams.setBehavior(behavior);
            }
            else {
                appBarParams.setScrollFlags(0);
                appBarLayoutParams.setBehavior(null);
            }
            // Reassigning the params makes the parent take the new behavior; the toolbar's flags
            // were changed on its existing params object.
            appBarLayout.setLayoutParams(appBarLayoutParams);

        }

    }

    /**
     * Deletes the files ExtensionFileFilter.DB_OR_JPG_FILTER accepts from the cache; this is how
     * staged JPGs left by DatabaseMergeTask are removed.
     */
    @SuppressLint("StaticFieldLeak")
    public class CacheClearTask extends AsyncTask<Context, Void, Void> {

        public static final int DEFAULT_FLAGS = 0;

        @Override
        public Void doInBackground(Context... contexts) {
            Context context = contexts[0];

            for (File file : context.getCacheDir().listFiles(ExtensionFileFilter.DB_OR_JPG_FILTER) )
            {
                file.delete();
            }

            return null;
        }

        @Override
        public void onPreExecute() {
            fab.setEnabled(false);
            progressContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(Void result) {
            progressContainer.setVisibility(View.INVISIBLE);
            fab.setEnabled(true);
            Snackbar.make(coordinatorLayout, getString(R.string.trash_deleted), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * PCardsFragment's action-mode callback: true unlocks the drawer and shows the indicator,
     * false locks the drawer closed so it cannot be swiped open and hides the indicator; syncState
     * redraws the icon.
     */
    @Override
    public void onActionModeChanged(boolean b) {

        if (b) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
        else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
        drawerToggle.syncState();

    }

    /**
     * Starts the matching picker, task or activity for the tapped item; request codes 0 and 1
     * select the branch in onActivityResult.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_import_folder) {
            // Answered in onActivityResult, request 0.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 0);
        } else if (id == R.id.nav_import_kub) {
            // Answered in onActivityResult, request 1.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The picker is limited to the legacy Excel MIME type.
            intent.setType("application/vnd.ms-excel");
            startActivityForResult(intent, 1);
        } else if (id == R.id.nav_clear_cache) {
            new CacheClearTask().execute(this);
        } else if (id == R.id.nav_kub) {
            startActivity(new Intent(this, KubActivity.class));
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, ParamsActivity.class));
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }

        // The drawer closes after every item, and returning true marks the item as handled.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

}
