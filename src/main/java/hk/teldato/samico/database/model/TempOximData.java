/*
 * Manages a staging table of oximeter readings, temp_oxim_data, while reusing OximeterData's
 * fields. calcSummaryAndMoveAll averages the staged spo2, bpm and pi values into a new oximeter
 * DataPoint dated at the earliest reading. It then stamps every staged row with that data point's
 * id, copies the rows into oximeter_data and empties the staging table. The other static methods
 * read, count or clear the staged rows, and the ones that query open a fresh handle through
 * getDefaultDb.
 */
package hk.teldato.samico.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import hk.teldato.samico.database.DatabaseHandler;
import hk.teldato.samico.model.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Model class for temp oximeter data
 *
 */

public class TempOximData extends OximeterData implements Serializable {

    private static final String OXIM_DATA_COLUMNS = "spo2, bpm, pi, date_create, data_point_id";
    private static final String TAG = "TempOximData";

    /**
     * Staged rows live in their own table rather than the one OximeterData uses.
     */
    @Override
    protected String getTableName() {
        return "temp_oxim_data";
    }

    /**
     * Prepare a temp SQLiteDatabase object and then query all rows from the table. Return a List
     * of TempOximData objects afterwards.
     *
     * @return List of TempOximData objects
     */
    public static List<TempOximData> getAllTempOximDatas() {
        List<TempOximData> ods = new ArrayList<TempOximData>();
        String selectQuery = "SELECT  * FROM temp_oxim_data";

        SQLiteDatabase db = getDefaultDb();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                TempOximData od = getTempOximDataFromCursor(cursor);
                ods.add(od);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return ods;
    }

    public static int getTempOximDatasCount() {
        // Counts by fetching every row and taking the cursor size.
        String countQuery = "SELECT  * FROM temp_oxim_data";
        SQLiteDatabase db = getDefaultDb();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Get a TempOximData object from a cursor. This method will set the properties of the object.
     *
     * @param cursor vector from the database.
     * @return the TempOximData object.
     */
    private static TempOximData getTempOximDataFromCursor(Cursor cursor) {
        TempOximData tod = new TempOximData();
        tod.setId(cursor.getInt(cursor.getColumnIndex("id")));
        tod.setSpo2(cursor.getInt(cursor.getColumnIndex("spo2")));
        tod.setBpm(cursor.getInt(cursor.getColumnIndex("bpm")));
        tod.setPi(cursor.getFloat(cursor.getColumnIndex("pi")));
        tod.setDatapointId(cursor.getInt(cursor.getColumnIndex("data_point_id")));
        // date_create holds epoch milliseconds.
        long time = cursor.getLong(cursor.getColumnIndex("date_create"));
        tod.setDateCreate(new Date(time));

        return tod;
    }

    /**
     * Must run after readings are staged; with nothing staged it returns without creating a
     * DataPoint. For example, staged spo2 values of 97 and 99 give an spo2_avg of 98.
     */
    public static void calcSummaryAndMoveAll(User user) {
        DataPoint dp = new DataPoint();

        String avgQuery = "SELECT AVG(spo2) AS spo2_avg, AVG(bpm) AS bpm_avg, AVG(pi) AS pi_avg, MIN(date_create) AS date_create FROM temp_oxim_data";

        SQLiteDatabase db = getDefaultDb();

        Cursor cursor = db.rawQuery(avgQuery, null);
        // The aggregate query always returns one row; with an empty table the averages and date
        // are NULL, and there is nothing to summarize or move.
        cursor.moveToFirst();
        if (cursor.isNull(cursor.getColumnIndex("date_create"))) {
            cursor.close();
            return;
        }

        dp.setType(DataPoint.TYPE_OXIMETER);
        dp.setSpo2Avg(cursor.getFloat(cursor.getColumnIndex("spo2_avg")));
        dp.setBpmAvg(cursor.getFloat(cursor.getColumnIndex("bpm_avg")));
        dp.setPiAvg(cursor.getFloat(cursor.getColumnIndex("pi_avg")));
        // MIN(date_create) makes the data point's date the earliest staged reading.
        long time = cursor.getLong(cursor.getColumnIndex("date_create"));
        dp.setDateCreate(new Date(time));
        dp.setUser(user);
        // Saving first gives the DataPoint an id, which the next step writes into every staged
        // row.
        dp.save();

        Log.d(TAG, "calcSummaryAndDeleteAll: spo2: " + dp.getSpo2Avg() + ", bpm: " + dp.getBpmAvg()
                + ", pi: " + dp.getPiAvg() + ", date: " + dp.getDateCreate() + ", id: " + dp.getId());

        // Has to come before the copy so that the moved oximeter_data rows carry the new data
        // point id.
        setDataPointIdForAll(db, dp.getId());

        Log.d(TAG, "count before temp: " + getTempOximDatasCount() + ", oxim: " + OximeterData.getOximeterDatasCount());
        db.execSQL(moveQuery());
        // Deleting only after the copy keeps the readings from being lost; together the two
        // statements move the staged rows.
        db.execSQL(deleteAllQuery());
        Log.d(TAG, "count: " + getTempOximDatasCount() + ", oxim: " + OximeterData.getOximeterDatasCount());

    }

    private static Date getEarlestDate(SQLiteDatabase db) {
        String firstDateQuery = "SELECT MIN(date_create) AS date_create FROM temp_oxim_data";

        Cursor cursor = db.rawQuery(firstDateQuery, null);
        cursor.moveToFirst();

        Date firstDate = new Date(cursor.getLong(cursor.getColumnIndex("date_create")));

        return firstDate;
    }

    /**
     * The id is concatenated into the UPDATE, so every staged row gets the same data_point_id. The
     * follow-up read and logging take element 0, which exists because calcSummaryAndMoveAll calls
     * this only after confirming the table is not empty.
     */
    private static void setDataPointIdForAll(SQLiteDatabase db, long id) {
        String setIdQuery = "UPDATE temp_oxim_data SET data_point_id=" + id;
        db.execSQL(setIdQuery);

        List<TempOximData> testlist = getAllTempOximDatas();
        Log.d(TAG, "setDataPointIdForAll dp id: " + testlist.get(0).getDatapointId());
        for (TempOximData tod: testlist) {
           Log.d(TAG, "setDataPointIdForAll tod id: " + tod.getId() + ", date: " + tod.getDateCreate());
        }
    }

    private static String moveQuery() {
        // id is not copied, so oximeter_data assigns fresh row ids to the moved readings.
        return "INSERT INTO oximeter_data (spo2, bpm, pi, date_create, data_point_id) SELECT spo2, bpm, pi, date_create, data_point_id FROM temp_oxim_data";
    }

    /**
     * Clears the staging table without creating a summary or copying anything.
     */
    public static void removeAllData() {
        SQLiteDatabase db = getDefaultDb();
        db.execSQL(deleteAllQuery());
    }

    private static String deleteAllQuery() {
        return "DELETE FROM temp_oxim_data";
    }

    /**
     * Helper method for creating a new SQLiteDatabase object.
     *
     * @return the new object.
     */
    private static SQLiteDatabase getDefaultDb() {
        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        return db.getReadableDatabase();
    }
}
