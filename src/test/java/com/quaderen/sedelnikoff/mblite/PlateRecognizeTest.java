/*
 * These tests drive the app's real screens under Robolectric with native graphics: the card list's
 * FAB starts the card editor, the test switches to its photo tab, answers the camera request with
 * a JPEG it draws itself, fires the toolbar's recognize item and reads the dialog that follows.
 * Each test calls the helpers in that order, openPhotoTab, takePhoto, recognize, because each one
 * needs the screen state the one before leaves. The main looper runs only when idle() is called,
 * and recognition finishes on other threads, so waiting is done by polling in waitFor. The only
 * shared state is the app's database and FileProvider's cache, which is emptied before every test.
 */
package com.quaderen.sedelnikoff.mblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Reading the car number from a card photo: the card editor's photo tab, a camera shot the test
 * draws, the "recognize" menu item, and the answer to the dialog it shows.
 */
@RunWith(NativeTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlateRecognizeTest {

    /**
     * recognize() looks up, checks the title of and fires the item by this id, so a different id
     * fails its assertNotNull.
     */
    private static final int MENU_RECOGNIZE_ID = 99;
    /**
     * Tag of the dialog fragment. recognize() asserts it is absent first and then polls until it
     * appears, so the dialog it returns is the new one.
     */
    private static final String DIALOG_TAG = "com.quaderen.example.mblite.5";

    /** FileProvider keeps the roots of the first test's app (its data dir) in a static cache. */
    @Before
    public void clearFileProviderRoots() throws Exception {
        // Reached by reflection on a private field, so a library that renames it fails every test
        // here with NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void recognizedNumberIsOfferedAndYesStoresIt() throws Exception {
        PcardMeterActivity activity = openPhotoTab();
        takePhoto(activity, photo("А123ВС", "77"));

        AlertDialog dialog = recognize(activity);

        // The expected message is recog_on followed by main part, region and "?", with no space
        // between the parts.
        assertEquals(activity.getString(R.string.recog_on) + "А123ВС77?",
                shadowOf(dialog).getMessage().toString());
        // The positive button stores the number; idle() lets that run before the card is read back
        // from the repository by the editor's card id.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("А123ВС77",
                DataRepository.getInstance(activity).getPcard(activity.pcard.id).carNum);
    }

    @Test
    public void photoWithoutPlateShowsRecogOff() throws Exception {
        PcardMeterActivity activity = openPhotoTab();
        takePhoto(activity, photo(null, null));

        AlertDialog dialog = recognize(activity);

        assertEquals(activity.getString(R.string.recog_off), shadowOf(dialog).getMessage().toString());
    }

    /** Positions 0, 4 and 5 are read as letters, the rest as digits: the same glyph gives both. */
    @Test
    public void whitelistFollowsThePosition() throws Exception {
        PcardMeterActivity activity = openPhotoTab();
        takePhoto(activity, photo("000000", "00"));

        AlertDialog dialog = recognize(activity);

        // Positions 0, 4 and 5 expect the Cyrillic letter О, all others the digit 0.
        assertEquals(activity.getString(R.string.recog_on) + "О000ОО00?",
                shadowOf(dialog).getMessage().toString());
    }

    /** A stored photo that no longer decodes: the task's exception ends as "error" + message. */
    @Test
    public void damagedPhotoShowsTheError() throws Exception {
        PcardMeterActivity activity = openPhotoTab();
        takePhoto(activity, photo("А123ВС", "77"));
        // Three bytes are no image, so decoding fails. The row is found by photo_uuid equal to the
        // first photo's title, and takePhoto guarantees that photo exists.
        DataRepository.getInstance(activity).dbHelper.getWritableDatabase().execSQL(
                "update photos set photo_body = ? where photo_uuid = ?",
                new Object[]{new byte[]{1, 2, 3}, activity.photos.get(0).title});

        AlertDialog dialog = recognize(activity);

        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith(activity.getString(R.string.error)));
        // The error text alone would pass startsWith, so this also requires that something, the
        // exception message, follows it.
        assertTrue(message, message.length() > activity.getString(R.string.error).length());
    }

    // --- the app as the user runs it ---

    /** App start, FAB "add card" on the card list, the editor it starts, its photo tab. */
    private static PcardMeterActivity openPhotoTab() {
        // setup() takes the list through create, start and resume; idle() then runs the work it
        // posted.
        PCardsActivity list = Robolectric.buildActivity(PCardsActivity.class).setup().get();
        idle();
        list.findViewById(R.id.fab).performClick();
        // Robolectric only records the started intent, so the editor is built from it below rather
        // than launched.
        Intent editor = shadowOf(list).getNextStartedActivity();
        assertEquals(PcardMeterActivity.class.getName(), editor.getComponent().getClassName());

        PcardMeterActivity activity = Robolectric.buildActivity(PcardMeterActivity.class, editor)
                .setup().get();
        idle();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Tab index 1 is the photo tab. Its mode change can come after queued work, hence the poll
        // instead of one idle().
        tabs.getTabAt(1).select();
        waitFor("the photo tab", () -> activity.mode == 1);
        return activity;
    }

    /** FAB "add" asks the camera for a shot; the camera writes it where asked and answers OK. */
    private static void takePhoto(PcardMeterActivity activity, Bitmap shot) throws Exception {
        activity.findViewById(R.id.fabAdd).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The shot is written to tmp.jpg in the cache dir, and the result intent carries no data,
        // so the test relies on the app reading that file after RESULT_OK.
        try (FileOutputStream os = new FileOutputStream(new File(activity.getCacheDir(), "tmp.jpg"))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        idle();
        // Exactly one photo must exist, because damagedPhotoShowsTheError edits photos.get(0).
        assertEquals(1, activity.photos.size());
    }

    /** Menu item "recognize" of the toolbar; waits for the dialog the task ends with. */
    private static AlertDialog recognize(PcardMeterActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.tool);
        MenuItem item = toolbar.getMenu().findItem(MENU_RECOGNIZE_ID);
        assertNotNull(item);
        assertEquals(activity.getString(R.string.recognize), item.getTitle().toString());
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertNull(fragments.findFragmentByTag(DIALOG_TAG));
        // Flag 0 runs the item through the activity's menu handling as a tap would.
        toolbar.getMenu().performIdentifierAction(MENU_RECOGNIZE_ID, 0);
        waitFor("the recognition dialog", () -> fragments.findFragmentByTag(DIALOG_TAG) != null);
        // The cast fails with ClassCastException if the fragment's dialog is not an AlertDialog.
        return (AlertDialog) ((DialogFragment) fragments.findFragmentByTag(DIALOG_TAG)).getDialog();
    }

    private static void idle() {
        // Runs everything already queued on the main looper, including messages that background
        // threads have posted to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    private static void waitFor(String what, BooleanSupplier condition) {
        // Deadline of 300,000 ms, five minutes, long enough for real recognition on a slow
        // machine.
        long end = System.currentTimeMillis() + 300_000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                // A 50 ms pause between polls gives the worker threads time to post to the looper.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // --- test data ---

    /**
     * A 1200x800 grey scene; with main != null, a Russian-style plate in the middle: white with a
     * dark border, letter, three digits, two letters (bold), a bar, and the region number.
     */
    static Bitmap photo(String main, String region) {
        Bitmap bmp = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.rgb(90, 90, 100));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // Without a plate, region is unused. The light rectangle and the word are there so
        // recognition has shapes that are not a plate.
        if (main == null) {
            // no plate: a bright rectangle and some text on the grey
            p.setColor(Color.rgb(200, 200, 190));
            c.drawRect(100, 100, 500, 400, p);
            p.setColor(Color.BLACK);
            p.setTextSize(60);
            c.drawText("Лесовоз", 600, 600, p);
            return bmp;
        }
        // With pw 440, ph = 440*112/520 = 94 in integer division; the plate is then centred at x0
        // = 380, y0 = 353.
        int pw = 440, ph = pw * 112 / 520;
        int x0 = 600 - pw / 2, y0 = 400 - ph / 2;
        p.setColor(Color.BLACK);
        c.drawRect(x0, y0, x0 + pw, y0 + ph, p);
        p.setColor(Color.WHITE);
        // The white fill is inset 4 px, so the black rectangle under it shows as a 4 px border.
        c.drawRect(x0 + 4, y0 + 4, x0 + pw - 4, y0 + ph - 4, p);
        p.setColor(Color.BLACK);
        // 440*390/520 = 330, so the 3 px bar stands at x 710 and splits the main part from the
        // region.
        int mainW = pw * 390 / 520;
        c.drawRect(x0 + mainW, y0, x0 + mainW + 3, y0 + ph, p);
        // The text starts at 380 + 15.2 = 395.2, on a baseline at 353 + 70.5 = 423.5.
        float x = x0 + pw * 18 / 520f;
        float base = y0 + ph * 84 / 112f;
        for (int i = 0; i < main.length(); i++) {
            String ch = main.substring(i, i + 1);
            // Positions 1 to 3, the digits, are drawn at 0.95*94 = 89.3 px, and the letters at
            // 0.75*94 = 70.5 px.
            p.setTextSize(i >= 1 && i <= 3 ? ph * 0.95f : ph * 0.75f);
            c.drawText(ch, x, base, p);
            // Each glyph advances x by its own width plus a gap of about 3.4 px, so wide letters
            // never overlap.
            x += p.measureText(ch) + pw * 4 / 520f;
        }
        p.setTextSize(ph * 0.6f);
        // The region is drawn at 56.4 px, starting 18.6 px right of the bar, on a baseline at
        // 411.75.
        c.drawText(region, x0 + mainW + pw * 22 / 520f, y0 + ph * 70 / 112f, p);
        return bmp;
    }
}
