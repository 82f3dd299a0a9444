/*
 * Robolectric tests that drive the Kub log-counting screen like a user would, both on its own
 * (opened from the cards drawer) and as a tab inside the card editor, then check the result on
 * screen and in the SQLite tables. Each test starts from a small KUB table filled by the @Before
 * method, and reads results back through the same repository database the app writes. The helpers
 * type into fields, commit values by moving focus, and press buttons. They then run the main
 * looper so posted work and fragment transactions happen before anything is asserted. Saves run on
 * real background threads, so tests that save poll with waitUntil instead of a single idle.
 */
package com.quaderen.sedelnikoff.mblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.galrenix.KubFragment;
import app.galrenix.Measurement;

/**
 * The custom runner and the UpNavigation shadow apply to every test, so Up in any activity is
 * caught by the shadow instead of leaving through the framework.
 */
@RunWith(NativeTestRunner.class)
@Config(shadows = KubTest.UpNavigation.class)
public class KubTest {

    /**
     * The system's part of Up (Activity.navigateUpTo, which the app reaches through NavUtils):
     * the screen is finished and the parent's intent is kept for the test.
     */
    @Implements(android.app.Activity.class)
    public static class UpNavigation extends ShadowActivity {
        /**
         * Null until navigateUpTo runs; the tests read it through upIntent after Up has been
         * pressed.
         */
        Intent upIntent;

        @Implementation
        protected boolean navigateUpTo(Intent intent) {
            upIntent = intent;
            // Finishing here is what lets the tests wait on isFinishing after Up; returning true
            // reports the navigation as handled.
            realActivity.finish();
            return true;
        }
    }

    private static Intent upIntent(android.app.Activity activity) {
        // The cast holds only because @Config installs UpNavigation as the Activity shadow;
        // without it shadowOf returns a plain ShadowActivity and this throws.
        return ((UpNavigation) shadowOf(activity)).upIntent;
    }

    private static final String KUB_UUID = "00000000-0000-0000-0000-000000000000";
    private static final int INVALID = 0xC6FF7674;

    /**
     * Kept in a field so the cards activity that launched the Kub screen stays referenced for the
     * whole test.
     */
    private PCardsActivity cards;

    /** A small KUB table: length 600 with diameters 6..24 and 102, length 400 with 8..12. */
    @Before
    public void fillKubTable() {
        // Runs before every test, so each test sees the same rows. Volumes are width/100 for
        // length 600 and width/200 for length 400, which keeps expected totals easy to work out:
        // three logs of 16 give 3 × 0.16 = 0.48.
        SQLiteDatabase db = DataRepository.getInstance(RuntimeEnvironment.getApplication())
                .dbHelper.getWritableDatabase();
        int[] widths600 = {6, 8, 10, 12, 13, 14, 16, 18, 20, 22, 24, 102};
        for (int w : widths600) {
            db.execSQL("insert into kubaturnick (length, width, volume) values (?, ?, ?)",
                    new Object[]{600, w, w / 100.0});
        }
        for (int w : new int[]{8, 10, 12}) {
            db.execSQL("insert into kubaturnick (length, width, volume) values (?, ?, ?)",
                    new Object[]{400, w, w / 200.0});
        }
    }

    // ---- helpers that play the user ----

    private static void idle() {
        // Runs everything posted to the paused main looper, including fragment transactions,
        // dialog shows and AsyncTask results that are already queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets AsyncTasks finish: background threads run for real, results come through the main looper. */
    private static void waitUntil(String what, Callable<Boolean> done) throws Exception {
        // Up to 1500 rounds with a 20 ms sleep, so roughly 30 seconds before the test fails with
        // the message naming what was awaited.
        for (int i = 0; i < 1500; i++) {
            idle();
            // The condition is checked after idle, so a result posted back by a background task is
            // delivered before it is tested.
            if (done.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private KubActivity openKubFromDrawer() {
        // setup() runs create, start and resume, so the navigation view is built and can take menu
        // actions.
        cards = Robolectric.buildActivity(PCardsActivity.class).setup().get();
        idle();
        NavigationView nav = cards.findViewById(R.id.nav_view);
        // Choosing the drawer item only records an intent under Robolectric; the Kub activity is
        // then built by hand from that intent, so it receives the same extras the app sends.
        nav.getMenu().performIdentifierAction(R.id.nav_kub, 0);
        Intent intent = shadowOf(cards).getNextStartedActivity();
        assertEquals(KubActivity.class.getName(), intent.getComponent().getClassName());
        KubActivity kub = Robolectric.buildActivity(KubActivity.class, intent).setup().get();
        idle();
        return kub;
    }

    private static void type(EditText field, String text) {
        // Focus goes to the field first so that moving focus elsewhere later fires its focus-loss
        // handling; the tests commit typed lengths and group bounds that way.
        field.requestFocus();
        field.setText(text);
    }

    /** Types a diameter and moves on to the count field, as the keyboard's Next does. */
    private static void selectDiam(View root, String diam) {
        // The editor action is what commits the diameter. The fragment then picks the row, rounds
        // the value or tints the field when no row matches.
        type((EditText) root.findViewById(R.id.logDiamEditText), diam);
        ((EditText) root.findViewById(R.id.logDiamEditText)).onEditorAction(0);
        idle();
    }

    /**
     * The count is set without taking focus, so only the set button commits it here.
     */
    private static void setCount(View root, String count) {
        ((EditText) root.findViewById(R.id.logCountEditText)).setText(count);
        root.findViewById(R.id.setButton).performClick();
        idle();
    }

    private static KubFragment fragment(KubActivity kub) {
        return (KubFragment) kub.currentFragment();
    }

    private static List<String> shownDiams(View root) {
        RecyclerView list = root.findViewById(R.id.recyclerView);
        // A fixed 1000 × 5000 exact size is measured and laid out by hand because RecyclerView
        // only creates child views for the space it has. A smaller height would leave some rows
        // out of the list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each entry reads "diameter:count", the same form storedLogs builds, so screen and
            // database results compare directly.
            out.add(((TextView) row.findViewById(R.id.wTextView)).getText() + ":"
                    + ((TextView) row.findViewById(R.id.lcTextView)).getText());
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean tinted(View v) {
        Drawable bg = v.getBackground();
        // A field counts as marked only when its background is a plain color drawable of exactly
        // INVALID; any other background reads as unmarked.
        return bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() == INVALID;
    }

    private static void answerDialog(androidx.fragment.app.FragmentActivity a, String tag, int button) {
        // The idle first lets the show transaction run, or findFragmentByTag would still return
        // null.
        idle();
        MessageDialogFragment dialog = (MessageDialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    private static List<String> storedLogs(long meterId) {
        List<String> out = new ArrayList<>();
        // Joins each stored count to its KUB row so it can be reported by width, and orders by
        // width so the list order does not depend on insert order.
        try (Cursor c = DataRepository.getInstance(RuntimeEnvironment.getApplication()).dbHelper
                .getReadableDatabase().rawQuery("select k.width, l.logs_count from kub_logs l join kubaturnick k"
                        + " on k._id = l.kubaturnick_id where l.kub_meter_id = ? order by k.width",
                        new String[]{String.valueOf(meterId)})) {
            while (c.moveToNext()) out.add(c.getInt(0) + ":" + c.getInt(1));
        }
        return out;
    }

    private static long storedMeterId(String uuid) {
        try (Cursor c = DataRepository.getInstance(RuntimeEnvironment.getApplication()).dbHelper
                .getReadableDatabase().rawQuery("select _id from kub_meter where uuid_pcards = ?", new String[]{uuid})) {
            // -1 means no meter row exists for the uuid; the tests use it to show that nothing was
            // saved.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    // ---- jobs ----

    @Test
    public void tableShowsTheDiametersOfTheLengthWithinTheSettingsBounds() {
        KubActivity kub = openKubFromDrawer();
        View root = fragment(kub).requireView();

        // The length and diameter bounds come from the settings defaults, not from the table: the
        // table holds 6 and 102, but only 8 to 100 are shown.
        assertEquals("600", text(root, R.id.lengthEditText));
        assertEquals("8", text(root, R.id.minDiamTextView));
        assertEquals("100", text(root, R.id.maxDiamTextView));
        // 6 and 102 lie outside the settings' diameters 8..100
        assertEquals(List.of("8:0", "10:0", "12:0", "13:0", "14:0", "16:0", "18:0", "20:0", "22:0", "24:0"),
                shownDiams(root));

        // a new length typed reloads the rows
        type((EditText) root.findViewById(R.id.lengthEditText), "400");
        // Moving focus to the diameter field is what commits the typed length and reloads the
        // rows.
        root.findViewById(R.id.logDiamEditText).requestFocus();
        idle();
        assertEquals(List.of("8:0", "10:0", "12:0"), shownDiams(root));

        // a length typed while the list is collapsed shows all rows of the new length
        root.findViewById(R.id.collapseButton).performClick();
        idle();
        // Collapsed shows only rows with a count, and none has one yet, so the list is empty.
        assertEquals(List.of(), shownDiams(root));
        type((EditText) root.findViewById(R.id.lengthEditText), "600");
        root.findViewById(R.id.logDiamEditText).requestFocus();
        idle();
        assertEquals(10, shownDiams(root).size());
        // A length change clears the collapsed state as well as reloading.
        assertFalse(fragment(kub).collapsed);
    }

    @Test
    public void countingSetsClearsAndAdjustsTheSelectedRowAndTheTotalsFollow() {
        KubActivity kub = openKubFromDrawer();
        View root = fragment(kub).requireView();
        String logs = kub.getString(R.string.logs);

        // 15 is above 14, so it rounds up to the next even diameter, 16.
        selectDiam(root, "15"); // rounded up to 16
        setCount(root, "3");
        selectDiam(root, "10");
        setCount(root, "2");
        selectDiam(root, "20");
        // Two adds and one subtract on the selected 20 leave a count of 1.
        kub.findViewById(R.id.kubFabAdd).performClick();
        kub.findViewById(R.id.kubFabAdd).performClick();
        kub.findViewById(R.id.kubSubFab).performClick();
        idle();
        assertEquals(List.of("8:0", "10:2", "12:0", "13:0", "14:0", "16:3", "18:0", "20:1", "22:0", "24:0"),
                shownDiams(root));
        // groups from the settings: 10..16 and 18..70
        assertEquals("0.680", text(root, R.id.group1VolumeTextView));
        assertEquals("0.200", text(root, R.id.group2VolumeTextView));
        assertEquals("0.880", text(root, R.id.totalVolumeTextView));
        // The title reads total logs / group 1 logs / group 2 logs: 6 = 2 + 3 + 1, then 5 and 1.
        assertEquals(logs + "  6/ 5/ 1", kub.getTitle().toString());

        // a group bound typed: group 1 becomes 10..10
        type((EditText) root.findViewById(R.id.group1MaxEditText), "10");
        root.findViewById(R.id.logDiamEditText).requestFocus();
        idle();
        // With group 1 now 10..10, only 10:2 is left in it: 0.200 and 2 logs, while the total
        // stays 6.
        assertEquals("0.200", text(root, R.id.group1VolumeTextView));
        assertEquals(logs + "  6/ 2/ 1", kub.getTitle().toString());

        // clearButton zeroes the selected row
        selectDiam(root, "10");
        root.findViewById(R.id.clearButton).performClick();
        idle();
        // Clearing 10 drops two logs from the total and the only ones in group 1, giving 4/0/1.
        assertEquals(logs + "  4/ 0/ 1", kub.getTitle().toString());

        // collapse shows only the rows with counts, and back
        root.findViewById(R.id.collapseButton).performClick();
        idle();
        assertEquals(List.of("16:3", "20:1"), shownDiams(root));
        root.findViewById(R.id.collapseButton).performClick();
        idle();
        assertEquals(10, shownDiams(root).size());

        // the menu's clear zeroes everything after a Yes
        shadowOf(kub).clickMenuItem(R.id.action_clear);
        // The clear only takes effect after the positive button on the confirm dialog.
        answerDialog(kub, "com.example.mblite.1", AlertDialog.BUTTON_POSITIVE);
        assertEquals(logs + "  0/ 0/ 0", kub.getTitle().toString());
        assertEquals("0.000", text(root, R.id.totalVolumeTextView));
    }

    @Test
    public void saveWritesTheMeterAndCountsAboveZeroAndUpSavesAndLeaves() throws Exception {
        final KubActivity kub = openKubFromDrawer();
        View root = fragment(kub).requireView();
        selectDiam(root, "16");
        setCount(root, "3");
        selectDiam(root, "20");
        setCount(root, "1");

        shadowOf(kub).clickMenuItem(R.id.action_save_kub);
        // Both conditions are needed: the progress view hiding alone could pass before the save
        // has started, and the row check alone could pass before the logs are written.
        waitUntil("the Kub count saved", () -> kub.progressView.getVisibility() != View.VISIBLE && storedMeterId(KUB_UUID) > 0);
        long id = storedMeterId(KUB_UUID);
        // Only rows with a count above zero are stored; the other eight rows of the list are not.
        assertEquals(List.of("16:3", "20:1"), storedLogs(id));
        // Saving from the menu keeps the screen open, unlike Up.
        assertFalse(kub.isFinishing());

        // a zeroed row is dropped; Up saves and leaves
        selectDiam(root, "16");
        root.findViewById(R.id.clearButton).performClick();
        idle();
        shadowOf(kub).clickMenuItem(android.R.id.home);
        // Up saves before leaving, and the shadow records the parent intent.
        waitUntil("the Kub screen to close", kub::isFinishing);
        assertEquals(PCardsActivity.class.getName(), upIntent(kub).getComponent().getClassName());
        // The save removes the now-zero 16 row and keeps the same meter id, so the existing meter
        // is updated rather than a second one added.
        assertEquals(List.of("20:1"), storedLogs(id));
        assertEquals(id, storedMeterId(KUB_UUID));
    }

    @Test
    public void backAsksBeforeDroppingChangesAndHelpOpensTheKubHelp() throws Exception {
        KubActivity kub = openKubFromDrawer();
        View root = fragment(kub).requireView();
        selectDiam(root, "16");
        setCount(root, "3");

        // Back with an unsaved count shows the exit question instead of leaving.
        kub.onBackPressed();
        idle();
        MessageDialogFragment ask = (MessageDialogFragment) kub.getSupportFragmentManager()
                .findFragmentByTag("com.quaderen.example.mblite.1");
        assertEquals(kub.getString(R.string.exit_msg),
                shadowOf((AlertDialog) ask.getDialog()).getMessage().toString());
        answerDialog(kub, "com.quaderen.example.mblite.1", AlertDialog.BUTTON_NEGATIVE);
        // The negative answer keeps the screen open and the counts as they were.
        assertFalse(kub.isFinishing());
        kub.onBackPressed();
        answerDialog(kub, "com.quaderen.example.mblite.1", AlertDialog.BUTTON_POSITIVE);
        assertTrue(kub.isFinishing());
        // Leaving through Back with Yes discards the counts; no meter is written.
        assertEquals(-1, storedMeterId(KUB_UUID));

        KubActivity again = openKubFromDrawer();
        shadowOf(again).clickMenuItem(R.id.action_help_kub);
        Intent help = shadowOf(again).getNextStartedActivity();
        // The help screen is built from the started intent, so the test checks which help text the
        // Kub menu item asks for.
        HelpActivity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        idle();
        assertEquals(again.getString(R.string.help_kub), text(helpScreen.getWindow().getDecorView(), R.id.helpTextView));
    }

    @Test
    public void cardEditorKubTabSavesItsCountsAndTheCardTotalsFollow() throws Exception {
        cards = Robolectric.buildActivity(PCardsActivity.class).setup().get();
        idle();
        // The cards FAB starts the card editor for a new card, and the Kub counts are stored under
        // that card's uuid.
        cards.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(cards).getNextStartedActivity();
        final PcardMeterActivity editor = Robolectric.buildActivity(PcardMeterActivity.class, intent).setup().get();
        idle();
        editor.kubTab.select();
        // The tab switch swaps fragments asynchronously, so the test waits for the Kub fragment
        // before looking up its view.
        waitUntil("the Kub tab", () -> editor.currentFragment() instanceof KubFragment);
        idle();
        View root = ((KubFragment) editor.currentFragment()).requireView();
        selectDiam(root, "16");
        setCount(root, "3");
        selectDiam(root, "20");
        // The editor's own plus FAB adds one to the selected 20 row, as kubFabAdd does on the
        // standalone screen.
        editor.findViewById(R.id.fabPlus).performClick();
        idle();

        shadowOf(editor).clickMenuItem(R.id.action_save_all);
        waitUntil("the Kub tab saved", () -> editor.progressView.getVisibility() != View.VISIBLE
                && storedMeterId(editor.pcard.uuid.toString()) > 0);
        long id = storedMeterId(editor.pcard.uuid.toString());
        assertEquals(List.of("16:3", "20:1"), storedLogs(id));
        try (Cursor c = DataRepository.getInstance(editor).dbHelper.getReadableDatabase().rawQuery(
                "select logs_count, volume from pcards where uuid = ?", new String[]{editor.pcard.uuid.toString()})) {
            assertTrue(c.moveToFirst());
            // The card row takes the Kub totals: 3 + 1 logs, and 3 × 0.16 + 1 × 0.20 = 0.68.
            assertEquals(4, c.getInt(0));
            assertEquals(0.68, c.getDouble(1), 1e-9);
        }

        // switching tabs saves the kub tab too
        selectDiam(root, "16");
        editor.findViewById(R.id.fabPlus).performClick();
        idle();
        // Back with the change unsaved asks first
        editor.onBackPressed();
        idle();
        MessageDialogFragment ask = (MessageDialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag("com.quaderen.example.mblite.5");
        assertEquals(editor.getString(R.string.exit_msg),
                shadowOf((AlertDialog) ask.getDialog()).getMessage().toString());
        answerDialog(editor, "com.quaderen.example.mblite.5", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        editor.tabLayout.getTabAt(0).select();
        waitUntil("another tab", () -> !(editor.currentFragment() instanceof KubFragment));
        // Only the tab switch has happened since the save, so the 16:4 stored here shows that
        // leaving the Kub tab wrote the change.
        assertEquals(List.of("16:4", "20:1"), storedLogs(id));
    }

    // ---- rules ----

    @Test
    public void diameterRoundingAndBounds() {
        KubActivity kub = openKubFromDrawer();
        View root = fragment(kub).requireView();
        EditText diam = root.findViewById(R.id.logDiamEditText);
        KubFragment f = fragment(kub);

        // Diameters of 14 and below are used exactly as typed, so 13 selects its own row.
        selectDiam(root, "13"); // 14 and below are taken as typed
        assertTrue(f.hasSelection);
        assertEquals(13, f.entries.get(f.selectedIndex).level);
        // 17 is above 14 and rounds up to 18.
        selectDiam(root, "17"); // above 14: up to even
        assertEquals(18, f.entries.get(f.selectedIndex).level);
        selectDiam(root, "16");
        assertEquals(16, f.entries.get(f.selectedIndex).level);
        assertFalse(tinted(diam));
        // 6 is in the KUB table but below the settings' minimum: no row, the field is marked
        selectDiam(root, "6");
        // A diameter with no shown row clears the selection instead of keeping the previous one,
        // and marks the field.
        assertFalse(f.hasSelection);
        assertTrue(tinted(diam));
        // with no row selected, set and the FABs change nothing
        setCount(root, "5");
        kub.findViewById(R.id.kubFabAdd).performClick();
        idle();
        // Every count is still zero, so neither the set button nor the add FAB reached a row while
        // nothing was selected.
        for (Measurement m : f.kubMeter.segments) assertEquals(0, m.count);
    }

    @Test
    public void countBelowZeroAndCountNotANumberKeepTheRow() {
        KubActivity kub = openKubFromDrawer();
        View root = fragment(kub).requireView();
        KubFragment f = fragment(kub);
        EditText count = root.findViewById(R.id.logCountEditText);

        selectDiam(root, "12");
        // The count never goes below zero, so subtracting from 0 leaves 0.
        kub.findViewById(R.id.kubSubFab).performClick(); // clamped at 0
        idle();
        assertEquals(0, f.entries.get(f.selectedIndex).count);
        kub.findViewById(R.id.kubFabAdd).performClick();
        idle();
        // a count that is not a number, committed by leaving the field, leaves the row as it was
        count.setText("99999999999");
        root.findViewById(R.id.group1MinEditText).requestFocus();
        idle();
        assertTrue(tinted(count));
        assertEquals(1, f.entries.get(f.selectedIndex).count);
        // The refused text is cleared and the field tinted, while the row keeps its earlier count
        // of 1.
        assertEquals("", count.getText().toString());

        // the same count set by the set button
        selectDiam(root, "12");
        setCount(root, "99999999999");
        assertTrue(tinted(count));
        // Index 2 is diameter 12 in the shown order 8, 10, 12, and the refused set leaves it at 1.
        assertEquals(1, f.kubMeter.segments.get(2).count);
    }

    @Test
    public void groupBoundsAreInclusiveAndAnEmptyBoundIsRefusedOnSave() throws Exception {
        final KubActivity kub = openKubFromDrawer();
        View root = fragment(kub).requireView();
        String logs = kub.getString(R.string.logs);
        selectDiam(root, "16");
        setCount(root, "2");
        selectDiam(root, "18");
        setCount(root, "1");
        // 16..18 and 18..18 overlap on 18, which then counts in both
        type((EditText) root.findViewById(R.id.group1MinEditText), "16");
        type((EditText) root.findViewById(R.id.group1MaxEditText), "18");
        type((EditText) root.findViewById(R.id.group2MinEditText), "18");
        type((EditText) root.findViewById(R.id.group2MaxEditText), "18");
        root.findViewById(R.id.logDiamEditText).requestFocus();
        idle();
        // Group 1 (16..18) has 2 + 1 = 3 logs and group 2 (18..18) has 1: the 18 log is counted in
        // both groups but only once in the total of 3.
        assertEquals(logs + "  3/ 3/ 1", kub.getTitle().toString());
        // Group 1 is 2 × 0.16 + 1 × 0.18 = 0.500, and group 2 is 0.180.
        assertEquals("0.500", text(root, R.id.group1VolumeTextView));
        assertEquals("0.180", text(root, R.id.group2VolumeTextView));

        // a minimum above its maximum leaves the group empty
        type((EditText) root.findViewById(R.id.group2MinEditText), "20");
        root.findViewById(R.id.logDiamEditText).requestFocus();
        idle();
        // With a minimum of 20 and a maximum of 18, no diameter fits, so group 2 counts 0; the
        // bounds are not swapped.
        assertEquals(logs + "  3/ 3/ 0", kub.getTitle().toString());

        // an empty bound is marked and the save refused
        EditText g1min = root.findViewById(R.id.group1MinEditText);
        type(g1min, "");
        shadowOf(kub).clickMenuItem(R.id.action_save_kub);
        idle();
        // An empty bound blocks the save before anything is written, and the field is marked.
        assertTrue(tinted(g1min));
        assertEquals(-1, storedMeterId(KUB_UUID));
        // once filled, the save goes through and keeps the bounds
        type(g1min, "14");
        shadowOf(kub).clickMenuItem(R.id.action_save_kub);
        waitUntil("the Kub count saved", () -> kub.progressView.getVisibility() != View.VISIBLE && storedMeterId(KUB_UUID) > 0);
        try (Cursor c = DataRepository.getInstance(kub).dbHelper.getReadableDatabase().rawQuery(
                "select group_1_min, group_1_max, group_2_min, group_2_max, total_vol from kub_meter where uuid_pcards = ?",
                new String[]{KUB_UUID})) {
            assertTrue(c.moveToFirst());
            // The stored bounds are what was typed, including the 20..18 pair, and total_vol is
            // 0.32 + 0.18 = 0.5.
            assertEquals(List.of(14, 18, 20, 18), List.of(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3)));
            assertEquals(0.5, c.getDouble(4), 1e-9);
        }
    }

    @Test
    public void savedCountsComeBackOnReopenAndAnUnchangedMeterLeavesWithoutAsking() throws Exception {
        final KubActivity kub = openKubFromDrawer();
        View root = fragment(kub).requireView();
        selectDiam(root, "22");
        setCount(root, "7");
        shadowOf(kub).clickMenuItem(android.R.id.home);
        // Up saves the 22:7 count before the screen closes, so reopening finds it.
        waitUntil("the Kub screen to close", kub::isFinishing);

        KubActivity again = openKubFromDrawer();
        View root2 = fragment(again).requireView();
        assertTrue(shownDiams(root2).contains("22:7"));
        // 22 is outside group 1 (10..16) and inside group 2 (18..70), giving 7/0/7.
        assertEquals(again.getString(R.string.logs) + "  7/ 0/ 7", again.getTitle().toString());
        // nothing changed since the save: Back leaves at once
        again.onBackPressed();
        idle();
        // No dialog fragment was added, so Back finished the screen without asking.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("com.quaderen.example.mblite.1"));
        assertTrue(again.isFinishing());
    }
}
