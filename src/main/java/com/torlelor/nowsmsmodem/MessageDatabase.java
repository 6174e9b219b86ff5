package com.torlelor.nowsmsmodem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Queue of received messages awaiting delivery. One message can sit in memory with id -1 ahead of
 * the rmsgs table.
 */
public class MessageDatabase extends SQLiteOpenHelper {
	//	Database version
    private static final int DATABASE_VERSION = 1;

    //	Database Name
    private static final String DATABASE_NAME = "rmsgDB";

    //	getFirst, insert and delete are synchronized: each opens and closes the shared database,
    //	and the poster thread and the SMS receiver call them at the same time

    //	Object lock to guard access to cachedMessage
    public Object cacheLock = new Object();

    //	Cached message (that can be used instead of updating the database)
    public ReceivedMessage cachedMessage = null;

    
    public MessageDatabase(Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
		//	Construct the CREATE TABLE statement that will create the table
		sqLiteDatabase.execSQL(
		        "CREATE TABLE rmsgs ( " +
		                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		                "msgfrom TEXT, " +
		                "msgtext TEXT, " +
		                "msgudh TEXT, " +
		                "msgbody TEXT, " +
		                "receiptMessageId TEXT, " +
		                "receiptMessageStatus TEXT )");
    }

    
    /**
     * Any schema version change drops every queued message.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
		//	Drop table if exists
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS rmsgs");
        //	Create fresh tables
        this.onCreate(sqLiteDatabase);
    }
    

	/**
	 * Peeks without removing. The cached message is returned before any table row, and null means
	 * the queue is empty.
	 */
	public synchronized ReceivedMessage getFirst() {
		ReceivedMessage message = null;
		
		//	Check if the cached message exists; if so use it
		synchronized(cacheLock) { 
			if (cachedMessage != null)
				return cachedMessage;
		}
		
		//  Get reference to readable DB
		SQLiteDatabase db = this.getReadableDatabase();
		//	Build query
		Cursor cursor = db.rawQuery("SELECT  * FROM rmsgs LIMIT 1", null);

		//	No results returned, so return a null reference
		if (cursor == null) {
			db.close();
			return null;
		}
		if (cursor.getCount() == 0) {
			cursor.close();
			db.close();
			return null;
		}
		
		cursor.moveToFirst();
	
		message = new ReceivedMessage();
		// Table rows carry their AUTOINCREMENT id, which is always positive and so never collides
		// with the -1 cache marker.
		message.setId(Integer.parseInt(cursor.getString(0)));
		message.setFrom(cursor.getString(1));
		message.setText(cursor.getString(2));
		message.setUdh(cursor.getString(3));
		message.setBody(cursor.getString(4));
		message.setReceiptMessageId(cursor.getString(5));
		message.setReceiptMessageStatus(cursor.getString(6));

	    Log.d("getFirstRmsg()", message.toString());
	    //close connection
	    cursor.close();
	    db.close();
	  
		return message;
	}
    
    
	/**
	 * The message's own id is not written, because SQLite assigns a new one.
	 */
	public synchronized void insert(ReceivedMessage message) {
		//  Get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();
			 
		ContentValues values = new ContentValues();
		values.put("msgfrom", message.getFrom());
		values.put("msgtext", message.getText());
		values.put("msgudh", message.getUdh());
		values.put("msgbody", message.getBody());
		values.put("receiptMessageId", message.getReceiptMessageId());
		values.put("receiptMessageStatus", message.getReceiptMessageStatus());
	
		//	Insert
		db.insert("rmsgs", null, values);
			 
		//	Close the database
		db.close();
	}
    
	
	/**
	 * The first message goes to the cache while the cache is free, and later ones go to the table.
	 * The caller's object is changed, since its id is set to -1.
	 */
	public void enqueue(ReceivedMessage message) {
		//	Log the transaction
	    Log.d("addRmsg", message.toString());
	    //	First check if the cache is being used
	    synchronized(cacheLock) { 
		    if (cachedMessage == null) {
		    	//	The cache is not being used, so cache this message and return
		    	cachedMessage = message;
		    	cachedMessage.setId(-1);
		    	return;
		    }
	    }
		//	Otherwise we will insert the new message into the database
		insert(message);
	}
	
	/**
	 * Id -1 clears the cache only while a message is cached. Any other id deletes that row.
	 */
	public synchronized void delete(ReceivedMessage message) {
	    //	First check if the cache is being used
	    synchronized(cacheLock) { 
	    	if (cachedMessage != null) {
		    	if (message.getId() == -1) {
		    	    //	This is the cached message, so clear the cache and return
		    		cachedMessage = null;
		    		return;
		    	}
	    	}
	    }
		//  Get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();

		//	Delete the message
		db.delete("rmsgs",	//	table name
		       "id = ?",	//	selections
		       new String[] { String.valueOf(message.getId()) });

		//close database
		db.close();
		//	Log this as well
	    Log.d("deleteRmsg", message.toString());
	}
	
	/**
	 * Moves the cached message into the table, where it receives a real id. The message's id must
	 * be -1, otherwise nothing happens.
	 */
	public void flushCached(ReceivedMessage message) {
	    //	First check if the cache is being used
	    synchronized(cacheLock) { 
	    	if (cachedMessage != null) {
		    	if (message.getId() == -1) {
		    	    //	This is the cached message, so insert it into the database
		    		insert(cachedMessage);
		    		cachedMessage = null;
		    	}
	    	}
	    }
	}

}
