/*
 * Starts the card list activity under the custom runner and checks the state after the first
 * launch. The database must hold a params row whose meter_length is the default 600, and the
 * in-memory params must agree. The toolbar, the drawer and the card list must all be on screen.
 */
package com.quaderen.sedelnikoff.mblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(NativeTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnTheCardList() {
        PCardsActivity activity = Robolectric.buildActivity(PCardsActivity.class).setup().get();
        // Runs the main looper's queued tasks, so start-up work posted during onCreate has
        // finished before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // MBLiteApp has run: the repository holds the settings row with the defaults
        DataRepository repository = DataRepository.getInstance(activity);
        try (Cursor c = repository.dbHelper.getReadableDatabase()
                .rawQuery("select meter_length from params", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(600, c.getInt(0));
        }
        // The in-memory params field maxWidth is expected to equal the same default of 600.
        assertEquals(600, repository.params.maxWidth);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isShown());
        RecyclerView list = activity.findViewById(R.id.PCardsRecyclerView);
        assertTrue(list.isShown());
    }
}
