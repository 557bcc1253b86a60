/*
 * Implements DatabaseManager on Android's SQLite through a private SQLiteOpenHelper. The
 * constructor keeps the framework object only if it is a Context. openOrCreateDatabase then builds
 * the helper for "<dbName>.db", and each later call takes the database from that helper. Writes
 * bind every argument as a string, and queries return each row as a Hashtable of column name to
 * string value. Transactions run on the writable database, and commit and rollback act only while
 * one is active.
 */
package com.garneria.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.garneria.database.exceptions.GeneralDatabaseException;
import com.garneria.gentest.Hooks;

import java.util.Hashtable;
import java.util.Vector;

public class DatabaseManagerImp extends DatabaseManager
{
	protected Context context;
	protected DbHelper conn;

	/**
	 * Any other object leaves context null, and openOrCreateDatabase then throws.
	 */
	public DatabaseManagerImp(Object context)
	{
		if (context instanceof Context)
		{
			this.context = (Context) context;
		}
	}

	@Override
	public void openOrCreateDatabase(String dbName) throws GeneralDatabaseException
	{
		if (context != null)
		{
			this.dbName = dbName;
			// SQLiteOpenHelper opens or creates the file lazily, on the first getReadableDatabase
			// or getWritableDatabase call, which isOpen makes.
			conn = new DbHelper(context, dbName + ".db");
		}
		else
		{
			throw new GeneralDatabaseException("Context has not been set");
		}
	}

	@Override
	public boolean isOpen() throws GeneralDatabaseException
	{
		return (conn == null) ? false : conn.getReadableDatabase().isOpen();
	}

	@Override
	public void close() throws GeneralDatabaseException
	{
		if (conn != null)
		{
			conn.close();
			conn = null;
		}
	}

	@Override
	public void writeCommand(String statementStr, Vector arguments) throws GeneralDatabaseException
	{
		if (isOpen())
		{
			Hooks.getInstance().DbWrite(statementStr, arguments);
			// With no arguments the statement runs through execSQL; otherwise its placeholders are
			// bound in order at 1-based indexes, all as text.
			if (arguments != null && arguments.size() != 0)
			{
				SQLiteStatement stat = conn.getWritableDatabase().compileStatement(statementStr);
				for (int i = 0; i < arguments.size(); i++)
				{
					stat.bindString(i + 1, arguments.elementAt(i).toString());
				}
				stat.execute();
				stat.close();
			}
			else
			{
				conn.getWritableDatabase().execSQL(statementStr);
			}
		}
		else
		{
			throw new GeneralDatabaseException("Database is not open");
		}
	}

	@Override
	public Vector query(String queryStr, Vector arguments) throws GeneralDatabaseException
	{
		if (isOpen())
		{
			Vector results = new Vector();
			// Adds a trailing semicolon when one is missing, so "SELECT 1" becomes "SELECT 1;".
			if (!queryStr.endsWith(";"))
			{
				queryStr = queryStr + ";";
			}
			Hooks.getInstance().DbRead(queryStr, arguments);
			Cursor rs;
			if (arguments != null && arguments.size() != 0)
			{
				String[] args = new String[arguments.size()];
				for (int i = 0; i < arguments.size(); i++)
				{
					args[i] = arguments.elementAt(i).toString();
				}
				rs = conn.getReadableDatabase().rawQuery(queryStr, args);
			}
			else
			{
				rs = conn.getReadableDatabase().rawQuery(queryStr, null);
			}
			if (rs != null)
			{
				while (rs.moveToNext())
				{
					Hashtable curr = new Hashtable();
					String[] columns = rs.getColumnNames();
					for (int i = 0; i < columns.length; i++)
					{
						// Hashtable rejects null values, so a NULL cell also falls to the getInt
						// branch, not only a getString failure.
						try
						{
							curr.put(columns[i], rs.getString(i));
						}
						catch (Exception e)
						{
							curr.put(columns[i], Integer.toString(rs.getInt(i)));
						}
					}
					results.add(curr);
				}
				rs.close();
			}
			Hooks.getInstance().v("Query results: " + results.toString());
			return results;
		}
		else
		{
			throw new GeneralDatabaseException("Database is not open");
		}
	}

	@Override
	public boolean inTransaction()
	{
		return conn.getWritableDatabase().inTransaction();
	}

	@Override
	public void beginTransaction()
	{
		Hooks.getInstance().d("beginTransaction");
		conn.getWritableDatabase().beginTransaction();
	}

	@Override
	public void commitTransaction()
	{
		// Commit and rollback do nothing outside a transaction; commit marks it successful before
		// ending it, while rollback ends it unmarked, so its changes are discarded.
		if (inTransaction())
		{
			Hooks.getInstance().d("commitTransaction");
			conn.getWritableDatabase().setTransactionSuccessful();
			conn.getWritableDatabase().endTransaction();
		}
	}

	@Override
	public void rollbackTransation() throws GeneralDatabaseException
	{
		if (inTransaction())
		{
			Hooks.getInstance().d("rollbackTransaction");
			conn.getWritableDatabase().endTransaction();
		}
	}

	private class DbHelper extends SQLiteOpenHelper
	{
		public DbHelper(Context context, String dbName)
		{
			// Version 1 with empty onCreate and onUpgrade: tables are made by callers through
			// createTable and syncTableColumns, not by the helper.
			super(context, dbName, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
