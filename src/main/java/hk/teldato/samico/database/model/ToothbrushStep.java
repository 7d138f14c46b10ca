/*
 * Maps one row of the toothbrush_step table, a timed step of a toothbrush mode linked by mid, to
 * an object and back. Each database method opens its own DatabaseHandler on
 * Model.applicationContext and closes the database when done. Readers build objects through
 * getToothbrushStepFromCursor, and save chooses between insert and update by whether id is still
 * 0.
 */
package hk.teldato.samico.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hk.teldato.samico.database.DatabaseHandler;
import hk.teldato.samico.model.Model;

import java.util.ArrayList;
import java.util.List;

public class ToothbrushStep {
	
	/**
	 * Preset values for the speed field; setSpeed accepts any int, so these are not enforced.
	 */
	public static final int TOOTHBRUSH_SPEED_FAST = 80;
	public static final int TOOTHBRUSH_SPEED_MEDIUM = 50;
	public static final int TOOTHBRUSH_SPEED_SLOW = 20;
	
	/**
	 * Row id, 0 until the first save stores the value returned by insert; with no setter, only
	 * save and the cursor reader assign it.
	 */
	private long id;
	private long modeId;
	private int duration;
	private int index;
	private int speed;
	
	public long getId() {
		return id;
	}
	
	public long getModeId() {
		return modeId;
	}
	public void setModeId(long modeId) {
		this.modeId = modeId;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public int getSpeed() {
		return speed;
	}
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	
	
	public void save(){
		
		DatabaseHandler dh = new DatabaseHandler(Model.applicationContext);
		SQLiteDatabase sqlDB = dh.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("mid", this.modeId);
		cv.put("step_duration", this.duration);
		cv.put("step_index", this.index);
		cv.put("step_speed", this.speed);
		
		// Inserting Row
		if (id == 0){
			// An id of 0 marks a step not yet stored; keeping the id that insert returns makes
			// later saves update that row instead of adding another.
			this.id = sqlDB.insert("toothbrush_step", null, cv);
		}else{
			String whereClause = "id = ?";
			String[] whereArgs = new String[]{Long.toString(id)};
			sqlDB.update("toothbrush_step", cv, whereClause, whereArgs);
		}
		
		sqlDB.close();
		
	}
	
	/**
	 * Reads the row the cursor currently points at, by column name, without moving the cursor, so
	 * callers must position it first; mid is read with getInt and widened to long.
	 */
	static ToothbrushStep getToothbrushStepFromCursor(Cursor cursor){
		ToothbrushStep tbs = new ToothbrushStep();
		tbs.id = cursor.getLong(cursor.getColumnIndex("id"));
		tbs.modeId = cursor.getInt(cursor.getColumnIndex("mid"));
		tbs.duration = cursor.getInt(cursor.getColumnIndex("step_duration"));
		tbs.index = cursor.getInt(cursor.getColumnIndex("step_index"));
		tbs.speed = cursor.getInt(cursor.getColumnIndex("step_speed"));
		return tbs;
	}

	public void delete() {
		DatabaseHandler dh = new DatabaseHandler(Model.applicationContext);
		SQLiteDatabase sqlDB = dh.getWritableDatabase();
		String whereClause = "id = ?";
		String[] whereArgs = new String[]{Long.toString(id)};
		sqlDB.delete("toothbrush_step", whereClause, whereArgs);
		sqlDB.close();
	}
	
	/**
	 * Returns the steps of every mode; the query has no ORDER BY, so row order is whatever SQLite
	 * yields, and an empty table gives an empty list.
	 */
	public static List<ToothbrushStep> getAllSteps(){
		List<ToothbrushStep> steps = new ArrayList<ToothbrushStep>();
		String selectQuery = "SELECT * FROM toothbrush_step";
		DatabaseHandler dh = new DatabaseHandler(Model.applicationContext);
		SQLiteDatabase sqlD = dh.getReadableDatabase();
		Cursor cursor = sqlD.rawQuery(selectQuery, null);
		// moveToFirst returns false on an empty result, which skips the do-while that would
		// otherwise read a row that is not there.
		if (cursor.moveToFirst()) {
            do {
            	ToothbrushStep step = getToothbrushStepFromCursor(cursor);
            	steps.add(step);
            } while (cursor.moveToNext());
		}
		cursor.close();
		sqlD.close();
		
		return steps;
	}
	
	/**
	 * Same walk as getAllSteps but limited to rows whose mid equals modeId; the steps come back
	 * unsorted, so callers that need step order must sort by index.
	 */
	public static List<ToothbrushStep> getToothbrushStepFromMode(long modeId){
		List<ToothbrushStep> steps = new ArrayList<ToothbrushStep>();
		String selectQuery = "SELECT * FROM toothbrush_step WHERE mid = " + modeId;
		DatabaseHandler dh = new DatabaseHandler(Model.applicationContext);
		SQLiteDatabase sqlD = dh.getReadableDatabase();
		Cursor cursor = sqlD.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
            do {
            	ToothbrushStep step = getToothbrushStepFromCursor(cursor);
            	steps.add(step);
            } while (cursor.moveToNext());
		}
		cursor.close();
		sqlD.close();
		
		return steps;
	}
	
	
}
