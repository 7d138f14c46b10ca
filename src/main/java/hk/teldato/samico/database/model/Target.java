/*
 * Persists a user's target, made of a number of times and a duration, in the target table. save
 * inserts when id is 0 and stores the returned row id; otherwise it updates by id. delete removes
 * the row by id, and getTargetFromCursor reads the same columns back. save and delete each open
 * their own database handle and close it when done.
 */
package hk.teldato.samico.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hk.teldato.samico.database.DatabaseHandler;
import hk.teldato.samico.model.Model;

/**
 * A model class represents a target "table".
 *
 */

public class Target {

    private long id;
    private int times;
    /**
     * Stored in the target_duration column.
     */
    private int duration;
    private long userId;

    public void save() {

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase dbw = db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("times", times);
        values.put("target_duration", duration);
        values.put("userId", userId);

        // Inserting Row
        if (this.id == 0) {
            // After this the object holds its row id, so a second save updates the same row.
            this.id = dbw.insert("target", null, values);
        } else {
            String whereClause = "id = ?";
            String[] whereArgs = {Long.toString(this.id)};

            dbw.update("target", values, whereClause, whereArgs);
        }
        dbw.close();
    }

    public void delete() {
        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase dbw = db.getWritableDatabase();
        String whereClause = "id = ?";
        String[] whereArgs = {Long.toString(this.id)};

        dbw.delete("target", whereClause, whereArgs);
        dbw.close();

    }

    /**
     * Package-private. The cursor must sit on a row carrying id, times, target_duration and
     * userId.
     */
    static Target getTargetFromCursor(Cursor cursor) {
        Target target = new Target();

        target.id = cursor.getLong(cursor.getColumnIndex("id"));
        target.times = cursor.getInt(cursor.getColumnIndex("times"));
        target.duration = cursor.getInt(cursor.getColumnIndex("target_duration"));
        target.userId = cursor.getLong(cursor.getColumnIndex("userId"));

        return target;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getId() {
        return id;
    }

}
