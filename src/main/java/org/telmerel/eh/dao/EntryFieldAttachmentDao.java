/*
 * Links attachments to entry fields through the entry_field_attachment table, while the
 * AttachmentDao, reached through the shared helper, keeps the attachment rows themselves. Creating
 * a link first creates the attachment row. Reading joins the link table with the attachment table
 * in order-number order. Deleting removes the links and the attachment rows, and on request
 * removes files that no other attachment with the same hash still uses.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.EntryField;

public class EntryFieldAttachmentDao {

    private static final String TABLE_ENTRY_FIELD_ATTACHMENT = "entry_field_attachment";
    private static final String TABLE_ATTACHMENT = "attachment";

    // common
    private static final String KEY_ID = "id";
    private static final String KEY_ENTRY_FIELD_ID = "entry_field_id";
    private static final String KEY_ATTACHMENT_NAME = "field_name";
    /**
     * Both this and KEY_ID name the "id" column: in the link table it holds the attachment row's
     * id, and in the join it is matched against the attachment table's id.
     */
    private static final String KEY_ATTACHMENT_ID = "id";

    private static final String KEY_ORDER_NUMBER = "order_number";

    private static final String KEY_TYPE = "type";
    private static final String KEY_HASH = "hash";
    private static final String KEY_URL = "url";
    private static final String KEY_LOCAL_PATH = "local_path";

    private static final String CREATE_TABLE_ENTRY_FIELD_ATTACHMENT = "CREATE TABLE "
            + TABLE_ENTRY_FIELD_ATTACHMENT + "(" + KEY_ENTRY_FIELD_ID + " LONG, "
            + KEY_ORDER_NUMBER + " INTEGER, "
            + KEY_ATTACHMENT_ID + " INTEGER "
            + ")";


    DatabaseHelper dbh;

    public EntryFieldAttachmentDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ENTRY_FIELD_ATTACHMENT);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY_FIELD_ATTACHMENT);
    }

    /**
     * Creates the attachment row first so that its generated id can go into the link row; that id
     * is also written back onto the caller's Attachment object.
     */
    protected void createAttachment(long entryFieldId, Attachment attachment) {
        SQLiteDatabase db = dbh.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ENTRY_FIELD_ID, entryFieldId);
        values.put(KEY_ORDER_NUMBER, attachment.getOrderNumber());
        long attachmentId = dbh.getAttachmentDao().createAttachment(attachment);
        attachment.setId(attachmentId);
        values.put(KEY_ATTACHMENT_ID, attachment.getId());

        db.insert(TABLE_ENTRY_FIELD_ATTACHMENT, null, values);
    }


    /**
     * Joins link rows with attachment rows and sorts them by the order number that
     * createAttachment stored; a field with no links gives an empty list.
     */
    public List<Attachment> getAttachmentsForEntryField(long fieldId) {
        List<Attachment> attachments = new ArrayList<Attachment>();

        String selectQuery = "SELECT  a.*, efa." + KEY_ORDER_NUMBER + " FROM " + TABLE_ENTRY_FIELD_ATTACHMENT + " efa, "
                + TABLE_ATTACHMENT + " a "
                + " WHERE efa." + KEY_ATTACHMENT_ID + " = a." + KEY_ATTACHMENT_ID
                + " AND efa." + KEY_ENTRY_FIELD_ID + " = " + fieldId
                + " ORDER BY " + KEY_ORDER_NUMBER;

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Attachment attachment = new Attachment();
                attachment.setId(c.getInt(c.getColumnIndex(KEY_ATTACHMENT_ID)));
                attachment.setName(c.getString(c.getColumnIndex(KEY_ATTACHMENT_NAME)));
                attachment.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
                attachment.setUrl(c.getString(c.getColumnIndex(KEY_URL)));
                attachment.setLocalPath(c.getString(c.getColumnIndex(KEY_LOCAL_PATH)));
                attachment.setHash(c.getString(c.getColumnIndex(KEY_HASH)));
                attachment.setOrderNumber(c.getInt(c.getColumnIndex(KEY_ORDER_NUMBER)));

                attachments.add(attachment);
            } while (c.moveToNext());
        }
        c.close();
        return attachments;
    }

    /**
     * Removes every attachment of a field. The list is read before the link rows are deleted,
     * because after that the join would find nothing.
     */
    public void deleteAttachmentsForEntryField(EntryField entryField, boolean deleteFile) {
        SQLiteDatabase db = dbh.getWritableDatabase();

        List<Attachment> attachments = getAttachmentsForEntryField(entryField.getId());

        db.delete(TABLE_ENTRY_FIELD_ATTACHMENT, KEY_ENTRY_FIELD_ID + " = ?",
                new String[]{String.valueOf(entryField.getId())});

        for(Attachment attachment: attachments) {

            // The attachment row is deleted before the hash lookup below, so the lookup finds only
            // other attachments with the same hash, such as the same file linked from a second
            // field.
            dbh.getAttachmentDao().deleteAttachment(attachment.getId());

            // keep the file while another attachment still refers to the same content
            if(dbh.getAttachmentDao().getAttachmentByHash(attachment.getHash()) != null
                    || !deleteFile) {
                Log.d("attachment duplicate", attachment.getHash());
                continue;
            }

            if(attachment.getLocalPath() != null) {
                File file = new File(attachment.getLocalPath());
                if (file.exists()) {
                    Log.d("deleting file", file.getAbsolutePath());
                    file.delete();
                }
            }
        }
    }
}
