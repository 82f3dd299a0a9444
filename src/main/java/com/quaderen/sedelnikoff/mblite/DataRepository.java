/*
 * Wraps the app's SQLite database, through MbliteDbHelper, as a shared repository: getInstance
 * builds one instance on the application context, and its constructor loads the params row into
 * memory, resetting it and writing it back when maxWidth is negative. Read methods run raw
 * queries, walk each cursor from first row to after-last and turn rows into model objects. When a
 * card or kub meter row is missing, they fall back to defaults taken from the cached params. Meter
 * loading chains loadEllipses, loadPileBorders and then updateSelection, so a returned
 * Measurement2 carries its markers and annotations with at most one of each selected. Save methods
 * replace child rows by deleting them all and reinserting the current in-memory lists.
 */
package com.quaderen.sedelnikoff.mblite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import app.galrenix.ItemRecord;
import app.galrenix.Marker;
import app.galrenix.Measurement;
import app.galrenix.Measurement2;
import app.galrenix.PCard;
import app.galrenix.ParamsRecord;
import app.galrenix.PhotoPoint;
import app.galrenix.PlateRecognizer;
import app.galrenix.TrackRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DataRepository {

    /**
     * Formats dates as day.month.year, for example 05.03.2021.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Same date pattern followed by two spaces and a 24-hour time, for example 05.03.2021  14:07.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy  HH:mm");
    public PlateRecognizer meterCalc;
    /**
     * Set only by getInstance; later calls return this object regardless of the context they pass.
     */
    @SuppressLint("StaticFieldLeak")
    public static DataRepository instance;
    public MbliteDbHelper dbHelper;
    /**
     * In-memory copy of the params row; saveParams replaces it with the object it is given, and
     * several readers take defaults and ranges from it.
     */
    public ParamsRecord params;
    public SharedPreferences prefs;
    public Context context;

    // Filled field by field by MBLiteApp.onCreate.
    public DataRepository() {
    }

    public DataRepository(Context context){
        super();
        this.context = context;
        dbHelper = new MbliteDbHelper(context);
        // The column order here must match what ParamsCursor reads and what saveParams writes.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select pcard_photo_count, pcard_volume_metod, meter_length, meter_width, meter_wood_coef, meter_volume_choice, is_meter_top_only, util_sbeg, picture_long_size, is_metereditor_hint, is_metereditor_sound, metereditor_min_diam, metereditor_max_diam, metereditor_metod, kub_group1min, kub_group1max, kub_group2min, kub_group2max, box_max_zoom, box_begin_diam, box_ruler_rad, box_triangle, box_border_select_rad, box_letup_radius, box_letup_move, box_letup_rule, box_sensivity, key_, is_bad from params", null);
        try (MbliteDbHelper.ParamsCursor paramsCursor = new MbliteDbHelper.ParamsCursor(cursor)) {
            // Only the first row is read; if the table is empty, params come from setDefaults
            // without being written.
            paramsCursor.moveToFirst();
            if (!paramsCursor.isAfterLast()) {
                params = paramsCursor.getParams();
            } else {
                params = new ParamsRecord();
                params.setDefaults(context);
            }
        }
        // A negative maxWidth is treated as unusable stored settings, so defaults are applied and
        // pushed back to the table; this check also runs on freshly defaulted params.
        if (params.maxWidth < 0) {
            params.setDefaults(context);
            saveParams(params);
        }
        prefs = context.getSharedPreferences("preference_file", Context.MODE_PRIVATE);
    }

    /**
     * Lazily creates the repository on the application context, so no activity context is held by
     * the static field.
     */
    public static DataRepository getInstance(Context context) {
        if (instance == null) {
            instance = new DataRepository(context.getApplicationContext());
        }
        return instance;
    }

    public long insertPcard(PCard card) {

        @SuppressLint("Recycle")
        Cursor c = dbHelper.getWritableDatabase().rawQuery("select count(*) from pcards", null);
        try {
            c.moveToFirst();
            if (!c.isAfterLast()) {
                c.getInt(0);
            }
        } finally {
            c.close();
        }
        // The creation stamp is set before conversion so that pcardToValues writes it with the
        // row.
        card.created = new Date();
        ContentValues values = dbHelper.pcardToValues(card);
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        return dbHelper.getWritableDatabase().insert("pcards", null, values);
    }

    public void updatePcard(PCard card) {
        // Stamps the modification time before delegating the write to the helper.
        card.updated = new Date();
        dbHelper.updatePcard(card);
    }

    /**
     * Deletes by primary key and returns the number of rows removed, which is 0 when no row has
     * that id.
     */
    public long deletePcard(PCard card) {
        return dbHelper
                .getWritableDatabase()
                .delete("pcards", "_id = ?",
                        new String[]{String.valueOf(card.id)});
    }

    /**
     * Writes every field of settings to the params table and makes it the cached params.
     */
    public void saveParams(ParamsRecord settings) {
        ContentValues values = new ContentValues();
        // Column names differ from field names (meter_length holds maxWidth, kub_group1min holds
        // rowCount, and so on). This mapping must stay in step with the select in the constructor
        // and with ParamsCursor.
        values.put("pcard_photo_count", settings.defaultCount);
        values.put("pcard_volume_metod", settings.stepMode);
        values.put("meter_length", settings.maxWidth);
        values.put("meter_width", settings.maxHeight);
        values.put("meter_wood_coef", settings.ratio);
        values.put("meter_volume_choice", settings.volumeType);
        // Booleans are stored as 1 or 0 integers.
        values.put("is_meter_top_only", settings.useMetric ? 1 : 0);
        values.put("util_sbeg", settings.precision);
        values.put("picture_long_size", settings.baseYear);
        values.put("is_metereditor_hint", settings.showLabels ? 1 : 0);
        values.put("is_metereditor_sound", settings.showUnits ? 1 : 0);
        values.put("metereditor_min_diam", settings.labelSize);
        values.put("metereditor_max_diam", settings.maxValue);
        values.put("metereditor_metod", settings.offset);
        values.put("kub_group1min", settings.rowCount);
        values.put("kub_group1max", settings.padding);
        values.put("kub_group2min", settings.textSize);
        values.put("kub_group2max", settings.pileLimit);
        values.put("box_max_zoom", settings.strokeWidth);
        values.put("box_begin_diam", settings.cellWidth);
        values.put("box_ruler_rad", settings.rowHeight);
        values.put("box_triangle", settings.marginTop);
        values.put("box_border_select_rad", settings.marginLeft);
        values.put("box_letup_radius", settings.gap);
        values.put("box_letup_move", settings.iconSize);
        values.put("box_letup_rule", settings.minStep);
        values.put("box_sensivity", settings.screenArea);
        values.put("key_", settings.deviceId);
        values.put("is_bad", settings.dirty ? 1 : 0);
        // A null where clause updates every row of params; if the table has no row, nothing is
        // written, although the cached params below are still replaced.
        dbHelper.getWritableDatabase().update("params", values, null, null);
        params = settings;
    }

    /**
     * Returns the card with this row id, or a new PCard built from the current params when no row
     * matches, so the result is never null.
     */
    public PCard getPcard(long rowId) {

        PCard card;
        try (MbliteDbHelper.PcardCursor cursor = new MbliteDbHelper.PcardCursor(dbHelper.getReadableDatabase().rawQuery("select _id, uuid, shipping_date, owner, driver, car_num, volume_metod, logs_count, volume, comment, created, updated from pcards where _id = ?",
                new String[]{String.valueOf(rowId)}));) {
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                card =  cursor.getPcard();
            } else {
                card = new PCard(params);
            }
        }
        return card;
    }

    /**
     * Loads the kub meter stored for a pcard uuid, or builds one from params defaults (maxWidth as
     * width, pileLimit as unit, rowCount, padding and textSize) when none exists.
     */
    public TrackRecord getKubMeter(UUID uuid) {

        TrackRecord meter;
        try (MbliteDbHelper.KubMeterCursor cursor = new MbliteDbHelper.KubMeterCursor(dbHelper.getReadableDatabase().rawQuery("select _id, uuid_pcards, length, group_1_min, group_1_max, group_1_vol, group_2_min, group_2_max, group_2_vol, total_vol, created, updated from kub_meter where uuid_pcards = ?",
                new String[]{uuid.toString()}));) {
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                meter = cursor.getKubMeter();
            } else {
                meter = new TrackRecord();
                meter.uuid = uuid;
                meter.width = params.maxWidth;
                meter.unit = params.pileLimit;
                meter.height = params.rowCount;
                meter.layers = params.padding;
                meter.mode = params.textSize;
            }
            // Runs in both branches, so even a default meter gets its segment list from
            // kubaturnick; it reads meter.serial and meter.width, which must already be set at
            // this point.
            loadKubLogs(meter);
        }
        return meter;
    }

    /**
     * Returns null when no meter has this id; otherwise the meter comes back with its child rows
     * loaded.
     */
    public Measurement2 getMeter(long rowId) {

        Measurement2 meter = null;
        try (MbliteDbHelper.MeterCursor c = new MbliteDbHelper.MeterCursor(dbHelper.getReadableDatabase().rawQuery("select _id, meterfilename, uuid_pcards, meterdate, length, width, volumechoice, calc_metod, vol_fact, vol_gost, vol_kub, vol_pile, wood_coef, is_meter_top_only, pointerx1, pointery1, pointerx2, pointery2, editorbright, editorcontrast, editorscale, is_fill, created, updated from meters where _id = ?",
                        new String[]{String.valueOf(rowId)}));) {
            c.moveToFirst();
            if (!c.isAfterLast()) {

                meter = c.getMeter();
            }
        }
        if (meter != null) {

            loadEllipses(meter);

            loadPileBorders(meter);

            // Must follow both loads because it walks the markers and annotations lists they fill.
            updateSelection(meter);
        }
        return meter;
    }

    /**
     * Returns every meter for the pcard, each fully loaded, in cursor order; an empty list when
     * there are none.
     */
    public List<Measurement2> getMetersByPcard(UUID pcardUuid) {

        List<Measurement2> result = new ArrayList<>();

        try (MbliteDbHelper.MeterCursor c = new MbliteDbHelper.MeterCursor(dbHelper.getReadableDatabase()
                .rawQuery("select _id, meterfilename, uuid_pcards, meterdate, length, width, volumechoice, calc_metod, vol_fact, vol_gost, vol_kub, vol_pile, wood_coef, is_meter_top_only, pointerx1, pointery1, pointerx2, pointery2, editorbright, editorcontrast, editorscale, is_fill, created, updated from meters where uuid_pcards = ?",
                        new String[]{pcardUuid.toString()}));) {
            c.moveToFirst();
            while (!c.isAfterLast()) {

                Measurement2 meter = c.getMeter();
                loadEllipses(meter);

                loadPileBorders(meter);

                updateSelection(meter);
                result.add(meter);
                c.moveToNext();
            }
        }
        return result;
    }

    /**
     * Clears and refills meter.markers from ellipse_log rows keyed by meter.name, so repeated
     * calls do not duplicate entries.
     */
    public final void loadEllipses(Measurement2 meter) {

        meter.markers.clear();

        try (MbliteDbHelper.EllipseLogCursor c = new MbliteDbHelper.EllipseLogCursor(dbHelper.getReadableDatabase().rawQuery("select _id, meter_file_name, position_x, position_y, wide_radius, narrow_radius, rotation_angle, is_selected from ellipse_log where meter_file_name = ?",
                new String[]{meter.name}));) {
            c.moveToFirst();
            while (!c.isAfterLast()) {

                meter.markers.add(c.getEllipseLog());
                c.moveToNext();
            }
        }
    }

    // Keeps only the first selected ellipse and the first selected border selected
    public final void updateSelection(Measurement2 meter) {

        // The first marker with kind above 0 becomes selectedMarker, and every other marker gets
        // kind 0 and is recolored. For kinds [0, 2, 1], selectedMarker becomes 1 and markers 0 and
        // 2 end with kind 0. If none has a positive kind, selectedMarker is left unchanged.
        boolean anyEllipse = true;
        for (int i = 0; i < meter.markers.size(); i++) {

            if (meter.markers.get(i).kind > 0 && anyEllipse) {

                meter.selectedMarker = i;
                anyEllipse = false;
            } else {
                Marker ellipse = meter.markers.get(i);
                ellipse.kind = 0;
                ellipse.applyColor();
            }
        }
        boolean anyBorder = true;
        // Applies the same first-wins rule to annotations, using their dirty flag as the selection
        // mark.
        for (int i = 0; i < meter.annotations.size(); i++) {

            if (meter.annotations.get(i).dirty && anyBorder) {
                meter.selectedAnnotation = i;
                anyBorder = false;
            } else {

                meter.annotations.get(i).dirty = false;
            }
        }
    }

    /**
     * Clears and refills meter.annotations from pile_border rows that match meter.name.
     */
    public final void loadPileBorders(Measurement2 meter) {

        meter.annotations.clear();
        try (MbliteDbHelper.PileBorderCursor c = new MbliteDbHelper.PileBorderCursor(dbHelper.getReadableDatabase().rawQuery("select _id, meter_file_name, position_x, position_y, is_selected from pile_border where meter_file_name = ?",
                new String[]{meter.name}));) {
            c.moveToFirst();
            while (!c.isAfterLast()) {

                meter.annotations.add(c.getPileBorder());
                c.moveToNext();
            }
        }
    }

    /**
     * Clears and rebuilds meter.segments from kubaturnick rows whose length equals meter.width.
     * Bind order matters: the first placeholder is kub_meter_id, given meter.serial, and the
     * second is the length filter, given meter.width.
     */
    public void loadKubLogs(TrackRecord meter) {

        meter.segments.clear();
        // The left join keeps every matching kubaturnick row; rows with no kub_logs entry for this
        // meter come back with _id -1 and logs_count 0.
        try (MbliteDbHelper.KubLogCursor c = new MbliteDbHelper.KubLogCursor(dbHelper.getReadableDatabase().rawQuery("select ifnull(r._id, -1) _id, k._id kubaturnick_id, k.width width, k.volume volume, ifnull(r.logs_count, 0) logs_count from kubaturnick k left join kub_logs r on k._id = r.kubaturnick_id and r.kub_meter_id = ?" +
                        "where k.length = ?",
                new String[]{String.valueOf(meter.serial), String.valueOf(meter.width)}));) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                int d = c.getKubLog().level;
                // Keeps only levels within labelSize to maxValue inclusive; with 14 and 40, levels
                // 12 and 42 are dropped while 14 and 40 are kept.
                if (d >= params.labelSize && d <= params.maxValue)
                    meter.segments.add(c.getKubLog());
                c.moveToNext();
            }
        }
    }

    /**
     * Distinct non-empty car numbers from all cards; NULL values also drop out, because NULL != ''
     * is not true in SQL.
     */
    public List<String> getCarNums() {

        List<String> carNums = new ArrayList<>();
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select distinct car_num from pcards where car_num != ''", null);) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                carNums.add(cursor.getString(0));
                cursor.moveToNext();
            }
            return carNums;
        }
    }

    /**
     * Distinct non-empty driver names, gathered the same way as car numbers.
     */
    public List<String> getDrivers() {

        List<String> drivers = new ArrayList<>();
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select distinct driver from pcards where driver != ''", null);) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                drivers.add(cursor.getString(0));
                cursor.moveToNext();
            }
            return drivers;
        }
    }

    /**
     * Distinct non-empty owner names, gathered the same way as car numbers.
     */
    public List<String> getOwners() {

        List<String> owners = new ArrayList<>();
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select distinct owner from pcards where owner != ''", null);) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                owners.add(cursor.getString(0));
                cursor.moveToNext();
            }
            return owners;
        }
    }

    /**
     * Returns the stored bytes for a photo uuid, or null when no row matches or reading the blob
     * throws IllegalStateException.
     */
    public byte[] getPhotoBody(String uuid) {

        byte[] d = null;

        try (Cursor c = dbHelper.getReadableDatabase().rawQuery("select photo_body from photos where photo_uuid = ?",
                new String[]{uuid});) {
            c.moveToFirst();
            if (!c.isAfterLast()) {
                try {
                    d = c.getBlob(c.getColumnIndex("photo_body"));
                } catch (IllegalStateException e) {
                    return null;
                }
            }
        }
        return d;
    }

    /**
     * Returns the first photosv row for the uuid through the helper's query, or null when there is
     * none.
     */
    public ItemRecord getPhoto(UUID uuid) {

        ItemRecord photo = null;
        try (MbliteDbHelper.PhotosvCursor cursor = dbHelper.queryPhotosv(uuid.toString());) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                photo = cursor.getPhotosv();
        }
        return photo;
    }

    /**
     * Counts photosv rows linked to the pcard uuid; the count query always yields one row.
     */
    public int countPhotos(UUID uuid) {
        int result = 0;
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select count(*) from photosv where uuid_pcards = ?", new String[]{uuid.toString()});) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getInt(0);
            }
        }
        return result;
    }

    /**
     * Stamps endDate and updates the meter row. Only when the update returns a positive id are the
     * ellipse_log and pile_border rows for meter.name deleted and rewritten from the in-memory
     * lists. Otherwise the child rows are left untouched and the update result is returned.
     */
    public long saveMeter(Measurement2 meter) {

        meter.endDate = new Date();
        long rowId = dbHelper.updateMeter(meter);
        if (rowId > 0) {
            dbHelper.getWritableDatabase().delete("ellipse_log", "meter_file_name = ?", new String[]{meter.name});

            dbHelper.getWritableDatabase().delete("pile_border", "meter_file_name = ?", new String[]{meter.name});

            for (Marker item : meter.markers) {
                long itemId = dbHelper.insertEllipseLog(item);
                if (itemId > 0) {
                    // Stores the new row id back on the marker so later reads and writes refer to
                    // the inserted row.
                    item.uid = itemId;
                } else {
                    // Stops at the first failed insert; rows inserted before it stay, and later
                    // items are not written.
                    return -1;
                }
            }

            for (PhotoPoint item : meter.annotations) {
                long itemId = dbHelper.insertPileBorder(item);
                if (itemId > 0) {
                    item.rowId = itemId;
                } else {
                    return -1;
                }
            }
        }
        return rowId;
    }

    /**
     * Replaces all kub_logs rows for meter.serial with one row per segment whose count is
     * positive. It returns false at the first failed insert, leaving the rows already written in
     * place.
     */
    public final boolean saveKubLogs(TrackRecord meter) {

        dbHelper.getWritableDatabase().delete("kub_logs", "kub_meter_id = ?", new String[]{String.valueOf(meter.serial)});
        long rowId;
        for (Measurement log : meter.segments) {
            if (log.count > 0) {
                ContentValues values = new ContentValues();
                values.put("kub_meter_id", meter.serial);
                values.put("kubaturnick_id", log.time);
                values.put("logs_count", log.count);
                rowId = dbHelper.getWritableDatabase().insert("kub_logs", null, values);
                if (rowId > 0) { // запись добавлена в БД
                    log.id = rowId;
                } else {
                    return false;
                }
            } else { // отметка об удалении записи
                // A zero count writes no row, and -1 matches the _id that loadKubLogs reports for
                // segments without a stored row.
                log.id = -1;
            }
        }
        return true;
    }

    /**
     * Smallest kubaturnick volume among rows at least as long and as wide as the given sizes; when
     * no row qualifies, min yields NULL.
     */
    public double getMinVolume(int length, int width) {

        double result = 0;
        try (Cursor c = dbHelper.getReadableDatabase().rawQuery("select min(volume) from kubaturnick where length >= ? and width >= ?",
                new String[]{String.valueOf(length), String.valueOf(width)})) {
            c.moveToFirst();
            if (!c.isAfterLast()) {
                result = c.getDouble(0);
            }
        }
        return result;
    }

    public int findClosestLength(int len) {

        int result = -1;

        // SQLite fills the bare length column from the row that reaches the minimum distance, so
        // for stored lengths 4, 6 and 8 and len 7 the result is 6 or 8, both at distance 1; which
        // of two tied rows is picked is not fixed.
        try (Cursor c = dbHelper.getReadableDatabase().rawQuery("select min(abs(length - ?)), length from kubaturnick", new String[]{String.valueOf(len)})) {
            c.moveToFirst();
            if (!c.isAfterLast()) {
                result = c.getInt(1);
            }
        }
        return result;
    }

}
