/*
 * Records downloaded attachments in a SQLite table so that a file already fetched can be found
 * again by its hash and reused from its local path. Creating and dropping the table use a database
 * handle passed in by the caller. Inserts, lookups and deletes open their own handle from the
 * shared DatabaseHelper.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.telmerel.eh.model.Attachment;

public class AttachmentDao {
    DatabaseHelper dbh;

    private static final String TABLE_ATTACHMENT = "attachment";

    private static final String KEY_ID = "id";
    private static final String KEY_ENTRY_ID = "entry_id";
    private static final String KEY_ORDER_NUMBER = "order_number";
    private static final String KEY_ATTACHMENT_NAME = "field_name";
    private static final String KEY_TYPE = "type";
    private static final String KEY_URL = "url";
    private static final String KEY_HASH = "hash";
    private static final String KEY_LOCAL_PATH = "local_path";

    /**
     * The schema holds only an autoincrement id, name, type, url, hash and local path; hash is not
     * UNIQUE, so several rows may share one value.
     */
    private static final String CREATE_TABLE_ATTACHMENT = "CREATE TABLE " + TABLE_ATTACHMENT + "(" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            KEY_ATTACHMENT_NAME + " TEXT, " +
            KEY_TYPE + " TEXT, " +
            KEY_URL + " TEXT, " +
            KEY_HASH + " TEXT, " +
            KEY_LOCAL_PATH + " TEXT )";
    private static final String TABLE_ENTRY_ATTACHMENT = "entry_attachment";

    public AttachmentDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ATTACHMENT);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ATTACHMENT);
    }

    /**
     * Leaves id unset so that SQLite assigns it, and returns the new row id, or -1 if the insert
     * fails.
     */
    protected long createAttachment(Attachment attachment) {
        SQLiteDatabase db = dbh.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_ATTACHMENT_NAME, attachment.getName());
        values.put(KEY_TYPE, attachment.getType());
        values.put(KEY_URL, attachment.getUrl());
        values.put(KEY_HASH, attachment.getHash());
        values.put(KEY_LOCAL_PATH, attachment.getLocalPath());

        // insert row
        return db.insert(TABLE_ATTACHMENT, null, values);
    }

    /**
     * Returns an Attachment with only id and localPath filled in, taken from the first matching
     * row, or null when no row has this hash; rows with a NULL hash never match.
     */
    public Attachment getAttachmentByHash(String hash) {
        String selectQuery = "SELECT  * FROM " + TABLE_ATTACHMENT + " WHERE " + KEY_HASH + " IS NOT NULL " + " AND " + KEY_HASH + " = ?";
        SQLiteDatabase db = dbh.getReadableDatabase();

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(hash)});

        Attachment attachment = null;

        if (c.moveToFirst()) {
            attachment = new Attachment();
            attachment.setId(c.getInt(c.getColumnIndex(KEY_ID)));
            attachment.setLocalPath(c.getString(c.getColumnIndex(KEY_LOCAL_PATH)));
        }

        c.close();

        return attachment;
    }

    /**
     * Deleting an id that is not stored changes nothing.
     */
    public void deleteAttachment(long id) {
        SQLiteDatabase db = dbh.getWritableDatabase();

        db.delete(TABLE_ATTACHMENT, KEY_ID + " = ?", new String[]{String.valueOf(id)});
    }
}
