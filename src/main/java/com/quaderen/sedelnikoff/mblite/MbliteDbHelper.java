/*
 * Maps the app's records to and from a local SQLite database: packages (pcards) with their photos,
 * photo attachments, measurements, ellipse and pile-border marks, and volume-table results, plus
 * one row of settings. The SQLiteOpenHelper lifecycle builds the schema on first open and patches
 * older schemas on upgrade, and foreign keys are switched on for every connection. Writes go
 * through the *ToValues converters into ContentValues keyed by column name, while reads go through
 * CursorWrapper subclasses that turn the current row back into a record. Child rows are linked to
 * parents by uuid or file-name strings, and delete triggers and cascades remove children when a
 * parent row is deleted. A null date is written as 0, and a stored 0 is read back as null.
 */
package com.quaderen.sedelnikoff.mblite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.galrenix.ParamsRecord;
import app.galrenix.ItemRecord;
import app.galrenix.Marker;
import app.galrenix.Measurement;
import app.galrenix.Measurement2;
import app.galrenix.PCard;
import app.galrenix.PhotoPoint;
import app.galrenix.TrackRecord;

import java.util.Date;
import java.util.UUID;

// Класс для создания/доступа к базе
@SuppressLint("Recycle")
public class MbliteDbHelper extends SQLiteOpenHelper {

	// Имя базы
	private static final String DATABASE_NAME = "mblite.db";

	// В случае необходимости добавить поля или таблицы в базу данных при неизменной
	// версии приложения, то необходимо версию увеличить на 1, иначе в конфигурации
	// можно удалить старую версию приложения, а потом установить обновленную
	private static final int DATABASE_VERSION = 3;

	public MbliteDbHelper(Context context){
		// The null CursorFactory gives plain cursors. DATABASE_VERSION compared with the version
		// stored in the file decides whether onCreate or onUpgrade runs on first open.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Итоги измерения Пакеты (Pcards)
	private static final String CREATE_PCARDS = "create table pcards (" + 
			"_id integer primary key autoincrement, " +
            "uuid varchar(40) not null, " +
			"shipping_date integer not null, " + // дата отгрузки
            "owner varchar(120), " + // Организация пользователя
            "driver varchar(512), " + // ФИО водителя
            "car_num varchar(20), " + // Гос. номер автомобиля
			"volume_metod integer, " + // Метод измерения (фабрика, ГОСТ...)
			"logs_count integer, " + // Количество бревен в пакете
			"volume real, " + // Объем пакета в м куб
            "comment varchar(512), " +
            "created integer not null, " + // Дата создания, сохранения
            "updated integer" + // Дата редактирования
    ")";

	/**
	 * With foreign keys enforced, SQLite only accepts a referenced parent column that is a primary
	 * key or has a unique index, so this index is what lets photosv and meters reference
	 * pcards(uuid); a second pcard with the same uuid is rejected.
	 */
	static final String CREATE_PCARDS_UUID = "create unique index pcards_uuid on pcards" +
			" (uuid)";

	/**
	 * Runs before each pcards row is removed and deletes the photosv rows that point at its uuid,
	 * so no child row is left referencing a missing parent.
	 */
	private static final String AUTO_DELETE_PHOTOS_TRIGGER = "CREATE TRIGGER before_delete_pcards1 " +
			"BEFORE DELETE ON pcards " +
			"FOR EACH ROW BEGIN " +
			"DELETE FROM photosv WHERE uuid_pcards = OLD.uuid;" +
			"END;";

	/**
	 * Same idea for meters: deleting a pcard first deletes its measurements, and each of those
	 * deletions fires the meters triggers below.
	 */
	private static final String AUTO_DELETE_METERS_TRIGGER = "CREATE TRIGGER before_delete_pcards2 " +
			"BEFORE DELETE ON pcards " +
			"FOR EACH ROW BEGIN " +
			"DELETE FROM meters WHERE uuid_pcards = OLD.uuid;" +
			"END;";

	// Изображения (jpg - Blob)
	private static final String CREATE_PHOTOS = "create table photos (" +
			"_id integer primary key autoincrement, " +
			"photo_uuid varchar(40) not null, " + // Уникальный код фото
			"photo_body blob" + // Само изображение в виде массива байтов jpg
	")";

	/**
	 * Makes photos.photo_uuid a valid parent key for both photosv.photovfilename and
	 * meters.meterfilename, and blocks two blobs under one name.
	 */
	static final String CREATE_PHOTOS_UUID = "create unique index photos_uuid on photos" +
			" (photo_uuid)";

	// Фотоверсты				
    private static final String CREATE_PHOTOSV = "create table photosv (" +
            "_id integer primary key autoincrement, " +
            "uuid_pcards varchar(40) references pcards(" +
                "uuid) not null," +
            "photovdate integer not null, " + // Дата создания в UNIX-формате
            "photovfilename varchar(40) references photos(" +
                "photo_uuid) not null, " + 
            "photovcomment varchar(512)" +
    ")"; 

	/**
	 * Non-unique because one pcard owns many photo attachments; serves the uuid_pcards lookup in
	 * queryPhotosv and the delete trigger above.
	 */
	static final String CREATE_PHOTOSV_UUID = "create index photosv_uuid on photosv" +
			" (uuid_pcards)";

	/**
	 * Unique, so a stored image can back at most one photosv row.
	 */
	static final String CREATE_PHOTOSV_PHOTOS = "create unique index photosv_photos on photosv" +
			" (photovfilename)";

	/**
	 * Removes the image blob together with the photosv row that names it, so deleting a pcard also
	 * clears its attached images through this second trigger.
	 */
	private static final String AUTO_DELETE_PHOTOS_PHOTOSV_TRIGGER = "CREATE TRIGGER before_delete_photosv " +
			"BEFORE DELETE ON photosv " +
			"FOR EACH ROW BEGIN " +
			"DELETE FROM photos WHERE photo_uuid = OLD.photovfilename;" +
			"END;";

	// Обмеры
	private static final String CREATE_METERS = "create table meters (" +
			"_id integer primary key autoincrement, " +
			"meterfilename varchar(40) references photos(" +
					"photo_uuid) not null, " +
            "uuid_pcards varchar(40) references pcards(" +
                    "uuid) not null," +
			"meterdate integer not null, " + // Дата создания в UNIX-формате
			"length integer, " +
			"width integer, " +
			"volumechoice integer, " +
			"calc_metod integer, " +
			"vol_fact real, " +
			"vol_gost real, " +
			"vol_kub real, " +
			"vol_pile real, " +
			"wood_coef integer, " +
			"is_meter_top_only integer, " +
			"pointerx1 real, " +
			"pointery1 real, " +
			"pointerx2 real, " +
			"pointery2 real, " +
			"editorbright integer, " +
			"editorcontrast integer, " +
			"editorscale real, " +
			"is_fill integer, " +
			"created integer, " +
			"updated integer" +
	") ";

	/**
	 * Unique meterfilename serves two purposes: it is the parent key referenced by ellipse_log and
	 * pile_border, and it lets updateMeter match exactly one row by name.
	 */
	static final String CREATE_METERS_FILENAME = "create unique index meters_filename on meters" +
			" (meterfilename)";

	/**
	 * Non-unique: a pcard has many measurements.
	 */
	static final String CREATE_METERS_UUID = "create index meters_uuid on meters" +
			" (uuid_pcards)";

	/**
	 * Clears the ellipse marks of a measurement before the measurement row goes.
	 */
	private static final String AUTO_DELETE_ELLIPSE_LOGS_TRIGGER = "CREATE TRIGGER before_delete_meters1 " +
			"BEFORE DELETE ON meters " +
			"FOR EACH ROW BEGIN " +
			"DELETE FROM ellipse_log WHERE meter_file_name = OLD.meterfilename;" +
			"END;";

	/**
	 * Clears the pile-border points of a measurement before the measurement row goes.
	 */
	private static final String AUTO_DELETE_PILE_BORDERS_TRIGGER = "CREATE TRIGGER before_delete_meters2 " +
			"BEFORE DELETE ON meters " +
			"FOR EACH ROW BEGIN " +
			"DELETE FROM pile_border WHERE meter_file_name = OLD.meterfilename;" +
			"END;";

	/**
	 * Deletes the image the measurement was made on, since meterfilename is also a
	 * photos.photo_uuid.
	 */
	private static final String AUTO_DELETE_METERS_PHOTOS_TRIGGER = "CREATE TRIGGER before_delete_meters3 " +
			"BEFORE DELETE ON meters " +
			"FOR EACH ROW BEGIN " +
			"DELETE FROM photos WHERE photo_uuid = OLD.meterfilename;" +
			"END;";

	// Газеллы
    private static final String CREATE_ELIPSE_LOG = "create table ellipse_log (" +
            "_id integer primary key autoincrement, " +
            "meter_file_name varchar(40) references meters(" +
            "meterfilename) not null, " +
            "position_x real, " +
            "position_y real, " +
            "wide_radius real, " +
            "narrow_radius real, " +
            "rotation_angle real, " +
            "is_selected integer" + // Элемент выделен 0-1
            ") ";

    /**
     * Speeds up loading marks for one measurement and the delete in before_delete_meters1.
     */
    private static final String CREATE_ELIPSE_LOG_FILENAME = "create index ellipse_log_file_name on ellipse_log" +
            "(meter_file_name)";

	// Границы куч бревен
	private static final String CREATE_PILE_BORDER = "create table pile_border (" +
			"_id integer primary key autoincrement, " +
			"meter_file_name varchar(40) references meters(" +
					"meterfilename) not null, " +
			"position_x real, " +
			"position_y real, " +
			"is_selected integer" + // Точка выделена 0-1
			") ";

	/**
	 * Same role for pile_border and before_delete_meters2.
	 */
	private static final String CREATE_PILE_BORDER_FILENAME = "create index pile_border_file_name on pile_border" +
			"(meter_file_name)";

	// Кубатурник
	private static final String CREATE_KUBATURNIK = "create table kubaturnick (" +
			"_id integer primary key autoincrement, " +
			"length integer not null, " +
			"width integer not null, " +
			"volume real" +
			") ";

	/**
	 * Ascending indexes on length and width support lookups in the volume table by either
	 * dimension.
	 */
	private static final String CREATE_KUBATURNIK_LENGTH = "create index kubaturnick_length on kubaturnick" +
			"(length ASC)";

	private static final String CREATE_KUBATURNIK_WIDTH = "create index kubaturnick_width on kubaturnick" +
			"(width ASC)";

	// Таблицы кубатурника
	public final void createKubTables(SQLiteDatabase db) {
		// Unlike the other tables this one has no AUTOINCREMENT; _id is still the rowid alias, but
		// ids of deleted rows may be reused.
		db.execSQL("CREATE TABLE kub_meter (" +
				"_id INTEGER PRIMARY KEY, " +
				"uuid_pcards VARCHAR (40) NOT NULL, " +
				"length INTEGER NOT NULL, " +
				"group_1_min INTEGER NOT NULL, " +
				"group_1_max INTEGER NOT NULL, " +
				"group_1_vol REAL, " +
				"group_2_min INTEGER NOT NULL, " +
				"group_2_max INTEGER NOT NULL, " +
				"group_2_vol REAL, " +
				"total_vol REAL, " +
				"created INTEGER NOT NULL, " +
				"updated INTEGER" +
				");");
		// Non-unique: one pcard can have several kub_meter rows.
		db.execSQL("CREATE INDEX kub_uuid ON kub_meter (uuid_pcards);");

		// Extends pcard deletion to kub_meter; it is created here rather than in onCreate's list
		// so the version-1 upgrade gets it too.
		db.execSQL("CREATE TRIGGER before_delete_pcards3 " +
				"BEFORE DELETE ON pcards " +
				"FOR EACH ROW BEGIN " +
				"DELETE FROM kub_meter WHERE uuid_pcards = OLD.uuid;" +
				"END;");

		// The ON DELETE CASCADE clauses only act because onConfigure enables foreign keys:
		// deleting a kub_meter row removes its kub_logs, and deleting a kubaturnick row removes
		// logs that cite it. kubaturnick_id may be NULL, kub_meter_id may not.
		db.execSQL("CREATE TABLE kub_logs (" +
				"_id INTEGER PRIMARY KEY, " +
				"kub_meter_id INTEGER NOT NULL REFERENCES kub_meter (_id) ON DELETE CASCADE, " +
				"kubaturnick_id INTEGER REFERENCES kubaturnick (_id) ON DELETE CASCADE, " +
				"logs_count INTEGER NOT NULL" +
				");");

		// Indexes on both foreign-key columns keep the cascades from scanning the whole table.
		db.execSQL("CREATE INDEX kub_meter_id ON kub_logs (kub_meter_id);");
		// Indexes kub_logs by kubaturnick_id for the cascade from kubaturnick.
		db.execSQL("CREATE INDEX kubatutnick_id ON kub_logs (kubaturnick_id);");
	}

	// Параметры
    private static final String CREATE_PARAMS = "create table params (" +
            "pcard_photo_count integer, " +
            "pcard_volume_metod integer, " +
            "meter_length integer, " + // Длина лесопиломатериалов
            "meter_width integer, " + // Диаметр лесопиломатериалов
            "meter_wood_coef real, " +
            "meter_volume_choice integer, " +
            "is_meter_top_only integer, " +
            "util_sbeg integer, " +
            "picture_long_size integer, " +
            "is_metereditor_hint integer, " +
            "is_metereditor_sound integer, " +
            "metereditor_min_diam real, " +
            "metereditor_max_diam real, " +
            "metereditor_metod integer, " +
            // Параметры кубатурника
            "kub_group1min INTEGER, " +
            "kub_group1max INTEGER, " +
            "kub_group2min INTEGER, " +
            "kub_group2max INTEGER, " +
            // Параметры гибкого зеркала
            "box_max_zoom real, " +
            "box_begin_diam real, " +
            "box_ruler_rad real, " +
            "box_triangle real, " +
            "box_border_select_rad real, " +
            "box_letup_radius real, " +
            "box_letup_move real, " +
            "box_letup_rule real, " +
            "box_sensivity integer, " +
            // Ключ устройства
            "key_ varchar(40), " +
            "is_bad integer" +
    ")";
	
	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		// onConfigure runs on every connection before onCreate or onUpgrade, and SQLite leaves
		// foreign keys off per connection by default, so this call is what makes the references,
		// NOT NULL parents and cascades take effect for every later insert and delete.
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onCreate(SQLiteDatabase db){
		// The numbered order has a purpose only in that each index and trigger follows the table
		// it is declared on; foreign-key targets are resolved when rows are written, not when
		// tables are created.
		db.execSQL(CREATE_PCARDS);
        db.execSQL(CREATE_PCARDS_UUID);
		db.execSQL(AUTO_DELETE_PHOTOS_TRIGGER);
		db.execSQL(AUTO_DELETE_METERS_TRIGGER);
		db.execSQL(CREATE_PHOTOS);
		db.execSQL(CREATE_PHOTOS_UUID);
	    db.execSQL(CREATE_PHOTOSV);
	    db.execSQL(CREATE_PHOTOSV_UUID);
        db.execSQL(CREATE_PHOTOSV_PHOTOS);
		db.execSQL(AUTO_DELETE_PHOTOS_PHOTOSV_TRIGGER);
	    db.execSQL(CREATE_METERS);
	    db.execSQL(CREATE_METERS_FILENAME);
	    db.execSQL(CREATE_METERS_UUID);
		db.execSQL(AUTO_DELETE_ELLIPSE_LOGS_TRIGGER);
		db.execSQL(AUTO_DELETE_PILE_BORDERS_TRIGGER);
		db.execSQL(AUTO_DELETE_METERS_PHOTOS_TRIGGER);
	    db.execSQL(CREATE_ELIPSE_LOG);
        db.execSQL(CREATE_ELIPSE_LOG_FILENAME);
		db.execSQL(CREATE_PILE_BORDER);
		db.execSQL(CREATE_PILE_BORDER_FILENAME);
	    db.execSQL(CREATE_KUBATURNIK);
	    db.execSQL(CREATE_KUBATURNIK_LENGTH);
	    db.execSQL(CREATE_KUBATURNIK_WIDTH);
		db.execSQL(CREATE_PARAMS);
		// Seeds the settings table with one row in which only meter_length and meter_width are
		// set, to -1; every other column starts NULL.
		db.execSQL("insert into params (" + 
	    	"meter_length, meter_width) values (-1, -1)");
		// Built by the same method the version-1 upgrade calls, so fresh and upgraded databases
		// end up with identical kub tables and triggers.
		createKubTables(db);
	}

	//	Обновление базы 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Worked case: a device on version 1 opening with DATABASE_VERSION 3 enters this block and
		// then the next, so it gets the kub tables, the new params columns with their defaults
		// filled into the existing row, and the image size value.
		if ((oldVersion == 1) && (newVersion > 1)) {
			createKubTables(db);

			// Дополнительные поля
			db.execSQL("ALTER TABLE params ADD COLUMN " +
					"metereditor_max_diam REAL DEFAULT 90");
			db.execSQL("ALTER TABLE params ADD COLUMN " +
					"kub_group1min INTEGER DEFAULT 10");
			db.execSQL("ALTER TABLE params ADD COLUMN " +
					"kub_group1max INTEGER DEFAULT 16");
			db.execSQL("ALTER TABLE params ADD COLUMN " +
					"kub_group2min INTEGER DEFAULT 16");
			db.execSQL("ALTER TABLE params ADD COLUMN " +
					"kub_group2max INTEGER DEFAULT 70");
		}

		// Uses <= so both a 1-to-3 and a 2-to-3 upgrade run it; the UPDATE has no WHERE and so
		// sets every params row.
		if ((oldVersion <= 2) && (newVersion > 2)) {
			db.execSQL("UPDATE params" +
					" set picture_long_size = 1850");
		}
	}
	
	// Дополнительные методы
    // Запись измернных обмеров лесоматериалов
	public final ContentValues meterToValues(Measurement2 meter) {
		// The map keys are the meters column names; updateMeter feeds the result straight to
		// update. meter.uuid and meter.created must be non-null because toString and getTime are
		// called on them unconditionally, while booleans are stored as 1 or 0.
		ContentValues values = new ContentValues();
		
		values.put("meterfilename", meter.name);
        values.put("uuid_pcards", meter.uuid.toString());
		values.put("meterdate", meter.created.getTime());
		values.put("length", meter.pointCount);
		values.put("width", meter.scale);
		values.put("volumechoice", meter.mode);
		values.put("calc_metod", meter.flags);
		values.put("vol_fact", meter.metricOne);
		values.put("vol_gost", meter.metricTwo);
		values.put("vol_kub", meter.metricThree);
		values.put("vol_pile", meter.metricFour);
		values.put("wood_coef", meter.tolerance);
		values.put("is_meter_top_only", meter.locked ? 1 : 0);
		values.put("pointerx1", meter.startX);
		values.put("pointery1", meter.startY);
		values.put("pointerx2", meter.endX);
		values.put("pointery2", meter.endY);
		values.put("editorbright", meter.strokeColor);
		values.put("editorcontrast", meter.strokeWidth);
		values.put("editorscale", meter.rotation);
		values.put("is_fill", meter.visible ? 1 : 0);
		// A null startDate is stored as 0, and MeterCursor turns any value not above 0 back into
		// null, so null survives the round trip; a real date, e.g. 1500000000000 ms, is stored and
		// restored as is.
		if (meter.startDate != null) {
			values.put("created", meter.startDate.getTime());
		} else {
			values.put("created", 0); // Дата в UNIX-формате 0 = 01.01.1970 3:00
		}
		if (meter.endDate != null) {
			values.put("updated", meter.endDate.getTime());
		} else {
			values.put("updated", 0); // Дата в UNIX-формате 0 = 01.01.1970 3:00
		}
		
		return values;
	}

    // Запись пакета бумажных документов
    public final ContentValues pcardToValues(PCard pcard) {
        ContentValues values = new ContentValues();

        // pcard.uuid must be non-null; this string is also the key updatePcard uses to find the
        // row.
        values.put("uuid", pcard.uuid.toString()); // Код документа, со всеми входящими в него фотографиями и метрами
        // Writing 0 rather than NULL also satisfies the NOT NULL on shipping_date; PcardCursor
        // maps 0 back to null.
        if (pcard.shippingDate != null) {
			values.put("shipping_date", pcard.shippingDate.getTime());
		} else {
			values.put("shipping_date", 0); // 0 = 01.01.1970 3:00
		}
        values.put("owner", pcard.owner);
        values.put("driver", pcard.driver);
        values.put("car_num", pcard.carNum);
        values.put("volume_metod", pcard.volumeMethod);
        values.put("logs_count", pcard.logsCount);
        values.put("volume", pcard.volume);
        values.put("comment", pcard.comment);

        // created is NOT NULL in pcards, so the 0 fallback is what lets a record without a
        // creation date be stored.
        if (pcard.created != null) {
            values.put("created", pcard.created.getTime());
        } else {
			values.put("created", 0); // 0 == 01.01.1970 3:00
		}

        if (pcard.updated != null) {
            values.put("updated", pcard.updated.getTime());
        } else {
			values.put("updated", 0); // 0 == 01.01.1970 3:00
		}

        return values;
    }
    
	// Фотоверсты
    public final ContentValues photosvToValues(ItemRecord photov) {
        ContentValues values = new ContentValues();
        
        // Must name an existing pcards.uuid: the column is NOT NULL and, with foreign keys on,
        // refers to pcards.
        values.put("uuid_pcards", photov.uuid.toString());

        // photovdate is NOT NULL; 0 keeps the insert valid and reads back as null in
        // PhotosvCursor.
        if (photov.created != null) {
            values.put("photovdate", photov.created.getTime());
        } else {
			values.put("photovdate", 0); // 0 == 01.01.1970 3:00
		}

		// photov.title must match an existing photos.photo_uuid that no other photosv row already
		// uses.
		values.put("photovfilename", photov.title);
        values.put("photovcomment", photov.note);
        
        return values;
    }

    // Кубатурник
    public final ContentValues kubMeterToValues(TrackRecord meter) {
        ContentValues values = new ContentValues();

        // Several TrackRecord fields go to columns with unrelated names (width to length, height
        // to group_1_min and so on); KubMeterCursor uses the same pairing in reverse, so the two
        // must be changed together.
        values.put("uuid_pcards", meter.uuid.toString());
        values.put("length", meter.width);
        values.put("group_1_min", meter.height);
        values.put("group_1_max", meter.layers);
        values.put("group_1_vol", meter.scale);
        values.put("group_2_min", meter.mode);
        values.put("group_2_max", meter.unit);
        values.put("group_2_vol", meter.valueA);
        values.put("total_vol", meter.valueB);

        // createdAt must be non-null here, since it is dereferenced without the null check that
        // modifiedAt gets.
        values.put("created", meter.createdAt.getTime());
        if (meter.modifiedAt != null) {
            values.put("updated", meter.modifiedAt.getTime());
        } else {
            values.put("updated", 0); // 0 == 01.01.1970 3:00
        }

        return values;
    }

	// Добавить запись в базу данных
    public long insertPhoto(String fileName, byte[] body) {
        // Inserts one image blob keyed by name and returns the new row id, or -1 as
        // SQLiteDatabase.insert does when the row cannot be stored, for example a photo_uuid
        // already present under the unique index. The photo row has to exist before a photosv or
        // meters row can name it.
        ContentValues values = new ContentValues();
        values.put("photo_uuid", fileName);
        values.put("photo_body", body);

        return getWritableDatabase().insert("photos", null, values);
    }

    // Обновить замер
	public long updateMeter(Measurement2 meter) {
		// Replaces every column of the matching row, uuid_pcards included, so the record must
		// still point at an existing pcard. The returned count is 0 or 1 because meterfilename is
		// unique; a missing row is not inserted.
		ContentValues values = meterToValues(meter);

		return getWritableDatabase().update("meters", values,
				"meterfilename = ?",
				new String[] {meter.name});
	}

    // Обновить пакет бумажных документов
    public void updatePcard(PCard pcard) {
        // The affected-row count is dropped, so an unknown uuid changes nothing and goes unnoticed
        // by the caller.
        ContentValues values = pcardToValues(pcard);

        getWritableDatabase().update("pcards", values,
                "uuid = ?",
                new String[] {pcard.uuid.toString()});
    }

	// Добавить газелл
	public long insertEllipseLog(Marker Ellipse) {
		ContentValues values = new ContentValues();
		// label must equal an existing meters.meterfilename, because that column is NOT NULL and
		// is a foreign key.
		values.put("meter_file_name", Ellipse.label);
		values.put("position_x", Ellipse.left);
		values.put("position_y", Ellipse.top);
		values.put("wide_radius", Ellipse.low);
		values.put("narrow_radius", Ellipse.high);
		values.put("rotation_angle", Ellipse.weight);
		// kind is stored as given; the column name suggests 0 or 1, but nothing here limits it.
		values.put("is_selected", Ellipse.kind);

		return getWritableDatabase().insert("ellipse_log", null, values);
	}

	// Добавить кучу
	public long insertPileBorder(PhotoPoint photoPoint) {
		ContentValues values = new ContentValues();
		// comment must equal an existing meters.meterfilename for the same foreign-key reason.
		values.put("meter_file_name", photoPoint.comment);
		values.put("position_x", photoPoint.latitude);
		values.put("position_y", photoPoint.longitude);
		// Stored as 1 or 0; PileBorderCursor treats only 1 as true.
		values.put("is_selected", photoPoint.dirty ? 1 : 0);

		return getWritableDatabase().insert("pile_border", null, values);
	}
	
	// Обертки курсоров
    public PhotosvCursor queryPhotosv(String uuid_pcard) {
        // The uuid is bound through the ? placeholder rather than spliced into the SQL text. A
        // wrapper is returned even when no rows match, the cursor starts before the first row, and
        // it stays open for the caller to close, which is why the class suppresses the Recycle
        // lint check.
        Cursor cursor = getReadableDatabase().rawQuery(
        		"select _id, " +
        		"uuid_pcards, " +
        		"photovdate, " +
        		"photovfilename, " +
				"photovcomment" + 
				" from photosv" +	" where " +
        		"uuid_pcards = ?",
        		new String[] {uuid_pcard});
        
        return new PhotosvCursor(cursor);
    }

    // Обертка для фотоверстов
	public static class PhotosvCursor extends CursorWrapper{

        public PhotosvCursor(Cursor cursor) {
            super(cursor);
        }

        public ItemRecord getPhotosv() {
        	// Returns null unless the caller has moved the cursor onto a row, so it is used after
        	// moveToFirst or moveToNext. Columns are looked up by name, so the select order does
        	// not matter.
        	if (isBeforeFirst() || isAfterLast())
                return null;
            
        	ItemRecord photov = new ItemRecord();
        	photov.number = getLong(getColumnIndex("_id"));
        	// UUID.fromString throws IllegalArgumentException if the stored text is not a UUID.
        	photov.uuid = UUID.fromString(getString(getColumnIndex("uuid_pcards")));
        	long date = getLong(getColumnIndex("photovdate"));
			// Reverses the 0-for-null rule used by photosvToValues.
			if (date > 0) {
            	photov.created = new Date(date);
			} else {
				photov.created = null;
			}
            photov.title = getString(getColumnIndex("photovfilename"));
			photov.note = getString(getColumnIndex("photovcomment"));
        	
            return photov;
        }
	}

	// Обертка для пакетов
	public static class PcardCursor extends CursorWrapper{

        public PcardCursor(Cursor cursor) {
            super(cursor);
        }

        public PCard getPcard() {
			// Same contract as getPhotosv: null off-row, otherwise a new PCard built from the
			// current row.
			if (isBeforeFirst() || isAfterLast())
				return null;

			PCard pcard = new PCard();
			pcard.id = getLong(getColumnIndex("_id"));
			pcard.uuid = UUID.fromString(getString(getColumnIndex("uuid")));

			// A stored 0, or any non-positive value, becomes null, matching how pcardToValues
			// writes a missing shipping date.
			long shippingDate = getLong(getColumnIndex("shipping_date"));
			if (shippingDate > 0) {
				pcard.shippingDate = new Date(shippingDate);
			} else {
				pcard.shippingDate = null;
			}

			pcard.owner = getString(getColumnIndex("owner"));
			pcard.driver = getString(getColumnIndex("driver"));
			pcard.carNum = getString(getColumnIndex("car_num"));
			pcard.volumeMethod = getInt(getColumnIndex("volume_metod"));
			pcard.logsCount = getInt(getColumnIndex("logs_count"));
			// getDouble on the volume column; logs_count and volume_metod come back through
			// getInt.
			pcard.volume = getDouble(getColumnIndex("volume"));
			pcard.comment = getString(getColumnIndex("comment"));

			// The same local is reused for the created and updated timestamps, each mapped 0 to
			// null separately.
			long date = getLong(getColumnIndex("created"));
			if (date > 0) {
				pcard.created = new Date(date);
			} else {
				pcard.created = null;
			}

			date = getLong(getColumnIndex("updated"));
			if (date > 0) {
				pcard.updated = new Date(date);
			} else {
				pcard.updated = null;
			}

			return pcard;
		}
	}

	// Обертка для обмеров
	public static class MeterCursor extends CursorWrapper {
		
		public MeterCursor(Cursor cursor) {
			super(cursor);
		}
		
		public Measurement2 getMeter() {
			// Null when off-row; otherwise every meters column is copied back onto the
			// Measurement2 fields chosen by meterToValues.
			if (isBeforeFirst() || isAfterLast())
                return null;
            
			Measurement2 meter = new Measurement2();
			meter.serial = getLong(getColumnIndex("_id"));
			meter.name = getString(getColumnIndex("meterfilename"));
            meter.uuid = UUID.fromString(getString(getColumnIndex("uuid_pcards")));
            // meterdate is taken as is, without the 0 check: a stored 0 becomes the epoch Date
            // rather than null.
            meter.created = new Date(getLong(getColumnIndex("meterdate")));
			meter.pointCount = getInt(getColumnIndex("length"));
			meter.scale = getInt(getColumnIndex("width"));
			meter.mode = getInt(getColumnIndex("volumechoice"));
			meter.flags = getInt(getColumnIndex("calc_metod"));
			meter.metricOne = getDouble(getColumnIndex("vol_fact"));
			meter.metricTwo = getDouble(getColumnIndex("vol_gost"));
			meter.metricThree = getDouble(getColumnIndex("vol_kub"));
			meter.metricFour = getDouble(getColumnIndex("vol_pile"));
			meter.tolerance = getFloat(getColumnIndex("wood_coef"));
			// Only exactly 1 reads as true; the writer stores 1 or 0, so both booleans round-trip.
			meter.locked = getInt(getColumnIndex("is_meter_top_only")) == 1;
			meter.startX = getFloat(getColumnIndex("pointerx1"));
			meter.startY = getFloat(getColumnIndex("pointery1"));
			meter.endX = getFloat(getColumnIndex("pointerx2"));
			meter.endY = getFloat(getColumnIndex("pointery2"));
			meter.strokeColor = getInt(getColumnIndex("editorbright"));
			meter.strokeWidth = getInt(getColumnIndex("editorcontrast"));
			meter.rotation = getFloat(getColumnIndex("editorscale"));
			meter.visible = getLong(getColumnIndex("is_fill")) == 1;
			// Like the other dates, a value not above 0 becomes null, undoing meterToValues'
			// fallback.
			long date = getLong(getColumnIndex("created"));
			if (date > 0) {
				meter.startDate = new Date(date);
			} else {
				meter.startDate = null;
			}
			date = getLong(getColumnIndex("updated"));
			if (date > 0) {
				meter.endDate = new Date(date);
			} else {
				meter.endDate = null;
			}
			
			return meter;
		}
	}

	// Обернка для газеллов
	public static class EllipseLogCursor extends CursorWrapper {

		public EllipseLogCursor(Cursor cursor) {
			super(cursor);
		}

		public Marker getEllipseLog() {
			// Null when off-row; otherwise the mark is rebuilt from ellipse_log columns.
			if (isBeforeFirst() || isAfterLast())
				return null;

			Marker Ellipse = new Marker();
			Ellipse.uid = getLong(getColumnIndex("_id"));
			Ellipse.label = getString(getColumnIndex("meter_file_name"));
			Ellipse.left = getFloat(getColumnIndex("position_x"));
			Ellipse.top = getFloat(getColumnIndex("position_y"));
			Ellipse.low = getFloat(getColumnIndex("wide_radius"));
			Ellipse.high = getFloat(getColumnIndex("narrow_radius"));
			// rotation_angle is read with getDouble while the radii and position use getFloat.
			Ellipse.weight = getDouble(getColumnIndex("rotation_angle"));
			Ellipse.kind = getInt(getColumnIndex("is_selected"));
			// Called after every field is filled, so applyColor sees the loaded values, kind
			// included.
			Ellipse.applyColor();

			return Ellipse;
		}
	}

	// Обернка для куч
	public static class PileBorderCursor extends CursorWrapper {

		public PileBorderCursor(Cursor cursor) {
			super(cursor);
		}

		public PhotoPoint getPileBorder() {
			// Null when off-row; otherwise returns a PhotoPoint built from the pile_border row.
			if (isBeforeFirst() || isAfterLast())
				return null;

			PhotoPoint pileBorder = new PhotoPoint();
			pileBorder.rowId = getLong(getColumnIndex("_id"));
			pileBorder.comment = getString(getColumnIndex("meter_file_name"));
			pileBorder.latitude = getFloat(getColumnIndex("position_x"));
			pileBorder.longitude = getFloat(getColumnIndex("position_y"));
			// Only 1 counts as true, matching the 1/0 written by insertPileBorder.
			pileBorder.dirty = getInt(getColumnIndex("is_selected")) == 1;

			return pileBorder;
		}
	}

	// Обертка для кубатурника
	public static class KubMeterCursor extends CursorWrapper {

		public KubMeterCursor(Cursor cursor) {
			super(cursor);
		}

		public TrackRecord getKubMeter() {
			// Null when off-row; the column-to-field pairing mirrors kubMeterToValues.
			if (isBeforeFirst() || isAfterLast())
				return null;

			TrackRecord kubMeter = new TrackRecord();
			kubMeter.serial = getLong(getColumnIndex("_id"));
			kubMeter.uuid = UUID.fromString(getString(getColumnIndex("uuid_pcards")));
			kubMeter.width = getInt(getColumnIndex("length"));
			kubMeter.height = getInt(getColumnIndex("group_1_min"));
			kubMeter.layers = getInt(getColumnIndex("group_1_max"));
			kubMeter.scale = getDouble(getColumnIndex("group_1_vol"));
			kubMeter.mode = getInt(getColumnIndex("group_2_min"));
			kubMeter.unit = getInt(getColumnIndex("group_2_max"));
			kubMeter.valueA = getDouble(getColumnIndex("group_2_vol"));
			kubMeter.valueB = getDouble(getColumnIndex("total_vol"));

			// created is NOT NULL in kub_meter, but a stored 0 still turns into a null createdAt
			// here, which kubMeterToValues cannot write back.
			long date = getLong(getColumnIndex("created"));
			if (date > 0) {
				kubMeter.createdAt = new Date(date);
			} else {
				kubMeter.createdAt = null;
			}

			date = getLong(getColumnIndex("updated"));
			if (date > 0) {
				kubMeter.modifiedAt = new Date(date);
			} else {
				kubMeter.modifiedAt = null;
			}

			return kubMeter;
		}
	}

	// Обертка для кубатурника
	public static class KubLogCursor extends CursorWrapper {

		public KubLogCursor(Cursor cursor) {
			super(cursor);
		}

		public Measurement getKubLog() {
			// Null when off-row. The cursor must carry width and volume besides the kub_logs
			// columns; kub_logs has neither and kubaturnick has both, so the query feeding this
			// wrapper has to supply them.
			if (isBeforeFirst() || isAfterLast())
				return null;

			Measurement kubLog = new Measurement();
			kubLog.id = getLong(getColumnIndex("_id"));
			// The kubaturnick_id value goes into the time field as a long.
			kubLog.time = getLong(getColumnIndex("kubaturnick_id"));
			kubLog.level = getInt(getColumnIndex("width"));
			kubLog.scale = getDouble(getColumnIndex("volume"));
			kubLog.count = getInt(getColumnIndex("logs_count"));

			return kubLog;
		}
	}

	// Обертка для параметров
	public static class ParamsCursor extends CursorWrapper {
		
		public ParamsCursor(Cursor cursor) {
			super(cursor);
		}

		public ParamsRecord getParams() {
			// Null when off-row; otherwise maps the params row onto ParamsRecord, so it is used
			// after moving to the single settings row.
			if (isBeforeFirst() || isAfterLast())
				return null;
			
			ParamsRecord params = new ParamsRecord();
			params.defaultCount = getInt(getColumnIndex("pcard_photo_count"));
			params.stepMode = getInt(getColumnIndex("pcard_volume_metod"));
			// On a fresh database these two read back as the -1 seeded in onCreate.
			params.maxWidth = getInt(getColumnIndex("meter_length"));
			params.maxHeight = getInt(getColumnIndex("meter_width"));
			params.ratio = getFloat(getColumnIndex("meter_wood_coef"));
			params.volumeType = getInt(getColumnIndex("meter_volume_choice"));
			// Booleans here read true only for a stored 1.
			params.useMetric = getInt(getColumnIndex("is_meter_top_only")) == 1;
			params.precision = getInt(getColumnIndex("util_sbeg"));
			// picture_long_size is the column the version-2 upgrade sets to 1850.
			params.baseYear = getInt(getColumnIndex("picture_long_size"));
			params.showLabels = getInt(getColumnIndex("is_metereditor_hint")) == 1;
			params.showUnits = getInt(getColumnIndex("is_metereditor_sound")) == 1;
			params.labelSize = getFloat(getColumnIndex("metereditor_min_diam"));
			params.maxValue = getFloat(getColumnIndex("metereditor_max_diam"));
			// Параметры кубатурника
			params.rowCount = getInt(getColumnIndex("kub_group1min"));
			params.padding = getInt(getColumnIndex("kub_group1max"));
			params.textSize = getInt(getColumnIndex("kub_group2min"));
			params.pileLimit = getInt(getColumnIndex("kub_group2max"));
			params.offset = getInt(getColumnIndex("metereditor_metod"));
			// Параметры гибкого зеркала
			params.strokeWidth = getFloat(getColumnIndex("box_max_zoom"));
			params.cellWidth = getFloat(getColumnIndex("box_begin_diam"));
			params.rowHeight = getFloat(getColumnIndex("box_ruler_rad"));
			params.marginTop = getFloat(getColumnIndex("box_triangle"));
			params.marginLeft = getFloat(getColumnIndex("box_border_select_rad"));
			params.gap = getFloat(getColumnIndex("box_letup_radius"));
			params.iconSize = getFloat(getColumnIndex("box_letup_move"));
			params.minStep = getFloat(getColumnIndex("box_letup_rule"));
			params.screenArea = getInt(getColumnIndex("box_sensivity"));
			// Ключ устройства
			params.deviceId = getString(getColumnIndex("key_"));
			params.dirty = getInt(getColumnIndex("is_bad")) == 1;

			return params;
		}
	}
}
