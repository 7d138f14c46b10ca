/*
 * Stores one toothbrushing session in toothbrush_session, with its duration, mode, target duration
 * and start time, linked to a per-day toothbrush DataPoint through dpid. saveWithUser finds or
 * creates that day's DataPoint, saves the session against it and has the DataPoint refresh its
 * toothbrush values. The static queries count sessions per data point, and so per day, for one
 * user. They can filter by how much of the target duration each session reached, and they return
 * the largest count.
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
 * A model class represents a toothbrush session "table".
 *
 */

public class ToothbrushSession {

    private long id;
    private long dpId;


    private long duration;

    private String mode;

    private Date dateCreated;
    /**
     * Copied from the user's target when saveWithUser runs, so later target changes do not alter
     * stored sessions.
     */
    private int targetedDuration;

    public long getDpId() {
        return dpId;
    }

    public void setDpId(long dpid) {
        this.dpId = dpid;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getTargetedDuration() {
        return targetedDuration;
    }

    public void setTargetedDuration(int targetedDuration) {
        this.targetedDuration = targetedDuration;
    }

    /**
     * Uses dateCreated to pick the day, so set it before calling. Sessions on the same day share
     * one DataPoint: the first one found for that day's start is reused, otherwise a new one is
     * created.
     */
    public void saveWithUser(User user) {
        ArrayList<Integer> types = new ArrayList<Integer>();
        types.add(DataPoint.TYPE_TOOTHBRUSH);

        List<DataPoint> dpsOfDay = user.getAllDataPoints(types, Utils.moveToStart(this.dateCreated, Utils.TimeConstant.START_OF_DAY),
                Utils.moveToStart(this.dateCreated, Utils.TimeConstant.START_OF_DAY), true);

        DataPoint dp;
        if(dpsOfDay.size() > 0) {
            dp = dpsOfDay.get(0);
        } else {
            dp = new DataPoint();
            dp.setUser(user);
            dp.setType(DataPoint.TYPE_TOOTHBRUSH);
            dp.setDateCreate(Utils.moveToStart(this.dateCreated, Utils.TimeConstant.START_OF_DAY));
            // Saving here gives the new DataPoint an id before the session records it in dpid.
            dp.save();
        }

        this.setTargetedDuration(user.target().getDuration());
        this.setDpId(dp.getId());
        // The session row is written before updateToothbrushValues runs, so it is already in
        // toothbrush_session when the data point is refreshed. The second dp.save persists that
        // refresh.
        this.save();

        dp.updateToothbrushValues(user);
        dp.save();

    }

    public void save() {

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase dbw = db.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("dpid", dpId);
        values.put("session_duration", duration);
        values.put("session_mode", mode);
        values.put("targeted_duration", targetedDuration);

        // With no date the column is left out, so an update keeps whatever date the row already
        // has.
        if(dateCreated != null)
            values.put("session_date_created", dateCreated.getTime());

        // Inserting Row
        if (this.id == 0) {
            this.id = dbw.insert("toothbrush_session", null, values);
        } else {
            String whereClause = "id = ?";
            String[] whereArgs = {Long.toString(this.id)};

            dbw.update("toothbrush_session", values, whereClause, whereArgs);
        }
        dbw.close();
    }

    static ToothbrushSession getToothbrushSessionFromCursor(Cursor cursor) {
        ToothbrushSession tbs = new ToothbrushSession();

        tbs.id = cursor.getLong(cursor.getColumnIndex("id"));
        tbs.dpId = cursor.getInt(cursor.getColumnIndex("dpid"));
        tbs.duration = cursor.getInt(cursor.getColumnIndex("session_duration"));
        tbs.mode = cursor.getString(cursor.getColumnIndex("session_mode"));
        tbs.targetedDuration = cursor.getInt(cursor.getColumnIndex("targeted_duration"));
        long time = cursor.getLong(cursor.getColumnIndex("session_date_created"));
        // A stored 0 leaves dateCreated null.
        if(time != 0)
            tbs.dateCreated = new Date(time);
        return tbs;
    }

    public void delete() {
        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase dbw = db.getWritableDatabase();
        String whereClause = "id = ?";
        String[] whereArgs = {Long.toString(this.id)};

        dbw.delete("toothbrush_session", whereClause, whereArgs);
        dbw.close();
    }

    /**
     * Groups the user's sessions by dpid, which saveWithUser keeps at one data point per day, and
     * returns the largest group size. For example, days with 2, 3 and 1 sessions give 3. The WHERE
     * on data_point.user_id drops sessions whose data point is missing, despite the outer join.
     */
    public static int getMaxNumberOfSessionInOneDay(User user) {
        String whereString = " WHERE " +
                "data_point.user_id = " + user.getId();

        String groupString = " GROUP BY toothbrush_session.dpid";

        String subselectQuery = "SELECT COUNT(*) as num FROM toothbrush_session " +
                "LEFT OUTER JOIN data_point ON toothbrush_session.dpid = data_point.id" +
                    whereString +
                    groupString +
            " ORDER BY toothbrush_session.session_date_created";

        String selectQuery = "SELECT MAX(y.num) FROM (" + subselectQuery + ") AS y";

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase dbw = db.getReadableDatabase();

        Cursor cursor = dbw.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        int max = cursor.getInt(0);
        cursor.close();
        dbw.close();
        return max;
    }

    public enum ToothbrushSessionType {
        Completed,
        Half,
        Trivial;

        /**
         * For example, 1.2 gives Completed, 0.75 gives Half, and exactly 0.5 gives Trivial because
         * the Half test is strict.
         */
        public static ToothbrushSessionType getSessionTypeFromCompleteRatio(double ratio) {
            if(ratio >= 1.0)
                return Completed;
            if(ratio > 0.5)
                return Half;
            return Trivial;
        }
    }


    /**
     * Returns the same per-day maximum as getMaxNumberOfSessionInOneDay, but counts only sessions
     * whose duration-to-target ratio falls in the range of the given type.
     */
    public static int getMaxNumberOfSessionInOneDayOfType(User user, ToothbrushSessionType type) {
        String valueStr = "";
        switch (type) {
            case Completed: {
                valueStr += " >= 1 ";
                break;
            }
            case Half: {
                // BETWEEN is inclusive, so ratios of exactly 0.5 and exactly 1 both match Half; a
                // ratio of 1 also matches Completed.
                valueStr += " BETWEEN 0.5 AND 1 ";
                break;
            }
            case Trivial: {
                valueStr += " < 0.5 ";
                break;
            }
        }

        // Multiplying by 1.0 forces real division, so 90 / 120 gives 0.75 instead of integer 0. If
        // targeted_duration is 0, SQLite yields NULL and the row matches no type.
        String whereString = " " +
                "WHERE (1.0 * (toothbrush_session.session_duration) / (toothbrush_session.targeted_duration) )"
                + valueStr +
                " AND data_point.user_id = " + user.getId();

        String groupString = " GROUP BY toothbrush_session.dpid";

        String subselectQuery = "SELECT COUNT(*) as num, " +
                "(1.0 * (toothbrush_session.session_duration)/(toothbrush_session.targeted_duration) ) as val " +
                "FROM toothbrush_session " +
                "LEFT OUTER JOIN data_point ON toothbrush_session.dpid = data_point.id" +
                whereString +
                groupString;

        String selectQuery = "SELECT MAX(y.num) FROM (" + subselectQuery + ") AS y";

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase dbw = db.getReadableDatabase();

        Cursor cursor = dbw.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        int max = cursor.getInt(0);
        cursor.close();
        dbw.close();
        return max;
    }

    /**
     * Returns every session linked to the data point, in the order SQLite yields them; the list is
     * empty if there are none.
     */
    public static List<ToothbrushSession> getToothbrushSessionFromDatapoint(int dpId) {
        List<ToothbrushSession> sessions = new ArrayList<ToothbrushSession>();
        String selectQuery = "SELECT * FROM toothbrush_session WHERE dpid = " + dpId;

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase dbw = db.getReadableDatabase();

        Cursor cursor = dbw.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ToothbrushSession session = getToothbrushSessionFromCursor(cursor);
                sessions.add(session);
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbw.close();
        return sessions;
    }

}
