/*
 * Holds file helpers: a plain stream copy, and an import of a volume table from an Excel sheet
 * into kubaturnick. The import reads the whole sheet into memory before it touches the database,
 * so a parse failure stops before any write. It then applies every row inside one transaction.
 */
package util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quaderen.sedelnikoff.mblite.DataRepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jxl.Cell;
import jxl.CellType;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;

public class IoUtils {

    /**
     * Copies in 8 KB chunks until read returns -1. Neither stream is closed or flushed here; the
     * caller owns both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Загружает кубатурник из .xls: первая строка - заголовок, далее столбцы
     * длина (см), диаметр в верхнем отрезе (см), объём (м3). У строки kubaturnick с той же длиной и
     * диаметром меняется объём (её _id и ссылки kub_logs на неё остаются), новые строки добавляются.
     * Нечитаемый файл - исключение, таблица не меняется.
     */
    public static void importKub(Context context, File file) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        Workbook workbook = Workbook.getWorkbook(file);
        try {
            Sheet sheet = workbook.getSheet(0);
            // Row 0 is the header, so reading starts at row 1.
            for (int row = 1; row < sheet.getRows(); row++) {
                Cell first = sheet.getCell(0, row);
                // Rows whose first cell is empty are skipped, so blank lines inside or after the
                // data are ignored.
                if (first.getType() == CellType.EMPTY) {
                    continue;
                }
                // Length and diameter are rounded to whole centimetres because the update matches
                // them as integers: 399.6 becomes 400.
                int length = (int) Math.round(((NumberCell) first).getValue());
                int width = (int) Math.round(((NumberCell) sheet.getCell(1, row)).getValue());
                double volume = ((NumberCell) sheet.getCell(2, row)).getValue();
                rows.add(new Object[]{length, width, volume});
            }
        } finally {
            workbook.close();
        }
        // A sheet with no data rows counts as unreadable, and the file name becomes the exception
        // message.
        if (rows.isEmpty()) {
            throw new IOException(file.getName());
        }

        SQLiteDatabase db = DataRepository.getInstance(context).dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            SQLiteStatement update = db.compileStatement(
                    "update kubaturnick set volume = ? where length = ? and width = ?");
            SQLiteStatement insert = db.compileStatement(
                    "insert into kubaturnick (length, width, volume) values (?, ?, ?)");
            for (Object[] r : rows) {
                update.bindDouble(1, (Double) r[2]);
                update.bindLong(2, (Integer) r[0]);
                update.bindLong(3, (Integer) r[1]);
                // The row is updated first and inserted only when nothing matched, so existing ids
                // stay the same. If the same length and diameter appear twice in the sheet, the
                // first occurrence inserts the row and the second overwrites its volume, so the
                // last volume wins.
                if (update.executeUpdateDelete() == 0) {
                    insert.bindLong(1, (Integer) r[0]);
                    insert.bindLong(2, (Integer) r[1]);
                    insert.bindDouble(3, (Double) r[2]);
                    insert.executeInsert();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
