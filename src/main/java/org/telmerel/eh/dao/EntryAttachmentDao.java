/*
 * Keeps the link table between entries and attachments, where each row holds an entry id, an
 * attachment id and a display order. Creating a link first stores the attachment through
 * AttachmentDao, then writes the link row with the returned id. Reads join the link table with the
 * attachment table and return attachments sorted by order number. Deleting an entry's attachments
 * removes the link rows and the attachment rows, and removes a local file only when no remaining
 * attachment has the same hash.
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
import org.telmerel.eh.model.Entry;

public class EntryAttachmentDao {
	
	/**
	 * Shared helper that supplies the database connections and the AttachmentDao.
	 */
	DatabaseHelper dbh;
	
	private static final String TABLE_ENTRY_ATTACHMENT = "entry_attachment";
	private static final String TABLE_ATTACHMENT = "attachment";
	
	// Table Entry Attachment
    private static final String KEY_ENTRY_ID = "entry_id";
    /**
     * The link table's attachment column is named "id", the same as the attachment table's primary
     * key.
     */
    private static final String KEY_ATTACHMENT_ID = "id";
    private static final String KEY_ORDER_NUMBER = "order_number";
    
    // Table Attachment
    private static final String KEY_ID = "id";
    /**
     * The attachment name is stored in the column "field_name".
     */
    private static final String KEY_ATTACHMENT_NAME = "field_name";
    private static final String KEY_TYPE = "type";
    private static final String KEY_URL = "url";
    private static final String KEY_LOCAL_PATH = "local_path";
    private static final String KEY_HASH = "hash";
	
	// Table Create Statements
	
	private static final String CREATE_TABLE_ENTRY_ATTACHMENT 
	                  = "CREATE TABLE " + TABLE_ENTRY_ATTACHMENT
	                  + "("
	                  + KEY_ENTRY_ID + " LONG,"
	                  + KEY_ORDER_NUMBER + " INTEGER,"
	                  + KEY_ATTACHMENT_ID +  " INTEGER "
	                  + ")"; 
	
	public EntryAttachmentDao (DatabaseHelper dbh){
        this.dbh = dbh;
    }
	
	public void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_ENTRY_ATTACHMENT);
    }
	
	/**
	 * Dropping is safe when the table does not exist.
	 */
	public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY_ATTACHMENT);
    }
	
	/**
	 * Writes to both the attachment table and the link table without a transaction.
	 */
	protected void createAttachment(long entryId, Attachment a) {
        SQLiteDatabase db = dbh.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ENTRY_ID, entryId);
	    values.put(KEY_ORDER_NUMBER, a.getOrderNumber());
	    // The attachment row is inserted first because the link row needs its generated id; the id
	    // is also written back into the given attachment.
	    a.setId(dbh.getAttachmentDao().createAttachment(a));
	    values.put(KEY_ATTACHMENT_ID, a.getId());
        db.insert(TABLE_ENTRY_ATTACHMENT, null, values);
    }
	
	/**
	 * Returns an empty list when the entry has no links; the entry id is numeric, so it is
	 * concatenated directly into the SQL.
	 */
	public List<Attachment> getAttachmentsForEntry(long entryId) {
		List<Attachment> attachments = new ArrayList<Attachment>();
        String selectQuery = "SELECT  a.*, ea." + KEY_ORDER_NUMBER
        		            + " FROM " + TABLE_ENTRY_ATTACHMENT + " ea, " + TABLE_ATTACHMENT + " a "
        		            + " WHERE ea." + KEY_ATTACHMENT_ID + " = a." + KEY_ID
        		            + " AND ea." + KEY_ENTRY_ID + " = " + entryId 
        		            + " ORDER BY " + KEY_ORDER_NUMBER;
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
            	Attachment a = new Attachment();
                // Only a.* supplies an "id" column, since ea.id is not selected, so this index
                // refers to the attachment's own id.
                a.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                a.setName(c.getString(c.getColumnIndex(KEY_ATTACHMENT_NAME)));
                a.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
                a.setUrl(c.getString(c.getColumnIndex(KEY_URL)));
                a.setLocalPath(c.getString(c.getColumnIndex(KEY_LOCAL_PATH)));
                a.setHash(c.getString(c.getColumnIndex(KEY_HASH)));
                a.setOrderNumber(c.getInt(c.getColumnIndex(KEY_ORDER_NUMBER)));
                attachments.add(a);
            } while (c.moveToNext());
        }
        
        c.close();
        return attachments;
	}
	
	/**
	 * Counts rows in the attachment table with this id, so the result is 0 or the number of
	 * matches, never a list.
	 */
	public int getAttachmentsById(long id) {
		
		int cnt = 0;
        String selectQuery = "SELECT  COUNT(*) AS cnt "
        		            + " FROM " + TABLE_ATTACHMENT + " a "
        		            + " WHERE a." + KEY_ID
        		            + " = " + id ;
                		               
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            	cnt = c.getInt(c.getColumnIndex("cnt"));
            }
        
        c.close();
        return cnt;
	}
	
	/**
	 * The link rows are removed before the attachment rows, and each file deletion depends on a
	 * hash lookup made after its row has been removed.
	 */
	public void deleteAttachmentsForEntry(Entry e) {
        SQLiteDatabase db = dbh.getWritableDatabase();
        // The attachments are read before the link rows are deleted, because the join needs those
        // rows to find them.
        List<Attachment> attachments = getAttachmentsForEntry(e.getId());
        // delete rows from entry_attachment table
        db.delete(TABLE_ENTRY_ATTACHMENT, KEY_ENTRY_ID + " = ?",
                new String[] { String.valueOf(e.getId()) });
        // delete entry attachments; the file is kept while another attachment shares its hash
        for(Attachment a: attachments) {
        	// The row is deleted before the hash lookup so that this attachment cannot match its
        	// own hash; attachments with a null local path never touch the file system.
        	dbh.getAttachmentDao().deleteAttachment(a.getId());
        	
        	Attachment sameHashAttachment = dbh.getAttachmentDao().getAttachmentByHash(a.getHash());
        	if(sameHashAttachment==null){
        	if (a.getLocalPath() != null){
          	 File file = new File(a.getLocalPath());
          	   if (file.exists()){
          		   Log.d("deleting file", file.getAbsolutePath());
          		   file.delete();
          	   	}
        	}
        	}else{
        		Log.d("attachment duplicate", a.getHash());
        	}
        }
	}

}
