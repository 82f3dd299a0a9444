package com.quaderen.sedelnikoff.mblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.galrenix.PCard;

/**
 * The first start and the card list, run from PCardsActivity as the launcher starts it.
 */
@RunWith(NativeTestRunner.class)
public class CardListTest {

    // ---- helpers ----

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 240_000;
        while (true) {
            // the fake clock moves too, so a snackbar queued behind another one gets its turn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; last dialog: " + latestDialogMessage());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static long count(String sql, String... args) {
        try (Cursor c = DataRepository.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .dbHelper.getReadableDatabase().rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static PCard card(String owner, String driver, String carNum, Calendar shipped) {
        PCard card = new PCard(DataRepository.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).params);
        card.owner = owner;
        card.driver = driver;
        card.carNum = carNum;
        card.shippingDate = shipped.getTime();
        card.id = DataRepository.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).insertPcard(card);
        return card;
    }

    static PCardsActivity startList() {
        PCardsActivity activity = Robolectric.buildActivity(PCardsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static RecyclerView list(PCardsActivity activity) {
        return activity.findViewById(R.id.PCardsRecyclerView);
    }

    /** The holder at the position once LoadCardTask has filled it. */
    static PCardsFragment.PCardViewHolder holder(PCardsActivity activity, int position) {
        PCardsFragment.PCardViewHolder[] found = new PCardsFragment.PCardViewHolder[1];
        waitFor("card " + position + " loaded", () -> {
            RecyclerView list = list(activity);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
            found[0] = (PCardsFragment.PCardViewHolder) h;
            return h != null && found[0].card != null && found[0].position == position
                    && found[0].shippingDateView.getText().length() > 0;
        });
        return found[0];
    }

    static Cursor shownCursor(PCardsActivity activity) throws Exception {
        RecyclerView.Adapter<?> adapter = list(activity).getAdapter();
        java.lang.reflect.Field cursor = adapter.getClass().getDeclaredField("cursor");
        cursor.setAccessible(true);
        return (Cursor) cursor.get(adapter);
    }

    static Calendar day(int year, int month, int day, int hour) {
        return new GregorianCalendar(year, month, day, hour, 0);
    }

    static Calendar today(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    // ---- jobs ----

    @Test
    public void firstStartSeedsTheSampleCardAndTheKubTable() {
        PCardsActivity activity = startList();
        assertEquals(activity.getString(R.string.begin_init), latestDialogMessage());

        // the KUB import's message and the merge's queue one behind the other, so the seeding is
        // waited for as a whole; each message is checked alone in DrawerTest
        NativeTestRunner.EndOfTest.finishWork();
        assertEquals(activity.getString(R.string.begin_init), latestDialogMessage());
        PCardsFragment.PCardViewHolder h = holder(activity, 0);
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("ООО Лесозаготовитель", h.ownerView.getText().toString());
        assertEquals("А123ВС77", h.carNumView.getText().toString());
        assertEquals("1.64 / 5", h.volumeView.getText().toString());
        assertNotNull(((ImageView) h.imageView).getDrawable());

        // the export's photo record, meter with its 5 ellipses and 4 border points, both photos
        assertEquals(1, count("select count(*) from photosv"));
        assertEquals(1, count("select count(*) from meters where length = 600"));
        assertEquals(5, count("select count(*) from ellipse_log"));
        assertEquals(4, count("select count(*) from pile_border"));
        assertEquals(2, count("select count(*) from photos"));
        assertEquals(0, activity.getCacheDir().listFiles((d, n) -> n.endsWith(".db") || n.endsWith(".jpg")).length);

        // kubaturnick holds the shipped table: lengths 1.0-6.5 m, top diameters 8..100 cm
        assertEquals(56 * 50, count("select count(*) from kubaturnick"));
        assertEquals(50, count("select count(*) from kubaturnick where length = 600 and width between 8 and 100"));
        assertEquals(235, count("select cast(round(volume * 1000) as integer) from kubaturnick where length = 600 and width = 20"));
        assertFalse(new File(activity.getCacheDir(), "tmp.xls").exists());
    }

    @Test
    public void listShowsNewestFirstAndATapOpensTheCard() {
        PCard older = card("ООО Альфа", "Петров", "А111АА", day(2024, Calendar.MARCH, 1, 9));
        PCard newer = card("ООО Бета", "Сидоров", "В222ВВ", day(2024, Calendar.MARCH, 5, 9));
        newer.volume = 12.4;
        newer.logsCount = 8;
        DataRepository.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).updatePcard(newer);
        PCardsActivity activity = startList();

        PCardsFragment.PCardViewHolder first = holder(activity, 0);
        assertEquals("05.03.2024  09:00", first.shippingDateView.getText().toString());
        assertEquals("ООО Бета", first.ownerView.getText().toString());
        assertEquals("В222ВВ", first.carNumView.getText().toString());
        assertEquals("12.40 / 8", first.volumeView.getText().toString());
        assertNull(first.imageView.getDrawable());
        PCardsFragment.PCardViewHolder second = holder(activity, 1);
        assertEquals("ООО Альфа", second.ownerView.getText().toString());
        assertEquals("0.00", second.volumeView.getText().toString());

        first.itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PcardMeterActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(newer.id, started.getLongExtra("com.quaderen.example.mblite.extra_pcard_id", -1));
    }

    @Test
    public void fabInsertsACardWithTheSettingsDefaultsAndOpensIt() {
        card("ООО Альфа", "Петров", "А111АА", today(9));
        PCardsActivity activity = startList();

        activity.fab.performClick();
        long id = count("select max(_id) from pcards");
        assertEquals(2, count("select count(*) from pcards"));
        assertEquals(DataRepository.getInstance(activity).params.stepMode,
                count("select volume_metod from pcards where _id = ?", String.valueOf(id)));
        assertEquals(1, count("select count(*) from pcards where _id = ? and owner is null", String.valueOf(id)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PcardMeterActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getLongExtra("com.quaderen.example.mblite.extra_pcard_id", -1));
    }

    @Test
    public void actionModeClonesOneCardAndLocksTheDrawer() {
        PCard source = card("ООО Альфа", "Петров", "А111АА", today(9));
        source.comment = "не копируется";
        source.volumeMethod = 2;
        DataRepository.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).updatePcard(source);
        PCardsActivity activity = startList();
        DrawerLayout drawer = activity.drawerLayout;
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(android.view.Gravity.START));

        holder(activity, 0).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(android.view.Gravity.START));
        assertEquals(ContextCompat.getColor(activity, R.color.colorLGray),
                ((ColorDrawable) activity.toolbar.getBackground()).getColor());
        assertEquals("1" + activity.getString(R.string.from) + "1", activity.getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_clone_pcards);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("select count(*) from pcards"));
        long cloneId = count("select max(_id) from pcards");
        assertEquals(1, count("select count(*) from pcards where _id = ? and owner = 'ООО Альфа' and driver = 'Петров'"
                + " and car_num = 'А111АА' and volume_metod = 2 and comment is null", String.valueOf(cloneId)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(cloneId, started.getLongExtra("com.quaderen.example.mblite.extra_pcard_id", -1));
        // the clone ends action mode: the drawer is free and the toolbar has its normal colour
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(android.view.Gravity.START));
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary),
                ((ColorDrawable) activity.toolbar.getBackground()).getColor());
    }

    @Test
    public void cloneWithNoneOrTwoSelectedShowsManyRecord() {
        card("ООО Альфа", "Петров", "А111АА", today(9));
        card("ООО Бета", "Сидоров", "В222ВВ", today(10));
        PCardsActivity activity = startList();
        String manyRecord = activity.getString(R.string.many_record);

        // two selected
        holder(activity, 0).itemView.performLongClick();
        holder(activity, 1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2" + activity.getString(R.string.from) + "2", activity.getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.menu_item_clone_pcards);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(manyRecord, latestDialogMessage());
        assertEquals(2, count("select count(*) from pcards"));

        // none selected: the long-pressed card tapped off again
        ShadowAlertDialog.reset();
        holder(activity, 0).itemView.performLongClick();
        holder(activity, 0).itemView.performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_item_clone_pcards);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(manyRecord, latestDialogMessage());
        assertEquals(2, count("select count(*) from pcards"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deleteAsksFirstAndRemovesTheSelectedCards() {
        card("ООО Альфа", "Петров", "А111АА", today(9));
        card("ООО Бета", "Сидоров", "В222ВВ", today(10));
        card("ООО Гамма", "Козлов", "С333СС", today(11));
        PCardsActivity activity = startList();

        holder(activity, 0).itemView.performLongClick();
        holder(activity, 1).itemView.performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_item_delete_pcards);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.del_request), latestDialogMessage());
        // No keeps the cards
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, count("select count(*) from pcards"));

        shadowOf(activity).clickMenuItem(R.id.menu_item_delete_pcards);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("select count(*) from pcards"));
        assertEquals(1, count("select count(*) from pcards where car_num = 'А111АА'"));
        assertTrue(showsText(activity.coordinatorLayout, activity.getString(R.string.rows_del) + 2));
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLayout.getDrawerLockMode(android.view.Gravity.START));
    }

    @Test
    public void exitLeavesActionModeWithoutChanges() {
        card("ООО Альфа", "Петров", "А111АА", today(9));
        PCardsActivity activity = startList();
        holder(activity, 0).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(activity).clickMenuItem(R.id.menu_item_exit_pcards);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLayout.getDrawerLockMode(android.view.Gravity.START));
        // out of action mode a tap opens the card again
        holder(activity, 0).itemView.performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, count("select count(*) from pcards"));
    }

    static DialogFragment shownDialog(PCardsActivity activity, String tag) {
        DialogFragment[] f = new DialogFragment[1];
        waitFor("dialog " + tag, () -> {
            f[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f[0] != null && f[0].getDialog() != null && f[0].getDialog().isShowing();
        });
        return f[0];
    }

    static int itemCount(PCardsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return list(activity).getAdapter().getItemCount();
    }

    @Test
    public void aCardNotStoredYetCanBeHashed() {
        // created is set only when the card is stored
        assertEquals(1, new java.util.HashSet<>(List.of(new PCard())).size());
    }

    @Test
    public void filterByOwnerWithSuggestionsAndCancelTurnsItOff() throws Exception {
        card("ООО Альфа", "Петров", "А111АА", today(9));
        card("ООО Бета", "Сидоров", "В222ВВ", today(10));
        Calendar old = Calendar.getInstance();
        old.add(Calendar.MONTH, -3);
        card("ООО Альфа", "Козлов", "С333СС", old);
        PCardsActivity activity = startList();
        assertEquals(3, itemCount(activity));

        shadowOf(activity).clickMenuItem(R.id.memu_item_filter);
        Dialog dialog = shownDialog(activity, "com.quaderen.sedelnikoff.mblite.3").getDialog();
        AutoCompleteTextView owner = dialog.findViewById(R.id.OwnerFilter);
        List<String> suggestions = new ArrayList<>();
        for (int i = 0; i < owner.getAdapter().getCount(); i++) suggestions.add((String) owner.getAdapter().getItem(i));
        assertEquals(2, suggestions.size());
        assertTrue(suggestions.contains("ООО Альфа") && suggestions.contains("ООО Бета"));
        assertEquals(3, ((AutoCompleteTextView) dialog.findViewById(R.id.DriverFilter)).getAdapter().getCount());
        assertEquals(3, ((AutoCompleteTextView) dialog.findViewById(R.id.CarNumFilter)).getAdapter().getCount());

        owner.setText("ООО Альфа");
        Cursor shown = shownCursor(activity);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the reload lets the list's earlier cursor go
        waitFor("the earlier cursor closed", shown::isClosed);
        // default range: one month back to the end of today, so the old card stays out
        assertEquals(1, itemCount(activity));
        assertEquals("А111АА", holder(activity, 0).carNumView.getText().toString());

        // the driver field narrows further; a driver of another owner gives an empty list
        shadowOf(activity).clickMenuItem(R.id.memu_item_filter);
        dialog = shownDialog(activity, "com.quaderen.sedelnikoff.mblite.3").getDialog();
        assertEquals("ООО Альфа", ((TextView) dialog.findViewById(R.id.OwnerFilter)).getText().toString());
        ((TextView) dialog.findViewById(R.id.DriverFilter)).setText("Сидоров");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, itemCount(activity));

        shadowOf(activity).clickMenuItem(R.id.memu_item_filter);
        dialog = shownDialog(activity, "com.quaderen.sedelnikoff.mblite.3").getDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(3, itemCount(activity));
    }

    @Test
    public void pickedDatesBoundTheRangeAndTheEndDayCountsWhole() {
        card("ООО Альфа", "Петров", "А111АА", day(2023, Calendar.JUNE, 10, 8));
        card("ООО Бета", "Сидоров", "В222ВВ", day(2023, Calendar.JUNE, 12, 17));
        card("ООО Гамма", "Козлов", "С333СС", day(2023, Calendar.JUNE, 13, 8));
        card("ООО Дельта", "Орлов", "Е444ЕЕ", today(9));
        PCardsActivity activity = startList();

        shadowOf(activity).clickMenuItem(R.id.memu_item_filter);
        Dialog filter = shownDialog(activity, "com.quaderen.sedelnikoff.mblite.3").getDialog();
        pickDate(activity, filter, R.id.BeginButton, 2023, Calendar.JUNE, 10);
        assertEquals("10.06.2023", ((TextView) filter.findViewById(R.id.BeginButton)).getText().toString());
        pickDate(activity, filter, R.id.EndButton, 2023, Calendar.JUNE, 12);
        assertEquals("12.06.2023", ((TextView) filter.findViewById(R.id.EndButton)).getText().toString());
        ((AlertDialog) filter).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // 10 June 08:00 and 12 June 17:00 are in, 13 June and today are out
        assertEquals(2, itemCount(activity));
        assertEquals("В222ВВ", holder(activity, 0).carNumView.getText().toString());
        assertEquals("А111АА", holder(activity, 1).carNumView.getText().toString());

        // Cancel in the date picker resets the lower bound to the epoch
        shadowOf(activity).clickMenuItem(R.id.memu_item_filter);
        filter = shownDialog(activity, "com.quaderen.sedelnikoff.mblite.3").getDialog();
        filter.findViewById(R.id.BeginButton).performClick();
        Dialog picker = shownDialog(activity, "com.quaderen.lbs.photombl.date").getDialog();
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataRepository.dateFormat.format(new java.util.Date(0)), ((TextView) filter.findViewById(R.id.BeginButton)).getText().toString());
        ((AlertDialog) filter).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(2, itemCount(activity));
    }

    static void pickDate(PCardsActivity activity, Dialog filter, int button, int year, int month, int day) {
        filter.findViewById(button).performClick();
        Dialog picker = shownDialog(activity, "com.quaderen.lbs.photombl.date").getDialog();
        ((DatePicker) picker.findViewById(R.id.dialog_date_datePicker)).updateDate(year, month, day);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void helpShowsTheListHelpAndUpClosesIt() {
        card("ООО Альфа", "Петров", "А111АА", today(9));
        PCardsActivity activity = startList();

        shadowOf(activity).clickMenuItem(R.id.memu_item_help);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        TextView text = help.findViewById(R.id.helpTextView);
        assertEquals(help.getString(R.string.help_pcards), text.getText().toString());
        assertTrue(text.isShown());
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }
}
