/*
 * Opens the app's single SQLite database, creates or upgrades its tables, and hands out one DAO
 * per table, each built on the shared helper. Callers obtain the helper through getHelper and then
 * use a DAO getter; the DAOs are cached in package-private fields at the bottom of the class. On
 * upgrade, databases older than version 20 are wiped and rebuilt, and version 20 runs an SQL
 * migration script from the assets. The static menu methods read the topic tree from TopicDao to
 * build navigation lists, and copyDB copies the raw database file into the app's files folder.
 */
package org.telmerel.eh.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.util.HtmlCreator;
import org.telmerel.eh.util.LanguageUtil;

public class DatabaseHelper extends SQLiteOpenHelper  {
	/**
	 * Context passed on the first getHelper call; used to read the migration asset and to find the
	 * files directory in copyDB.
	 */
	private final Context context;
    private static final String LOG = "DatabaseHelper";
    /**
     * Process-wide singleton, set once by getHelper and never cleared.
     */
    private static DatabaseHelper instance = null;
    // Database Version
    private static final int DATABASE_VERSION = 21;
    // Database Name
    private static final String DATABASE_NAME = "emergencyHandbook";
    
    private DatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }
    
    /**
     * Synchronized so that concurrent first calls build only one helper; once instance is set, the
     * context argument of later calls is ignored.
     */
    public synchronized static DatabaseHelper getHelper(Context context){
    	if (instance == null){
    		instance = new DatabaseHelper(context);
    	}
    	return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(LOG, "Creating fresh database");
        // creating required tables
    	getTagDao().createTable(db);
        getTopicDao().createTable(db);
        getEntryDao().createTable(db);
        getEntryTagDao().createTable(db);
        getEntryTopicDao().createTable(db);
        getEntryFieldDao().createTable(db);
        getEntryFieldAttachmentDao().createTable(db);
        getEntryFieldImageDao().createTable(db);
        getEntryAttachmentDao().createTable(db);
        getAttachmentDao().createTable(db);
        getBackpackEntryDao().createTable(db);
        getUserDao().createTable(db);
        getStaticPageDao().createTable(db);
        getTranslationDao().createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    	if(oldVersion < 20){
    		recreateDatabase(sqLiteDatabase);
    	} else if(oldVersion < 21){
    		try
    		{
    			migrateToVersion21(sqLiteDatabase);
    		} catch(Exception ex)
    		{
    			recreateDatabase(sqLiteDatabase);
    		}

    	}
    }
    
    /**
     * Runs every statement of the script in one transaction, so a failing statement leaves none of
     * the earlier ones applied.
     */
    private void migrateToVersion21(SQLiteDatabase db) 
    {
    		db.beginTransaction();
    		try {
    			// Statements are separated by a semicolon followed by a newline and an optional
    			// carriage return; each piece is trimmed before execution.
    			String[] statements = HtmlCreator.getStringFromAssets(context, "db_v20_to_v21_migration.sql", false).split(";\n\r?");
    			for(String statement : statements) {
    				db.execSQL(statement.trim());
    			}
    			db.setTransactionSuccessful();
    		} finally
    		{
    			// Without setTransactionSuccessful, which is reached only if every statement
    			// succeeded, endTransaction rolls back; the exception still propagates to
    			// onUpgrade.
    			db.endTransaction();
    		}
    }
    
    
    /**
     * Drops all fourteen tables and recreates them empty through onCreate, discarding any stored
     * content.
     */
    private void recreateDatabase(SQLiteDatabase db) {
    	Log.d(LOG, "Dropping and recreating fresh database");
    	getTopicDao().dropTable(db);
        getTagDao().dropTable(db);
        getEntryDao().dropTable(db);
        getEntryTagDao().dropTable(db);
        getEntryTopicDao().dropTable(db);
        getEntryFieldDao().dropTable(db);
        getEntryFieldImageDao().dropTable(db);
        getEntryFieldAttachmentDao().dropTable(db);
        getEntryAttachmentDao().dropTable(db);
        getAttachmentDao().dropTable(db);
        getBackpackEntryDao().dropTable(db);
        getUserDao().dropTable(db);
        getStaticPageDao().dropTable(db);
        getTranslationDao().dropTable(db);
        onCreate(db);
    }
    
    /**
     * getReadableDatabase opens the database if it is not already open, so this call may open it
     * only to close it again.
     */
    public void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }
    
    /**
     * Each DAO getter creates its DAO on first use and caches it; the DAO receives the static
     * instance, which is this object whenever the helper came from getHelper.
     */
    public TopicDao getTopicDao() {
        if(topicDao==null) {
            topicDao = new TopicDao(instance);
        }
        return topicDao;
    }
    
    public TagDao getTagDao() {
        if(tagDao==null) {
        	tagDao = new TagDao(instance);
        }
        return tagDao;
    }
    
    public EntryDao getEntryDao() {
        if(entryDao==null) {
            entryDao = new EntryDao(instance);
        }
        return entryDao;
    }
    
    public EntryTagDao getEntryTagDao() {
        if(entryTagDao==null) {
            entryTagDao = new EntryTagDao(instance);
        }
        return entryTagDao;
    }

    public EntryTopicDao getEntryTopicDao() {
        if(entryTopicDao==null) {
            entryTopicDao = new EntryTopicDao(instance);
        }
        return entryTopicDao;
    }

    public EntryFieldDao getEntryFieldDao() {
        if(entryFieldDao==null) {
            entryFieldDao = new EntryFieldDao(instance);
        }
        return entryFieldDao;
    }

    public EntryFieldImageDao getEntryFieldImageDao() {
        if(entryFieldImageDao==null) {
            entryFieldImageDao = new EntryFieldImageDao(instance);
        }
        return entryFieldImageDao;
    }

    public EntryFieldAttachmentDao getEntryFieldAttachmentDao() {
        if(entryFieldAttachmentDao==null) {
            entryFieldAttachmentDao = new EntryFieldAttachmentDao(instance);
        }
        return entryFieldAttachmentDao;
    }

    public EntryAttachmentDao getEntryAttachmentDao() {
        if(entryAttachmentDao==null) {
            entryAttachmentDao = new EntryAttachmentDao(instance);
        }
        return entryAttachmentDao;
    }

    public AttachmentDao getAttachmentDao() {
        if(attachmentDao==null) {
            attachmentDao = new AttachmentDao(instance);
        }
        return attachmentDao;
    }

    public BackpackEntryDao getBackpackEntryDao() {
        if(backpackEntryDao==null) {
            backpackEntryDao = new BackpackEntryDao(instance);
        }
        return backpackEntryDao;
    }
    
    public UserDao getUserDao() {
        if(userDao==null) {
            userDao = new UserDao(instance);
        }
        return userDao;
    }
    
    public StaticPageDao getStaticPageDao() {
        if(staticPageDao==null) {
            staticPageDao = new StaticPageDao(instance);
        }
        return staticPageDao;
    }
    
    public TranslationDao getTranslationDao() {
        if(translationDao==null) {
            translationDao = new TranslationDao(instance);
        }
        return translationDao;
    }
    
    /**
     * Children of topic id 0 form the top level; they are copied into a new list.
     */
    public static List<Topic> getMainMenu(Context context){
    	DatabaseHelper dbHelper = getHelper(context);
    	return new ArrayList<Topic>(dbHelper.getTopicDao().getChildTopics(0L));
    }
    
    /**
     * Builds a flat child list for each top-level topic, where "see all" items are plain topics
     * whose id is the topic they list; every top-level topic must have a non-null type.
     */
    public static List<Topic> getNavigationDrawerTopics(Context context){
    	List<Topic> drawerTopics = new ArrayList<>();
    	DatabaseHelper dbHelper = getHelper(context);
    	List<Topic> topics  = dbHelper.getTopicDao().getChildTopics(0L);
    	for (Topic t: topics){

    		// A childless category gets a single "see all" child carrying its own id.
    		if (t.getType().equals("childlessCategory")){
    			Topic seeAllTopic= new Topic();
    			seeAllTopic.setId(t.getId());
    			seeAllTopic.setName(LanguageUtil.getText(context, "SEE_ALL_ENTRIES"));
    			t.addChildTopic(seeAllTopic);
    		}else{
    			List<Topic> childTopics  = dbHelper.getTopicDao().getChildTopics(t.getId());
    			for(Topic subTopic: childTopics){
    				// Each child takes the parent's type before being added, and gets its own "see
    				// all" item right after it when its flag is set.
    				subTopic.setType(t.getType());
    				t.addChildTopic(subTopic);
    				if (subTopic.isHasSeeAllEntries()){
    					Topic seeAllTopic= new Topic();
    	    			seeAllTopic.setId(subTopic.getId());
    	    			seeAllTopic.setName(LanguageUtil.getText(context, "SEE_ALL_ENTRIES"));
    	    			t.addChildTopic(seeAllTopic);
    				}
    				// For subcategory headers, the grandchildren are added to the same flat list
    				// after their subtopic. For example, header H with children A, which has the
    				// see-all flag and a child A1, and B gives H the list A, see-all(A), A1, B.
    				if (t.getType().equals("subcategoryHeader")){
    					List<Topic> subChildTopics  = dbHelper.getTopicDao().getChildTopics(subTopic.getId());
    					for(Topic subChildTopic: subChildTopics){
    						t.addChildTopic(subChildTopic);
    					}
    				}
    			}
    		}
    		drawerTopics.add(t);
    	}
    	
    	return drawerTopics;
    }
    
    public List<Entry> search(String query){
    	return getEntryDao().findEntries(query);
    }
    
    /**
     * Returns true only when the copy was written, false when nothing was copied or it failed.
     */
    public boolean copyDB() {
        try {
            File filesDir = context.getFilesDir();
            File data = Environment.getDataDirectory();
            // If the files directory is not writable, nothing is copied and false is returned.
            if (filesDir.canWrite()) {
                // Path is relative to the data directory and hardcodes the package name; the copy
                // goes to the app's private files folder under the database name.
                String currentDBPath = "//data//org.telmerel.eh//databases//" + DATABASE_NAME;
                String backupDBPath = DATABASE_NAME;
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(filesDir, backupDBPath);
                if (currentDB.exists()) {
                    // Copies src.size() bytes from position 0; both channels are closed on every
                    // path.
                    try (FileChannel src = new FileInputStream(currentDB).getChannel();
                         FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                    }
                    return true;
                }
            }
        } catch (Exception e) {
        }
        // Also reached when the source file is missing or an exception was thrown while copying,
        // since exceptions are swallowed.
        return false;
    }
    
    /**
     * DAO caches; each is null until its getter is first called and is then reused.
     */
    UserDao userDao;
    StaticPageDao staticPageDao;
    TagDao tagDao;
    TopicDao topicDao;
    EntryDao entryDao;
    EntryTagDao entryTagDao;
    EntryTopicDao entryTopicDao;
    EntryFieldDao entryFieldDao;
    EntryFieldImageDao entryFieldImageDao;
    EntryFieldAttachmentDao entryFieldAttachmentDao;
    EntryAttachmentDao entryAttachmentDao;
    AttachmentDao attachmentDao;
    BackpackEntryDao backpackEntryDao;
    TranslationDao translationDao;

}
