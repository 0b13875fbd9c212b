/*
 * Keeps the user's backpack in a local SQLite table that links entry ids to the entry table. A row
 * with a NULL name marks a plain saved entry, and a row with a name carries extra base64 data for
 * that entry. So lookups, checks and deletes come in three forms: by entry id for the unnamed row,
 * by entry id plus name, and by name alone; passing a null name falls back to the unnamed form.
 * Full Entry objects are not stored here but loaded through the EntryDao and EntryTopicDao reached
 * via the shared DatabaseHelper. sync replaces the whole table with the contents of a server
 * Backpack.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.BackpackEntryData;
import org.telmerel.eh.model.Entry;

public class BackpackEntryDao {
    DatabaseHelper dbh;

    private static final String TABLE_BACKPACKENTRY = "backpackentry";
    private static final String KEY_BACKPACKENTRY_ID = "backpackentry_id";
    private static final String KEY_ENTRY_ID = "entry_id";
    private static final String KEY_BACKPACK_ENTRY_NAME = "backpackentry_name";
    private static final String KEY_BACKPACK_ENTRY_DATA = "backpackentry_data";
    /**
     * The name column is UNIQUE, but SQLite lets any number of NULLs through, so the count of
     * unnamed rows is not capped and entry_id has no uniqueness of its own. A second row with a
     * name that already exists makes the insert fail.
     */
    private static final String CREATE_TABLE_BACKPACKENTRY = "CREATE TABLE " + TABLE_BACKPACKENTRY + "(" +
            KEY_BACKPACKENTRY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            KEY_ENTRY_ID + " LONG NOT NULL, " +
            KEY_BACKPACK_ENTRY_NAME + " TEXT UNIQUE, " +
            KEY_BACKPACK_ENTRY_DATA + " TEXT)";

    /**
     * Table and column names of the entry table, used only to join and read entry rows in
     * getBackpack.
     */
    private static final String TABLE_ENTRY = "entry";

    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_PROTECTED = "protected";
    private static final String KEY_OVERVIEW = "overview";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_STRUCTURE = "structure";

    public BackpackEntryDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_BACKPACKENTRY);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BACKPACKENTRY);
    }

    public long createBackpackEntry(long entryId) {
        return createBackpackEntry(entryId, null);
    }

    /**
     * Name and data are put only when non-null, so those columns otherwise stay NULL; returns the
     * new row id, or -1 when the insert fails, for example on a duplicate name.
     */
    public long createBackpackEntry(long entryId, BackpackEntryData backpackEntryData) {
        String bk_name = backpackEntryData != null ? backpackEntryData.getName() : null;
        String bk_data = backpackEntryData != null ? backpackEntryData.getDataBase64(): null;

        SQLiteDatabase db = dbh.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_ENTRY_ID, entryId);

        if (bk_name != null) {
            values.put(KEY_BACKPACK_ENTRY_NAME, bk_name);
        }
        if (bk_data != null) {
            values.put(KEY_BACKPACK_ENTRY_DATA, bk_data);
        }


        // insert row
        return db.insert(TABLE_BACKPACKENTRY, null, values);
    }

    /**
     * Only checks that an unnamed row exists, then loads the entry itself from EntryDao; returns
     * null when no unnamed row exists.
     */
    public Entry getBackpackEntry(long entryId) {
        String selectQuery = "SELECT * FROM " + TABLE_BACKPACKENTRY + " be " +
                " WHERE be." + KEY_ENTRY_ID + " = ? " +
                "AND be." + KEY_BACKPACK_ENTRY_NAME + " IS NULL";

        SQLiteDatabase db = dbh.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(entryId) });

        Entry entry = null;

        if (c.moveToFirst()) {
            entry = dbh.getEntryDao().getEntry(entryId);
        }

        c.close();

        return entry;
    }

    public Entry getBackpackEntry(long entryId, String bk_name) {

        if (bk_name == null) {
            return getBackpackEntry(entryId);
        }

        String selectQuery = "SELECT * FROM " + TABLE_BACKPACKENTRY + " be " +
                " WHERE be." + KEY_ENTRY_ID + " = ? " +
                "AND be." + KEY_BACKPACK_ENTRY_NAME + " = ?";

        SQLiteDatabase db = dbh.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(entryId), bk_name });

        Entry entry = null;

        // If the backpack row exists but the entry row does not, null is returned.
        if (c.moveToFirst()) {
            entry = dbh.getEntryDao().getEntry(entryId);
            // Read while the cursor is still open; the data then travels with the entry as a
            // BackpackEntryData under the requested name.
            String bk_data = c.getString(c.getColumnIndex(KEY_BACKPACK_ENTRY_DATA));
            if (entry != null) {
                entry.setExtraBackpackEntryData(new BackpackEntryData(bk_name, bk_data));
            }
        }

        c.close();

        return entry;
    }

    /**
     * Since names are unique, at most one row matches, and the entry id comes from that row rather
     * than from the caller.
     */
    public Entry getBackpackEntry(String bk_name) {
        if (bk_name == null) {
            return null;
        }

        String selectQuery = "SELECT * FROM " + TABLE_BACKPACKENTRY + " be " +
                "WHERE be." + KEY_BACKPACK_ENTRY_NAME + " = ?";

        SQLiteDatabase db = dbh.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, new String[] { bk_name} );

        Entry entry = null;

        if (c.moveToFirst()) {
            entry = dbh.getEntryDao().getEntry(c.getLong(c.getColumnIndex(KEY_ENTRY_ID)));
            String bk_data = c.getString(c.getColumnIndex(KEY_BACKPACK_ENTRY_DATA));
            if (entry != null) {
                entry.setExtraBackpackEntryData(new BackpackEntryData(bk_name, bk_data));
            }
        }

        c.close();

        return entry;

    }

    /**
     * Removes every unnamed row for this entry id and leaves its named rows in place.
     */
    public void removeBackpackEntry(long entryId) {
        SQLiteDatabase db = dbh.getWritableDatabase();

        db.delete(TABLE_BACKPACKENTRY, KEY_ENTRY_ID + " = ? AND " + KEY_BACKPACK_ENTRY_NAME + " IS NULL", new String[]{String.valueOf(entryId)});
    }

    public void removeBackpackEntry(long entryId, String bk_name) {
        if (bk_name == null) {
            removeBackpackEntry(entryId);
        } else {
            SQLiteDatabase db = dbh.getWritableDatabase();

            db.delete(TABLE_BACKPACKENTRY, KEY_ENTRY_ID + " = ? AND " + KEY_BACKPACK_ENTRY_NAME + " = ?", new String[]{String.valueOf(entryId), bk_name});
        }
    }

    /**
     * Removes the row with this name, whatever entry it points to; a null name does nothing.
     */
    public void removeBackpackEntry(String bk_name) {
        if (bk_name == null) return;

        SQLiteDatabase db = dbh.getWritableDatabase();

        db.delete(TABLE_BACKPACKENTRY, KEY_BACKPACK_ENTRY_NAME + " = ?", new String[]{bk_name});
    }

    /**
     * Truncates first and then inserts one row per entry with its extra data, so rows absent from
     * the given backpack are gone afterwards.
     */
    public void sync(Backpack backpack) {

        truncate();

        for (Entry e : backpack.getEntries())
            dbh.getBackpackEntryDao().createBackpackEntry(e.getId(), e.getExtraBackpackEntryData());
    }

    public Backpack getBackpack() {
        Backpack backpack = new Backpack();

        // This is an inner join, so a backpack row whose entry is not in the entry table is
        // skipped, and an entry with several backpack rows, such as one unnamed and one named,
        // appears once per row.
        String selectQuery = "SELECT e.*, be.* FROM " + TABLE_ENTRY + " e, " + TABLE_BACKPACKENTRY + " be" +
                " WHERE e." + KEY_ID + " = " + "be." + KEY_ENTRY_ID;

        SQLiteDatabase db = dbh.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Entry e = new Entry();
                String bk_name = c.getString(c.getColumnIndex(KEY_BACKPACK_ENTRY_NAME));
                String bk_data = c.getString(c.getColumnIndex(KEY_BACKPACK_ENTRY_DATA));
                // Every returned entry gets a BackpackEntryData, even an unnamed one whose name
                // and data are both null.
                e.setExtraBackpackEntryData(new BackpackEntryData(bk_name, bk_data));

                e.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                e.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
                // The protected flag is stored as an integer, so any value above zero reads as
                // true.
                e.setPasswordProtected(c.getInt(c.getColumnIndex(KEY_PROTECTED)) > 0);
                // Runs a separate topic query for each row.
                e.setTopics(dbh.getEntryTopicDao().getTopicsForEntry(e.getId()));
                e.setOverview(c.getString(c.getColumnIndex(KEY_OVERVIEW)));
                e.setLanguageId(c.getString(c.getColumnIndex(KEY_LANGUAGE)));
                e.setStructure(c.getString(c.getColumnIndex(KEY_STRUCTURE)));


                backpack.addEntry(e);
            } while (c.moveToNext());
        }

        c.close();

        return backpack;

    }

    /**
     * Deletes all rows but keeps the table, unlike dropTable.
     */
    public void truncate() {
        SQLiteDatabase db = dbh.getWritableDatabase();
        truncate(db);
    }

    private void truncate(SQLiteDatabase db) {
        db.execSQL("DELETE FROM " + TABLE_BACKPACKENTRY);
    }

    public boolean isEntryInBackpack(long entryId) {
        String selectQuery = "SELECT * FROM " + TABLE_BACKPACKENTRY + " be " +
                " WHERE be." + KEY_ENTRY_ID + " = ? " +
                "AND be." + KEY_BACKPACK_ENTRY_NAME + " IS NULL";
        SQLiteDatabase db = dbh.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(entryId) });

        // moveToFirst is true only when the query returned at least one row, so this acts as an
        // existence check.
        boolean result = c.moveToFirst();

        c.close();

        return result;

    }

    public boolean isEntryInBackpack(long entryId, String bk_name) {

        if (bk_name == null) {
            return isEntryInBackpack(entryId);
        }

        String selectQuery = "SELECT * FROM " + TABLE_BACKPACKENTRY + " be " +
                " WHERE be." + KEY_ENTRY_ID + " = ? " +
                "AND be." + KEY_BACKPACK_ENTRY_NAME + " = ?";

        SQLiteDatabase db = dbh.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(entryId), bk_name });

        boolean result = c.moveToFirst();

        c.close();

        return result;

    }

    public boolean isEntryInBackpack(String bk_name) {
        if (bk_name == null) {
            return false;
        }

        String selectQuery = "SELECT * FROM " + TABLE_BACKPACKENTRY + " be " +
                "WHERE be." + KEY_BACKPACK_ENTRY_NAME + " = ?";

        SQLiteDatabase db = dbh.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, new String[] { bk_name} );

        boolean result = c.moveToFirst();

        c.close();

        return result;

    }

    /**
     * Counts every row, named and unnamed, so an entry saved both ways counts more than once: one
     * plain save plus one named save of entry 7 gives 2.
     */
    public int getCount() {
        // select query
        String sql = "SELECT COUNT(*) AS CNT FROM " + TABLE_BACKPACKENTRY;

        // instantiate database
        SQLiteDatabase db = dbh.getReadableDatabase();

        // run the query
        Cursor cur = db.rawQuery(sql, null);

        int count = 0;

        // verify that there IS a result before doing anything else
        if (cur.moveToFirst()) {
            // assign results to values
            count =  cur.getInt(cur.getColumnIndex("CNT"));
        }

        cur.close();

        return count;
    }
}
