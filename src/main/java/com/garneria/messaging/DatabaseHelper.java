package com.garneria.messaging;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the SatChat SQLite database holding the message list and status tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	static final String dbName="SatChat";
	static final String Table="MessageList";
	static final String statusTable="Status";
	
	public static final String ColID="MessageID";
	public static final String ColCreateTime="CreatedTime";
	public static final String ColCompleteTime="CompletedTime";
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
	
	
	public DatabaseHelper(Context context) {
		// Version 1. Raising it runs onUpgrade, which recreates both tables.
		super(context, dbName, null, 1);
	}
	/**
	 * Stored statically, so it outlives any single helper instance.
	 */
	public static void SetContext(Context context)
	{
		cont=context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	// Every column, including times and flags, is TEXT. _id is the auto-increment key used for
	// ordering, separate from MessageID.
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
		// Any version change drops both tables, so stored messages and statuses are lost rather
		// than migrated.
		db.execSQL("DROP TABLE IF EXISTS "+Table);
		db.execSQL("DROP TABLE IF EXISTS "+statusTable);
		onCreate(db);
	}
	
	public void AddNewMessage(String folder,  Message msg)
	{
	}
	
	public int GetMessageAutoID(Message msg)
	{
		return -1;
	}
	
	public Cursor getFolderContents(String folder, SQLiteDatabase db)
	{
		// Newest first by descending _id. The folder is bound as a parameter, not concatenated.
		// The caller owns the returned cursor and must close it.
		Cursor result=db.rawQuery("SELECT * FROM "+Table+" WHERE "+ColFoldername+"=? ORDER BY "+ColPrimary+" DESC",new String[]{String.valueOf(folder)});
		return result;
	}
	
	public int getUnreadMessagesCount(){
		return 0;
	}
	
	public int getFolderCount(String folder){
	  return 0;
	}
	
	public void MessageDelete(Message msg, String folder)
	{
	}

	public void RemoveAllOutgoingMessages()
	{
	}
	
	public void SQLMessageFunction(String folder, Message msg, int updateType, SQLiteDatabase db)
	{
	}
	
	public void ResetStatusItems()
	{
	}
	
	public void AddNewStatus(StatusItem status)
	{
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
	
	private void CloseDB(SQLiteDatabase db){
        db.close();
	}
	
}
