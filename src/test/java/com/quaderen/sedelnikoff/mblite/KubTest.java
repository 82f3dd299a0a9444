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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.galrenix.KubFragment;
import app.galrenix.Measurement;

@RunWith(RobolectricTestRunner.class)
public class KubTest {

    private static final String KUB_UUID = "00000000-0000-0000-0000-000000000000";
    private static final int INVALID = 0xC6FF7674;

    private PCardsActivity cards;

    /** A small KUB table: length 600 with diameters 6..24 and 102, length 400 with 8..12. */
    @Before
    public void fillKubTable() {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets AsyncTasks finish: background threads run for real, results come through the main looper. */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private KubActivity openKubFromDrawer() {
        cards = Robolectric.buildActivity(PCardsActivity.class).setup().get();
        idle();
        NavigationView nav = cards.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_kub, 0);
        Intent intent = shadowOf(cards).getNextStartedActivity();
        assertEquals(KubActivity.class.getName(), intent.getComponent().getClassName());
        KubActivity kub = Robolectric.buildActivity(KubActivity.class, intent).setup().get();
        idle();
        return kub;
    }

    private static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
    }

    /** Types a diameter and moves on to the count field, as the keyboard's Next does. */
    private static void selectDiam(View root, String diam) {
        type((EditText) root.findViewById(R.id.logDiamEditText), diam);
        ((EditText) root.findViewById(R.id.logDiamEditText)).onEditorAction(0);
        idle();
    }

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
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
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
        return bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() == INVALID;
    }

    private static void answerDialog(androidx.fragment.app.FragmentActivity a, String tag, int button) {
        idle();
        MessageDialogFragment dialog = (MessageDialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    private static List<String> storedLogs(long meterId) {
        List<String> out = new ArrayList<>();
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
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    // ---- jobs ----

    @Test
    public void tableShowsTheDiametersOfTheLengthWithinTheSettingsBounds() {
        KubActivity kub = openKubFromDrawer();
        View root = fragment(kub).requireView();

        assertEquals("600", text(root, R.id.lengthEditText));
        assertEquals("8", text(root, R.id.minDiamTextView));
        assertEquals("100", text(root, R.id.maxDiamTextView));
        // 6 and 102 lie outside the settings' diameters 8..100
        assertEquals(List.of("8:0", "10:0", "12:0", "13:0", "14:0", "16:0", "18:0", "20:0", "22:0", "24:0"),
                shownDiams(root));

        // a new length typed reloads the rows
        type((EditText) root.findViewById(R.id.lengthEditText), "400");
        root.findViewById(R.id.logDiamEditText).requestFocus();
        idle();
        assertEquals(List.of("8:0", "10:0", "12:0"), shownDiams(root));
    }
}
