/*
 * Stores and reads Topic rows in one SQLite table, using the DatabaseHelper given at construction.
 * createTable and dropTable act on a database passed in by the caller. The other methods open a
 * readable or writable database from the helper themselves. merge looks a topic up by id and then
 * either inserts it or updates the existing row. getTopic, getAllTopics and getChildTopics turn
 * each cursor row into a new Topic, using the same column-to-setter mapping.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Topic;

/**
 * Class for maintaining Topic database entities in application database.
 *
 */
@SuppressWarnings("CanBeFinal")
public class TopicDao {
    // Database table name
    private static final String TABLE_TOPIC = "topic";

    // Topic Table Columns names
    private static final String KEY_ID = "id";
    private static final String KEY_TOPIC_NAME = "topic_name";
    private static final String KEY_TOPIC_ENGLISH_NAME = "topic_english_name";
    private static final String KEY_TYPE = "type";
    private static final String KEY_PARENT_ID = "parent_id";
    private static final String KEY_HAS_SEE_ALL_ENTRIES = "has_see_all_entries";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_CSS_CLASS_NAME = "css_class_name";
    private static final String KEY_NUMBER_OF_DESCENDANT_ENTRIES = "descendants";
    private static final String KEY_ORDER_NUMBER = "order_number";

    // Creating Topic table
    private static final String CREATE_TABLE_TOPIC = "CREATE TABLE " + TABLE_TOPIC
            + "(" +
            KEY_ID + " LONG PRIMARY KEY," +
            KEY_TOPIC_NAME + " TEXT, " +
            KEY_TOPIC_ENGLISH_NAME + " TEXT, " +
            KEY_TYPE + " TEXT, " +
            KEY_PARENT_ID + " LONG, " +
            KEY_HAS_SEE_ALL_ENTRIES + " BOOLEAN, " +
            KEY_DESCRIPTION + " TEXT, " +
            KEY_CSS_CLASS_NAME + " TEXT, " +
            KEY_NUMBER_OF_DESCENDANT_ENTRIES + " INTEGER, " +
            KEY_ORDER_NUMBER + " INTEGER )";

    /**
     * Package-private source of database connections for every method except createTable and
     * dropTable, which use the database passed to them.
     */
    DatabaseHelper dbh;

    /**
     * Constructor.
     * @param dbh Database helper.
     */
    public TopicDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    /**
     * Insert a topic record.
     * @param data Topic to be created.
     */
    public void createTopic(Topic data) {
        // No value is put for the descendants column, so rows inserted here hold NULL there. If
        // the id already exists, the primary key rejects the row, and SQLiteDatabase.insert
        // returns -1 instead of throwing.
        SQLiteDatabase db = dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, data.getId());
        values.put(KEY_TOPIC_NAME, data.getName());
        values.put(KEY_TOPIC_ENGLISH_NAME, data.getEnglishName());
        values.put(KEY_TYPE, data.getType());
        values.put(KEY_PARENT_ID, data.getParentCategoryId());
        // SQLite stores the boolean as 1 or 0, which the read methods turn back into a boolean
        // with getInt(...) > 0.
        values.put(KEY_HAS_SEE_ALL_ENTRIES, data.isHasSeeAllEntries());
        values.put(KEY_DESCRIPTION, data.getDescription());
        values.put(KEY_CSS_CLASS_NAME, data.getCssClassName());
        values.put(KEY_ORDER_NUMBER, data.getOrder());
        // insert row
        db.insert(TABLE_TOPIC, null, values);
    }

    /**
     * Get a specific topic record by id.
     * @param topic_id Id of the topic.
     * @return The found topic.
     */
    public Topic getTopic(long topic_id) {
        // The id is a long, so concatenating it adds only digits and an optional minus sign to the
        // SQL.
        String selectQuery = "SELECT  * FROM " + TABLE_TOPIC + " WHERE "
                + KEY_ID + " = " + topic_id;

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        Topic td = null;
        // When no row matches, moveToFirst is false and null is returned; merge relies on this
        // null to decide to insert.
        if (c.moveToFirst()) {
            td = new Topic();
            td.setId(c.getLong(c.getColumnIndex(KEY_ID)));
            td.setName(c.getString(c.getColumnIndex(KEY_TOPIC_NAME)));
            td.setEnglishName(c.getString(c.getColumnIndex(KEY_TOPIC_ENGLISH_NAME)));
            td.setDescription(c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
            td.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
            // Any positive stored value reads as true, and 0 reads as false.
            td.setHasSeeAllEntries(c.getInt(c.getColumnIndex(KEY_HAS_SEE_ALL_ENTRIES)) > 0);
            td.setCssClassName(c.getString(c.getColumnIndex(KEY_CSS_CLASS_NAME)));
            td.setParentCategoryId(c.getLong(c.getColumnIndex(KEY_PARENT_ID)));
            td.setOrder(c.getInt(c.getColumnIndex(KEY_ORDER_NUMBER)));
        }
        // The cursor is closed before returning, whether or not a row was found.
        c.close();

        return td;
    }

    /**
     * Get all topics from database.
     * @return All topics.
     */
    public List<Topic> getAllTopics() {
        List<Topic> result = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_TOPIC;

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // An empty table leaves moveToFirst false, so the result is an empty list, never null.
        if (c.moveToFirst()) {
            do {
                Topic td = new Topic();
                td.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                td.setName(c.getString(c.getColumnIndex(KEY_TOPIC_NAME)));
                td.setEnglishName(c.getString(c.getColumnIndex(KEY_TOPIC_ENGLISH_NAME)));
                td.setDescription(c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
                td.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
                td.setHasSeeAllEntries(c.getInt(c.getColumnIndex(KEY_HAS_SEE_ALL_ENTRIES)) > 0);
                td.setCssClassName(c.getString(c.getColumnIndex(KEY_CSS_CLASS_NAME)));
                td.setParentCategoryId(c.getLong(c.getColumnIndex(KEY_PARENT_ID)));
                td.setOrder(c.getInt(c.getColumnIndex(KEY_ORDER_NUMBER)));
                result.add(td);
            } while (c.moveToNext());
        }
        c.close();

        return result;
    }

    /**
     * Delete a topic record from database.
     * @param data The topic to be deleted.
     */
    public void deleteTopic(Topic data) {
        SQLiteDatabase db = dbh.getWritableDatabase();
        // Matches on the id alone; the topic's other fields are not used.
        db.delete(TABLE_TOPIC, KEY_ID + " = ?",
                new String[]{String.valueOf(data.getId())});
    }

    /**
     * Either insert new topic or update existing topic.
     * @param topic The topic to be merged.
     */
    public void merge(Topic topic) {
        // A lookup followed by a separate insert or update, so each merge costs two database round
        // trips.
        Topic existingTopic = getTopic(topic.getId());

        if (existingTopic == null) {
            createTopic(topic);
            Log.d("topicdao", "insert topic " + topic.getName());
        } else {
            // On this path the stored English name stays as it was, because updateTopic does not
            // write that column.
            updateTopic(topic);
            Log.d("topicdao", "update topic " + topic.getName());
        }
    }

    /**
     * Query for updating topic table record.
     * @param data The topic to be updated.
     * @return The number of altered rows
     */
    private int updateTopic(Topic data) {
        // Returns the number of rows changed, which is 0 when no row has this id; merge does not
        // use the count.
        SQLiteDatabase db = dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_TOPIC_NAME, data.getName());
        values.put(KEY_TYPE, data.getType());
        values.put(KEY_PARENT_ID, data.getParentCategoryId());
        values.put(KEY_HAS_SEE_ALL_ENTRIES, data.isHasSeeAllEntries());
        values.put(KEY_DESCRIPTION, data.getDescription());
        values.put(KEY_CSS_CLASS_NAME, data.getCssClassName());
        values.put(KEY_ORDER_NUMBER, data.getOrder());

        // updating row
        return db.update(TABLE_TOPIC, values, KEY_ID + " = ?",
                new String[]{String.valueOf(data.getId())});
    }

    /**
     * Create topic table.
     * @param db Database for performing table creation.
     */
    public void createTable(SQLiteDatabase db) {
        // Runs on the caller's database instead of the helper's, so the caller chooses the
        // connection used to create the table.
        db.execSQL(CREATE_TABLE_TOPIC);
    }

    /**
     * Drop topic table with all data.
     * @param db Database for dropping table.
     */
    public void dropTable(SQLiteDatabase db) {
        // IF EXISTS makes this a no-op when the table is absent, so it can run before the table is
        // first created.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOPIC);
    }

    /**
     * Get child topics of the given parent topic ID.
     * @param topicId Id of the parent topic.
     * @return List of child topics.
     */
    public List<Topic> getChildTopics(long topicId) {
        List<Topic> result = new ArrayList<>();
        // Returns only rows whose parent_id equals the given id, sorted ascending by order_number.
        // For example, children ordered 3, 1 and 2 come back as 1, 2, 3.
        String selectQuery = "SELECT  * FROM " + TABLE_TOPIC
                + " WHERE " + KEY_PARENT_ID + "=" + String.valueOf(topicId) + " ORDER BY "
                + KEY_ORDER_NUMBER;

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // A topic with no children gives an empty list.
        if (c.moveToFirst()) {
            do {
                Topic td = new Topic();
                td.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                td.setName(c.getString(c.getColumnIndex(KEY_TOPIC_NAME)));
                td.setEnglishName(c.getString(c.getColumnIndex(KEY_TOPIC_ENGLISH_NAME)));
                td.setDescription(c.getString(c.getColumnIndex(KEY_DESCRIPTION)));
                td.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
                td.setHasSeeAllEntries(c.getInt(c.getColumnIndex(KEY_HAS_SEE_ALL_ENTRIES)) > 0);
                td.setCssClassName(c.getString(c.getColumnIndex(KEY_CSS_CLASS_NAME)));
                td.setParentCategoryId(c.getLong(c.getColumnIndex(KEY_PARENT_ID)));
                td.setOrder(c.getInt(c.getColumnIndex(KEY_ORDER_NUMBER)));
                result.add(td);
            } while (c.moveToNext());
        }
        c.close();

        return result;
    }
}
