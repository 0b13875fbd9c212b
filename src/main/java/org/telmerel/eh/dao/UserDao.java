package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.telmerel.eh.model.User;

/**
 * Class for maintaining the logged-in user in application database. The table holds one row at
 * most.
 */
@SuppressWarnings("CanBeFinal")
public class UserDao {
    // Database table name
    private static final String TABLE_USER = "user";

    // User Table Columns names
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_DEFAULT_LANGUAGE = "default_language";

    // Creating User table
    private static final String CREATE_TABLE_USER = "CREATE TABLE " + TABLE_USER
            + "(" +
            KEY_USER_NAME + " TEXT, " +
            KEY_PASSWORD + " TEXT, " +
            KEY_TOKEN + " TEXT, " +
            KEY_FIRST_NAME + " TEXT, " +
            KEY_LAST_NAME + " TEXT, " +
            KEY_DEFAULT_LANGUAGE + " TEXT )";

    DatabaseHelper dbh;

    /**
     * Constructor.
     * @param dbh Database helper.
     */
    public UserDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    /**
     * Create user table.
     * @param db Database for performing table creation.
     */
    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_USER);
    }

    /**
     * Drop user table with all data.
     * @param db Database for dropping table.
     */
    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
    }

    /**
     * Get the stored user.
     * @return The user, or null when none is stored.
     */
    public User getUser() {
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_USER, null);

        User user = null;
        if (c.moveToFirst()) {
            user = new User();
            user.setUserName(c.getString(c.getColumnIndex(KEY_USER_NAME)));
            user.setPassword(c.getString(c.getColumnIndex(KEY_PASSWORD)));
            user.setToken(c.getString(c.getColumnIndex(KEY_TOKEN)));
            user.setFirstName(c.getString(c.getColumnIndex(KEY_FIRST_NAME)));
            user.setLastName(c.getString(c.getColumnIndex(KEY_LAST_NAME)));
            user.setDefaultLanguage(c.getString(c.getColumnIndex(KEY_DEFAULT_LANGUAGE)));
        }
        c.close();

        return user;
    }

    /**
     * Store the user in place of any stored one.
     * @param user User to be stored.
     */
    public void createUser(User user) {
        deleteUser();
        SQLiteDatabase db = dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_USER_NAME, user.getUserName());
        values.put(KEY_PASSWORD, user.getPassword());
        values.put(KEY_TOKEN, user.getToken());
        values.put(KEY_FIRST_NAME, user.getFirstName());
        values.put(KEY_LAST_NAME, user.getLastName());
        values.put(KEY_DEFAULT_LANGUAGE, user.getDefaultLanguage());
        db.insert(TABLE_USER, null, values);
    }

    /**
     * Update the stored user's token.
     * @param token New token.
     */
    public void updateToken(String token) {
        update(KEY_TOKEN, token);
    }

    /**
     * Update the stored user's password.
     * @param password New password.
     */
    public void updatePassword(String password) {
        update(KEY_PASSWORD, password);
    }

    private void update(String column, String value) {
        SQLiteDatabase db = dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);
        db.update(TABLE_USER, values, null, null);
    }

    /**
     * Delete the stored user.
     */
    public void deleteUser() {
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.delete(TABLE_USER, null, null);
    }
}
