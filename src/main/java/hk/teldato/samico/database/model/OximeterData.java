/*
 * Stores one oximeter sample, made of spo2, bpm, pi and a timestamp, as a row of oximeter_data
 * linked to a DataPoint through data_point_id. setDataPoint copies the parent's id, so the parent
 * has to be saved first for the link to carry a real row id. DataPoint reads these rows through
 * getOximeterDataFromCursor and averages them in updateOximValues. save and delete take the table
 * name from getTableName, while the static readers name oximeter_data directly.
 */
package hk.teldato.samico.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hk.teldato.samico.database.DatabaseHandler;
import hk.teldato.samico.model.Model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OximeterData extends _OximeterData {

    public static final int INVALID_VALUE = -999;
    /**
     * Held in memory only; rows read from a cursor leave it null and only data_point_id is stored.
     */
    private DataPoint _dp;

    public OximeterData() {
    }

    /**
     * A null parent is ignored, keeping the previous link and data_point_id.
     */
    public void setDataPoint(DataPoint dp) {
        if (dp != null) {
            setDatapointId(dp.getId());
            _dp = dp;
        }
    }

    public DataPoint getDataPoint() {
        return _dp;
    }

    public static List<OximeterData> getAllOximeterDatas() {
        List<OximeterData> oximeterDatas = new ArrayList<>();
        String selectQuery = "SELECT  * FROM oximeter_data";

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                OximeterData p = getOximeterDataFromCursor(cursor);
                oximeterDatas.add(p);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return oximeterDatas;
    }

    /**
     * Counts by fetching every row and reading the cursor's size; an empty table gives 0.
     */
    public static int getOximeterDatasCount() {
        String countQuery = "SELECT  * FROM oximeter_data";
        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery(countQuery, null);

        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Package-private so DataPoint in the same package can build samples from its own queries; the
     * cursor must be positioned on a row.
     */
    static OximeterData getOximeterDataFromCursor(Cursor cursor) {
        OximeterData data = new OximeterData();
        data.setId(cursor.getInt(cursor.getColumnIndex("id")));
        data.setSpo2(cursor.getInt(cursor.getColumnIndex("spo2")));
        data.setBpm(cursor.getInt(cursor.getColumnIndex("bpm")));
        data.setPi(cursor.getFloat(cursor.getColumnIndex("pi")));
        data.setDatapointId(cursor.getInt(cursor.getColumnIndex("data_point_id")));

        // The value is milliseconds since the epoch, as save writes it with getTime.
        long dateValue = cursor.getLong(cursor.getColumnIndex("date_create"));
        data.setDateCreate(new Date(dateValue));

        return data;
    }

    /**
     * An id of zero means insert; any other id updates the matching row.
     */
    public void save() {
        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("spo2", getSpo2());
        values.put("bpm", getBpm());
        values.put("pi", getPi());
        values.put("data_point_id", getDatapointId());
        // With no date the column is left out, so an update keeps the stored date.
        if (getDateCreate() != null)
            values.put("date_create", getDateCreate().getTime());

        // Inserting Row
        if (getId() == 0) {
            database.insert(getTableName(), null, values);
        } else {
            String whereClause = "id = ?";
            String[] whereArgs = {Long.toString(getId())};
            database.update(getTableName(), values, whereClause, whereArgs);
        }
        database.close(); // Closing database connection
    }

    public void delete() {
        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getWritableDatabase();
        String whereClause = "id = ?";
        String[] whereArgs = {Long.toString(getId())};
        database.delete(getTableName(), whereClause, whereArgs);
        database.close(); // Closing database connection
    }

    /**
     * save and delete take the table name from here, so a subclass that overrides it redirects
     * both.
     */
    protected String getTableName() {
        return "oximeter_data";
    }
}
