package com.quaderen.sedelnikoff.mblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;

import app.galrenix.Marker;
import app.galrenix.Measurement2;
import app.galrenix.MeterEditorFragment;
import app.galrenix.PCard;
import app.galrenix.PhotoPoint;
import app.galrenix.PhotoUtils;

/**
 * The meter editor (issue 5), opened the way the card editor opens it, on a photo drawn here:
 * a light background, dark filled circles of known radius (the log ends) and a blue reference
 * line of known length.
 */
@RunWith(EditorOpenCvRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeterEditorTest {

    static final int W = 320, H = 240;
    /** Radius of the drawn log ends, pixels. */
    static final int LOG_R = 16;
    /** Centres of the drawn log ends: a 4 x 2 grid. */
    static final int[][] LOGS = {{50, 50}, {100, 50}, {150, 50}, {200, 50},
            {50, 100}, {100, 100}, {150, 100}, {200, 100}};
    /** The blue reference line: 240 px long; its stored width is 120, so 2 px per unit. */
    static final float LX1 = 40, LY1 = 200, LX2 = 280, LY2 = 200;
    static final int REF_WIDTH = 120;

    Context app;
    DataRepository repo;
    PCard card;
    Measurement2 stored;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        repo = DataRepository.getInstance(app);
    }

    // ---- test data, made through the app's own repository and db helper ----

    static byte[] drawPhoto(boolean withLine) {
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.rgb(225, 225, 225));
        Paint dark = new Paint();
        dark.setColor(Color.rgb(30, 30, 30));
        dark.setStyle(Paint.Style.FILL);
        for (int[] p : LOGS)
            c.drawCircle(p[0], p[1], LOG_R, dark);
        if (withLine) {
            Paint blue = new Paint();
            blue.setColor(Color.rgb(0, 60, 180));
            blue.setStrokeWidth(5);
            c.drawLine(LX1, LY1, LX2, LY2, blue);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    /** A card with one meter on the drawn photo, as PcardMeterActivity stores a new meter. */
    Measurement2 makeMeter(boolean withRuler, boolean withLineInPhoto) {
        card = new PCard(repo.params);
        card.id = repo.insertPcard(card);
        assertTrue(card.id > 0);
        String photoId = UUID.randomUUID().toString();
        assertTrue(repo.dbHelper.insertPhoto(photoId, drawPhoto(withLineInPhoto)) > 0);

        Measurement2 m = new Measurement2();
        m.name = photoId;
        m.uuid = card.uuid;
        m.created = new Date();
        m.startDate = new Date();
        m.rotation = -1f;
        m.strokeColor = 255;
        m.strokeWidth = 50;
        m.startX = m.startY = m.endX = m.endY = -1f;
        if (withRuler) {
            m.startX = LX1;
            m.startY = LY1;
            m.endX = LX2;
            m.endY = LY2;
        }
        m.mode = 1;
        m.pointCount = 600;
        m.scale = REF_WIDTH;
        m.tolerance = 0.67f;
        m.flags = 0;
        long id = repo.dbHelper.getWritableDatabase().insert("meters", null, repo.dbHelper.meterToValues(m));
        assertTrue(id > 0);
        m.serial = id;
        return m;
    }

    void addStoredMarker(Measurement2 m, float x, float y, float r) {
        Marker marker = new Marker(x, y, r, m.name);
        assertTrue(repo.dbHelper.insertEllipseLog(marker) > 0);
    }

    void addStoredPilePoint(Measurement2 m, float x, float y) {
        assertTrue(repo.dbHelper.insertPileBorder(new PhotoPoint(x, y, m.name)) > 0);
    }

    // ---- driving the editor ----

    ActivityController<MeterEditorActivity> controller;
    MeterEditorActivity activity;
    MeterEditorFragment fragment;
    MeterDrawingView view;

    /** The intent MeterFragment.openEditor builds (request 1), with the extra key it writes. */
    static Intent openEditorIntent(Context context, long serial) {
        Intent intent = new Intent(context, MeterEditorActivity.class);
        intent.putExtra("com.quaderen.examplesoft.mblite.m_meter_id", serial);
        return intent;
    }

    void openEditor(Measurement2 m) {
        controller = Robolectric.buildActivity(MeterEditorActivity.class, openEditorIntent(app, m.serial)).setup();
        activity = controller.get();
        idle();
        fragment = (MeterEditorFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        view = activity.findViewById(R.id.ImageBoxDrawingView);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the editor's background tasks (the progress panel shows while one runs). */
    void waitTasks() throws InterruptedException {
        View progress = activity.findViewById(R.id.progressContainerME);
        long end = System.currentTimeMillis() + 120_000;
        idle();
        while (progress.getVisibility() == View.VISIBLE) {
            assertTrue("editor task did not finish", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /** Screen point of an image point. */
    float sx(float x) {
        return (x - fragment.meter.originX) * fragment.meter.rotation;
    }

    float sy(float y) {
        return (y - fragment.meter.originY) * fragment.meter.rotation;
    }

    long downTime;

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN)
            downTime = now;
        MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    void tap(float imgX, float imgY) {
        touch(MotionEvent.ACTION_DOWN, sx(imgX), sy(imgY));
        touch(MotionEvent.ACTION_UP, sx(imgX), sy(imgY));
    }

    void longPress(float imgX, float imgY) {
        touch(MotionEvent.ACTION_DOWN, sx(imgX), sy(imgY));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(MotionEvent.ACTION_UP, sx(imgX), sy(imgY));
    }

    /** A drag from one screen point to another in small steps. */
    void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++)
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    static boolean showsText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
            return v.isShown();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (showsText(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    boolean snackbarShows(int stringId) {
        return showsText(activity.getWindow().getDecorView(), app.getString(stringId));
    }

    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    static void answerDialog(boolean yes) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    // ---- jobs ----

    @Test
    public void opensTheStoredPhotoWithItsRulerMarkersAndPileAndShowsTheVolume() {
        Measurement2 m = makeMeter(true, true);
        addStoredMarker(m, 50, 50, 16);
        addStoredMarker(m, 100, 50, 16);
        addStoredPilePoint(m, 20, 20);
        addStoredPilePoint(m, 230, 20);
        addStoredPilePoint(m, 230, 130);
        m.metricOne = 0.25;
        repo.dbHelper.updateMeter(m);

        openEditor(m);

        // the stored photo is decoded into the editor, at its size, with its pixels
        assertNotNull(fragment.editor.source);
        assertEquals(W, fragment.editor.source.getWidth());
        assertEquals(H, fragment.editor.source.getHeight());
        int dark = fragment.editor.source.getPixel(50, 50);
        assertTrue(Color.red(dark) < 80);
        assertTrue(Color.red(fragment.editor.source.getPixel(5, 5)) > 180);
        // the view has fitted the photo, and draws it
        assertTrue(fragment.meter.rotation > 0);
        assertTrue(view.getWidth() > 0);
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        assertTrue(Color.green(shot.getPixel((int) sx(150), (int) sy(100))) < 100);

        // the saved ruler, markers and pile points
        assertEquals(LX1, fragment.meter.startX, 0.01);
        assertEquals(LX2, fragment.meter.endX, 0.01);
        assertEquals(2, fragment.meter.markers.size());
        assertEquals(3, fragment.meter.annotations.size());
        assertEquals(2.0, fragment.meter.getScaledDistance(), 1e-6);

        // title: val_eq and the chosen (fact) volume
        assertEquals(app.getString(R.string.val_eq) + "0.25 \u043c3", activity.getTitle().toString());
    }
}
