/*
 * Drives the meter editor screen end to end under Robolectric with native graphics, and checks the
 * volume rules and one detector filter directly. Each editor test stores a card, a generated photo
 * and a meter row through the app's repository, opens the editor with the same intent the app
 * builds, and then drives it with synthetic touches, button clicks and menu items. It asserts on
 * the fragment's meter and editor state, the title, dialogs, snackbars, tones and the rows saved
 * back. Image points are turned into screen points with the meter's origin and rotation factor.
 * Background tasks are awaited by polling the progress panel while idling the main looper.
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
import java.util.List;
import java.util.UUID;

import app.galrenix.Marker;
import app.galrenix.Measurement2;
import app.galrenix.MeterEditorFragment;
import app.galrenix.PCard;
import app.galrenix.PhotoPoint;
import app.galrenix.ObjectDetector;
import app.galrenix.PhotoUtils;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * The meter editor, opened the way the card editor opens it, on a photo drawn here:
 * a light background, dark filled circles of known radius (the log ends) and a blue reference
 * line of known length.
 */
@RunWith(NativeTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeterEditorTest {

    /**
     * Size of the generated photo; the test that opens a stored meter checks that the decoded
     * source bitmap has exactly this width and height.
     */
    static final int W = 320, H = 240;
    /** Radius of the drawn log ends, pixels. */
    static final int LOG_R = 16;
    /** Centres of the drawn log ends: a 4 x 2 grid. */
    static final int[][] LOGS = {{50, 50}, {110, 50}, {170, 50}, {230, 50},
            {50, 110}, {110, 110}, {170, 110}, {230, 110}};
    /** The blue reference line: 240 px long; its stored width is 120, so 2 px per unit. */
    static final float LX1 = 40, LY1 = 200, LX2 = 280, LY2 = 200;
    /**
     * Stored as the meter's scale, so the 240 px line gives 240 / 120 = 2.0 from
     * getScaledDistance, as the first test asserts.
     */
    static final int REF_WIDTH = 120;

    /**
     * The application context, used for the repository, string lookups and intents.
     */
    Context app;
    /**
     * Singleton repository shared with the editor, so rows written here are the rows the editor
     * loads and saves.
     */
    DataRepository repo;
    /**
     * Set by makeMeter, so the save test can reload the same card and check its totals.
     */
    PCard card;
    Measurement2 stored;

    @Before
    public void setUp() {
        // Each test runs against a fresh Robolectric application.
        app = RuntimeEnvironment.getApplication();
        // The repository's params and dbHelper are used both to build data and to read back the
        // expected factors (minStep, iconSize, gap, precision).
        repo = DataRepository.getInstance(app);
    }

    // ---- test data, made through the app's own repository and db helper ----

    static byte[] drawPhoto(boolean withLine) {
        // ARGB_8888 keeps full colour, so the pixel checks on red, green and alpha apply exactly.
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Light grey background: its red channel (225) passes the "> 180" check at (5, 5).
        c.drawColor(Color.rgb(225, 225, 225));
        Paint dark = new Paint();
        // Dark log ends: red 30 passes the "< 80" check at a log centre.
        dark.setColor(Color.rgb(30, 30, 30));
        dark.setStyle(Paint.Style.FILL);
        for (int[] p : LOGS)
            c.drawCircle(p[0], p[1], LOG_R, dark);
        if (withLine) {
            Paint blue = new Paint();
            // Mostly blue colour, so the reference line differs from the grey logs and background.
            blue.setColor(Color.rgb(0, 60, 180));
            // A 5 px stroke makes the line thick enough to show up as a segment, not a single
            // pixel row.
            blue.setStrokeWidth(5);
            c.drawLine(LX1, LY1, LX2, LY2, blue);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument, so the stored bytes decode back to the
        // same pixels.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    /** A card with one meter on the drawn photo, as PcardMeterActivity stores a new meter. */
    Measurement2 makeMeter(boolean withRuler, boolean withLineInPhoto) {
        // A new card built from the current params; its generated id must be positive for the
        // meter to belong to it.
        card = new PCard(repo.params);
        card.id = repo.insertPcard(card);
        assertTrue(card.id > 0);
        // A random photo id ties together the photo row, the meter (its name) and every marker and
        // pile point.
        String photoId = UUID.randomUUID().toString();
        assertTrue(repo.dbHelper.insertPhoto(photoId, drawPhoto(withLineInPhoto)) > 0);

        Measurement2 m = new Measurement2();
        m.name = photoId;
        m.uuid = card.uuid;
        m.created = new Date();
        m.startDate = new Date();
        // -1 before opening; the first test asserts that the editor replaces it with a positive
        // fit factor.
        m.rotation = -1f;
        // 255 is the brightness seek bar's starting progress; the landscape test expects the bar
        // to open at 255 and the label to show progress minus 255.
        m.strokeColor = 255;
        m.strokeWidth = 50;
        // -1 coordinates mean no ruler; opened this way, the editor starts with clampToSource off.
        m.startX = m.startY = m.endX = m.endY = -1f;
        if (withRuler) {
            m.startX = LX1;
            m.startY = LY1;
            m.endX = LX2;
            m.endY = LY2;
        }
        m.mode = 1;
        // Used as the log length in the volume formulas, for example the factor 600 / 1e6 in the
        // expected volumes.
        m.pointCount = 600;
        m.scale = REF_WIDTH;
        // Pile coefficient: the expected pile volumes multiply the area in units by 0.67.
        m.tolerance = 0.67f;
        m.flags = 0;
        // Written straight into the meters table with the helper's own value mapping; the row id
        // becomes the serial the editor intent carries.
        long id = repo.dbHelper.getWritableDatabase().insert("meters", null, repo.dbHelper.meterToValues(m));
        assertTrue(id > 0);
        m.serial = id;
        return m;
    }

    /**
     * Stores a marker with centre (x, y) and radius r, linked to the meter through the photo id.
     */
    void addStoredMarker(Measurement2 m, float x, float y, float r) {
        Marker marker = new Marker(x, y, r, m.name);
        assertTrue(repo.dbHelper.insertEllipseLog(marker) > 0);
    }

    /**
     * Stores one pile outline point; the order of calls is the outline's point order.
     */
    void addStoredPilePoint(Measurement2 m, float x, float y) {
        assertTrue(repo.dbHelper.insertPileBorder(new PhotoPoint(x, y, m.name)) > 0);
    }

    // ---- driving the editor ----

    ActivityController<MeterEditorActivity> controller;
    /**
     * Set by openEditor and used by every helper that finds views, reads dialogs or clicks menu
     * items.
     */
    MeterEditorActivity activity;
    MeterEditorFragment fragment;
    MeterDrawingView view;

    /** The intent MeterFragment.openEditor builds (request 1), with the extra key it writes. */
    static Intent openEditorIntent(Context context, long serial) {
        // The extra key must match the one the editor reads, or it opens no meter.
        Intent intent = new Intent(context, MeterEditorActivity.class);
        intent.putExtra("com.quaderen.examplesoft.mblite.m_meter_id", serial);
        return intent;
    }

    void openEditor(Measurement2 m) {
        // setup() takes the activity through create, start and resume, so the fragment and the
        // drawing view are attached.
        controller = Robolectric.buildActivity(MeterEditorActivity.class, openEditorIntent(app, m.serial)).setup();
        activity = controller.get();
        // Runs the work posted during startup before the fragment and view are looked up.
        idle();
        fragment = (MeterEditorFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        view = activity.findViewById(R.id.ImageBoxDrawingView);
        render();
    }

    /** Draws the view as the screen would (the view builds its cropped bitmap while drawing). */
    void render() {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Runs every task due on the paused main looper, so posted callbacks and UI updates happen
     * before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the editor's background tasks (the progress panel shows while one runs). */
    void waitTasks() throws InterruptedException {
        // Polls rather than blocking: while it waits, the loop keeps idling the main looper so the
        // task's posted result can hide the panel.
        View progress = activity.findViewById(R.id.progressContainerME);
        // A 120 s deadline; detection on a 320 x 240 photo can be slow under native graphics.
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
        // Inverse of the view's mapping in these tests: screen = (image - origin) * rotation, so a
        // screen move of d px is d / rotation image px.
        return (x - fragment.meter.originX) * fragment.meter.rotation;
    }

    float sy(float y) {
        return (y - fragment.meter.originY) * fragment.meter.rotation;
    }

    /**
     * Shared by touch and touch2 so that pointer and move events carry the down time of the DOWN
     * that began the gesture.
     */
    long downTime;

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN)
            downTime = now;
        // Renders first so the view's cropped bitmap and mapping match the current zoom and pan
        // before the event is handled.
        render();
        // A single-pointer event with no meta state; it is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** An event of two fingers, pointer ids 0 and 1. */
    void touch2(int action, float x0, float y0, float x1, float y1) {
        // The first pointer keeps the default id 0, and the second gets id 1, matching the ids of
        // the one-finger DOWN that came before.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        render();
        // Two pointers, unit x and y precision, and zero meta state, button state, device, edge
        // flags, source and flags; the raw action constants pick which pointer goes down or up.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /**
     * No looper time passes between DOWN and UP, so the long-press timeout never fires and this
     * counts as a tap.
     */
    void tap(float imgX, float imgY) {
        touch(MotionEvent.ACTION_DOWN, sx(imgX), sy(imgY));
        touch(MotionEvent.ACTION_UP, sx(imgX), sy(imgY));
    }

    void longPress(float imgX, float imgY) {
        touch(MotionEvent.ACTION_DOWN, sx(imgX), sy(imgY));
        // Moves the paused looper's clock past the long-press timeout, so the view's delayed
        // long-press callback runs before the UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(MotionEvent.ACTION_UP, sx(imgX), sy(imgY));
    }

    /** A drag from one screen point to another in small steps. */
    void drag(float x1, float y1, float x2, float y2) {
        // Ten equal MOVE steps: a 40 px drag, for example, goes 4 px per event, so a handler that
        // tracks deltas sees the whole distance.
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++)
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    void click(int id) {
        // performClick returns true only when a click listener ran, so a button without a handler
        // fails the test here.
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /**
     * Depth-first search: a matching TextView decides by its own isShown, and a hidden match lets
     * the search go on through its siblings.
     */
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
        // Searches the whole decor view, where a shown snackbar's text ends up.
        return showsText(activity.getWindow().getDecorView(), app.getString(stringId));
    }

    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was made or when the latest one has been dismissed, so a test can
        // assert that no error dialog is showing.
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    static void answerDialog(boolean yes) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Expects a dialog to exist; the positive button means yes and the negative means no.
        d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    // ---- jobs ----

    @Test
    public void opensTheStoredPhotoWithItsRulerMarkersAndPileAndShowsTheVolume() {
        // Ruler set and the line drawn, so the stored ruler matches the line in the photo.
        Measurement2 m = makeMeter(true, true);
        addStoredMarker(m, 50, 50, 16);
        addStoredMarker(m, 110, 50, 16);
        addStoredPilePoint(m, 20, 20);
        addStoredPilePoint(m, 230, 20);
        addStoredPilePoint(m, 230, 130);
        // A stored chosen volume, which the title must show as it is.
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
        // (170, 110) is a log centre, so the rendered pixel there must be dark; this checks that
        // sx and sy match the view's real drawing.
        assertTrue(Color.green(shot.getPixel((int) sx(170), (int) sy(110))) < 100);

        // the saved ruler, markers and pile points
        assertEquals(LX1, fragment.meter.startX, 0.01);
        assertEquals(LX2, fragment.meter.endX, 0.01);
        assertEquals(2, fragment.meter.markers.size());
        assertEquals(3, fragment.meter.annotations.size());
        // 240 px line over width 120 gives 2.0 px per unit.
        assertEquals(2.0, fragment.meter.getScaledDistance(), 1e-6);

        // title: val_eq and the chosen (fact) volume
        assertEquals(app.getString(R.string.val_eq) + "0.25 \u043c3", activity.getTitle().toString());
    }

    @Test
    public void rulerHandlesSelectMoveAndFineStepAndTheScaleFollows() {
        openEditor(makeMeter(false, true));
        // Screen-to-image factor at the fitted zoom, used to turn the screen drags below into
        // image distances.
        float s = fragment.meter.rotation;
        click(R.id.RulerButton);
        assertTrue(fragment.editor.pressed);
        // default line at 90 % height, 10 % to 90 % width
        assertEquals(32, fragment.meter.startX, 0.01);
        assertEquals(288, fragment.meter.endX, 0.01);
        assertEquals(256.0 / REF_WIDTH, fragment.meter.getScaledDistance(), 1e-4);

        // long press selects the start handle; a drag away from the handles moves it
        longPress(32, 216);
        assertEquals(1, fragment.editor.activeHandle);
        // The drag starts away from both handles, so it moves the selected handle by the drag: 40
        // px right and 20 px up on screen, which is 40 / s and 20 / s image px.
        drag(sx(160), sy(100), sx(160) + 40, sy(100) - 20);
        assertEquals(32 + 40 / s, fragment.meter.startX, 0.5);
        assertEquals(216 - 20 / s, fragment.meter.startY, 0.5);

        // Add switches to the other handle, and a tap places it
        click(R.id.AddEllipseButton);
        assertEquals(2, fragment.editor.activeHandle);
        // With the end handle active, a tap puts it straight at the tapped image point.
        tap(260, 180);
        assertEquals(260, fragment.meter.endX, 0.5);
        assertEquals(180, fragment.meter.endY, 0.5);
        double len = Math.hypot(fragment.meter.endX - fragment.meter.startX, fragment.meter.endY - fragment.meter.startY);
        assertEquals(len / REF_WIDTH, fragment.meter.getScaledDistance(), 1e-4);

        // a tap on the active handle turns on the fine step: a drag moves it 1/minStep as far
        tap(260, 180);
        assertTrue(fragment.editor.bounded);
        // A 70 px screen drag is 70 / s image px, cut further by minStep while the fine step is
        // on.
        drag(sx(160), sy(100), sx(160) + 70, sy(100));
        assertEquals(260 + 70 / s / repo.params.minStep, fragment.meter.endX, 0.5);

        // Leaving ruler mode commits the ruler, shown by clampToSource turning on.
        click(R.id.RulerButton);
        assertFalse(fragment.editor.pressed);
        assertTrue(fragment.editor.clampToSource);
    }

    @Test
    public void markersArePlacedRefinedSelectedMovedResizedDeletedAndCleared() throws Exception {
        Measurement2 m = makeMeter(true, true);
        addStoredMarker(m, 50, 50, 16);
        openEditor(m);
        float s = fragment.meter.rotation;

        // Add, then a tap a little off a log end: the marker is placed and refined onto it
        click(R.id.AddEllipseButton);
        // 3 px off the (170, 110) log end on each axis; the refinement task snaps the marker onto
        // the drawn circle.
        tap(173, 107);
        waitTasks();
        assertEquals(2, fragment.meter.markers.size());
        Marker placed = fragment.meter.markers.get(1);
        assertEquals(170, placed.left, 2.5);
        assertEquals(110, placed.top, 2.5);
        assertEquals(LOG_R, placed.midpoint(), 3);

        // long press selects a marker for resizing; a tap on it switches to moving
        Marker first = fragment.meter.markers.get(0);
        // Clears the selection left on the new marker, so the long press below is what selects the
        // first marker.
        fragment.editor.deselect();
        longPress(50, 50);
        // kind 1 means resizing and kind 2 moving, each with its own snackbar text.
        assertEquals(0, fragment.meter.selectedMarker);
        assertEquals(1, first.kind);
        assertTrue(snackbarShows(R.string.diam_ch));
        tap(50, 50);
        assertEquals(2, first.kind);
        assertTrue(snackbarShows(R.string.move_log));
        // a drag (away from the marker) moves it by the drag over the move factor
        drag(sx(120), sy(170), sx(120) + 70, sy(170));
        // A move drag is divided by the zoom and then by iconSize.
        assertEquals(50 + 70 / s / repo.params.iconSize, first.left, 0.5);
        // back to resizing: an upward drag grows it by the drag over the resize factor
        tap(first.left, first.top);
        assertEquals(1, first.kind);
        drag(sx(120), sy(170), sx(120), sy(170) - 50);
        // A resize drag of 50 screen px adds 50 / gap to the radius, with no division by the zoom,
        // unlike a move.
        assertEquals(16 + 50 / repo.params.gap, first.midpoint(), 0.5);

        // Delete removes the selected first marker; the identity check proves the remaining one is
        // the marker placed by the tap.
        click(R.id.DelEllipseButton);
        assertEquals(1, fragment.meter.markers.size());
        assertTrue(fragment.meter.markers.get(0) == placed);

        // Clear asks first, and only the positive answer empties the markers.
        click(R.id.ClearImageButton);
        assertEquals(app.getString(R.string.clear_msg), dialogMessage());
        answerDialog(true);
        assertTrue(fragment.meter.markers.isEmpty());
    }

    @Test
    public void pinchZoomsAndTheFingerLeftPansOnFromWhereItIs() {
        openEditor(makeMeter(true, true));
        float fit = fragment.meter.rotation;
        // The pinch is centred on the view, so it works at any screen size.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, cx - 20, cy);
        // The second finger lands 40 px from the first; each of the four moves spreads them 8 px
        // more, ending 72 px apart, which must zoom in.
        touch2(MotionEvent.ACTION_POINTER_2_DOWN, cx - 20, cy, cx + 20, cy);
        for (int i = 1; i <= 4; i++)
            touch2(MotionEvent.ACTION_MOVE, cx - 20 - 4 * i, cy, cx + 20 + 4 * i, cy);
        assertTrue(fragment.meter.rotation > fit);
        // the first finger is lifted and the second one moves on alone
        touch2(MotionEvent.ACTION_POINTER_UP, cx - 36, cy, cx + 36, cy);
        float x = fragment.meter.originX;
        // The remaining finger moves 30 px left (cx + 36 to cx + 6), so the origin moves 30 /
        // rotation image px the other way; a jump here would mean the pan restarted from the
        // lifted finger.
        touch(MotionEvent.ACTION_MOVE, cx + 6, cy);
        assertEquals(x + 30 / fragment.meter.rotation, fragment.meter.originX, 0.5);
        touch(MotionEvent.ACTION_UP, cx + 6, cy);

        // a pinch that the system cancels: the next one-finger drag pans
        touch(MotionEvent.ACTION_DOWN, cx - 20, cy);
        touch2(MotionEvent.ACTION_POINTER_2_DOWN, cx - 20, cy, cx + 20, cy);
        // After a cancelled pinch, the next DOWN must start a fresh one-finger pan: 30 px left
        // again gives the same origin shift.
        touch2(MotionEvent.ACTION_CANCEL, cx - 20, cy, cx + 20, cy);
        touch(MotionEvent.ACTION_DOWN, cx + 20, cy);
        x = fragment.meter.originX;
        touch(MotionEvent.ACTION_MOVE, cx - 10, cy);
        assertEquals(x + 30 / fragment.meter.rotation, fragment.meter.originX, 0.5);
    }

    @Test
    public void aRegionInsideAnotherIsDroppedWhereverTheDetectionAreaLies() {
        ObjectDetector detector = ObjectDetector.getInstance(app);
        // A 100 x 300 grey frame with one dark disc at (130, 30); in the detection area starting
        // at x = 100 the disc sits at local x = 30.
        Mat frame = new Mat(100, 300, CvType.CV_8UC1, new Scalar(200));
        Imgproc.circle(frame, new Point(130, 30), 12, new Scalar(30), -1);
        // regions as found inside the area: the second lies within the first's width
        Rect[] regions = {new Rect(10, 15, 40, 30), new Rect(20, 5, 20, 50)};
        assertEquals(1, detector.detectInRegions(frame, regions, new Rect(100, 0, 100, 100), 1, 100).size());
    }

    @Test
    public void pileOutlineIsDrawnEditedAndGivesTheAreaVolume() {
        Measurement2 m = makeMeter(true, true);
        // Stored with mode 4 before opening, which is the mode this pile test runs in.
        m.mode = 4;
        repo.dbHelper.updateMeter(m);
        openEditor(m);
        float s = fragment.meter.rotation;

        click(R.id.PileButton);
        // Pile mode shows the guides, and plain taps then append outline points in order.
        assertTrue(fragment.editor.guidesVisible);
        tap(20, 20);
        tap(260, 20);
        tap(260, 140);
        assertEquals(3, fragment.meter.annotations.size());
        // Add closes the outline; then a tap inserts a point on the nearest edge
        click(R.id.AddEllipseButton);
        // Of the three edges, (20, 140) is nearest the closing edge from (260, 140) back to (20,
        // 20) (about 107 px off, against 120 and 240), so the point goes in at index 0 and becomes
        // selected.
        tap(20, 140);
        // (on the closing edge from the last point to the first)
        assertEquals(4, fragment.meter.annotations.size());
        assertEquals(20, fragment.meter.annotations.get(0).latitude, 0.5);
        assertEquals(140, fragment.meter.annotations.get(0).longitude, 0.5);
        assertEquals(0, fragment.meter.selectedAnnotation);
        // long press selects another point, a drag moves it
        longPress(260, 20);
        // After the insert the order is (20,140), (20,20), (260,20), (260,140), so (260, 20) is
        // index 2.
        assertEquals(2, fragment.meter.selectedAnnotation);
        drag(sx(150), sy(180), sx(150) + 70, sy(180));
        assertEquals(260 + 70 / s / repo.params.iconSize, fragment.meter.annotations.get(2).latitude, 0.5);
        // Put back by hand so the outline stays a 240 x 120 rectangle for the volume check.
        fragment.meter.annotations.get(2).latitude = 260;
        // delete removes the selected point, Add and a tap put one back on the nearest edge
        click(R.id.DelEllipseButton);
        assertEquals(3, fragment.meter.annotations.size());
        click(R.id.AddEllipseButton);
        tap(260, 20);
        assertEquals(4, fragment.meter.annotations.size());

        // leaving pile mode: the area method uses the outline (240 x 120 px at 2 px per unit)
        click(R.id.PileButton);
        // 240 x 120 px = 28800 px², and at 2 px per unit that is 28800 / 4 = 7200 units²; times
        // 0.67 and 600, over 1e6, about 2.894.
        double expected = 240 * 120 / 4.0 * 0.67 * 600 / 1e6;
        assertEquals(expected, fragment.meter.metricFour, 1e-3);
        // The title uses two decimals in the default locale, here 2.89.
        assertEquals(app.getString(R.string.val_eq) + String.format("%.2f", expected) + " \u043c3",
                activity.getTitle().toString());
    }

    @Test
    public void fillLockBrightnessContrastAndDetectionAreaMenu() {
        Measurement2 m = makeMeter(true, true);
        addStoredMarker(m, 50, 50, 16);
        openEditor(m);

        // Fill mode turns on meter.visible, disables Add, and stops long presses from selecting
        // markers (selectedMarker stays -1).
        click(R.id.FillImageButton);
        assertTrue(fragment.meter.visible);
        assertFalse(activity.findViewById(R.id.AddEllipseButton).isEnabled());
        longPress(50, 50);
        assertEquals(-1, fragment.meter.selectedMarker);
        click(R.id.FillImageButton);
        assertFalse(fragment.meter.visible);
        longPress(50, 50);
        assertEquals(0, fragment.meter.selectedMarker);

        SeekBar brightness = activity.findViewById(R.id.BrightnessSeekBar);
        // Brightness progress is stored as strokeColor and labelled as progress minus 255: 300
        // shows 45.
        brightness.setProgress(300);
        assertEquals("45", ((TextView) activity.findViewById(R.id.BrightnessTextView)).getText().toString());
        assertEquals(300, fragment.meter.strokeColor);
        int darkBefore = Color.red(fragment.editor.source.getPixel(50, 50));
        SeekBar contrast = activity.findViewById(R.id.ContrastSeekBar);
        // Contrast progress is stored as strokeWidth and is applied to the source bitmap at once,
        // so the dark log pixel gets darker.
        contrast.setProgress(75);
        assertEquals("50", ((TextView) activity.findViewById(R.id.ContrastTextView)).getText().toString());
        assertEquals(75, fragment.meter.strokeWidth);
        assertTrue(Color.red(fragment.editor.source.getPixel(50, 50)) < darkBefore);
        // a lower contrast keeps the photo opaque
        contrast.setProgress(25);
        // Lowering contrast changes the colours but leaves the alpha at 255.
        assertEquals(255, Color.alpha(fragment.editor.source.getPixel(5, 5)));

        ShadowActivity sa = shadowOf(activity);
        // Each detection-area item sets the flags value: set_frame gives 1, and set_pile then
        // gives 2, not both bits.
        assertTrue(sa.clickMenuItem(R.id.set_frame));
        assertEquals(1, fragment.meter.flags);
        assertTrue(sa.clickMenuItem(R.id.set_pile));
        assertEquals(2, fragment.meter.flags);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void landscapeUsesTheVerticalSeekBars() {
        // The landscape layout has only the vertical bars, so the horizontal id is absent.
        openEditor(makeMeter(true, true));
        assertNull(activity.findViewById(R.id.BrightnessSeekBar));
        VerticalSeekBar vbar = activity.findViewById(R.id.BrightnessVerticalSeekBar);
        assertEquals(255, vbar.getProgress());
        // a touch a quarter down from the top
        long t = SystemClock.uptimeMillis();
        // The vertical bar runs from max at the top, so a touch a quarter down gives about 3/4 of
        // max.
        vbar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, vbar.getHeight() / 4f, 0));
        idle();
        int p = vbar.getProgress();
        assertEquals(vbar.getMax() * 3 / 4.0, p, 2);
        assertEquals(p, fragment.meter.strokeColor);
        assertEquals(String.valueOf(p - 255),
                ((TextView) activity.findViewById(R.id.BrightnessTextView)).getText().toString());
    }

    @Test
    public void detectionRefusesAZeroScale() throws Exception {
        Measurement2 m = makeMeter(true, true);
        // Scale 0 is stored before opening, so detection must stop with the scale error and add no
        // markers.
        m.scale = 0;
        repo.dbHelper.updateMeter(m);
        openEditor(m);
        click(R.id.DetectButton);
        waitTasks();
        assertEquals(app.getString(R.string.scale_err), dialogMessage());
        assertTrue(fragment.meter.markers.isEmpty());
    }

    @Test
    public void saveStoresTheMeterAndTheCardTotals() throws Exception {
        Measurement2 m = makeMeter(true, true);
        addStoredMarker(m, 50, 50, 16);
        openEditor(m);
        // Three taps make a triangle (20,20), (260,20), (260,140), half of the 240 x 120
        // rectangle.
        click(R.id.PileButton);
        tap(20, 20);
        tap(260, 20);
        tap(260, 140);
        click(R.id.PileButton);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_save));
        waitTasks();
        // Save stays in the editor; only Up saves and closes.
        assertFalse(activity.isFinishing());

        Measurement2 saved = repo.getMeter(m.serial);
        assertEquals(1, saved.markers.size());
        assertEquals(3, saved.annotations.size());
        // The 16 px radius is 8 units at 2 px per unit: π · 64 · 600 / 1e6 ≈ 0.1206.
        assertEquals(Math.PI * 8 * 8 * 600 / 1e6, saved.metricOne, 1e-3);
        // The triangle is 14400 px² = 3600 units², times 0.67 and 600, over 1e6, ≈ 1.447.
        assertEquals(240 * 120 / 2 / 4.0 * 0.67 * 600 / 1e6, saved.metricFour, 1e-3);
        // The editor's meter must equal the reloaded row, so nothing in memory was left unsaved.
        assertEquals(fragment.meter, saved);
        // the card's totals (method 1 of the card: the sum of the meters' chosen volumes)
        PCard c = repo.getPcard(card.id);
        assertEquals(saved.metricOne, c.volume, 1e-6);
        assertEquals(1, c.logsCount);
    }

    @Test
    public void upSavesAndClosesWithResultOk() throws Exception {
        Measurement2 m = makeMeter(true, true);
        addStoredMarker(m, 50, 50, 16);
        openEditor(m);
        longPress(50, 50);
        click(R.id.DelEllipseButton);
        // Up saves in the background and then finishes; the loop waits up to 60 s, idling so the
        // finish can post.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        long end = System.currentTimeMillis() + 60_000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(repo.getMeter(m.serial).markers.isEmpty());
    }

    @Test
    public void backAsksBeforeLeavingUnsavedChangesAndHelpOpens() {
        Measurement2 m = makeMeter(true, true);
        addStoredMarker(m, 50, 50, 16);
        openEditor(m);

        // Help opens the help screen with page id "4".
        assertTrue(shadowOf(activity).clickMenuItem(R.id.memu_editor_help));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("4", help.getStringExtra("help_id"));

        longPress(50, 50);
        click(R.id.DelEllipseButton);
        // The deleted marker is an unsaved change, so back asks first; yes closes without saving,
        // and the stored row keeps its marker.
        activity.onBackPressed();
        idle();
        assertEquals(app.getString(R.string.exit_msg), dialogMessage());
        assertFalse(activity.isFinishing());
        answerDialog(true);
        assertTrue(activity.isFinishing());
        // nothing was saved
        assertEquals(1, repo.getMeter(m.serial).markers.size());
    }

    // ---- volume rules (PhotoUtils.computeAllTotals) ----

    /** A meter with a 200 px reference line of width 100 (2 px per unit), log length 600. */
    Measurement2 volumeMeter(float... radii) {
        // Built in memory and not reloaded, so only what is set here and what makeMeter stored
        // feed the totals.
        Measurement2 m = makeMeter(false, true);
        m.startX = 0;
        m.startY = 0;
        m.endX = 200;
        m.endY = 0;
        // A 200 px line over width 100 gives 2 px per unit, so each marker's radius in px equals
        // its diameter in units.
        m.scale = 100;
        m.pointCount = 600;
        m.tolerance = 0.5f;
        for (float r : radii)
            m.markers.add(new Marker(10, 10, r, m.name));
        // pile outline: 100 x 50 px square = 50 x 25 units
        m.annotations.add(new PhotoPoint(0, 0, m.name));
        m.annotations.add(new PhotoPoint(100, 0, m.name));
        m.annotations.add(new PhotoPoint(100, 50, m.name));
        m.annotations.add(new PhotoPoint(0, 50, m.name));
        return m;
    }

    /**
     * One row of the volume table: a log length, a diameter and the volume for one log of that
     * size.
     */
    void kubRow(int length, int width, double volume) {
        ContentValues v = new ContentValues();
        v.put("length", length);
        v.put("width", width);
        v.put("volume", volume);
        assertTrue(repo.dbHelper.getWritableDatabase().insert("kubaturnick", null, v) > 0);
    }

    @Test
    public void fourVolumeMethodsOnKnownMarkers() throws Exception {
        kubRow(600, 26, 0.31);
        kubRow(600, 30, 0.42);
        kubRow(600, 32, 0.48);
        kubRow(400, 30, 0.28);
        // radii 30.6 px and 12.4 px: diameters 30.6 and 12.4 units
        Measurement2 m = volumeMeter(30.6f, 12.4f);
        m.locked = true;
        PhotoUtils.computeAllTotals(app, m);
        // 1 fact: exact diameters
        assertEquals(Math.PI * (15.3 * 15.3 + 6.2 * 6.2) * 600 / 1e6, m.metricOne, 1e-3);
        // 2 GOST: diameters rounded to whole units (31, 12)
        assertEquals(Math.PI * (31 * 31 + 12 * 12) / 4 * 600 / 1e6, m.metricTwo, 1e-3);
        // 3 KUB table: above 14 rounded to even (30), 12 stays; the smallest volume at least that
        // long and that wide (12 -> the 26 row)
        assertEquals(0.42 + 0.31, m.metricThree, 1e-9);
        // 4 pile area times the coefficient and the length
        assertEquals(50 * 25 * 0.5 * 600 / 1e6, m.metricFour, 1e-9);
    }

    @Test
    public void kubTableTakesTheClosestLengthAndTheTaperRule() throws Exception {
        kubRow(600, 26, 0.31);
        kubRow(600, 30, 0.42);
        kubRow(400, 30, 0.28);
        kubRow(400, 26, 0.20);
        Measurement2 m = volumeMeter(30.6f);
        // 560 is 40 from 600 and 160 from 400, so the 600 rows are used; 460 below is nearer 400.
        m.pointCount = 560; // closest table length: 600
        m.locked = true;
        PhotoUtils.computeAllTotals(app, m);
        assertEquals(0.42, m.metricThree, 1e-9);
        m.pointCount = 460; // closest: 400
        PhotoUtils.computeAllTotals(app, m);
        assertEquals(0.28, m.metricThree, 1e-9);

        // not top-only: the mean with the table volume for the diameter less the taper
        // (precision per metre of the table length): 30.6 - 7 * 600 / 1000 = 26.4 -> 26
        m.locked = false;
        m.pointCount = 600;
        PhotoUtils.computeAllTotals(app, m);
        assertEquals(7, repo.params.precision);
        assertEquals((0.42 + 0.31) / 2, m.metricThree, 1e-9);
    }

    @Test
    public void aZeroScaleGivesNoVolume() throws Exception {
        Measurement2 m = volumeMeter(30.6f, 12.4f);
        // Scale 0 gives no unit size, so every area and diameter volume is 0.
        m.scale = 0;
        PhotoUtils.computeAllTotals(app, m);
        assertEquals(0, m.metricOne, 0);
        assertEquals(0, m.metricTwo, 0);
        assertEquals(0, m.metricFour, 0);
    }

    // ---- detection: DetectButton (Haar cascade) and BrainButton (HOG), stand-in models ----

    /** Every marker lies on a drawn log end, at most one per log; returns how many logs were found. */
    static int logsFound(List<Marker> markers) {
        // Each marker must lie within 4 px of a drawn log centre, no log may be hit twice, and
        // each radius must be within 3 px of 16; the count returned is then the number of distinct
        // logs found.
        boolean[] hit = new boolean[LOGS.length];
        for (Marker mk : markers) {
            int found = -1;
            for (int i = 0; i < LOGS.length; i++)
                if (Math.hypot(mk.left - LOGS[i][0], mk.top - LOGS[i][1]) < 4)
                    found = i;
            assertTrue("marker off the logs at " + mk.left + "," + mk.top, found >= 0 && !hit[found]);
            hit[found] = true;
            assertEquals(LOG_R, mk.midpoint(), 3);
        }
        return markers.size();
    }

    @Test
    public void detectFindsTheLogEndsShowsTheCountAndPlaysTheTone() throws Exception {
        openEditor(makeMeter(true, true));
        click(R.id.DetectButton);
        waitTasks();
        assertNull(dialogMessage());
        // All eight drawn log ends are found, with no error dialog.
        assertEquals(LOGS.length, logsFound(fragment.meter.markers));
        assertTrue(snackbarShows(R.string.logs_detected));
        assertTrue(fragment.meter.metricOne > 0);
        // the settings' sound flag is on by default: one tone after the task
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        // Exactly one tone of the shown type and length is played after the task.
        assertEquals(1, tones.size());
        assertEquals(93, tones.get(0).type());
        assertEquals(500, tones.get(0).duration().toMillis());
    }

    @Test
    public void brainFindsTheLogEndsAndIsSilentWithTheSoundFlagOff() throws Exception {
        // With showUnits off, the same detection must play no tone.
        repo.params.showUnits = false;
        openEditor(makeMeter(true, true));
        click(R.id.BrainButton);
        waitTasks();
        assertNull(dialogMessage());
        assertEquals(LOGS.length, logsFound(fragment.meter.markers));
        assertTrue(snackbarShows(R.string.logs_detected));
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void thePileAreaKeepsOnlyTheLogsInsideIt() throws Exception {
        Measurement2 m = makeMeter(true, true);
        // around the left 2 x 2 logs only
        addStoredPilePoint(m, 15, 15);
        addStoredPilePoint(m, 145, 15);
        addStoredPilePoint(m, 145, 145);
        addStoredPilePoint(m, 15, 145);
        openEditor(m);
        // set_pile limits detection to the stored outline, so only those four logs are kept.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.set_pile));
        click(R.id.DetectButton);
        waitTasks();
        assertEquals(4, logsFound(fragment.meter.markers));
        for (Marker mk : fragment.meter.markers)
            assertTrue(mk.left < 145);
    }

    @Test
    public void withoutARulerDetectFindsTheDrawnReferenceLineFirst() throws Exception {
        openEditor(makeMeter(false, true));
        // With no ruler stored, clampToSource starts off and detection must first find the
        // reference line.
        assertFalse(fragment.editor.clampToSource);
        click(R.id.DetectButton);
        waitTasks();
        // the longest blue segment becomes the reference line, and the logs are then found on it
        assertTrue(fragment.editor.clampToSource);
        // The blue line is found at y 200 and is 240 px long, within a few pixels.
        assertEquals(LY1, fragment.meter.startY, 3);
        assertEquals(LY1, fragment.meter.endY, 3);
        assertEquals(LX2 - LX1, Math.abs(fragment.meter.endX - fragment.meter.startX), 4);
        assertEquals(LOGS.length, logsFound(fragment.meter.markers));
    }

    @Test
    public void withoutARulerOrALineInThePhotoDetectReportsNoReference() throws Exception {
        // Neither a stored ruler nor a drawn line: detection reports the missing reference and
        // adds no markers.
        openEditor(makeMeter(false, false));
        click(R.id.DetectButton);
        waitTasks();
        assertEquals(app.getString(R.string.not_door), dialogMessage());
        assertTrue(fragment.meter.markers.isEmpty());
    }
}
