/*
 * Drives the card editor through Robolectric as a user would. Each test opens a fresh card from
 * the list's add button, switches tabs, fakes camera and document results, and answers the message
 * dialog. It then checks both the widgets and the database rows. The helpers at the bottom hold
 * the rules the tests rely on: openNewCard waits for background seeding, and takePicture writes a
 * green JPEG where the activity asked for one. settle polls the main looper with advancing fake
 * time, because saves and page loads finish later. Counts that other cards could affect are
 * compared against a count taken first.
 */
package com.quaderen.sedelnikoff.mblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.galrenix.Marker;
import app.galrenix.Measurement2;
import app.galrenix.MeterFragment;
import app.galrenix.PCard;
import app.galrenix.PCardFragment;
import app.galrenix.ParamsRecord;
import app.galrenix.PhotoFragment;

/** The card editor (PcardMeterActivity), opened from the card list as a user opens it. */
@RunWith(NativeTestRunner.class)
public class CardEditorTest {

    /**
     * Tag under which the editor shows its MessageDialogFragment. dialogMessage and answer look
     * the dialog up by this tag, and a null lookup means no dialog is open.
     */
    private static final String DIALOG = "com.quaderen.example.mblite.5";

    /** FileProvider keeps its paths in a static map, which would keep the cache dir of an earlier test. */
    @Before
    public void forgetFileProviderPaths() throws Exception {
        // Reflection reaches the private static field. Without clearing it, a content URI built
        // here would resolve against an earlier test's cache directory, and the file written by
        // takePicture would not be the one the activity reads.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    // ---- jobs ----

    @Test
    public void cardOpensByIdWithFourTabs() throws Exception {
        // The tab index equals the activity's mode and, for photos and meters, the camera request
        // code that takePicture checks: 0 is the form, 1 photos, 2 meters, 3 the volume table.
        PcardMeterActivity a = openNewCard();

        assertEquals(4, a.tabLayout.getTabCount());
        assertEquals(a.getString(R.string.pcard_edit), a.tabLayout.getTabAt(0).getText());
        assertEquals(a.getString(R.string.photo_edit), a.tabLayout.getTabAt(1).getText());
        assertEquals(a.getString(R.string.meter_edit), a.tabLayout.getTabAt(2).getText());
        assertEquals(a.getString(R.string.kub_edit_short), a.tabLayout.getTabAt(3).getText());
        PCardFragment form = (PCardFragment) a.currentFragment();
        assertEquals(a.pcard.id, form.pcard.id);
        // The title shows the shipping date in the repository's date format, the same text as the
        // form's date field.
        assertEquals(DataRepository.dateFormat.format(a.pcard.shippingDate), a.getTitle().toString());
        assertEquals(DataRepository.dateFormat.format(a.pcard.shippingDate), form.shippingDateView.getText().toString());
    }

    @Test
    public void missingCardIdShowsMessageAndCloses() throws Exception {
        PCardsActivity list = Robolectric.buildActivity(PCardsActivity.class).setup().get();
        // This intent carries no card id, unlike the one openNewCard replays, so the editor shows
        // its error dialog, finishes, and never creates a page.
        PcardMeterActivity a = Robolectric.buildActivity(PcardMeterActivity.class,
                new Intent(list, PcardMeterActivity.class)).setup().get();
        idle();

        assertTrue(a.isFinishing());
        assertEquals("Context error", dialogMessage(a));
        assertNull(a.currentFragment());
    }

    @Test
    public void cardFormIsSavedOnSaveTabSwitchAndUp() throws Exception {
        PcardMeterActivity a = openNewCard();
        PCardFragment form = (PCardFragment) a.currentFragment();
        DataRepository repository = DataRepository.getInstance(a);

        // Three save paths are checked in turn: the save menu item, a tab switch and Up. Each one
        // must write the form fields back.
        form.ownerEdit.setText("Ivanov");
        shadowOf(a).clickMenuItem(R.id.action_save_all);
        // Saving completes later, so the test polls until the row changes before asserting.
        settle(() -> "Ivanov".equals(repository.getPcard(a.pcard.id).owner));
        assertEquals("Ivanov", repository.getPcard(a.pcard.id).owner);

        form.driverEdit.setText("Petrov");
        selectTab(a, 1);
        // No polling here: selectTab waits until the progress view is hidden, and the save from
        // the tab switch is expected to be done by then.
        assertEquals("Petrov", repository.getPcard(a.pcard.id).driver);

        selectTab(a, 0);
        form = (PCardFragment) a.currentFragment();
        assertEquals("Petrov", form.driverEdit.getText().toString());
        // The expected volume text is built with the %(.2f pattern for 0.0, so it uses the same
        // decimal separator as the default locale.
        assertEquals("0", form.logsView.getText().toString());
        assertEquals(String.format("%(.2f", 0.0), form.volumeView.getText().toString());
        form.carNumEdit.setText("A123BC");
        form.commentEdit.setText("birch");
        // The average radio button is stored as volumeMethod 2.
        form.averageRadio.performClick();
        shadowOf(a).clickMenuItem(android.R.id.home);
        settle(() -> "A123BC".equals(repository.getPcard(a.pcard.id).carNum));

        PCard stored = repository.getPcard(a.pcard.id);
        assertEquals("A123BC", stored.carNum);
        assertEquals("birch", stored.comment);
        assertEquals(2, stored.volumeMethod);
        // Up then goes to the parent (NavUtils.navigateUpFromSameTask; Robolectric does not act on it)
        assertEquals(PCardsActivity.class.getName(), a.getParentActivityIntent().getComponent().getClassName());

        // the add button stores the edited card before it opens a new one
        PcardMeterActivity b = openNewCard();
        long edited = b.pcard.id;
        ((PCardFragment) b.currentFragment()).ownerEdit.setText("Sidorov");
        b.addFab.performClick();
        assertEquals("Sidorov", repository.getPcard(edited).owner);
        // Card ids grow, so the card opened by the add button has a larger id than the edited one.
        assertTrue(b.pcard.id > edited);

        // the next card offers what the database holds
        PCardFragment next = (PCardFragment) openNewCard().currentFragment();
        // The autocomplete fields offer values that earlier steps of this test saved.
        assertTrue(contains(next.ownerEdit, "Ivanov"));
        assertTrue(contains(next.driverEdit, "Petrov"));
        assertTrue(contains(next.carNumEdit, "A123BC"));
    }

    @Test
    public void photoIsTakenShownCommentedAndDeleted() throws Exception {
        PcardMeterActivity a = openNewCard();
        // Counted first because other cards' photos stay in the table; after the delete the count
        // must come back to this number.
        int photosBefore = count(a, "select count(*) from photos");
        selectTab(a, 1);
        assertEquals(a.getString(R.string.not_photo), a.getTitle().toString());

        takePicture(a, 1);

        assertEquals(1, a.photos.size());
        // The title reads as the num_photo text, the index 1, the from text and the total 1.
        assertEquals(a.getString(R.string.num_photo) + 1 + a.getString(R.string.from) + 1, a.getTitle().toString());
        byte[] body = DataRepository.getInstance(a).getPhotoBody(a.photos.get(0).title);
        Bitmap stored = BitmapFactory.decodeByteArray(body, 0, body.length);
        // compressPhoto scales the long side to the settings' picture size (1850 by default)
        assertEquals(1850, stored.getWidth());
        // The JPEG from takePicture is solid green, so the centre pixel must stay green after
        // scaling and recompression. The 200 and 50 thresholds allow for JPEG loss.
        int pixel = stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2);
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 50);
        // The camera's temporary file in the cache is removed once the photo is stored.
        assertFalse(new File(a.getCacheDir(), "tmp.jpg").exists());
        PhotoFragment page = (PhotoFragment) a.pagerAdapter.getFragment(0);
        assertEquals(DataRepository.dateTimeFormat.format(a.photos.get(0).created),
                ((TextView) page.getView().findViewById(R.id.DateTextView)).getText().toString());

        ((EditText) page.getView().findViewById(R.id.PhotoCommentEditText)).setText("front side");
        shadowOf(a).clickMenuItem(R.id.action_save_all);
        settle(() -> "front side".equals(storedComment(a)));
        assertEquals("front side", storedComment(a));

        shadowOf(a).clickMenuItem(R.id.action_delete);
        answer(a, true);
        assertEquals(0, a.photos.size());
        assertEquals(0, count(a, "select count(*) from photosv where uuid_pcards = '" + a.pcard.uuid + "'"));
        // The photos table returns to its starting count, so the photo body was deleted along with
        // the card's photosv row.
        assertEquals(photosBefore, count(a, "select count(*) from photos"));
        assertEquals(a.getString(R.string.not_photo), a.getTitle().toString());
    }

    @Test
    public void meterIsMadeShownEditedSavedAndDeleted() throws Exception {
        PcardMeterActivity a = openNewCard();
        DataRepository repository = DataRepository.getInstance(a);
        selectTab(a, 2);
        assertEquals(a.getString(R.string.not_meter), a.getTitle().toString());

        takePicture(a, 2);

        assertEquals(1, a.meters.size());
        assertEquals(a.getString(R.string.num_neter) + 1 + a.getString(R.string.from) + 1, a.getTitle().toString());
        MeterFragment page = (MeterFragment) a.pagerAdapter.getFragment(0);
        View v = page.getView();
        // A new meter gets defaults: length 600, width 200, coefficient 0.67, and the first volume
        // radio button checked.
        assertEquals("600", text(v, R.id.LengthEditText));
        assertEquals("200", text(v, R.id.WidthEditText));
        assertEquals("0.67", text(v, R.id.WoodCoefEditText));
        assertTrue(((RadioButton) v.findViewById(R.id.IsVolFactCheckBox)).isChecked());
        assertFalse(page.meter.locked);

        ((EditText) v.findViewById(R.id.WidthEditText)).setText("250");
        ((EditText) v.findViewById(R.id.WoodCoefEditText)).setText("0.5");
        shadowOf(a).clickMenuItem(R.id.action_save_all);
        // The width is stored as scale and the coefficient as tolerance. pointCount keeps the
        // length of 600, and mode stays 1 for the checked radio button.
        settle(() -> repository.getMeter(a.meters.get(0).serial).scale == 250);
        Measurement2 stored = repository.getMeter(a.meters.get(0).serial);
        assertEquals(250, stored.scale);
        assertEquals(0.5f, stored.tolerance, 0f);
        assertEquals(600, stored.pointCount);
        assertEquals(1, stored.mode);

        // a meter from a picked image
        shadowOf(a).clickMenuItem(130);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(6, pick.requestCode);
        File picked = new File(a.getFilesDir(), "picked.jpg");
        writeJpeg(picked);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        assertEquals(2, a.meters.size());
        assertEquals(a.getString(R.string.num_neter) + 2 + a.getString(R.string.from) + 2, a.getTitle().toString());

        // a tap on the image opens the meter editor for this meter
        MeterFragment second = (MeterFragment) a.pagerAdapter.getFragment(1);
        second.getView().findViewById(R.id.MeterImageView).performClick();
        // The editor is started after the tap has been processed, so the test polls for it.
        settle(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent editor = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MeterEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The meter's serial travels as a long extra; -1 is only the value returned when the extra
        // is missing.
        assertEquals(a.meters.get(1).serial,
                editor.getLongExtra("com.quaderen.examplesoft.mblite.m_meter_id", -1));

        // logs marked on the first meter count in the card; deleting the meter takes them out
        selectTab(a, 0);
        String name = a.meters.get(0).name;
        for (int i = 0; i < 3; i++) {
            // Three markers at x 100, 150 and 200 go straight into ellipse_log under the first
            // meter's name. The following save recounts them into the card's logsCount.
            repository.dbHelper.insertEllipseLog(new Marker(100 + 50 * i, 100, 20, name));
        }
        selectTab(a, 2);
        shadowOf(a).clickMenuItem(R.id.action_save_all);
        settle(() -> repository.getPcard(a.pcard.id).logsCount == 3);
        assertEquals(3, repository.getPcard(a.pcard.id).logsCount);

        // Deleting the meter removes its row and its ellipse_log rows. logsCount then drops to 0
        // both in memory and in the database.
        shadowOf(a).clickMenuItem(R.id.action_delete);
        answer(a, true);
        assertEquals(1, a.meters.size());
        assertEquals(1, count(a, "select count(*) from meters where uuid_pcards = '" + a.pcard.uuid + "'"));
        assertEquals(0, count(a, "select count(*) from ellipse_log where meter_file_name = '" + name + "'"));
        assertEquals(0, a.pcard.logsCount);
        assertEquals(0, repository.getPcard(a.pcard.id).logsCount);
    }

    @Test
    public void kubVolumeKeepsTheLengthWhenTheKubTableHasNoCloseLength() throws Exception {
        PcardMeterActivity a = openNewCard();
        selectTab(a, 2);
        takePicture(a, 2);
        // Emptying kubaturnick leaves no table length close to 600.
        DataRepository.getInstance(a).dbHelper.getWritableDatabase().execSQL("delete from kubaturnick");
        MeterFragment page = (MeterFragment) a.pagerAdapter.getFragment(0);
        View v = page.getView();
        // Switching to the table-based volume sets mode 3.
        v.findViewById(R.id.IsVolKubCheckBox).performClick();
        EditText length = v.findViewById(R.id.LengthEditText);
        // Focus moves from the length field to the width field; with the table empty, the length
        // must stay 600 both in the field and in pointCount.
        length.requestFocus();
        v.findViewById(R.id.WidthEditText).requestFocus();
        idle();
        assertEquals(3, page.meter.mode);
        assertEquals("600", length.getText().toString());
        assertEquals(600, page.meter.pointCount);
    }

    @Test
    public void editorMarksStayWhenAnotherMeterIsAdded() throws Exception {
        PcardMeterActivity a = openNewCard();
        DataRepository repository = DataRepository.getInstance(a);
        selectTab(a, 2);
        takePicture(a, 2);
        a.pagerAdapter.getFragment(0).getView().findViewById(R.id.MeterImageView).performClick();
        settle(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent editor = shadowOf(a).getNextStartedActivityForResult().intent;

        // the editor stores a ruler and two marks, then returns OK
        Measurement2 edited = repository.getMeter(a.meters.get(0).serial);
        // The test writes through the repository what the meter editor would store, then plays the
        // editor's OK result.
        edited.startX = 40;
        edited.markers.add(new Marker(100, 100, 20, edited.name));
        edited.markers.add(new Marker(150, 100, 20, edited.name));
        repository.saveMeter(edited);
        shadowOf(a).receiveResult(editor, Activity.RESULT_OK, new Intent());
        idle();

        // Adding another meter afterwards must leave the edited meter's two markers and its startX
        // of 40 in the database.
        takePicture(a, 2);
        selectTab(a, 0);
        assertEquals(2, count(a, "select count(*) from ellipse_log where meter_file_name = '" + edited.name + "'"));
        assertEquals(40f, repository.getMeter(edited.serial).startX, 0f);
        // The card also counts those two logs.
        assertEquals(2, repository.getPcard(a.pcard.id).logsCount);
    }

    @Test
    public void deletingAPhotoKeepsTheOtherPhotosComment() throws Exception {
        PcardMeterActivity a = openNewCard();
        selectTab(a, 1);
        takePicture(a, 1);
        ((EditText) a.pagerAdapter.getFragment(0).getView().findViewById(R.id.PhotoCommentEditText)).setText("left end");
        takePicture(a, 1);
        ((EditText) a.pagerAdapter.getFragment(1).getView().findViewById(R.id.PhotoCommentEditText)).setText("whole truck");

        // The first photo is made current before the delete, so the second photo and its comment
        // must move to page 0 intact.
        a.viewPager.setCurrentItem(0);
        idle();
        shadowOf(a).clickMenuItem(R.id.action_delete);
        answer(a, true);
        assertEquals(1, a.photos.size());
        assertEquals("whole truck", a.photos.get(0).note);
        assertEquals("whole truck", text(a.pagerAdapter.getFragment(0).getView(), R.id.PhotoCommentEditText));
    }

    @Test
    public void backDeleteAndHelp() throws Exception {
        PcardMeterActivity a = openNewCard();
        shadowOf(a).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // Help for the card tab is requested with help_id "0", passed as a string extra.
        assertEquals("0", help.getStringExtra("help_id"));

        // Back with an edit asks, and Yes leaves without saving
        ((PCardFragment) a.currentFragment()).ownerEdit.setText("Sidorov");
        // Back with an unsaved edit asks first; Yes leaves without saving, so the owner stays null
        // in the database.
        a.onBackPressed();
        idle();
        assertEquals(a.getString(R.string.exit_msg), dialogMessage(a));
        answer(a, true);
        assertNull(DataRepository.getInstance(a).getPcard(a.pcard.id).owner);

        // Delete on the card tab, after a Yes
        PcardMeterActivity b = openNewCard();
        long id = b.pcard.id;
        shadowOf(b).clickMenuItem(R.id.action_delete);
        assertEquals(b.getString(R.string.del_request), dialogMessage(b));
        answer(b, true);
        // Delete on the card tab removes the pcards row only after the del_request question is
        // answered Yes.
        assertEquals(0, count(b, "select count(*) from pcards where _id = " + id));
    }

    @Test
    public void trialSnackbarStaysWithoutKey() throws Exception {
        PCardsActivity list = Robolectric.buildActivity(PCardsActivity.class).setup().get();
        DataRepository repository = DataRepository.getInstance(list);
        // The test first checks that no device id is stored, then saves the params with dirty set.
        assertNull(repository.params.deviceId);
        repository.params.dirty = true;
        repository.saveParams(repository.params);

        PcardMeterActivity a = openNewCard();
        // The snackbar may wait behind others, so the test polls for it.
        settle(() -> findSnackbar(a) != null);
        View bar = findSnackbar(a);
        assertNotNull(bar);
        assertEquals(a.getString(R.string.limit_trial),
                ((TextView) bar.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        TextView action = bar.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(a.getString(R.string.go), action.getText().toString());
        // Its action starts an ACTION_VIEW intent and then dismisses the snackbar.
        action.performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://app.example/page", page.getDataString());
        settle(() -> findSnackbar(a) == null);
        assertNull(findSnackbar(a));
    }

    // ---- rules ----

    @Test
    public void photoCountFromSettingsLimitsTheCamera() throws Exception {
        PCardsActivity list = Robolectric.buildActivity(PCardsActivity.class).setup().get();
        ParamsRecord params = DataRepository.getInstance(list).params;
        // With a limit of one photo, the add button after the first picture must not start the
        // camera and must show the max_photo_count message instead.
        params.defaultCount = 1;
        DataRepository.getInstance(list).saveParams(params);
        PcardMeterActivity a = openNewCard();
        selectTab(a, 1);
        takePicture(a, 1);

        a.addFab.performClick();
        idle();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(a.getString(R.string.max_photo_count), dialogMessage(a));
    }

    @Test
    public void backAsksOnlyWhenAPageDiffersFromTheDatabase() throws Exception {
        PcardMeterActivity a = openNewCard();
        selectTab(a, 1);
        takePicture(a, 1);
        // A freshly taken photo matches its stored row, so Back leaves without any dialog.
        a.onBackPressed();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag(DIALOG));

        PcardMeterActivity b = openNewCard();
        selectTab(b, 1);
        takePicture(b, 1);
        PhotoFragment page = (PhotoFragment) b.pagerAdapter.getFragment(0);
        ((EditText) page.getView().findViewById(R.id.PhotoCommentEditText)).setText("changed");
        b.onBackPressed();
        idle();
        assertFalse(b.isFinishing());
        assertEquals(b.getString(R.string.exit_msg), dialogMessage(b));
        // No keeps the editor open on the photos tab, mode 1, and the dialog goes away.
        answer(b, false);
        assertNull(b.getSupportFragmentManager().findFragmentByTag(DIALOG));
        assertEquals(1, b.mode);
    }

    @Test
    public void resultsWithoutAnImageShowTheirMessages() throws Exception {
        PcardMeterActivity a = openNewCard();
        int photosBefore = count(a, "select count(*) from photos");
        selectTab(a, 2);

        // the camera returns OK without writing the file
        a.addFab.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(a.getString(R.string.no_bitmap), dialogMessage(a));
        assertEquals(0, a.meters.size());
        answer(a, true);

        // a picked document that cannot be read
        shadowOf(a).clickMenuItem(130);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The URI points to a file that does not exist: no meter is added and no photo row is left
        // behind.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(a.getFilesDir(), "gone.jpg"))));
        idle();
        assertEquals(0, a.meters.size());
        assertEquals(photosBefore, count(a, "select count(*) from photos"));
    }

    // ---- the app's own paths, played as a user ----

    private static PcardMeterActivity openNewCard() throws InterruptedException {
        // Each call builds a new list activity and clicks its add button, so every test works on a
        // new card row.
        PCardsActivity list = Robolectric.buildActivity(PCardsActivity.class).setup().get();
        // the first start's seeding (KUB table, sample card) runs in the background: let it end,
        // and its messages, so the trial snackbar does not wait behind them
        NativeTestRunner.EndOfTest.finishWork();
        list.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The intent started by the list is replayed into a new editor, which is how the card id
        // reaches it.
        PcardMeterActivity a = Robolectric.buildActivity(PcardMeterActivity.class, intent).setup().get();
        settle(() -> a.currentFragment() != null && a.currentFragment().getView() != null);
        // Launches queued during start-up are dropped, so later getNext calls see only what the
        // test itself triggers.
        shadowOf(a).clearNextStartedActivities();
        return a;
    }

    private static void selectTab(PcardMeterActivity a, int tab) throws InterruptedException {
        a.tabLayout.getTabAt(tab).select();
        // Both conditions must hold: the mode changes first, and the hidden progress view marks
        // the end of the page loading.
        settle(() -> a.mode == tab && a.progressView.getVisibility() != View.VISIBLE);
    }

    /** Plays the camera: writes a JPEG to the file behind EXTRA_OUTPUT and returns OK. */
    private static void takePicture(PcardMeterActivity a, int request) throws Exception {
        a.addFab.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The request code equals the tab index: 1 for photos and 2 for meters.
        assertEquals(request, camera.requestCode);
        Uri uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // This URI only maps to this test's cache directory because forgetFileProviderPaths ran
        // first.
        assertEquals("content://com.quaderen.example.mblite.provider/cache/tmp.jpg", uri.toString());
        // The last path segment names the file in the cache directory that the activity reads
        // back.
        writeJpeg(new File(a.getCacheDir(), uri.getLastPathSegment()));
        // The camera returns no data intent; the image is reached only through the file.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Waits until the page for the new picture exists and has a view, so callers can read its
        // widgets.
        settle(() -> a.pagerAdapter.getFragment(a.viewPager.getCurrentItem()) != null
                && a.pagerAdapter.getFragment(a.viewPager.getCurrentItem()).getView() != null);
    }

    private static void writeJpeg(File file) throws Exception {
        // A 400 by 300 solid green image: small, so compressPhoto has to scale its long side up to
        // 1850, and one colour, so the centre pixel can be checked.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
    }

    private static String dialogMessage(PcardMeterActivity a) {
        // Runs pending main-thread work first so a dialog shown just before has been created.
        // Fails with an exception when no fragment has the tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(DIALOG);
        AlertDialog dialog = (AlertDialog) ((MessageDialogFragment) f).getDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void answer(PcardMeterActivity a, boolean yes) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialogFragment f = (MessageDialogFragment) a.getSupportFragmentManager().findFragmentByTag(DIALOG);
        ((AlertDialog) f.getDialog()).getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
                .performClick();
        // Idling afterwards lets the answer's database work and screen updates complete.
        idle();
    }

    private static View findSnackbar(PcardMeterActivity a) {
        // Snackbars are looked for only among the direct children of main_content; null means none
        // is shown.
        ViewGroup content = a.findViewById(R.id.main_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof Snackbar.SnackbarLayout) {
                return content.getChildAt(i);
            }
        }
        return null;
    }

    private static String storedComment(PcardMeterActivity a) {
        try (Cursor c = DataRepository.getInstance(a).dbHelper.getReadableDatabase()
                .rawQuery("select photovcomment from photosv where _id = ?",
                        new String[]{String.valueOf(a.photos.get(0).number)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static int count(Activity a, String sql) {
        try (Cursor c = DataRepository.getInstance(a).dbHelper.getReadableDatabase().rawQuery(sql, null)) {
            // Meant for single-row aggregate queries; a query returning no rows makes getInt fail.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Items are compared with equals, so only an exact match, case included, counts.
     */
    private static boolean contains(AutoCompleteTextView view, String value) {
        ListAdapter adapter = view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (value.equals(adapter.getItem(i))) return true;
        }
        return false;
    }

    private static void idle() throws InterruptedException {
        // A condition that is never true makes settle run all 100 rounds: 2 s of fake time and
        // about 2 s of real sleep.
        settle(() -> false);
    }

    private static void settle(BooleanSupplier done) throws InterruptedException {
        // Each round moves the fake clock 20 ms and runs what is due, then sleeps 20 ms of real
        // time for background threads. It returns as soon as done is true; otherwise it stops
        // without an error and the caller's asserts report the failure.
        for (int i = 0; i < 100; i++) {
            // the fake clock moves too, so a snackbar queued behind another one gets its turn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // After the last round, runs whatever is still queued without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
