/*
 * Persists a toothbrush's MAC address and owning user id in the toothbrush table. save inserts
 * while id is 0, keeps the returned row id and updates that row on later calls.
 * getToothbrushFromCursor rebuilds an object from the same columns.
 */
package hk.teldato.samico.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hk.teldato.samico.database.DatabaseHandler;
import hk.teldato.samico.model.Model;

/**
 * A model class represents a toothbrush "table".
 *
 */

public class Toothbrush {

    private long id;
    /**
     * Stored in the address column.
     */
    private String macAddress;
    private long userId;

    public void save() {

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase dbw = db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("address", macAddress);
        values.put("userId", userId);

        // Inserting Row
        if (this.id == 0) {
            this.id = dbw.insert("toothbrush", null, values);
        } else {
            String whereClause = "id = ?";
            String[] whereArgs = {Long.toString(this.id)};

            dbw.update("toothbrush", values, whereClause, whereArgs);
        }
        dbw.close();
    }

    /**
     * The cursor must be positioned on a row with id, address and userId columns.
     */
    static Toothbrush getToothbrushFromCursor(Cursor cursor) {
        Toothbrush tbs = new Toothbrush();

        tbs.id = cursor.getLong(cursor.getColumnIndex("id"));
        tbs.macAddress = cursor.getString(cursor.getColumnIndex("address"));
        tbs.userId = cursor.getLong(cursor.getColumnIndex("userId"));

        return tbs;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

}
