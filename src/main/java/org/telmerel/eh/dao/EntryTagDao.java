/*
 * Links entries to tags through the entry_tag table. createEntryTag first merges the tag through
 * the helper's TagDao, so the tag row exists with the current name before the link row is written.
 * getTagsForEntry joins the two tables back together, and deleteTagsForEntry removes only link
 * rows, leaving the tags themselves in place.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.Tag;

public class EntryTagDao {
    // table names
    private static final String TABLE_ENTRY = "entry";
    private static final String TABLE_ENTRY_TAG = "entry_tag";
    private static final String TABLE_TAG = "tag";

    // column names tag
    private static final String KEY_ID = "id";
    private static final String KEY_TAG_NAME = "tag_name";

    // column names entry
    private static final String KEY_ENTRY_ID = "entry_id";

    // column names entry_tag
    private static final String KEY_TAG_ID = "tag_id";

    /**
     * There is no unique constraint on entry and tag here, so linking the same tag to an entry
     * twice stores two rows and getTagsForEntry then returns that tag twice.
     */
    private static final String CREATE_TABLE_ENTRY_TAG = "CREATE TABLE "
            + TABLE_ENTRY_TAG + "(" + KEY_ID
            + " LONG PRIMARY KEY,"
            + KEY_ENTRY_ID+" LONG,"
            + KEY_TAG_ID+" LONG " + ")";

    DatabaseHelper dbh;

    public EntryTagDao(DatabaseHelper databaseHelper) {
        this.dbh = databaseHelper;
    }

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ENTRY_TAG);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY_TAG);
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 if the insert fails.
     */
    protected long createEntryTag (long entryId, Tag t) {
        dbh.getTagDao().merge(t);

        SQLiteDatabase db = dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ENTRY_ID, entryId);
        values.put(KEY_TAG_ID, t.getId());

        return db.insert(TABLE_ENTRY_TAG, null, values);
    }

    public List<Tag> getTagsForEntry(long entryId) {
        List<Tag> tags = new ArrayList<>();
        // The inner join drops any link whose tag row is missing, and entryId is put into the SQL
        // text as a number.
        String selectQuery = "SELECT  t.* FROM " + TABLE_TAG + " t, "
                + TABLE_ENTRY_TAG + " et"
                + " WHERE et." + KEY_ENTRY_ID + " = " + entryId
                + " AND t." + KEY_ID + " = et." + KEY_TAG_ID;
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Tag tag = new Tag();
                // Tag ids are read with getInt, so they come back as int values.
                tag.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                tag.setName((c.getString(c.getColumnIndex(KEY_TAG_NAME))));

                tags.add(tag);
            } while (c.moveToNext());
        }

        c.close();
        return tags;
    }

    /**
     * Only links are removed; tag rows stay for other entries.
     */
    public void deleteTagsForEntry(Entry e) {
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.delete(TABLE_ENTRY_TAG,
                KEY_ENTRY_ID+" = ?",
                new String[]{String.valueOf(e.getId())});
    }
}
