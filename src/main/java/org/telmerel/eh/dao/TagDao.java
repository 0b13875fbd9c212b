/*
 * Stores tags, each an id and a name, in the tag table, with the id supplied by the caller rather
 * than generated. merge is the path EntryTagDao uses: it looks the tag up by id, inserts it when
 * absent and otherwise overwrites the name, logging each branch.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Tag;

public class TagDao {
    // table name
    private static final String TABLE_TAG = "tag";

    // column names
    private static final String KEY_ID = "id";
    private static final String KEY_TAG_NAME = "tag_name";

    /**
     * The id column is filled from Tag.getId() on every insert, so callers decide the ids.
     */
    private static final String CREATE_TABLE_TAG = "CREATE TABLE "
            + TABLE_TAG + "(" + KEY_ID
            + " LONG PRIMARY KEY,"
            + KEY_TAG_NAME + " TEXT " + ")";

    public TagDao(DatabaseHelper databaseHelper) {
        this.dbh = databaseHelper;
    }

    DatabaseHelper dbh;

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_TAG);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAG);
    }

    public void createTag(Tag t) {
        SQLiteDatabase db = dbh.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, t.getId());
        values.put(KEY_TAG_NAME, t.getName());

        // The result of insert is dropped, so a failed insert such as an existing id goes
        // unnoticed here, and merge is the way to save a tag that may already exist.
        db.insert(TABLE_TAG, null, values);
    }

    /**
     * Returns null when no tag has that id, which merge uses to pick between insert and update.
     */
    public Tag getTag(long tag_id) {
        String selectQuery = "SELECT  * FROM " + TABLE_TAG + " WHERE "
                + KEY_ID + " = " + tag_id;
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        Tag tag = null;
        if (c.moveToFirst()) {
            tag = new Tag();
            tag.setId(c.getInt(c.getColumnIndex(KEY_ID)));
            tag.setName(c.getString(c.getColumnIndex(KEY_TAG_NAME)));
        }

        c.close();
        return tag;
    }

    public List<Tag> getAllTags() {
        List<Tag> tags = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_TAG;
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Tag t = new Tag();
                t.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                t.setName((c.getString(c.getColumnIndex(KEY_TAG_NAME))));

                tags.add(t);
            } while (c.moveToNext());
        }

        c.close();
        return tags;
    }

    /**
     * Only the name is changed, and the returned row count is 0 when no tag has that id.
     */
    public int updateTag(Tag t) {
        SQLiteDatabase db = dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TAG_NAME, t.getName());

        return db.update(TABLE_TAG, values, KEY_ID + " = ?",
                new String[] { String.valueOf(t.getId()) });
    }

    /**
     * entry_tag rows are left alone, and getTagsForEntry's inner join then skips links that point
     * to the removed tag.
     */
    public void deleteTag(Tag t) {
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.delete(TABLE_TAG, KEY_ID + " = ?",
                new String[] { String.valueOf(t.getId()) });
    }

    /**
     * Makes one read and then one write: for tag 3, a null from getTag leads to createTag, while a
     * found row leads to updateTag, which renames it.
     */
    public void merge(Tag t) {
        if (getTag(t.getId()) == null) {
            createTag(t);
            Log.d("tagodao","creating tag "+t.getName());
        } else {
            updateTag(t);
            Log.d("tagodao","updating tag "+t.getName());
        }
    }
}
