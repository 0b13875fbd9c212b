/*
 * Stores entries in the SQLite "entry" table and builds them from the child DAOs reached through
 * the shared DatabaseHelper, which supplies each sibling DAO and the database handles. Writes go
 * child-first: createEntry stores fields, tags, topics and attachments under the entry id before
 * it inserts the entry row. deleteEntry removes those children and any exported files before the
 * row itself. Reads turn cursor rows into Entry objects, and each query fills a different set of
 * properties, from full entries in getEntry to id-only objects in getProtectedEntries. Search runs
 * three LIKE matches, over title, tag name and field value.
 */
package org.telmerel.eh.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.R;
import org.telmerel.eh.model.Attachment;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.EntryField;
import org.telmerel.eh.model.Tag;
import org.telmerel.eh.model.Topic;

public class EntryDao {

    private static final String TABLE_ENTRY = "entry";
    private static final String TABLE_FIELD = "field";
    private static final String TABLE_ENTRY_TAG = "entry_tag";
    private static final String TABLE_TAG = "tag";
    private static final String TABLE_ENTRY_TOPIC = "entry_topic";
    private static final String TABLE_TOPIC = "topic";

    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_VERSION = "version";
    private static final String KEY_OVERVIEW = "overview";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_TAG_ID = "tag_id";
    private static final String KEY_TAG_NAME = "tag_name";
    private static final String KEY_PROTECTED = "protected";
    private static final String KEY_STRUCTURE = "structure";

    private static final String KEY_VALUE = "value";
    private static final String KEY_ENTRY_ID = "entry_id";
    private static final String KEY_TOPIC_NAME = "topic_name";
    private static final String KEY_TOPIC_ID = "topic_id";

    /**
     * The id column is declared LONG, not INTEGER, so SQLite does not make it a rowid alias and
     * generates no value for it; the caller must supply the id, as createEntry does from
     * entry.getId(). The structure column is the same one that upgradeVersion20 adds to older
     * tables.
     */
    private static final String CREATE_TABLE_ENTRY = "CREATE TABLE "
            + TABLE_ENTRY + "(" + KEY_ID + " LONG PRIMARY KEY,"
            + KEY_TITLE + " TEXT, " + KEY_VERSION + " TEXT, " + KEY_OVERVIEW + " TEXT, "+ KEY_LANGUAGE + " TEXT, " + KEY_PROTECTED + " BOOLEAN, "+ KEY_STRUCTURE + " TEXT" + ")";

    /**
     * Shared helper that opens the database and supplies every other DAO; all methods here go
     * through it.
     */
    DatabaseHelper dbh;

    public EntryDao(DatabaseHelper dbh) {
        this.dbh = dbh;
    }

    public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ENTRY);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY);
    }

    /**
     * Migration step for tables created before the structure column existed; run against a table
     * that already has the column, ALTER TABLE fails with a duplicate column error.
     */
    public void upgradeVersion20(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_ENTRY + " ADD COLUMN "
                + KEY_STRUCTURE + " TEXT" );
    }

    /**
     * Writes one entry with all its children. The entry row is inserted last, after fields, tags,
     * topics and attachments have been stored under entry.getId(), so the id must already be set
     * on the entry when this is called.
     */
    public void createEntry(Entry entry) {
        SQLiteDatabase db = dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, entry.getId());
        values.put(KEY_TITLE, entry.getTitle());
        values.put(KEY_VERSION, entry.getVersion());
        // Booleans are stored as 1 or 0, and every reader turns them back with "> 0".
        values.put(KEY_PROTECTED, entry.isPasswordProtected() ? 1 : 0);

        // Each field's order number is rewritten to its list index, so fields [a, b, c] get 0, 1
        // and 2. getEntryFields later sorts by these numbers, and updateEntryAttachments relies on
        // them to pair fields by position.
        for (int i = 0; i < entry.getFields().size(); i++) {
            EntryField field = entry.getFields().get(i);
            field.setOrderNumber(i);
            dbh.getEntryFieldDao().createEntryField(entry.getId(), field);
        }
        // The overview is generated once here and stored as text, so later reads take it from the
        // column and do not recompute it.
        String overview = entry.generateOverview();
        values.put(KEY_OVERVIEW, overview);

        for (Tag tag : entry.getTags()) {
            dbh.getEntryTagDao().createEntryTag(entry.getId(), tag);
        }
        for (Topic topic : entry.getTopics()) {
            dbh.getEntryTopicDao().createEntryTopic(entry.getId(), topic);
        }

        // Attachments get their list index as order number, the same way fields do.
        for (int i = 0; i < entry.getAttachments().size(); i++) {
            Attachment attachment = entry.getAttachments().get(i);
            attachment.setOrderNumber(i);
            dbh.getEntryAttachmentDao().createAttachment(entry.getId(),attachment);

        }
        values.put(KEY_LANGUAGE, entry.getLanguageId());
        values.put(KEY_STRUCTURE, entry.getStructure());

        // The child rows were written by the calls above, so they are in the database whatever
        // this insert returns.
        db.insert(TABLE_ENTRY, null, values);
    }


    /**
     * Loads one complete entry, including fields, tags, topics and attachments, each from its own
     * DAO. Returns null when no row has this id, and mergeEntry uses that null to choose between
     * create and update.
     */
    public Entry getEntry(long entryId) {
        String selectQuery = "SELECT  * FROM " + TABLE_ENTRY + " WHERE "
                + KEY_ID + " = " + entryId;

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        Entry entry = null;

        // Id is the primary key, so at most one row can match and only the first is read.
        if (c.moveToFirst()) {
            entry = new Entry();
            entry.setId(c.getLong(c.getColumnIndex(KEY_ID)));
            entry.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
            entry.setVersion(c.getString(c.getColumnIndex(KEY_VERSION)));
            entry.setPasswordProtected(c.getInt(c.getColumnIndex(KEY_PROTECTED)) > 0);
            entry.setFields(dbh.getEntryFieldDao().getEntryFields(entry.getId()));
            entry.setTags(dbh.getEntryTagDao().getTagsForEntry(entry.getId()));
            entry.setTopics(dbh.getEntryTopicDao().getTopicsForEntry(entry.getId()));
            entry.setAttachments(dbh.getEntryAttachmentDao().getAttachmentsForEntry(entry.getId()));
            entry.setOverview(c.getString(c.getColumnIndex(KEY_OVERVIEW)));
            entry.setLanguageId(c.getString(c.getColumnIndex(KEY_LANGUAGE)));
            entry.setStructure(c.getString(c.getColumnIndex(KEY_STRUCTURE)));
        }
        c.close();

        return entry;
    }

    /**
     * Removes an entry and everything tied to it, in this order: link rows and fields first, then
     * exported files, then the entry row. Field attachments and their files go with the fields
     * through EntryFieldDao. The context is used only to resolve the export root folder name.
     */
    public void deleteEntry(Entry entry, Context context) {

        dbh.getEntryTagDao().deleteTagsForEntry(entry);
        dbh.getEntryTopicDao().deleteTopicsForEntry(entry);
        dbh.getEntryFieldDao().deleteFieldsForEntry(entry);
        dbh.getEntryAttachmentDao().deleteAttachmentsForEntry(entry);
        // For entry 42 this checks <external storage>/<root_folder>/pdf/42.pdf and <external
        // storage>/<root_folder>/epub/42.epub, and missing files are skipped.
        String[] exts = new String[]{"pdf","epub"};
        for(String ext: exts) {

            String filename = entry.getId() + "." + ext;
            File exportDir = new File((Environment.getExternalStorageDirectory())
                    + File.separator + context.getString(R.string.root_folder) + File.separator + ext);

            // exported copy of the entry in this format, if any
            File file = new File(exportDir, filename);
            if (file.exists())
                file.delete();
        }

        // Unlike the read queries, this delete binds the id as an argument.
        dbh.getWritableDatabase().delete(TABLE_ENTRY, KEY_ID + " = ?", new String[]{String.valueOf(entry.getId())});
    }

    /**
     * Returns every entry with its fields, tags, topics and text columns; entry-level attachments
     * are not loaded here, unlike in getEntry. An empty table gives an empty list.
     */
    public List<Entry> getAllEntries() {
        List<Entry> entries = new ArrayList<Entry>();
        String selectQuery = "SELECT  * FROM " + TABLE_ENTRY;

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Entry entry = new Entry();
                entry.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                entry.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
                entry.setVersion(c.getString(c.getColumnIndex(KEY_VERSION)));
                entry.setFields(dbh.getEntryFieldDao().getEntryFields(entry.getId()));
                entry.setPasswordProtected(c.getInt(c.getColumnIndex(KEY_PROTECTED)) > 0);
                entry.setTags(dbh.getEntryTagDao().getTagsForEntry(entry.getId()));
                entry.setTopics(dbh.getEntryTopicDao().getTopicsForEntry(entry.getId()));
                entry.setOverview(c.getString(c.getColumnIndex(KEY_OVERVIEW)));
                entry.setLanguageId(c.getString(c.getColumnIndex(KEY_LANGUAGE)));
                entry.setStructure(c.getString(c.getColumnIndex(KEY_STRUCTURE)));
                entries.add(entry);
            } while (c.moveToNext());
        }
        c.close();
        return entries;
    }

    /**
     * Light listing in which each returned Entry carries only its id and language; every other
     * property keeps whatever Entry's constructor sets.
     */
    public List<Entry> getAllEntryIds() {
        List<Entry> entries = new ArrayList<Entry>();
        String selectQuery = "SELECT " + KEY_ID + ", " + KEY_LANGUAGE + " FROM " + TABLE_ENTRY;

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Entry entry = new Entry();
                entry.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                entry.setLanguageId(c.getString(c.getColumnIndex(KEY_LANGUAGE)));
                entries.add(entry);
            } while (c.moveToNext());
        }
        c.close();
        return entries;
    }

    /**
     * The lookup goes through the helper's EntryDao and loads the full stored entry, children
     * included, only to test it for null.
     */
    public void mergeEntry(Entry entry) {
        Entry existingEntry = dbh.getEntryDao().getEntry(entry.getId());

        if (existingEntry == null) {
            this.createEntry(entry);
        } else {
            // existing entry: only refresh the stored attachments
            this.updateEntryAttachments(entry);
        }
    }

    /**
     * Replaces the entry-level attachments outright, then the attachments of each field. Field
     * attachments are deleted with deleteFile false, so their files on disk stay, and the stored
     * field rows themselves are left unchanged.
     */
    public void updateEntryAttachments(Entry entry) {
        dbh.getEntryAttachmentDao().deleteAttachmentsForEntry(entry);
        for(int i = 0; i < entry.getAttachments().size(); i++) {
            Attachment attachment = entry.getAttachments().get(i);
            attachment.setOrderNumber(i);
            dbh.getEntryAttachmentDao().createAttachment(entry.getId(), attachment);
        }

        List<EntryField> existingEntryFields = dbh.getEntryFieldDao().getEntryFields(entry.getId());

        // Stored and incoming fields are paired by index, so the incoming list must be in the same
        // order as the stored order numbers. With 3 stored and 3 incoming fields, incoming field
        // 1's attachments go to stored field 1's id. With 3 against 4, no field attachments change
        // and only the log line below is written, but the entry-level attachments above have
        // already been replaced.
        if(existingEntryFields.size() == entry.getFields().size()) {
            for (int i = 0; i < existingEntryFields.size(); i++) {
                EntryField existingField = existingEntryFields.get(i);
                EntryField field = entry.getFields().get(i);

                dbh.getEntryFieldAttachmentDao().deleteAttachmentsForEntryField(existingField, false);

                for (int j = 0; j < field.getAttachments().size(); j++) {
                    Attachment attachment = field.getAttachments().get(j);
                    attachment.setOrderNumber(j);
                    // The stored field's id is used because that is the row whose links were just
                    // deleted.
                    dbh.getEntryFieldAttachmentDao().createAttachment(existingField.getId(), attachment);
                }
            }
        } else {
            Log.e("EntryDao", "Unexpected entry field count: " + entry.getFields().size() + " / " + existingEntryFields.size());
        }
    }

    /**
     * Searches with one query: the three SELECTs are joined with UNION, which also drops duplicate
     * rows, and each ? is bound to the same pattern. Fields, version, structure and attachments
     * are not loaded.
     */
    public List<Entry> findEntriesOld(String searchText) {
        List<Entry> entries = new ArrayList<Entry>();

        String query = "SELECT DISTINCT * FROM ( "
                    + "SELECT  * FROM " + TABLE_ENTRY + " WHERE "
                    + KEY_TITLE + " LIKE ? COLLATE NOCASE " +
                "UNION " +
                    "SELECT DISTINCT e.* FROM "
                    + TABLE_ENTRY + " e, " + TABLE_ENTRY_TAG + " et, "
                    + TABLE_TAG + " t WHERE et." + KEY_ENTRY_ID + " = e." + KEY_ID
                    + " AND et." + KEY_TAG_ID + " = t." + KEY_ID
                    + " AND t." + KEY_TAG_NAME + " LIKE ?"
                     + " COLLATE NOCASE" +
                 " UNION " +
                    "SELECT e.* "
                    + " FROM "
                    + TABLE_ENTRY + " e, " + TABLE_FIELD + " ef "
                    + " WHERE e." + KEY_ID + " = ef." + KEY_ENTRY_ID
                    + " AND ef." + KEY_VALUE + " LIKE ?" + " COLLATE NOCASE"
                + ")";
        // Wraps the text in % for a substring match, and any % or _ typed into the search also
        // acts as a LIKE wildcard. For "net", a title "Network" matches, because COLLATE NOCASE
        // ignores ASCII case.
        String pattern = "%" + searchText + "%";

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{pattern, pattern, pattern});

        if (c.moveToFirst()) {
            do {
                Entry entry = new Entry();
                entry.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                entry.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
                entry.setPasswordProtected(c.getInt(c.getColumnIndex(KEY_PROTECTED)) > 0);
                entry.setTags(dbh.getEntryTagDao().getTagsForEntry(entry.getId()));
                entry.setTopics(dbh.getEntryTopicDao().getTopicsForEntry(entry.getId()));
                entry.setOverview(c.getString(c.getColumnIndex(KEY_OVERVIEW)));
                entry.setLanguageId(c.getString(c.getColumnIndex(KEY_LANGUAGE)));
                entries.add(entry);
            } while (c.moveToNext());
        }
        c.close();
        return entries;
    }

    /**
     * Runs the title, tag-name and field-value searches one after another and merges their rows.
     * Results come in that order: title matches first, then further matches by tag, then by field
     * value.
     */
    public List<Entry> findEntries(String searchText) {
        List<Entry> entries = new ArrayList<Entry>();

        List<String> queries = new ArrayList<String>();
        queries.add("SELECT  * FROM " + TABLE_ENTRY + " WHERE "
                + KEY_TITLE + " LIKE ? COLLATE NOCASE");

        queries.add("SELECT DISTINCT e.* FROM "
                + TABLE_ENTRY + " e, " + TABLE_ENTRY_TAG + " et, "
                + TABLE_TAG + " t WHERE et." + KEY_ENTRY_ID + " = e." + KEY_ID
                + " AND et." + KEY_TAG_ID + " = t." + KEY_ID
                + " AND t." + KEY_TAG_NAME + " LIKE ?"
                + " COLLATE NOCASE");

        queries.add("SELECT e.* "
                + " FROM "
                + TABLE_ENTRY + " e, " + TABLE_FIELD + " ef "
                + " WHERE e." + KEY_ID + " = ef." + KEY_ENTRY_ID
                + " AND ef." + KEY_VALUE + " LIKE ?" + " COLLATE NOCASE");
        // One one-element array serves all three queries, because each query has exactly one
        // placeholder.
        String[] args = new String[]{"%" + searchText + "%"};

        SQLiteDatabase db = dbh.getReadableDatabase();

        for(String query: queries) {

            Cursor c = db.rawQuery(query, args);

            if (c.moveToFirst()) {
                do {
                    Entry entry = new Entry();
                    entry.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                    // Skips entries already collected, whether from an earlier query or from
                    // another matching field of the same entry. This check depends on Entry's
                    // equals, applied to an object that so far holds only the id. Inside a
                    // do-while, continue jumps to the moveToNext test, so the cursor still
                    // advances.
                    if(entries.contains(entry)) {
                        continue;
                    }
                    entry.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
                    entry.setPasswordProtected(c.getInt(c.getColumnIndex(KEY_PROTECTED)) > 0);
                    entry.setTags(dbh.getEntryTagDao().getTagsForEntry(entry.getId()));
                    entry.setTopics(dbh.getEntryTopicDao().getTopicsForEntry(entry.getId()));
                    entry.setOverview(c.getString(c.getColumnIndex(KEY_OVERVIEW)));
                    entry.setLanguageId(c.getString(c.getColumnIndex(KEY_LANGUAGE)));
                    entry.setStructure(c.getString(c.getColumnIndex(KEY_STRUCTURE)));
                    entries.add(entry);
                } while (c.moveToNext());
            }
            c.close();
        }

        return entries;
    }

    /**
     * Returns the entries linked to the given tag through entry_tag, with the tag id written into
     * the SQL as a number. Fields and attachments are not loaded.
     */
    public List<Entry> getEntriesForTag(long tagId) {
        List<Entry> entries = new ArrayList<Entry>();
        String selectQuery = "SELECT  e.* FROM " + TABLE_ENTRY + " e, " + TABLE_ENTRY_TAG + " et "
                + "WHERE et." + KEY_TAG_ID + " = " + tagId
                + " AND e." + KEY_ID + " = et." + KEY_ENTRY_ID;

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Entry entry = new Entry();
                entry.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                entry.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
                entry.setPasswordProtected(c.getInt(c.getColumnIndex(KEY_PROTECTED)) > 0);
                entry.setTags(dbh.getEntryTagDao().getTagsForEntry(entry.getId()));
                entry.setTopics(dbh.getEntryTopicDao().getTopicsForEntry(entry.getId()));
                entry.setOverview(c.getString(c.getColumnIndex(KEY_OVERVIEW)));
                entry.setLanguageId(c.getString(c.getColumnIndex(KEY_LANGUAGE)));
                entry.setStructure(c.getString(c.getColumnIndex(KEY_STRUCTURE)));
                entries.add(entry);
            } while (c.moveToNext());
        }
        c.close();
        return entries;
    }

    /**
     * Returns id-only Entry objects for rows whose protected flag is above zero, which createEntry
     * stores as 1.
     */
    public List<Entry> getProtectedEntries() {
        List<Entry> entries = new ArrayList<Entry>();
        String selectQuery = "SELECT " + KEY_ID + " FROM " + TABLE_ENTRY + " WHERE " + KEY_PROTECTED + " > 0";

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Entry entry = new Entry();
                entry.setId(c.getLong(c.getColumnIndex(KEY_ID)));
                entries.add(entry);
            } while (c.moveToNext());
        }
        c.close();
        return entries;
    }
}
