/*
 * Keeps static pages, each a name and an HTML body, in one SQLite table keyed by an integer id.
 * Pages are written with replace-on-conflict, fetched one at a time with their HTML, or listed in
 * id order with names only.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.StaticPage;

public class StaticPageDao {
    // table names
    private static final String TABLE_STATIC_PAGE = "static_page";

    // column names
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_HTML = "html";

    /**
     * INTEGER PRIMARY KEY makes id the rowid, so saving a page with an existing id replaces it.
     */
    private static final String CREATE_TABLE_STATIC_PAGE = "CREATE TABLE "
            + TABLE_STATIC_PAGE + "(" + KEY_ID +
            " INTEGER PRIMARY KEY,"
            + KEY_NAME+" TEXT,"
            + KEY_HTML+" TEXT " + ")";

    DatabaseHelper dbh;
    private List<StaticPage> staticPages;

    public StaticPageDao(DatabaseHelper databaseHelper) {
        this.dbh = databaseHelper;
    }

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_STATIC_PAGE);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATIC_PAGE);
    }

    /**
     * The id comes from the page itself, and a repeated id overwrites both name and HTML.
     */
    public void createStaticPage(StaticPage sp) {
        SQLiteDatabase db = dbh.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, sp.getId());
        values.put(KEY_NAME, sp.getName());
        values.put(KEY_HTML, sp.getHtml());

        db.insertWithOnConflict(TABLE_STATIC_PAGE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The id is quoted as a text literal, but the integer column's affinity converts '7' to 7, so
     * it still matches. Returns null when no page has that id.
     */
    public StaticPage getStaticPage(long id) {
        String selectQuery = "SELECT  * FROM " + TABLE_STATIC_PAGE
                + " WHERE " + KEY_ID + " = '" + id +"'";
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        StaticPage sp = null;
        if (c.moveToFirst()) {
            sp = new StaticPage();
            sp.setId(c.getInt(c.getColumnIndex(KEY_ID)));
            sp.setName(c.getString(c.getColumnIndex(KEY_NAME)));
            sp.setHtml(c.getString(c.getColumnIndex(KEY_HTML)));
        }
        c.close();
        return sp;
    }

    /**
     * The listing leaves html unset, so getStaticPage is needed to get a page's body.
     */
    public List<StaticPage> getStaticPages() {
        List<StaticPage> sps = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_STATIC_PAGE+" ORDER BY "+KEY_ID;
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                StaticPage sp = new StaticPage();
                sp.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                sp.setName(c.getString(c.getColumnIndex(KEY_NAME)));
                sps.add(sp);
            } while (c.moveToNext());
        }
        c.close();
        return sps;
    }
}
