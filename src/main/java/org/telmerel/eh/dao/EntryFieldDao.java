/*
 * Stores entry fields in the "field" table and passes each field's images and attachments to their
 * own DAOs through the shared helper. The database generates field ids on insert, and each id then
 * keys that field's image and attachment rows, so the field row must exist first. Reading returns
 * fields in order-number order with their images and attachments loaded. Deleting removes those
 * children, attachment files included, before the field rows.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.EntryField;
import org.telmerel.eh.model.EntryImage;

public class EntryFieldDao {

    private static final String TABLE_FIELD = "field";

    // common
    private static final String KEY_ID = "id";
    private static final String KEY_ENTRY_ID = "entry_id";

    private static final String KEY_FIELD_NAME = "field_name";
    private static final String KEY_ORDER_NUMBER = "order_number";
    private static final String KEY_TYPE = "type";
    private static final String KEY_VALUE = "value";

    private static final String CREATE_TABLE_FIELD = "CREATE TABLE "
            + TABLE_FIELD + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_ENTRY_ID + " LONG, "
            + KEY_ORDER_NUMBER + " INTEGER, "
            + KEY_FIELD_NAME + " TEXT, "
            + KEY_TYPE + " TEXT, "
            + KEY_VALUE + " TEXT "
            + ")";


    DatabaseHelper dbh;

    public EntryFieldDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_FIELD);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FIELD);
    }

    public void createEntryField(long entryId, EntryField entryField) {
        SQLiteDatabase db = dbh.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ENTRY_ID, entryId);
        values.put(KEY_ORDER_NUMBER, entryField.getOrderNumber());
        values.put(KEY_FIELD_NAME, entryField.getName());
        values.put(KEY_TYPE, entryField.getType());
        values.put(KEY_VALUE, entryField.getValue());



        // insert returns the new AUTOINCREMENT id, or -1 on failure, and that value becomes the
        // field's id and the key for the loops below.
        entryField.setId(db.insert(TABLE_FIELD, null, values));

        // Images and attachments each get their list index as order number, so a field with two
        // images stores them as 0 and 1.
        for (int i = 0; i < entryField.getImages().size(); i++) {
            EntryImage entryImage = entryField.getImages().get(i);
            entryImage.setOrderNumber(i);
            dbh.getEntryFieldImageDao().createEntryFieldImage(entryField.getId(), entryImage);
        }

        for (int i = 0; i < entryField.getAttachments().size(); i++) {
            Attachment attachment = entryField.getAttachments().get(i);
            attachment.setOrderNumber(i);
            dbh.getEntryFieldAttachmentDao().createAttachment(entryField.getId(), attachment);
        }
    }

    /**
     * Fields come back sorted by order number, which is the list index that createEntry assigned;
     * an entry without fields gives an empty list.
     */
    public List<EntryField> getEntryFields(long entryId) {
        List<EntryField> entryFields = new ArrayList<EntryField>();
        String selectQuery = "SELECT  * FROM " + TABLE_FIELD + " WHERE "
                + KEY_ENTRY_ID + " = " + entryId
                + " ORDER BY " + KEY_ORDER_NUMBER;

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                EntryField field = new EntryField();
                long entryFieldId = c.getLong((c.getColumnIndex(KEY_ID)));
                field.setId(entryFieldId);
                field.setName(c.getString(c.getColumnIndex(KEY_FIELD_NAME)));
                field.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
                field.setValue(c.getString(c.getColumnIndex(KEY_VALUE)));
                field.setImages(dbh.getEntryFieldImageDao().getImagesForEntryField(entryFieldId));
                field.setAttachments(dbh.getEntryFieldAttachmentDao().getAttachmentsForEntryField(entryFieldId));
                entryFields.add(field);
            } while (c.moveToNext());
        }
        c.close();
        return entryFields;
    }

    /**
     * Child rows are removed field by field while the field rows still exist, because
     * getEntryFields needs those rows to find the field ids. Attachments are deleted with
     * deleteFile true, so files not shared with another attachment go too.
     */
    public void deleteFieldsForEntry(Entry entry) {
        SQLiteDatabase db = dbh.getWritableDatabase();

        List<EntryField> entryFields = getEntryFields(entry.getId());

        for(EntryField entryField: entryFields) {
            dbh.getEntryFieldImageDao().deleteImagesForField(entryField);
            dbh.getEntryFieldAttachmentDao().deleteAttachmentsForEntryField(entryField, true);
        }

        db.delete(TABLE_FIELD, KEY_ENTRY_ID + " = ?",
                new String[]{String.valueOf(entry.getId())});
    }
}
