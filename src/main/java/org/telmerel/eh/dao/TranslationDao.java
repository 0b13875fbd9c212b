package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Class for maintaining translation database entities in application database.
 *
 */
@SuppressWarnings("CanBeFinal")
public class TranslationDao {
    // Database table name
    private static final String TABLE_TRANSLATION = "translation";

    // Translation Table Columns names
    /**
     * The key column is UNIQUE, which is what lets setTranslation replace an existing key.
     */
    private static final String KEY_KEY = "key";
    private static final String KEY_VALUE = "value";

    // Creating Translation table
    private static final String CREATE_TABLE_TRANSLATION = "CREATE TABLE " + TABLE_TRANSLATION
            + "(" +
            KEY_KEY + " TEXT NOT NULL UNIQUE," +
            KEY_VALUE + " TEXT )";

    /**
     * Shared helper that supplies the database for each call.
     */
    DatabaseHelper dbh;

    /**
     * Constructor.
     * @param dbh Database helper.
     */
    public TranslationDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    /**
     * Create translation table query.
     * @param db Database for creating table.
     */
    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_TRANSLATION);
    }

    /**
     * Drop transalation table and all data.
     * @param db Database for perfoming drop.
     */
    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANSLATION);
    }

    /**
     * Insert translation if missing or update if exists.
     * @param key Translation key.
     * @param value Translation value.
     */
    public void setTranslation(String key, String value) {
        SQLiteDatabase db = dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_KEY, key);
        values.put(KEY_VALUE, value);
        Log.d("translation", "putting value " + value + " for key " + key);
        // CONFLICT_REPLACE deletes the row with the same key and inserts the new one, so a single
        // call both inserts and updates. A null key violates NOT NULL and the insert fails.
        db.insertWithOnConflict(TABLE_TRANSLATION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Get a specific translation value by key.
     * @param key Key of the translation.
     * @return Value of the translation.
     */
    public String getTranslation(String key) {
        String selectQuery = "SELECT  * FROM " + TABLE_TRANSLATION + " WHERE "
                + KEY_KEY + " = ?";

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(key)});

        // Stays null when the key is absent, so callers must tell a missing key apart from an
        // empty value.
        String result = null;

        if (c.moveToFirst()) {
            result = c.getString(c.getColumnIndex(KEY_VALUE));
        }

        c.close();

        return result;
    }
}
