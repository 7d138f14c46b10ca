/*
 * Maps one row of the measurement table to a tape reading that is linked to a data point and a
 * parts id, with its unit stored as an integer code. save inserts a new row while id is 0 and
 * otherwise updates the row with that id. delete removes the row by id. getMeasurementFromCursor
 * rebuilds an object from a cursor row, using the same column names that save writes.
 */
package hk.teldato.samico.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hk.teldato.samico.database.DatabaseHandler;
import hk.teldato.samico.model.Model;

public class TapeMeasurement {

    /**
     * Units are persisted by their int value: 1 for CentiMeter, 2 for Inch.
     */
    public enum TapeUnit {
        CentiMeter(1),
        Inch(2);

        int value;
        TapeUnit(int val)
        {
            value = val;
        }

        public static TapeUnit getTapeUnitFromValue(int val) {
            // Only 2 maps to Inch; every other value, including 1, 0 or an unknown code, falls
            // back to CentiMeter. For example, a stored 3 reads back as CentiMeter.
            return val == 2 ? TapeUnit.Inch: TapeUnit.CentiMeter;
        }
    }

    private long id;
    private long dpId;
    private long partsId;

    private float value;
    private TapeUnit unit;

    public void save() {

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase dbw = db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("dpId", dpId);
        values.put("tapeValue", value);
        // unit must be set before saving, because its int code is read here.
        values.put("unit", unit.value);
        values.put("partsId", partsId);

        // Inserting Row
        if (this.id == 0) {
            // insert returns the new row id (or -1 on failure), and later saves use that id to
            // update the row instead of inserting again.
            this.id = dbw.insert("measurement", null, values);
        } else {
            String whereClause = "id = ?";
            String[] whereArgs = {Long.toString(this.id)};

            dbw.update("measurement", values, whereClause, whereArgs);
        }
    }

    public void delete() {
        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase dbw = db.getWritableDatabase();
        String whereClause = "id = ?";
        String[] whereArgs = {Long.toString(this.id)};

        dbw.delete("measurement", whereClause, whereArgs);
    }

    /**
     * The cursor must already be positioned on a row that has id, dpId, partsId, unit and
     * tapeValue columns.
     */
    public static TapeMeasurement getMeasurementFromCursor(Cursor cursor) {
        TapeMeasurement mes = new TapeMeasurement();

        mes.id = cursor.getLong(cursor.getColumnIndex("id"));
        mes.dpId = cursor.getLong(cursor.getColumnIndex("dpId"));
        mes.partsId = cursor.getLong(cursor.getColumnIndex("partsId"));
        mes.unit = TapeUnit.getTapeUnitFromValue(cursor.getInt(cursor.getColumnIndex("unit")));
        mes.value = cursor.getFloat(cursor.getColumnIndex("tapeValue"));

        return mes;
    }

    public long getPartsId() {
        return partsId;
    }

    public void setPartsId(long partsId) {
        this.partsId = partsId;
    }

    public long getDatapointId() {
        return dpId;
    }

    /**
     * Sets the data point id, stored in the dpId column.
     */
    public void setDatapointId(long dpId) {
        this.dpId = dpId;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public TapeUnit getUnit() {
        return unit;
    }

    public void setUnit(TapeUnit unit) {
        this.unit = unit;
    }
}
