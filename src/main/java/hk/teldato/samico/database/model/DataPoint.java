/*
 * Persists one measurement of any kind as a row of data_point and reaches the child rows tied to
 * it by its id: oximeter samples, tape measurements, toothbrush sessions and parts rows. The type
 * code decides which columns carry meaning, while save and getDataPointFromCursor move every
 * column whatever the type. Derived values are computed from child rows on request:
 * updateOximValues averages oximeter samples, and updateToothbrushValues sums session durations
 * and scores them against a user's target. Both only set fields, so save must be called afterwards
 * to store the results. delete removes the type's child rows before the data_point row.
 */
package hk.teldato.samico.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hk.teldato.samico.database.DatabaseHandler;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Field storage and the getters and setters used here come from _DataPoint; this class adds
 * database access, scoring and the code constants.
 */
public class DataPoint extends _DataPoint {

    /**
     * Codes stored in the type column; delete branches on TYPE_OXIMETER and TYPE_TOOTHBRUSH, and
     * updateOximValues runs only for TYPE_OXIMETER.
     */
    public static final int TYPE_WEIGHT = 0;
    public static final int TYPE_PULSE = 1;
    public static final int TYPE_GLUCOSE = 2;
    public static final int TYPE_CHOLESTEROL = 3;
    public static final int TYPE_TEMPERATURE = 4;
    public static final int TYPE_OXIMETER = 5;
    public static final int TYPE_TOOTHBRUSH = 6;
    public static final int TYPE_TAPE_MEASUREMENT = 7;

    // Measure screens (R.array.measure_types); KETONE has neither a screen nor a stored type
    public static final int TYPE_WEIGHT_BMI = 0;
    /**
     * Several screen codes share values with stored codes: TYPE_BLOOD_PRESSURE and TYPE_PULSE are
     * both 1, TYPE_THERMOMETER and TYPE_TEMPERATURE are both 4, and TYPE_NECK_INVERSE and
     * TYPE_TAPE_MEASUREMENT are both 7.
     */
    public static final int TYPE_BLOOD_PRESSURE = 1;
    public static final int TYPE_GLUCOSE_CHOLESTEROL = 2;
    public static final int TYPE_THERMOMETER = 4;
    public static final int TYPE_NECK_INVERSE = 7;
    public static final int TYPE_KETONE = 8;

    /**
     * Values for the weight_type column.
     */
    public static final int WEIGHT_TYPE_WEIGHT_ONLY = 0;
    public static final int WEIGHT_TYPE_BODY_FAT = 1;

    /**
     * Values for the device_model column, with 0 for an unknown device.
     */
    public static final int DEVICE_MODEL_WEIGHTSCALE_1 = 1;
    public static final int DEVICE_MODEL_WEIGHTSCALE_2 = 2;

    public static final int DEVICE_MODEL_UNKNOWN = 0;

    /**
     * Values for the glucose_type column; 0 marks a reading with neither of the other two
     * contexts.
     */
    public static final int GLUCOSE_TYPE_NONE = 0;
    public static final int GLUCOSE_TYPE_FASTING = 1; //空腹
    public static final int GLUCOSE_TYPE_POSTPRANDIAL = 2; //飽食後

    /**
     * Values for the temperature_location column.
     */
    public static final int TEMPERATURE_LOCATION_EAR = 0;
    public static final int TEMPERATURE_LOCATION_ORAL = 1;
    public static final int TEMPERATURE_LOCATION_ARMPIT = 2;
    public static final int TEMPERATURE_LOCATION_RECTAL = 3;
    public static final int TEMPERATURE_LOCATION_FOREHEAD = 4;
    public static final int TEMPERATURE_LOCATION_TEMPORAL_ARTERY = 5;

    /**
     * Held in memory only: save writes just user_id, and objects built from a cursor leave this
     * null, so updateBmi() does nothing until setUser is called.
     */
    private User _user;

    public DataPoint() {

    }

    /**
     * Loads every row regardless of user or type; an empty table gives an empty list.
     */
    public static List<DataPoint> getAllDataPoints() {
        List<DataPoint> dataPoints = new ArrayList<>();
        String selectQuery = "SELECT  * FROM data_point";

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                DataPoint p = getDataPointFromCursor(cursor);
                dataPoints.add(p);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return dataPoints;
    }

    /**
     * Counts by fetching every row and reading the cursor's size; an empty table gives 0.
     */
    public static int getDataPointsCount() {
        String countQuery = "SELECT * FROM data_point";
        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Expects a cursor positioned on a data_point row; each column is read by name, so query
     * column order does not matter.
     */
    public static DataPoint getDataPointFromCursor(Cursor cursor) {
        DataPoint dp = new DataPoint();
        dp.setDeviceModel(cursor.getInt(cursor.getColumnIndex("device_model")));
        dp.setWeightLb(cursor.getFloat(cursor.getColumnIndex("weight_lb")));
        dp.setHeight(cursor.getFloat(cursor.getColumnIndex("height")));

        dp.setId(cursor.getInt(cursor.getColumnIndex("id")));
        dp.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
        dp.setType(cursor.getInt(cursor.getColumnIndex("type")));
        dp.setWeightType(cursor.getInt(cursor.getColumnIndex("weight_type")));
        dp.setWeight(cursor.getFloat(cursor.getColumnIndex("weight")));
        dp.setBmi(cursor.getFloat(cursor.getColumnIndex("bmi")));
        dp.setBmr(cursor.getFloat(cursor.getColumnIndex("bmr")));
        dp.setBone(cursor.getFloat(cursor.getColumnIndex("bone")));
        dp.setFat(cursor.getFloat(cursor.getColumnIndex("fat")));
        dp.setMuscle(cursor.getFloat(cursor.getColumnIndex("muscle")));
        dp.setVisceral(cursor.getFloat(cursor.getColumnIndex("visceral")));
        dp.setWater(cursor.getFloat(cursor.getColumnIndex("water")));
        dp.setPulse(cursor.getDouble(cursor.getColumnIndex("pulse")));
        dp.setSys(cursor.getDouble(cursor.getColumnIndex("sys")));
        dp.setDia(cursor.getDouble(cursor.getColumnIndex("dia")));
        dp.setCholesterol(cursor.getDouble(cursor.getColumnIndex("cholesterol")));
        dp.setGlucoseType(cursor.getInt(cursor.getColumnIndex("glucose_type")));
        dp.setGlucose(cursor.getDouble(cursor.getColumnIndex("glucose")));
        dp.setTemperatureLocation(cursor.getInt(cursor.getColumnIndex("temperature_location")));
        dp.setTemperature(cursor.getDouble(cursor.getColumnIndex("temperature")));
        dp.setSpo2Avg(cursor.getFloat(cursor.getColumnIndex("spo2_avg")));
        dp.setBpmAvg(cursor.getFloat(cursor.getColumnIndex("bpm_avg")));
        dp.setPiAvg(cursor.getFloat(cursor.getColumnIndex("pi_avg")));
        dp.setBodyType(cursor.getInt(cursor.getColumnIndex("body_type")));
        dp.setPhysiologicalAge(cursor.getInt(cursor.getColumnIndex("physiological_age")));
        dp.setToothbrushDuration(cursor.getFloat(cursor.getColumnIndex("toothbrush_duration")));
        dp.setToothbrushScore(cursor.getFloat(cursor.getColumnIndex("toothbrush_score")));
        // Any non-zero stored value reads as true.
        dp.setSample(cursor.getInt(cursor.getColumnIndex("is_sample")) != 0);

        // The stored value is milliseconds since the epoch, the same number save writes from
        // getDateCreate().getTime().
        long dateValue = cursor.getLong(cursor.getColumnIndex("date_create"));
        dp.setDateCreate(new Date(dateValue));

        return dp;
    }

    /**
     * A null user is ignored, keeping the previous user and user_id; otherwise user_id is copied
     * from it so save stores the link.
     */
    public void setUser(User u) {
        if (u != null) {
            setUserId(u.getId());
            _user = u;
        }
    }

    public User getUser() {
        return _user;
    }

    /**
     * A negative weightLb is treated as not yet filled in and is derived from weight through
     * Utils.convertedMass(weight, 1) before anything is written.
     */
    public void save() {
        if (getWeightLb() < 0)
            this.setWeightLb(Utils.convertedMass(this.getWeight(), 1));

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("device_model", getDeviceModel());
        values.put("weight_lb", getWeightLb());
        values.put("height", getHeight());

        values.put("user_id", getUserId());
        values.put("type", getType());
        values.put("weight_type", getWeightType());
        values.put("weight", getWeight());
        values.put("bmi", getBmi());
        values.put("bmr", getBmr());
        values.put("bone", getBone());
        values.put("fat", getFat());
        values.put("muscle", getMuscle());
        values.put("visceral", getVisceral());
        values.put("water", getWater());
        values.put("pulse", getPulse());
        values.put("sys", getSys());
        values.put("dia", getDia());
        values.put("cholesterol", getCholesterol());
        values.put("glucose_type", getGlucoseType());
        values.put("glucose", getGlucose());
        values.put("temperature_location", getTemperatureLocation());
        values.put("temperature", getTemperature());
        values.put("spo2_avg", getSpo2Avg());
        values.put("bpm_avg", getBpmAvg());
        values.put("pi_avg", getPiAvg());
        values.put("body_type", getBodyType());
        values.put("physiological_age", getPhysiologicalAge());
        values.put("is_sample", isSample() ? 1 : 0);
        values.put("toothbrush_duration", getToothbrushDuration());
        values.put("toothbrush_score", getToothbrushScore());
        // With no date the column is left out, so an update keeps the date already stored in the
        // row.
        if (getDateCreate() != null)
            values.put("date_create", getDateCreate().getTime());

        // Inserting Row
        if (getId() == 0) {
            long newId = database.insert("data_point", null, values);
            // Keeping the new row id makes later save calls take the update branch and lets child
            // queries match this row.
            setId(newId);
        } else {
            String whereClause = "id = ?";
            String[] whereArgs = {Long.toString(getId())};
            database.update("data_point", values, whereClause, whereArgs);
        }

        database.close(); // Closing database connection
    }

    /**
     * Child rows are removed first, each through its own connection; only the oximeter and
     * toothbrush types have child rows removed here.
     */
    public void delete() {
        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getWritableDatabase();

        if (getType() == TYPE_OXIMETER) {
            deleteOximDatas();
        } else if (getType() == TYPE_TOOTHBRUSH) {
            deleteToothbrushSessions();
        }

        String whereClause = "id = ?";
        String[] whereArgs = {Long.toString(getId())};
        database.delete("data_point", whereClause, whereArgs);
        database.close();
    }

    /**
     * Divides h by 100 before passing it to Utils.calculateBmi, e.g. h = 170 passes 1.7; the
     * result is only set on this object, not saved.
     */
    public void updateBmi(float h) {
        float bmi = Utils.calculateBmi(getWeight(), h / 100);

        setBmi(bmi);
    }

    /**
     * Uses the linked user's own calculateBmi; with no linked user the stored BMI stays as it is.
     */
    public void updateBmi() {
        User u = getUser();

        if (u != null) {
            setBmi(u.calculateBmi(getWeight()));
        }
    }

    private void deleteOximDatas() {
        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getWritableDatabase();

        String deleteQuery = "DELETE FROM oximeter_data WHERE data_point_id = " + getId();
        database.execSQL(deleteQuery);

        database.close();
    }

    private void deleteToothbrushSessions() {
        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getWritableDatabase();

        String deleteQuery = "DELETE FROM toothbrush_session WHERE dpid = " + getId();
        database.execSQL(deleteQuery);

        database.close();
    }

    /**
     * Returns the oximeter samples whose data_point_id matches this id, in the order the query
     * yields them; none gives an empty list.
     */
    public List<OximeterData> getOximeterDatas() {
        List<OximeterData> oximeterDatas = new ArrayList<>();
        String selectQuery = "SELECT * FROM oximeter_data WHERE data_point_id = " + getId();

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                OximeterData p = OximeterData.getOximeterDataFromCursor(cursor);
                oximeterDatas.add(p);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return oximeterDatas;
    }

    /**
     * Tape measurements are matched on the dpId column rather than data_point_id.
     */
    public List<TapeMeasurement> getMeasurements() {
        List<TapeMeasurement> measurements = new ArrayList<>();
        String selectQuery = "SELECT * FROM measurement WHERE dpId = " + getId();

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                TapeMeasurement p = TapeMeasurement.getMeasurementFromCursor(cursor);
                measurements.add(p);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return measurements;
    }

    /**
     * Sessions are matched on dpid and sorted by session_date_created, oldest first.
     */
    public List<ToothbrushSession> getToothbrushSessions() {
        List<ToothbrushSession> sessions = new ArrayList<>();
        String selectQuery = "SELECT * FROM toothbrush_session WHERE " +
                "dpid = " + getId() +
                " ORDER BY session_date_created ASC";

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                ToothbrushSession p = ToothbrushSession.getToothbrushSessionFromCursor(cursor);
                sessions.add(p);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return sessions;
    }

    /**
     * SUM and COUNT run in SQL over this data point's sessions; an aggregate without GROUP BY
     * always yields exactly one row, so moveToFirst needs no check. u must be non-null because its
     * target is read.
     */
    public void updateToothbrushValues(User u) {
        String selectQuery = "SELECT SUM(session_duration" +
                ") AS DURATION,COUNT(*) AS TIMES FROM toothbrush_session" +
                " WHERE dpid = " + getId();

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        cursor.moveToFirst();
        float duration = cursor.getFloat(cursor.getColumnIndex("DURATION"));
        // Must be set before updateScore, which reads the duration back through
        // getToothbrushDuration.
        setToothbrushDuration(duration);
        updateScore(u.target(), cursor.getInt(cursor.getColumnIndex("TIMES")));

        cursor.close();
        database.close();
    }

    // Up to 1 point for the number of brushings and up to 4 points for duration, in steps of 1/8
    private void updateScore(Target t, int times) {
        float score = 0;

        // Example: target duration 120 and 2 times, with 100 seconds of sessions in 1 brushing,
        // gives dura_rate 0.833 and time_rate 0.5.
        double dura_rate = getToothbrushDuration() / t.getDuration();
        float time_rate = (1.0f * times) / t.getTimes();

        // time_rate of 1 or more earns 1 point, above 0.5 earns 0.5, and exactly 0.5 or less earns
        // 0; the example's 0.5 earns nothing.
        if (time_rate >= 1) {
            score = 1;
        } else if (time_rate > 0.5) {
            score = 0.5f;
        }

        if (dura_rate >= 1) {
            score += 4;
        } else {
            // Rounds the rate down to a multiple of 1/8: 0.833 * 8 = 6.67, floored to 6, gives
            // 0.75 and 4 * 0.75 = 3 points, so the example scores 3 in total.
            double floored = Math.floor(dura_rate * 8) / 8;
            score += (4 * floored);
        }

        setToothbrushScore(score);
    }

    /**
     * Reads parts rows whose data_point_id matches this id and builds each one through
     * BodyPart.getPartsFromCursor.
     */
    public List<BodyPart> getMeasuringPartsDatas() {
        List<BodyPart> parts = new ArrayList<>();
        String selectQuery = "SELECT * FROM parts WHERE data_point_id = " + getId();

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                BodyPart p = BodyPart.getPartsFromCursor(cursor);
                parts.add(p);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return parts;
    }

    @Override
    public String toString() {
        // Lists the class name, identity hash and every stored field, one per line.
        return "<" + this.getClass().getName() + "@" + Integer.toHexString(this.hashCode()) + ": " +
                "\n\tid: " + getId() +
                "; \n\tUserId: " + getUserId() +
                "; \n\tType: " + getType() +
                "; \n\tWeight Type: " + getWeightType() +
                "; \n\tWeight: " + getWeight() +
                "; \n\tBMI: " + getBmi() +
                "; \n\tBMR: " + getBmr() +
                "; \n\tBone: " + getBone() +
                "; \n\tFat: " + getFat() +
                "; \n\tMuscle: " + getMuscle() +
                "; \n\tVisceral: " + getVisceral() +
                "; \n\tWater: " + getWater() +
                "; \n\tPulse: " + getPulse() +
                "\n\tSys: " + getSys() +
                "\n\tDia: " + getDia() +
                "\n\tCholesterol: " + getCholesterol() +
                "\n\tGlucose Type: " + getGlucoseType() +
                "\n\tGlucose: " + getGlucose() +
                "\n\tTemperature Location: " + getTemperatureLocation() +
                "\n\tTemperature: " + getTemperature() +
                "\n\tSPO2 Avg: " + getSpo2Avg() +
                "\n\tBPM Avg: " + getBpmAvg() +
                "\n\tPI Avg: " + getPiAvg() +
                "\n\tBody Type: " + getBodyType() +
                "\n\tPhysiological Age: " + getPhysiologicalAge() +
                "\n\tIsSample: " + isSample() +
                "\n\ttoothbrush duration: " + getToothbrushDuration() +
                "\n\ttoothbrush score: " + getToothbrushScore() +
                "\n\tDate Create: " + getDateCreate() +
                "\n>";
    }

    /**
     * Other types return at once and keep their stored averages.
     */
    public void updateOximValues() {
        if (getType() == DataPoint.TYPE_OXIMETER) {
            // AVG runs in SQL over this data point's samples, so the three averages come from one
            // pass over the same rows.
            String avgQuery = "SELECT AVG(spo2) AS spo2_avg, AVG(bpm) AS bpm_avg, AVG(pi) AS pi_avg FROM " +
                    "oximeter_data WHERE data_point_id" +
                    " = " + getId();

            DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
            SQLiteDatabase database = db.getReadableDatabase();
            Cursor cursor = database.rawQuery(avgQuery, null);

            // An aggregate query always yields one row, so moveToFirst needs no check.
            cursor.moveToFirst();
            setSpo2Avg(cursor.getFloat(cursor.getColumnIndex("spo2_avg")));
            setBpmAvg(cursor.getFloat(cursor.getColumnIndex("bpm_avg")));
            setPiAvg(cursor.getFloat(cursor.getColumnIndex("pi_avg")));
            cursor.close();
            database.close();
        }
    }
}
