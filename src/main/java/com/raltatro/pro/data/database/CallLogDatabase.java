/*
 * Keeps call history in a local SQLite database through SQLiteOpenHelper: onCreate builds a
 * call_log table and a message_center table, and onUpgrade drops and rebuilds both. getCallCount
 * counts call_log rows. deleteCallLog removes one row by id, then uses queryRecentCalls to refill
 * the shared LauncherActivity.callLogs list with a CallLogEntry for each of the 50 newest rows.
 * Each stored datetime is read back as epoch milliseconds and turned into a display time relative
 * to today.
 */
package com.raltatro.pro.data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltatro.pro.calllog.CallLogEntry;
import com.raltatro.pro.support.FormatUtils;
import com.raltatro.pro.ui.launcher.LauncherActivity;

import java.util.Calendar;

/**
 * Database wrapper class for call log entries. Handles database creation and all database operations.
 */
public final class CallLogDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "MyYokoDatabase";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * deletes every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String CALL_LOG_TABLE_NAME = "call_log";
    /**
     * datetime is a TEXT column, but deleteCallLog parses it with Long.parseLong, so rows must
     * hold it as a decimal millisecond string.
     */
    private static final String CALL_LOG_TABLE_CREATE_TABLE =
            "CREATE TABLE " + CALL_LOG_TABLE_NAME + " (calllog_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phonenumber TEXT, datetime TEXT," +
                    "image TEXT, duration TEXT);";
    /**
     * Only this table is created with IF NOT EXISTS; call_log is not.
     */
    private static final String MESSAGE_CENTER_TABLE_CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS message_center (message_id INTEGER PRIMARY KEY AUTOINCREMENT,  type INTEGER, datetime TEXT,tittle TEXT,subtittle TEXT);";

    public CallLogDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Overridden methods

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL(CALL_LOG_TABLE_CREATE_TABLE);
        db.execSQL(MESSAGE_CENTER_TABLE_CREATE_TABLE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps no data: both tables are dropped and recreated empty by onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + CALL_LOG_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS message_center");
        onCreate(db);
    }

    /**
     * Gets the total number of call log entries in the call log table.
     *
     * @return a value representing the number of entries. Is zero if the count cannot be parsed.
     */
    public final int getCallCount() {
        // Stays empty when no row is read, and the parse below turns that into 0 instead of
        // throwing.
        String call_count = "";
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select count(*) as count from call_log";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            // The count comes back under the alias given in the query, read as a string and parsed
            // only after the cursor is closed.
            int count_index = cursor.getColumnIndex("count");
            call_count = cursor.getString(count_index);
        }
        cursor.close();
        int count = 0;
        try {
            count = Integer.valueOf(call_count);
        } catch (NumberFormatException ignored) {
        }
        return count;
    }

    public final void deleteCallLog(int callLogId) {

        SQLiteDatabase db = this.getWritableDatabase();
        // The id is bound as a selection argument. Deleting an id that is absent changes nothing,
        // but the list below is still rebuilt.
        db.delete(CALL_LOG_TABLE_NAME, "calllog_id = ?", new String[]{Integer.toString(callLogId)});
        // Reload the launcher's list of recent calls
        Cursor cursor = queryRecentCalls();
        if (cursor != null) {
            // The shared list is cleared only when a cursor came back, then refilled in query
            // order, so index 0 holds the highest calllog_id.
            LauncherActivity.callLogs.clear();
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    String phonenumber = cursor.getString(cursor.getColumnIndexOrThrow("phonenumber"));
                    String date = cursor.getString(cursor.getColumnIndexOrThrow("datetime"));
                    String duration = cursor.getString(cursor.getColumnIndexOrThrow("duration"));
                    int callId = cursor.getInt(cursor.getColumnIndexOrThrow("calllog_id"));
                    String photoPath = cursor.getString(cursor.getColumnIndexOrThrow("image"));

                    Calendar calendar = Calendar.getInstance();
                    // datetime must parse as a long; a non-numeric value throws
                    // NumberFormatException out of this method after the list was already cleared.
                    calendar.setTimeInMillis(Long.parseLong(date));

                    String timestamp = "" + calendar.getTimeInMillis();
                    // Get call time
                    int daysAgo = Math.abs(FormatUtils.daysSince(calendar));
                    String time = daysAgo == 0 ?
                            FormatUtils.format2("00", calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
                                    FormatUtils.format2("00", calendar.get(Calendar.MINUTE)) :
                            daysAgo == 1 ? "Yesterday" : daysAgo + " Days Ago";
                    CallLogEntry callLogEntry = new CallLogEntry();
                    callLogEntry.name = name;
                    callLogEntry.phoneNumber = phonenumber;
                    callLogEntry.displayTime = time;
                    callLogEntry.duration = duration;
                    callLogEntry.id = callId;
                    callLogEntry.image = photoPath;
                    callLogEntry.timestamp = timestamp;
                    LauncherActivity.callLogs.add(callLogEntry);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    public final Cursor queryRecentCalls() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns at most 50 rows, highest calllog_id first; the caller must close the cursor.
        return db.rawQuery("SELECT * from call_log  ORDER BY calllog_id DESC limit 50", null);
    }


}
