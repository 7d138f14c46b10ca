/*
 * Adds database access for the user table on top of the fields kept by _User, plus queries for
 * rows tied to one user: data points, toothbrush modes, a target, body parts and toothbrushes.
 * Every database method opens its own DatabaseHandler on Model.applicationContext for a single
 * query or write. Data-point reads and counts pass through a chain of overloads that fill in
 * defaults and end in two full versions, both built by getQueryString. save and delete broadcast
 * USER_UPDATE_NOTIFICATION through the Model singleton, and session locking is delegated to that
 * singleton as well.
 */
package hk.teldato.samico.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import hk.teldato.samico.database.DatabaseHandler;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User extends _User {
	
	/**
	 * Codes stored in the gender column; setGender is not limited to these values.
	 */
	public static final int GENDER_UNKNOWN = 0;
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;
	public static final int GENDER_NOT_APPLICABLE = 9;
	
	public User(){
		super();
	}
	
	
	public User(User u){
		super(u);
	}
	
	/**
	 * Loads every user row in table order; birthday is stored as epoch milliseconds and rebuilt as
	 * a Date, and is_locked is any nonzero integer read as true.
	 */
	public static List<User> getAllUsers(){
		List<User> users = new ArrayList<User>();
		String selectQuery = "SELECT  * FROM user";
		DatabaseHandler dh = new DatabaseHandler(Model.applicationContext);
		SQLiteDatabase sqlD = dh.getReadableDatabase();
		Cursor cursor = sqlD.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
            do {
            	User u = new User();
            	u.setId(cursor.getInt(cursor.getColumnIndex("id")));
            	u.setUserNo(cursor.getInt(cursor.getColumnIndex("user_no")));
            	u.setName(cursor.getString(cursor.getColumnIndex("name")));
            	u.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
            	u.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            	u.setPassword(cursor.getString(cursor.getColumnIndex("password")));
            	u.setThumbnailPath(cursor.getString(cursor.getColumnIndex("thumbnail_path")));
            	u.setHeight(cursor.getFloat(cursor.getColumnIndex("height")));
            	u.setLocked(cursor.getInt(cursor.getColumnIndex("is_locked")) != 0);
            	long time = cursor.getLong(cursor.getColumnIndex("birthday"));
				u.setBirthday(new Date(time));
            	users.add(u);
            } while (cursor.moveToNext());
		}
		cursor.close();
		sqlD.close();
		
		return users;
	}
	
	/**
	 * Returns null when no row has this id; otherwise it fills the user with the same column
	 * mapping as getAllUsers.
	 */
	public static User getUser(int id){
		User u = null;
		String selectQuery = "SELECT  * FROM user WHERE id = " + id;
		DatabaseHandler dh = new DatabaseHandler(Model.applicationContext);
		SQLiteDatabase sqlD = dh.getReadableDatabase();
		Cursor cursor = sqlD.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			u = new User();
        	u.setId(cursor.getInt(cursor.getColumnIndex("id")));
        	u.setUserNo(cursor.getInt(cursor.getColumnIndex("user_no")));
        	u.setName(cursor.getString(cursor.getColumnIndex("name")));
        	u.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
        	u.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        	u.setPassword(cursor.getString(cursor.getColumnIndex("password")));
        	u.setThumbnailPath(cursor.getString(cursor.getColumnIndex("thumbnail_path")));
        	u.setHeight(cursor.getFloat(cursor.getColumnIndex("height")));
        	u.setLocked(cursor.getInt(cursor.getColumnIndex("is_locked")) != 0);
        	long time = cursor.getLong(cursor.getColumnIndex("birthday"));
			u.setBirthday(new Date(time));
		}
		cursor.close();
		sqlD.close();

		return u;
	}
	
	/**
	 * Counts users by fetching all rows and asking the cursor for its size.
	 */
	public static int getUsersCount(){
		String countQuery = "SELECT  * FROM user";
		DatabaseHandler dh = new DatabaseHandler(Model.applicationContext);
		SQLiteDatabase sqlD = dh.getReadableDatabase();
		Cursor cursor = sqlD.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		
		return count;
	}
	
	/**
	 * Compares ids only, so two copies of the same row match; a null argument gives false.
	 */
	public boolean isSameUser(User u){
		return u != null && this.getId() == u.getId();
	}
	
	public void unlockSession(){
		Model model = Model.getInstance();
		model.unlockUserSession(this);
	}
	
	/**
	 * Sets the locked flag on this object before telling Model; the flag reaches the database only
	 * on a later save.
	 */
	public void lockSession(){
		setLocked(true);
		Model model = Model.getInstance();
		model.lockUserSession(this);
	}
	
	/**
	 * True only when both the user's own locked flag and Model's session record say locked;
	 * unlockSession leaves the flag unchanged and relies on Model's record.
	 */
	public boolean isSessionLocked(){
		return isLocked() &&
				Model.getInstance().isUserSessionLocked(this);
	}
	
	/**
	 * Height is divided by 100 before being passed on, so a stored 175 reaches Utils.calculateBmi
	 * as 1.75.
	 */
	public float calculateBmi(float weightKg){
		float h = getHeight() / 100;
		return Utils.calculateBmi(weightKg, h);
	}
	
	/**
	 * Inserts when id is 0 and otherwise updates the row with this id. birthday is written only
	 * when it is set, so on update a null birthday leaves the stored value as it was.
	 */
	public void save(){
		DatabaseHandler dh = new DatabaseHandler(Model.applicationContext);
		SQLiteDatabase sqlDB = dh.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("user_no", this.getUserNo());
		cv.put("name", this.getName());
		cv.put("name", this.getName());
		cv.put("gender", this.getGender());
		cv.put("email", this.getEmail());
		cv.put("password", this.getPassword());
		cv.put("thumbnail_path", this.getThumbnailPath());
		cv.put("height", this.getHeight());
		cv.put("is_locked", this.isLocked() ? 1 : 0);
		if(this.getBirthday() != null)
			cv.put("birthday", this.getBirthday().getTime());
		
		// Inserting Row
		if (this.getId() == 0){
			// SQLiteDatabase.insert returns -1 on failure, so the id is assigned only for a
			// positive row id; after a failed insert it stays 0 and the next save tries to insert
			// again.
			int id = (int) sqlDB.insert("user", null, cv);
			if (id > 0)
				this.setId(id);
		}else{
			String whereClause = "id = ?";
			String[] whereArgs = new String[]{Integer.toString(this.getId())};
			sqlDB.update("user", cv, whereClause, whereArgs);
		}
		sqlDB.close();

		Model.getInstance().sendBroadcast("USER_UPDATE_NOTIFICATION");
	}

	/**
	 * Removes the rows that hang on the user's data points (as DataPoint.delete does), the data
	 * points, the user's toothbrush programs with their steps, target, body parts and toothbrushes,
	 * then the user, using the same id argument for every delete.
	 */
	public void delete() {
		DatabaseHandler dh = new DatabaseHandler(Model.applicationContext);
		SQLiteDatabase sqlDB = dh.getWritableDatabase();

		// Each where clause below has exactly one placeholder, so this single argument array
		// serves every delete.
		String[] whereArgs = new String[]{Integer.toString(this.getId())};
		String whereClause = "user_id = ?";
		// Rows found through a subquery on data_point or toothbrush_mode are deleted before those
		// parent rows, because once the parents are gone the subqueries would match nothing.
		sqlDB.delete("oximeter_data", "data_point_id IN (SELECT id FROM data_point WHERE user_id = ?)", whereArgs);
		sqlDB.delete("toothbrush_session", "dpid IN (SELECT id FROM data_point WHERE user_id = ?)", whereArgs);
		sqlDB.delete("data_point", whereClause, whereArgs);
		sqlDB.delete("toothbrush_step", "mid IN (SELECT id FROM toothbrush_mode WHERE uid = ?)", whereArgs);
		sqlDB.delete("toothbrush_mode", "uid = ?", whereArgs);
		whereClause = "userId = ?";
		sqlDB.delete("target", whereClause, whereArgs);
		sqlDB.delete("parts", whereClause, whereArgs);
		sqlDB.delete("toothbrush", whereClause, whereArgs);

		whereClause = "id = ?";
		sqlDB.delete("user", whereClause, whereArgs);

		sqlDB.close();
		
		// If the deleted user is the current one, Model's current user is cleared before listeners
		// are notified.
		Model m = Model.getInstance();
		User cu = m.getCurrentUser();
		if (cu != null && cu.isSameUser(this))
			m.setCurrentUser(null);
		
		m.sendBroadcast("USER_UPDATE_NOTIFICATION");
	}
	
	// DataPoint operations
	
	public int getDataPointsCount(){
		// A null list means no type filter, so this counts the user's data points of every type.
		return getDataPointsCount(null);
	}

	/** This method returns the count of data points with the given type. */
	public int getDataPointsCount(int type){
		List<Integer> types = new ArrayList<Integer>(1);
		types.add(type);
		return getDataPointsCount(types);
	}
	
	public int getDataPointsCount(List<Integer> types){
		return getDataPointsCount(types, null, null);
	}

	public int getDataPointsCount(int type, Date fromDate){
		List<Integer> types = new ArrayList<Integer>(1);
		types.add(type);
		return getDataPointsCount(types, fromDate);
	}
	
	public int getDataPointsCount(List<Integer> types, Date fromDate){
		return getDataPointsCount(types, fromDate, null);
	}
	
	public int getDataPointsCount(int type, Date fromDate, Date toDate){
		List<Integer> types = new ArrayList<Integer>(1);
		types.add(type);
		return getDataPointsCount(types, fromDate, toDate);
	}
	
	public int getDataPointsCount(List<Integer> types, Date fromDate, Date toDate){
		return getDataPointsCount(types, fromDate, toDate, -1, -1);
	}
	
	public int getDataPointsCount(List<Integer> types, Date fromDate, Date toDate, int offset, int count){
		return getDataPointsCount(types, null, fromDate, toDate, offset, count);
	}
	
	/**
	 * An empty, non-null list matches no type and returns 0 without querying. The count is taken
	 * from the query rows, so when offset and count are both 0 or more the LIMIT applies first;
	 * for example offset 0 and count 10 gives at most 10.
	 */
	public int getDataPointsCount(List<Integer> types, String additionalCondition, 
			Date fromDate, Date toDate, int offset, int count){
		
		if(types != null && types.size() == 0) return 0;
		
		String selectQuery = getQueryString(types, additionalCondition, 
				fromDate, toDate, true, offset, count);
		DatabaseHandler dh = new DatabaseHandler(Model.applicationContext);
		SQLiteDatabase sqlD = dh.getReadableDatabase();
		Cursor cursor = sqlD.rawQuery(selectQuery, null);
		int result = cursor.getCount();
		cursor.close();
		
		return result;
	}

	public List<DataPoint> getAllDataPoints(){
		return getAllDataPoints((List<Integer>)null);
	}

	public List<DataPoint> getAllDataPoints(int type){
		List<Integer> types = new ArrayList<Integer>(1);
		types.add(type);
		return getAllDataPoints(types);
	}

	/**
	 * Passing null dates applies no date range.
	 */
	public List<DataPoint> getAllDataPoints(List<Integer> types, boolean isAscending){
		return getAllDataPoints(types, null, null, isAscending);
	}
	
	public List<DataPoint> getAllDataPoints(List<Integer> types){
		// Defaults to oldest first.
		return getAllDataPoints(types, true);
	}
	
	public List<DataPoint> getAllDataPoints(int type, Date fromDate, Date toDate, boolean isAscending){
		List<Integer> types = new ArrayList<Integer>(1);
		types.add(type);
		return getAllDataPoints(types, fromDate, toDate, isAscending);
	}

	public List<DataPoint> getAllDataPoints(List<Integer> types, Date fromDate, boolean isAscending){
		return getAllDataPoints(types, fromDate, null, isAscending);
	}
	
	public List<DataPoint> getAllDataPoints(List<Integer> types, Date fromDate, Date toDate, boolean isAscending){
		return getAllDataPoints(types, fromDate, toDate, isAscending, -1, -1);
	}

	public List<DataPoint> getAllDataPoints(List<Integer> types, Date fromDate, Date toDate, boolean isAscending, int offset, int count){
		return getAllDataPoints(types, null, fromDate, toDate, isAscending, offset, count);
	}

	/**
	 * Full read that the other overloads end in: a null types list means every type, offset or
	 * count below 0 means no LIMIT, and each row becomes a DataPoint through
	 * DataPoint.getDataPointFromCursor.
	 */
	public List<DataPoint> getAllDataPoints(List<Integer> types, String additionalCondition,
			Date fromDate, Date toDate, boolean isAscending, int offset, int count){
		List<DataPoint> dps = new ArrayList<DataPoint>();

		// A null type list means all types
		if(types != null && types.size() == 0) return dps;
		
		String selectQuery = getQueryString(types, additionalCondition, fromDate,
				toDate, isAscending, offset, count);
		DatabaseHandler dh = new DatabaseHandler(Model.applicationContext);
		SQLiteDatabase sqlD = dh.getReadableDatabase();
		Cursor cursor = sqlD.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
            do {
                DataPoint dp = DataPoint.getDataPointFromCursor(cursor);
                dps.add(dp);
            } while (cursor.moveToNext());
		}
		cursor.close();
		sqlD.close();

		return dps;
	}

	/**
	 * Sorts newest first and limits to offset 0, count 1, so the single row returned is the latest
	 * of that type, or null when there is none.
	 */
	public DataPoint getLastDataPoint(int type) {
		List<DataPoint> dataPoints;

		List<Integer> types = new ArrayList<Integer>();
		types.add(type);
		dataPoints = this.getAllDataPoints(
				types, null, null, null, false, 0, 1);

		if (dataPoints == null || dataPoints.size() == 0) {
			return null;
		} else {
			return dataPoints.get(0);
		}
	}
	
	/**
	 * Values are joined straight into the SQL text. For example, user 5 with types [1, 3], a
	 * fromDate and offset 0, count 1 gives: SELECT * FROM data_point WHERE user_id = 5 AND (type =
	 * 1 OR type = 3) AND date_create >= <millis> ORDER BY date_create ASC LIMIT 0, 1.
	 */
	private String getQueryString(List<Integer> types,
			String additionalCondition, Date fromDate, Date toDate,
			boolean isAscending, int offset, int count){
		String selectQuery = "SELECT  * FROM data_point" +
				" WHERE user_id = " + getId();
		
		// The OR terms are wrapped in parentheses so that the AND conditions added later apply to
		// the whole type filter rather than only to the last type.
		if(types != null && types.size() > 0){
			selectQuery +=  " AND (";
			for(int i = 0; i < types.size(); i++){
				if(i > 0)
					selectQuery +=  " OR ";
				selectQuery += "type = " + types.get(i);
			}
			selectQuery += ")";
		}
		
		if(additionalCondition != null)
			selectQuery += " AND " + additionalCondition;

		if(fromDate != null) 
				selectQuery += " AND date_create >= " +
						fromDate.getTime();
		
		if(toDate != null) 
			selectQuery += " AND date_create <= " + 
					toDate.getTime();

		selectQuery += " ORDER BY date_create " + 
				(isAscending ? "ASC" : "DESC");
		
		// The SQLite form LIMIT a, b skips a rows and returns at most b; both must be 0 or more
		// for the clause to be added.
		if(offset >= 0 && count >= 0) selectQuery += " LIMIT " + offset + ", " + count;
		return selectQuery;
	}
	
	/**
	 * Selects modes by uid and builds each one with ToothbrushMode.getToothbrushModeFromCursor;
	 * the rows are not sorted.
	 */
	public List<ToothbrushMode> toothbrushModes(){
		List<ToothbrushMode> modes = new ArrayList<ToothbrushMode>();
		String selectQuery = "SELECT  * FROM toothbrush_mode" +
				" WHERE uid = " + getId();
		
		DatabaseHandler dh = new DatabaseHandler(Model.applicationContext);
		SQLiteDatabase sqlD = dh.getReadableDatabase();
		Cursor cursor = sqlD.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
            do {
            	ToothbrushMode mode = ToothbrushMode.getToothbrushModeFromCursor(cursor);
            	modes.add(mode);
            } while (cursor.moveToNext());
		}
		cursor.close();
		sqlD.close();

		return modes;
	}

	/**
	 * Returns the first matching target or null.
	 */
	public Target target(){
		Target target = null;
		String selectQuery = "SELECT * FROM target" +
				" WHERE userId = " + getId();

		DatabaseHandler dh = new DatabaseHandler(Model.applicationContext);
		SQLiteDatabase sqlD = dh.getReadableDatabase();
		Cursor cursor = sqlD.rawQuery(selectQuery, null);
		// Only the first row is read, so if several target rows share this userId, the others are
		// ignored.
		if (cursor.moveToFirst()) {
			target = Target.getTargetFromCursor(cursor);
		}
		cursor.close();
		sqlD.close();

		return target;
	}

	/**
	 * Rows come back in ascending odr order.
	 */
	public List<BodyPart> bodyParts(){
		List<BodyPart> parts = new ArrayList<BodyPart>();
		String selectQuery = "SELECT  * FROM parts" +
				" WHERE userId = " + getId() + " ORDER BY odr ASC";

		DatabaseHandler dh = new DatabaseHandler(Model.applicationContext);
		SQLiteDatabase sqlD = dh.getReadableDatabase();
		Cursor cursor = sqlD.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				BodyPart part = BodyPart.getPartsFromCursor(cursor);
				parts.add(part);
			} while (cursor.moveToNext());
		}
		cursor.close();
		sqlD.close();

		return parts;
	}

	/**
	 * Returns every toothbrush row with this userId, unsorted, or an empty list when there is
	 * none.
	 */
	public List<Toothbrush> toothbrushs(){
		List<Toothbrush> toothbrushes = new ArrayList<Toothbrush>();
		String selectQuery = "SELECT  * FROM toothbrush" +
				" WHERE userId = " + getId();

		DatabaseHandler dh = new DatabaseHandler(Model.applicationContext);
		SQLiteDatabase sqlD = dh.getReadableDatabase();
		Cursor cursor = sqlD.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				Toothbrush toothbrush = Toothbrush.getToothbrushFromCursor(cursor);
				toothbrushes.add(toothbrush);
			} while (cursor.moveToNext());
		}
		cursor.close();
		sqlD.close();

		return toothbrushes;
	}
	
	/**
	 * Lets Android rebuild User objects from a Parcel through the User(Parcel) constructor, which
	 * hands reading to _User.
	 */
	public static final Parcelable.Creator<User> CREATOR = 
			new Parcelable.Creator<User>(){
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}
		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
	
	public User(Parcel in){
		super(in);
	}
	
	@Override
	public String toString() {
		// Builds a multi-line dump that starts with the class name and hex hash code, followed by
		// each value read through the getters.
		return "<" + this.getClass().getName() + "@" + 
				Integer.toHexString(this.hashCode())+
				": \n\tid: " + this.getId() + 
				"; \n\tUserNo: " + this.getUserNo() +
				"; \n\tName: " + this.getName() +
				"; \n\tGender: " + this.getGender() +
				"; \n\tEmail: " + this.getEmail() +
				"; \n\tPassword: " + this.getPassword() +
				"; \n\tThumbnailPath: " + this.getThumbnailPath() +
				"; \n\tBirthday: " + this.getBirthday() +
				"; \n\tHeight: " + this.getHeight() +
				"; \n\tIsLocked: " + this.isLocked() +
				"\n" + ">";
    }
	
}
