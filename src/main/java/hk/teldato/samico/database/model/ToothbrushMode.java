/*
 * Represents a user's named toothbrush mode with an index, stored in toothbrush_mode and passable
 * between Android components as a Parcelable. save and delete work on the row identified by id.
 * getToothbrushModeFromUser lists a user's modes, and sortedSteps loads the ToothbrushStep rows
 * whose mid matches this mode. Parceling wraps all four fields in a Bundle, and the Parcel
 * constructor reads them back by the same keys.
 */
package hk.teldato.samico.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import hk.teldato.samico.database.DatabaseHandler;
import hk.teldato.samico.model.Model;

import java.util.ArrayList;
import java.util.List;

public class ToothbrushMode implements Parcelable {

    /**
     * These keys name Bundle entries used only for parceling; the database columns are uid,
     * mode_index and mode_name.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_INDEX = "index";
    public static final String KEY_NAME = "name";


    private long id;
    private long userId;
    private int index;
    private String name;

    public ToothbrushMode() {

    }

    /**
     * Reads the single Bundle written by writeToParcel. Because values are fetched by key, the put
     * order there does not matter.
     */
    public ToothbrushMode(Parcel parcel) {
        Bundle b = parcel.readBundle();
        this.id = b.getLong(KEY_ID);
        this.index = b.getInt(KEY_INDEX);
        this.userId = b.getLong(KEY_USER_ID);
        this.name = b.getString(KEY_NAME);
    }

    public long getId() {
        return this.id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void save() {

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase dbw = db.getWritableDatabase();

        ContentValues values = new ContentValues();
        // userId goes into the uid column, which getToothbrushModeFromUser filters on.
        values.put("uid", this.userId);
        values.put("mode_index", this.index);
        values.put("mode_name", this.name);

        // Inserting Row
        if (this.id == 0) {
            // id 0 marks an unsaved mode; the returned row id makes later saves update that row.
            this.id = dbw.insert("toothbrush_mode", null, values);
        } else {
            String whereClause = "id = ?";
            String[] whereArgs = {Long.toString(this.id)};

            dbw.update("toothbrush_mode", values, whereClause, whereArgs);
        }

        dbw.close();
    }

    static ToothbrushMode getToothbrushModeFromCursor(Cursor cursor) {
        ToothbrushMode tbm = new ToothbrushMode();

        tbm.id = cursor.getInt(cursor.getColumnIndex("id"));
        tbm.userId = cursor.getInt(cursor.getColumnIndex("uid"));
        tbm.index = cursor.getInt(cursor.getColumnIndex("mode_index"));
        tbm.name = cursor.getString(cursor.getColumnIndex("mode_name"));

        return tbm;
    }

    public void delete() {
        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase dbw = db.getWritableDatabase();
        String whereClause = "id = ?";
        String[] whereArgs = {Long.toString(this.id)};

        dbw.delete("toothbrush_mode", whereClause, whereArgs);
        dbw.close();
    }

    /**
     * The id is concatenated into the query. Modes come back in the order SQLite yields them, and
     * an empty list means the user has none.
     */
    public static List<ToothbrushMode> getToothbrushModeFromUser(int userId) {
        List<ToothbrushMode> modes = new ArrayList<ToothbrushMode>();
        String selectQuery = "SELECT  * FROM toothbrush_mode WHERE uid = " + userId;

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase dbw = db.getReadableDatabase();

        Cursor cursor = dbw.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ToothbrushMode mode = getToothbrushModeFromCursor(cursor);
                modes.add(mode);
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbw.close();
        return modes;
    }

    /**
     * Call this only on a saved mode: with id 0 the query matches steps whose mid is 0. Steps are
     * returned in the order SQLite yields them, because no ORDER BY is applied.
     */
    public List<ToothbrushStep> sortedSteps() {
        List<ToothbrushStep> steps = new ArrayList<ToothbrushStep>();
        String selectQuery = "SELECT  * FROM toothbrush_step WHERE mid = " + this.getId();

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase dbw = db.getReadableDatabase();

        Cursor cursor = dbw.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ToothbrushStep step = ToothbrushStep.getToothbrushStepFromCursor(cursor);
                steps.add(step);
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbw.close();
        return steps;
    }

    /**
     * 0 means the parceled content holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Bundle b = new Bundle();
        b.putLong(KEY_ID, this.id);
        b.putInt(KEY_INDEX, this.index);
        b.putLong(KEY_USER_ID, this.userId);
        b.putString(KEY_NAME, this.name);
        parcel.writeBundle(b);
    }
}
