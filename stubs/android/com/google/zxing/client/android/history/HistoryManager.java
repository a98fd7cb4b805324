package com.google.zxing.client.android.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.result.ResultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ZXing Barcode Scanner's history.HistoryManager, which no registry serves: the
 * codes read so far, kept in a SQLite database of the scan activity (so under the name its
 * {@code getDatabasePath} gives). A code is kept unless the activity's Intent says
 * {@code SAVE_HISTORY} false.
 */
public final class HistoryManager {

    private static final String DB_NAME = "barcode_scanner_history.db";
    private static final String TABLE = "history";

    private final Activity activity;
    private final SQLiteOpenHelper helper;

    public HistoryManager(Activity activity) {
        this.activity = activity;
        this.helper = new DBHelper(activity);
    }

    public void addHistoryItem(Result result, ResultHandler handler) {
        if (!activity.getIntent().getBooleanExtra("SAVE_HISTORY", true)) {
            return;
        }
        // handler is ignored and every read is stored; ZXing's also keeps the handler's display
        // text and can drop older entries with the same text.
        ContentValues values = new ContentValues();
        values.put("text", result.getText());
        values.put("format", result.getBarcodeFormat().toString());
        values.put("timestamp", result.getTimestamp());
        helper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * The codes kept, newest first.
     */
    public List<HistoryItem> buildHistoryItems() {
        List<HistoryItem> items = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"text", "format", "timestamp"},
                null, null, null, null, "timestamp DESC, id DESC")) {
            while (cursor.moveToNext()) {
                Result result = new Result(cursor.getString(0), null, null,
                        BarcodeFormat.valueOf(cursor.getString(1)), cursor.getLong(2));
                items.add(new HistoryItem(result));
            }
        }
        return items;
    }

    public void clearHistory() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Closes the database when the activity goes.
     */
    public void close() {
        helper.close();
    }

    private static final class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, format TEXT, timestamp INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
