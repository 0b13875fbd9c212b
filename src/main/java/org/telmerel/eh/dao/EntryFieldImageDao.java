/*
 * Stores the images attached to an entry field as rows of one SQLite table, opening its database
 * handles through the DatabaseHelper passed in. createTable and dropTable act on the database they
 * are given, while the row methods open their own readable or writable handle. Images are inserted
 * or replaced by image id, read back per field in order-number order, and removed per field after
 * any local files they point to are deleted.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.EntryField;
import org.telmerel.eh.model.EntryImage;

public class EntryFieldImageDao {
    // table names
    private static final String TABLE_IMAGE = "image";

    // column names image
    private static final String KEY_ID = "id";
    private static final String KEY_ENTRY_FIELD_ID = "entry_field_id";
    private static final String KEY_ENTRY_FIELD_IMAGE_ORDER_NUMBER = "entry_field_image_order_number";
    private static final String KEY_IMAGE_PATH = "image_path";
    private static final String KEY_IMAGE_CAPTION = "image_caption";
    private static final String KEY_LOCAL_PATH = "local_path";

    /**
     * The id column is the primary key, and createEntryFieldImage relies on it to replace the
     * matching row rather than add a second one for the same image id.
     */
    private static final String CREATE_TABLE_IMAGE = "CREATE TABLE "
            + TABLE_IMAGE + "(" + KEY_ID + " STRING PRIMARY KEY,"
            + KEY_ENTRY_FIELD_ID+" LONG,"
            + KEY_ENTRY_FIELD_IMAGE_ORDER_NUMBER+" INT,"
            + KEY_IMAGE_PATH+" STRING,"
            + KEY_LOCAL_PATH+" STRING,"
            + KEY_IMAGE_CAPTION+" STRING " + ")";

    private final DatabaseHelper dbh;

    public EntryFieldImageDao(DatabaseHelper databaseHelper) {
        this.dbh = databaseHelper;
    }

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_IMAGE);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGE);
    }

    /**
     * Because conflicts replace, saving an image whose id already exists overwrites that row, and
     * this includes moving it to the new entryFieldId.
     */
    protected void createEntryFieldImage (long entryFieldId, EntryImage image) {
        SQLiteDatabase db = dbh.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, image.getImageId());
        values.put(KEY_ENTRY_FIELD_ID, entryFieldId);
        values.put(KEY_ENTRY_FIELD_IMAGE_ORDER_NUMBER, image.getOrderNumber());
        values.put(KEY_IMAGE_PATH, image.getImagePath());
        values.put(KEY_IMAGE_CAPTION, image.getImageCaption());
        values.put(KEY_LOCAL_PATH, image.getLocalPath());

        db.insertWithOnConflict(TABLE_IMAGE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Rows are sorted by order number, but the order number is not copied into the returned
     * images, so only the list position keeps that order. No matching rows yields an empty list.
     */
    public List<EntryImage> getImagesForEntryField(long entryFieldId) {
        List<EntryImage> images = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_IMAGE
                + " WHERE " + KEY_ENTRY_FIELD_ID + " = " + entryFieldId
                + " ORDER BY " + KEY_ENTRY_FIELD_IMAGE_ORDER_NUMBER;

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // moveToFirst is false on an empty result, so the do-while never runs on a missing first
        // row.
        if (c.moveToFirst()) {
            do {
                EntryImage image = new EntryImage();
                image.setImageId(c.getString(c.getColumnIndex(KEY_ID)));
                image.setImageCaption(c.getString(c.getColumnIndex(KEY_IMAGE_CAPTION)));
                image.setImagePath(c.getString(c.getColumnIndex(KEY_IMAGE_PATH)));
                image.setLocalPath(c.getString(c.getColumnIndex(KEY_LOCAL_PATH)));
                images.add(image);
            } while (c.moveToNext());
        }

        c.close();
        return images;
    }

    /**
     * Looks up one image by id through a bound argument and returns null when no row has that id.
     */
    private EntryImage getEntryImage (String id) {
        // a null id never matches a row
        if (id == null) {
            return null;
        }
        String selectQuery = "SELECT  * FROM " + TABLE_IMAGE
                + " WHERE " + KEY_ID + " = ?";

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{id});

        EntryImage image = null;
        if (c.moveToFirst()) {
            image = new EntryImage();
            image.setImageId(c.getString(c.getColumnIndex(KEY_ID)));
            image.setImageCaption(c.getString(c.getColumnIndex(KEY_IMAGE_CAPTION)));
            image.setImagePath(c.getString(c.getColumnIndex(KEY_IMAGE_PATH)));
            image.setLocalPath(c.getString(c.getColumnIndex(KEY_LOCAL_PATH)));
        }

        c.close();
        return image;
    }

    /**
     * The files to delete come from the field's in-memory image list, not from the table, so a
     * stored image missing from ef.getImages() keeps its file while its row is still removed. The
     * row delete runs whether or not each file delete succeeded.
     */
    public void deleteImagesForField(EntryField ef) {
        for (EntryImage image: ef.getImages()){
            if (null!=image.getLocalPath()){
                File f = new File(image.getLocalPath());
                if (f.exists()) f.delete();
            }
        }
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.delete(TABLE_IMAGE,
                KEY_ENTRY_FIELD_ID+" = ?",
                new String[]{String.valueOf(ef.getId())});
    }
}
