/*
 * Maps one row of the parts table to an object and back, opening a new DatabaseHandler on
 * Model.applicationContext for every call and closing the connection before returning. save picks
 * insert or update by whether id is still zero, so a new object gets its row id only on its first
 * save. The static readers rebuild objects through getPartsFromCursor, which reads each column by
 * name. Booleans are stored as 1 or 0 and read back as true for any value above zero, and the
 * display order is kept in the odr column.
 */
package hk.teldato.samico.database.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hk.teldato.samico.database.DatabaseHandler;
import hk.teldato.samico.model.Model;

import java.util.ArrayList;
import java.util.List;

public class BodyPart {
    /**
     * Zero means the object has no row yet; save replaces it with the id returned by insert, and
     * both update and delete match rows on it.
     */
    private long id;
    private long userId;
    private String name;
    private String shortName;
    private String identifier;
    private boolean editable;
    private boolean favourite;

    /**
     * Stored in the odr column, not in a column named order.
     */
    private int order;

    public BodyPart() {
    }

    /**
     * Every field is written, so an update overwrites all eight columns of the row with the
     * object's current values.
     */
    public void save() {
        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("shortname", shortName);
        values.put("favourite", favourite ? 1 : 0);
        values.put("userId", userId);
        values.put("editable", editable ? 1 : 0);
        values.put("odr", order);
        values.put("identifier", identifier);

        // Inserting Row
        if (id == 0) {
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is
            // kept in id; -1 is not zero, so a later save takes the update branch.
            id = database.insert("parts", null, values);
        } else {
            String whereClause = "id = ?";
            // The id is passed as a bound string argument for the ? placeholder.
            String[] whereArgs = {Long.toString(id)};
            database.update("parts", values, whereClause, whereArgs);
        }
        database.close(); // Closing database connection
    }

    /**
     * Removes only the row whose id equals this object's id; for an object never saved, that id is
     * zero.
     */
    public void delete() {
        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getWritableDatabase();
        String whereClause = "id = ?";
        String[] whereArgs = {Long.toString(id)};
        database.delete("parts", whereClause, whereArgs);
        database.close(); // Closing database connection
    }

    /**
     * Expects a cursor already positioned on a row that has all eight columns; columns are looked
     * up by name, so their order in the query does not matter.
     */
    public static BodyPart getPartsFromCursor(Cursor cursor) {
        BodyPart part = new BodyPart();
        part.id = cursor.getLong(cursor.getColumnIndex("id"));
        part.userId = cursor.getLong(cursor.getColumnIndex("userId"));
        part.name = cursor.getString(cursor.getColumnIndex("name"));
        part.shortName = cursor.getString(cursor.getColumnIndex("shortname"));
        // Any positive stored value reads as true, e.g. 1 gives true and 0 gives false.
        part.favourite = cursor.getInt(cursor.getColumnIndex("favourite")) > 0;
        part.editable = cursor.getInt(cursor.getColumnIndex("editable")) > 0;
        part.identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        part.order = cursor.getInt(cursor.getColumnIndex("odr"));

        return part;
    }

    /**
     * Returns every row of parts; an empty table gives an empty list, never null.
     */
    public static List<BodyPart> getAllParts() {
        List<BodyPart> parts = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM parts";

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.getCount() > 0) {
            // The count check above matters: without it the do-while would read a row from an
            // empty cursor, because the loop body runs before moveToNext is tested.
            cursor.moveToFirst();
            do {
                BodyPart p = getPartsFromCursor(cursor);
                parts.add(p);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return parts;
    }

    /**
     * Returns null when no row has this id; if the query returned several rows, only the first
     * would be used.
     */
    public static BodyPart getPartsFromId(long part_id) {
        BodyPart p = null;
        String selectQuery = "SELECT * FROM parts WHERE id = " + part_id;

        DatabaseHandler db = new DatabaseHandler(Model.applicationContext);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            p = getPartsFromCursor(cursor);
        }
        cursor.close();
        database.close();
        return p;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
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

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
