package com.garneria.database;

import com.garneria.database.exceptions.GeneralDatabaseException;
import com.garneria.database.exceptions.QueryExecutionException;
import com.garneria.gentest.Hooks;

import java.util.Hashtable;
import java.util.Vector;

public abstract class DatabaseManager
{
	public final String getDbName()
	{
		return dbName;
	}

	/**
	 * The database name in this case is the file name minus the extension.
	 * E.g., SampleDb.db is 'SampleDb'
	 */
	protected String dbName;
	
	public static DatabaseManager databaseManagerFactory(Object frameworkLink)
	{
		Hooks.getInstance().i("Getting DatabaseManager instance");
		return new DatabaseManagerImp(frameworkLink);
	}
	
	/**
	 * If there is no database named dbName, it is created
	 */
	public abstract void openOrCreateDatabase(String dbName) throws GeneralDatabaseException;

	public abstract boolean isOpen() throws GeneralDatabaseException;

	public abstract void close() throws GeneralDatabaseException;

	/**
	 * For statements that return no rows, such as Insert, Update and Delete
	 */
	public abstract void writeCommand(String statementStr, Vector arguments) throws GeneralDatabaseException, QueryExecutionException;

	/**
	 * For Selects. Returns a vector of the rows, represented as a Hashtable mapping column name to value. If it is an invalid query, an exception is thrown.
	 */
	public abstract Vector query(String queryStr, Vector arguments) throws GeneralDatabaseException, QueryExecutionException;

	/**
	 * A list of all table names in the connected database
	 */
	public Vector listTables() throws GeneralDatabaseException, QueryExecutionException
	{
		if (isOpen())
		{
			Vector tables = new Vector();
			Vector result = query("SELECT name FROM sqlite_master WHERE type = 'table';", null);
			for (int i = 0; i < result.size(); i++)
			{
				if (result.elementAt(i) instanceof Hashtable)
				{
					tables.add(((Hashtable) result.elementAt(i)).get("name").toString());
				}
				else
				{
					throw new GeneralDatabaseException("Invalid data type in result set: " + result.elementAt(i).getClass().getName());
				}
			}
			return tables;
		}
		else
		{
			throw new GeneralDatabaseException("Database is not open");
		}
	}

	/**
	 * Returns a vector of the column names. This method is vendor-specific (SQLite 3)
	 */
	public Vector columnSpecification(String tableName) throws GeneralDatabaseException, QueryExecutionException
	{
		Vector columns = new Vector();
		Vector result = query("PRAGMA table_info(" + tableName + ")", null);
		for (int i = 0; i < result.size(); i++)
		{
			if (result.elementAt(i) instanceof Hashtable)
			{
				columns.add(((Hashtable) result.elementAt(i)).get("name").toString());
			}
			else
			{
				throw new GeneralDatabaseException("Unrecognised data type in query result");
			}
		}
		return columns;
	}

	/**
	 * Runs a series of SQL commands in a batch with a transaction
	 */
	public void batchWrite(String sqlTemplate, Vector argumentSets) throws GeneralDatabaseException, QueryExecutionException
	{
		beginTransaction();
		try
		{
			for (int i = 0; i < argumentSets.size(); i++)
			{
				writeCommand(sqlTemplate, (Vector) argumentSets.elementAt(i));
			}
			commitTransaction();
		}
		catch (GeneralDatabaseException e)
		{
			rollbackTransation();
			throw e;
		}
		catch (QueryExecutionException e)
		{
			rollbackTransation();
			throw e;
		}
	}

	public abstract void beginTransaction() throws GeneralDatabaseException;

	/**
	 * If an exception is thrown, its associated rollbackTransaction() must be called
	 */
	public abstract void commitTransaction() throws GeneralDatabaseException;

	public abstract void rollbackTransation() throws GeneralDatabaseException;

	public abstract boolean inTransaction() throws GeneralDatabaseException;

	public boolean containsTable(String tableName) throws GeneralDatabaseException, QueryExecutionException
	{
		Vector tables = listTables();
		return (tables.contains(tableName) || tables.contains(tableName.toUpperCase()) || tables.contains(tableName.toLowerCase()));
	}

	public void createTable(String tableName, Vector fields) throws GeneralDatabaseException, QueryExecutionException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		sb.append(tableName);
		sb.append(" (");
		for (int i = 0; i < fields.size(); i++)
		{
			sb.append(fields.elementAt(i));
			if (i != fields.size() - 1)
			{
				sb.append(',');
			}
		}
		sb.append(')');
		writeCommand(sb.toString(), null);
	}

	/**
	 * Checks that each element in requiredFields exists in the database table, and if
	 * it doesn't, it is added.
	 */
	public void syncTableColumns(String tableName, Vector requiredFields) throws GeneralDatabaseException, QueryExecutionException
	{
		if (isOpen())
		{
			Vector existing = columnSpecification(tableName);
			Vector newColumns = new Vector();
			for (int i = 0; i < requiredFields.size(); i++)
			{
				if (!(existing.contains(requiredFields.elementAt(i))))
				{
					newColumns.add(requiredFields.elementAt(i));
				}
			}
			for (int i = 0; i < newColumns.size(); i++)
			{
				writeCommand("ALTER TABLE " + tableName + " ADD COLUMN " + newColumns.elementAt(i).toString(), null);
			}
		}
		else
		{
			throw new GeneralDatabaseException("Database is not open");
		}
	}
}
