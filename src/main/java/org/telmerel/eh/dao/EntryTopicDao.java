/*
 * Links entries to topics through the entry_topic table and answers three queries: the topics of
 * an entry, the entries of a topic, and how many entries a topic has. A unique entry/topic pair
 * combined with ignore-on-conflict keeps each link at most once. Topic rows are not written here,
 * because createEntryTopic only records the topic's id. getEntriesForTopic also calls the helper's
 * EntryFieldDao for each entry to fill in its fields.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.Topic;

public class EntryTopicDao {
    // table names
    private static final String TABLE_ENTRY = "entry";
    private static final String TABLE_ENTRY_TOPIC = "entry_topic";
    private static final String TABLE_TOPIC = "topic";

    // column names topic
    private static final String KEY_ID = "id";
    private static final String KEY_TOPIC_NAME = "topic_name";

    // column names entry
    private static final String KEY_ENTRY_ID = "entry_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_VERSION = "version";
    private static final String KEY_PROTECTED = "protected";
    private static final String KEY_OVERVIEW = "overview";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_STRUCTURE = "structure";

    // column names entry_topic
    private static final String KEY_TOPIC_ID = "topic_id";

    /**
     * The unique pair backs createEntryTopic's CONFLICT_IGNORE: linking entry 5 to topic 2 a
     * second time is skipped rather than stored again.
     */
    private static final String CREATE_TABLE_ENTRY_TOPIC = "CREATE TABLE "
            + TABLE_ENTRY_TOPIC + "(" + KEY_ID
            + " LONG PRIMARY KEY,"
            + KEY_ENTRY_ID+" LONG,"
            + KEY_TOPIC_ID+" LONG ,"
            + "CONSTRAINT UNQ_ENTRY_TOPIC UNIQUE "
            + "(" + KEY_ENTRY_ID +", "+ KEY_TOPIC_ID + ")" + ")";

    DatabaseHelper dbh;

    public EntryTopicDao(DatabaseHelper databaseHelper) {
        this.dbh = databaseHelper;
    }

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ENTRY_TOPIC);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY_TOPIC);
    }

    /**
     * With CONFLICT_IGNORE a duplicate link leaves the existing row unchanged instead of raising
     * an error.
     */
    public long createEntryTopic (long entryId, Topic t) {
        SQLiteDatabase db = dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ENTRY_ID, entryId);
        values.put(KEY_TOPIC_ID, t.getId());

        return db.insertWithOnConflict(TABLE_ENTRY_TOPIC, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public List<Topic> getTopicsForEntry(long entryId) {
        List<Topic> topics = new ArrayList<>();
        // The inner join drops links to topics that have no topic row, and topic ids are read as
        // int.
        String selectQuery = "SELECT  t.* FROM " + TABLE_TOPIC + " t, "
                + TABLE_ENTRY_TOPIC + " et"
                + " WHERE et." + KEY_ENTRY_ID + " = " + entryId
                + " AND t." + KEY_ID + " = et." + KEY_TOPIC_ID;
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Topic topic = new Topic();
                topic.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                topic.setName((c.getString(c.getColumnIndex(KEY_TOPIC_NAME))));

                topics.add(topic);
            } while (c.moveToNext());
        }

        c.close();
        return topics;
    }

    public void deleteTopicsForEntry(Entry e) {
        SQLiteDatabase db = dbh.getWritableDatabase();
        db.delete(TABLE_ENTRY_TOPIC,
                KEY_ENTRY_ID+" = ?",
                new String[]{String.valueOf(e.getId())});
    }

    /**
     * Every matching entry triggers its own field query through EntryFieldDao, so the cost grows
     * with the number of entries. No ORDER BY is given, so the entry order is unspecified.
     */
    public List<Entry> getEntriesForTopic(long topicId) {
        List<Entry> entries = new ArrayList<>();
        String selectQuery = "SELECT  e.* FROM " + TABLE_ENTRY + " e, "
                + TABLE_ENTRY_TOPIC + " et"
                + " WHERE et." + KEY_TOPIC_ID + " = " + topicId
                + " AND et." + KEY_ENTRY_ID + " = e." + KEY_ID;
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Entry e = new Entry();
                // The id column here is the entry's own id from e.*, and it is read as a long.
                e.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                e.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
                e.setVersion(c.getString(c.getColumnIndex(KEY_VERSION)));
                // The protected flag is stored as an integer, and any value above zero counts as
                // protected.
                e.setPasswordProtected(c.getInt(c.getColumnIndex(KEY_PROTECTED)) > 0);

                // This must come after setId, because the fields are fetched by e.getId().
                e.setFields(dbh.getEntryFieldDao().getEntryFields(e.getId()));

                e.setOverview(c.getString(c.getColumnIndex(KEY_OVERVIEW)));
                e.setLanguageId(c.getString(c.getColumnIndex(KEY_LANGUAGE)));
                e.setStructure(c.getString(c.getColumnIndex(KEY_STRUCTURE)));

                entries.add(e);
            } while (c.moveToNext());
        }

        c.close();
        return entries;
    }

    /**
     * Because of the join with entry, links whose entry row no longer exists are not counted.
     * COUNT always returns one row, so the result is 0 when nothing matches.
     */
    public int getNumberOfEntriesForTopic(long topicId){
        String query = "SELECT COUNT(*) AS cnt"
                + " FROM " + TABLE_ENTRY + " e, "
                + TABLE_ENTRY_TOPIC + " et"
                + " WHERE et." + KEY_TOPIC_ID + " = " + topicId
                + " AND et." + KEY_ENTRY_ID + " = e." + KEY_ID;
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(query, null);

        int count = 0;
        if (c.moveToFirst()) {
            count = c.getInt(c.getColumnIndex("cnt"));
        }

        c.close();
        return count;
    }
}
