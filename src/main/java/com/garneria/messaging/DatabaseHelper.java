/*
 * Stores messages and status items in two SQLite tables for the messaging code. Each public method
 * that touches the database opens it through the helper, runs one statement and closes it before
 * returning, except getFolderContents, which runs on a database the caller supplies. Saving works
 * as update-then-insert: messages are matched by message id and folder, status items by component
 * type. Message.toHashtable keys its map with the column constants declared here, so a message's
 * fields go into the columns without renaming. Version 1 is passed to the helper, and an upgrade
 * drops both tables and recreates them, losing every stored row.
 */
package com.garneria.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The database, table and status column names are used only inside this package; the message
	 * column names below are public because Message builds its field map with them.
	 */
	static final String dbName="SatChat";
	static final String Table="MessageList";
	static final String statusTable="Status";
	
	public static final String ColID="MessageID";
	public static final String ColCreateTime="CreatedTime";
	public static final String ColCompleteTime="CompletedTime";
	/**
	 * SQLite makes this autoincrement key the row id; the message's own id lives in ColID, so one
	 * message id can appear in several rows under different folders.
	 */
	public static final String ColPrimary="_id";
	public static final String ColBody="MessageBody";
	public static final String ColHeader="MessageHeader";
	public static final String ColState="MessageState";
	public static final String ColComplete="Completed";
	public static final String ColRead="MessageRead";
	public static final String ColStatus="MessageStatus";
	public static final String ColError="MessageError";
	public static final String ColType="MessageType";
	public static final String ColTerminalID="TerminalID";
	public static final String ColFoldername="FolderName";
	public static final String ColUpdateMessage="UpdateMessage";
	
	
	private static SQLiteDatabase readDatabase;
	private static SQLiteDatabase writeDatabase;
	private static Context cont;
	
	static final String statColLevel="StatusLevel";
	static final String statColComponent="StatusComponent";
	static final String statColUpdateTime="StatusUpdateTime";
	static final String statColShortText="StatusShortText";
	static final String statColLongText="StatusLongText";
	static final String statColPrimary="_id";
	
	
	/**
	 * Passes a null cursor factory and schema version 1; opening a file with an older version
	 * makes the helper call onUpgrade.
	 */
	public DatabaseHelper(Context context) {
		super(context, dbName, null, 1);
	}
	public static void SetContext(Context context)
	{
		cont=context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	// Every column apart from the key is TEXT, so ids, times and flags are stored as strings; for
	// example, the read flag is matched against the text "false" in getUnreadMessagesCount.
	db.execSQL("CREATE TABLE "+Table+" ("+ColPrimary+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
			   ColID+" TEXT, "+ColComplete+" TEXT, "+ColCreateTime+" TEXT, "+ColCompleteTime+
			   " TEXT, "+ColBody+" TEXT, "+ColHeader+" TEXT, "+ColStatus+" TEXT, "+ColError+" TEXT, "+
			   ColType+" TEXT, "+ColState+" Text, "+ColRead+" TEXT, "+ColFoldername+" TEXT, "+ColTerminalID+" TEXT, "+ColUpdateMessage+" TEXT)");
	db.execSQL("CREATE TABLE "+statusTable+" ("+statColPrimary+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
			   statColComponent+" TEXT, "+statColLevel+" TEXT, "+statColUpdateTime+" TEXT, "+
			   statColShortText+" TEXT, "+statColLongText+" TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both tables are dropped before onCreate runs again, so an upgrade discards all messages
		// and status rows rather than migrating them.
		db.execSQL("DROP TABLE IF EXISTS "+Table);
		db.execSQL("DROP TABLE IF EXISTS "+statusTable);
		onCreate(db);
	}
	
	/**
	 * Updates the message's row in the folder, or inserts one. A message sent moves its row over
	 * from Outgoing.
	 */
	public void AddNewMessage(String folder,  Message msg)
	{
		// Copies every field from Message.toHashtable, then adds the folder, which the message
		// itself does not carry.
		ContentValues values=new ContentValues();
		for(Map.Entry<String,String> field : msg.toHashtable().entrySet())
			values.put(field.getKey(), field.getValue());
		values.put(ColFoldername, folder);
		SQLiteDatabase db=OpenWritableDB();
		// The third argument widens the match for sent messages: saving message 7 to "Sent" gives
		// the IN list ("Sent","Outgoing"), so its Outgoing row is updated and moved to Sent. For
		// any other folder both placeholders hold the same name, so only that folder matches.
		String[] args=new String[]{Integer.toString(msg.GetId()), folder, folder.equals("Sent")?"Outgoing":folder};
		// update returns the number of rows changed; zero means no row had this id in those
		// folders, so a new row is inserted. If several rows match, all are overwritten.
		if(db.update(Table, values, ColID+"=? AND "+ColFoldername+" IN (?,?)", args)==0)
			db.insert(Table, null, values);
		CloseDB(db);
	}
	
	public int GetMessageAutoID(Message msg)
	{
		return -1;
	}
	
	/**
	 * The caller owns db and the returned Cursor and must close both; rows come newest first
	 * because _id only grows.
	 */
	public Cursor getFolderContents(String folder, SQLiteDatabase db)
	{
		return db.rawQuery("SELECT * FROM "+Table+" WHERE "+ColFoldername+"=? ORDER BY "+ColPrimary+" DESC",new String[]{String.valueOf(folder)});
	}
	
	public int getUnreadMessagesCount(){
		SQLiteDatabase db=OpenReadableDB();
		// Counts only Inbox rows whose read column holds "false", the text Boolean.toString writes
		// in Message.toHashtable.
		int count=(int)DatabaseUtils.queryNumEntries(db, Table, ColFoldername+"=? AND "+ColRead+"=?", new String[]{"Inbox", "false"});
		CloseDB(db);
		return count;
	}
	
	public int getFolderCount(String folder){
	  SQLiteDatabase db=OpenReadableDB();
	  int count=(int)DatabaseUtils.queryNumEntries(db, Table, ColFoldername+"=?", new String[]{folder});
	  CloseDB(db);
	  return count;
	}
	
	public void MessageDelete(Message msg, String folder)
	{
		SQLiteDatabase db=OpenWritableDB();
		// Deletes only the row for this id in the given folder; a copy with the same id in another
		// folder stays.
		db.delete(Table, ColID+"=? AND "+ColFoldername+"=?", new String[]{Integer.toString(msg.GetId()), folder});
		CloseDB(db);
	}

	public void RemoveAllOutgoingMessages()
	{
		SQLiteDatabase db=OpenWritableDB();
		// Clears every row in the Outgoing folder; MessagingService calls this while shutting
		// down.
		db.delete(Table, ColFoldername+"=?", new String[]{"Outgoing"});
		CloseDB(db);
	}
	
	public void SQLMessageFunction(String folder, Message msg, int updateType, SQLiteDatabase db)
	{
	}
	
	public void ResetStatusItems()
	{
		SQLiteDatabase db=OpenWritableDB();
		// A null where clause deletes every status row.
		db.delete(statusTable, null, null);
		CloseDB(db);
	}
	
	/**
	 * Keeps one row a status type: the latest item of that type.
	 */
	public void AddNewStatus(StatusItem status)
	{
		ContentValues values=new ContentValues();
		// The component type text is both a stored value and the key matched by the update below.
		values.put(statColComponent, StatusItem.TypeAsString(status.GetType()));
		values.put(statColLevel, StatusItem.LevelAsString(status.GetStatusLevel()));
		values.put(statColUpdateTime, Long.toString(status.GetTime()));
		values.put(statColShortText, status.GetShortText());
		values.put(statColLongText, status.GetDescription());
		SQLiteDatabase db=OpenWritableDB();
		// Update-then-insert keeps one row per component: a newer item of the same type overwrites
		// the older row instead of adding one.
		if(db.update(statusTable, values, statColComponent+"=?", new String[]{values.getAsString(statColComponent)})==0)
			db.insert(statusTable, null, values);
		CloseDB(db);
	}
	
	public void StatusDelete(StatusItem status)
	{
	}
	
	public void SQLStatusFunction(StatusItem status, int updateType, SQLiteDatabase db)
	{
		
	}
	
	private SQLiteDatabase OpenReadableDB(){
		return getReadableDatabase();	
	}
	
	private SQLiteDatabase OpenWritableDB(){
		return getWritableDatabase();
	}
	
	/**
	 * Closes the instance passed in; each public method opens and closes its own, so no connection
	 * is held between calls.
	 */
	private void CloseDB(SQLiteDatabase db){
        db.close();
	}
	
}
