/*
 * Builds the app-wide DataRepository at process start by reading the single params row through
 * MbliteDbHelper, falling back to defaults on an empty table, resetting and saving defaults when
 * maxWidth is negative, then attaching shared preferences before publishing the repository and
 * creating the ObjectDetector.
 */
package com.quaderen.sedelnikoff.mblite;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.galrenix.ObjectDetector;
import app.galrenix.ParamsRecord;

public class MBLiteApp extends Application {

	@Override
	public final void onCreate() {
		super.onCreate();

		DataRepository currentState = new DataRepository();
		Context context = getApplicationContext();
		currentState.context = context;
		currentState.dbHelper = new MbliteDbHelper(context);
		SQLiteDatabase db = currentState.dbHelper.getReadableDatabase();
		@SuppressLint("Recycle") Cursor queryCursor = db.rawQuery(
				"select pcard_photo_count, pcard_volume_metod, meter_length, meter_width, meter_wood_coef, meter_volume_choice, is_meter_top_only, util_sbeg, picture_long_size, is_metereditor_hint, is_metereditor_sound, metereditor_min_diam, metereditor_max_diam, metereditor_metod, kub_group1min, kub_group1max, kub_group2min, kub_group2max, box_max_zoom, box_begin_diam, box_ruler_rad, box_triangle, box_border_select_rad, box_letup_radius, box_letup_move, box_letup_rule, box_sensivity, key_, is_bad from params", null);
		try (MbliteDbHelper.ParamsCursor cursor = new MbliteDbHelper.ParamsCursor(queryCursor)) {
			cursor.moveToFirst();
			// Only the first row is read; with no rows the defaults come from the context and are
			// not saved here.
			if(!cursor.isAfterLast()) currentState.params = cursor.getParams();
			else {
				currentState.params = new ParamsRecord();
				currentState.params.setDefaults(context);
			}
		}
		// A negative maxWidth makes the whole record revert to defaults, which are then persisted.
		if(currentState.params.maxWidth < 0) {
			currentState.params.setDefaults(context);
			currentState.saveParams(currentState.params);
		}
		currentState.prefs = context.getSharedPreferences("preference_file", MODE_PRIVATE);
		// Assigned only after params and prefs are filled in.
		DataRepository.instance = currentState;
		ObjectDetector.instance = new ObjectDetector(this);
	}
}
