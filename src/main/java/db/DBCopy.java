/*
 * Copies a full database, in a background SwingWorker, from one configuration to another across
 * three stores: the main data, the changelog and the archive, each with its own source and
 * destination connection. doInBackground first validates both configurations. It then opens and
 * tests all six connections and refuses a destination whose traveler_order table has rows. After
 * that it creates the destination schema and views and streams every persistent table into batched
 * inserts. Failures append localized text to the shared error buffer and are signalled by
 * DBCopyException, so the worker's result is an empty string on success and the accumulated
 * messages otherwise. Progress is a running row counter measured against the total source row
 * count of all three stores.
 */
package db;

import beans.progress.ProgressManager;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import common.db.Conn;
import common.db.DatabaseConfiguration;
import common.db.DatabaseType;
import common.db.SqlSelect;
import common.db.SqlUtils;
import common.db.impl.ResultSet;
import common.db.impl.SqlSelectBuilder;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;
import common.swing.Resources;

import core.KernelApplication;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingWorker;

import org.jdesktop.application.Application;

import util.Log;
import common.base.util.StringUtils;
import util.sql.OldSQLSelectBuilder;
import util.sql.SQL;
import util.sql.SQLInsertBuilder;
import util.sql.SqlUpdate;

/**
 * The String result is the text returned by doInBackground; no intermediate chunks are published,
 * hence Void.
 */
public class DBCopy extends SwingWorker<String, Void>
{
	private DatabaseConfiguration sourceConfiguration;
	private DatabaseConfiguration destConfiguration;
	/**
	 * The six connections are opened in doInBackground and shared by every later step; they stay
	 * null until then and are closed in its finally block.
	 */
	private Conn sourceConn;
	private Conn destConn;
	private Conn sourceChangelogConn;
	private Conn destChangelogConn;
	private Conn sourceArchiveConn;
	private Conn destArchiveConn;
	/**
	 * Schemas are taken from application singletons when the worker is constructed, so the running
	 * application must already be a KernelApplication at that point.
	 */
	private DataSchema mainSchema = DataSchema.self();
	private DataSchema changelogSchema = ((KernelApplication) Application.getInstance()).getChangelogManager().getDataSchema();
	private DataSchema archiveSchema = DatabaseManager.getArchiveDataSchema();
	/**
	 * Collects every user-facing message; the check methods append their text here before throwing
	 * DBCopyException.
	 */
	private StringBuilder error = new StringBuilder();
	/**
	 * Rows are flushed once the counter exceeds this value, so a full batch holds 5,001 rows.
	 */
	private static final int MAX_BATCH_SIZE = 5_000;
	/**
	 * Rows read so far and the total expected, shared between the three copyData passes so one
	 * percentage covers the whole copy.
	 */
	private int myProgress;
	private int maxProgress;


	public DBCopy (DatabaseConfiguration sourceConfiguration, DatabaseConfiguration destConfiguration)
	{
		this.sourceConfiguration = sourceConfiguration;
		this.destConfiguration = destConfiguration;
	}


	/**
	 * @return String with result
	 */
	@Override
	protected String doInBackground()
	{
		setProgress(0);

		try
		{
			// Order matters: configurations are validated before connections are created, and
			// every connection is tested before anything touches the destination.
			checkConfig(sourceConfiguration);
			checkConfig(destConfiguration);

			sourceConn = Conn.create(sourceConfiguration);
			sourceChangelogConn = Conn.createForChangelog(sourceConfiguration);
			sourceArchiveConn = Conn.createForArchive(sourceConfiguration);

			destConn = Conn.create(destConfiguration);
			destChangelogConn = Conn.createForChangelog(destConfiguration);
			destArchiveConn = Conn.createForArchive(destConfiguration);

			checkDB(sourceConn);
			checkDB(sourceChangelogConn);
			checkDB(sourceArchiveConn);

			checkDB(destConn);
			checkDB(destChangelogConn);
			checkDB(destArchiveConn);

			// Only the traveler_order table is inspected to decide whether the destination is
			// empty.
			checkDestinationDatabaseEmptiness(destConn);

			// Tables must exist before views and data are added; each of these steps returns early
			// once the worker is cancelled.
			createTables();
			createViews();

			copyData();

			if (isCancelled())
			{
			}

			// Success is signalled by an empty string, which callers can tell apart from the
			// non-empty error text returned below.
			return "";
		}
		catch (SQLException | DBCopyException e)
		{
			Log.write(e);
			// DBCopyException carries no message of its own, so for it the detailed text is
			// whatever the check method appended before throwing.
			error.append("\n").append(getText("error.copy", e.getMessage()));
		}
		finally
		{
			Conn.close(sourceConn);
			Conn.close(destConn);

			Conn.close(sourceChangelogConn);
			Conn.close(destChangelogConn);

			Conn.close(sourceArchiveConn);
			Conn.close(destArchiveConn);

			// Progress is forced to 100 on every exit path, including failure and cancellation.
			setProgress(100);
		}

		return error.toString();
	}



	private void createViews() throws SQLException
	{
		Views.SELF.updateViews ( destConn );
	}



	private void copyData() throws SQLException
	{
		myProgress = 0;
		// The total is taken before any copying so percentages span all three stores; for example
		// 2,000 main, 500 changelog and 500 archive rows give 3,000.
		maxProgress = getTotalDatabaseRowCount();

		copyData(sourceConn, destConn, mainSchema);
		copyData(sourceChangelogConn, destChangelogConn, changelogSchema);
		copyData(sourceArchiveConn, destArchiveConn, archiveSchema);

		// Role assignments are added only when the source is an embedded database, after all rows
		// are copied.
		if (sourceConn.conf().isEmbedded())
		{
			addUserRoles(destConn);
		}
	}



	/**
	 * Reads a name-to-id map of the roles table and inserts two user_roles rows in one batch,
	 * linking user 1 to the two named roles. It then sets the second of those roles as user 1's
	 * default role. Both role names must be present in the destination roles table.
	 */
	private void addUserRoles(Conn conn) throws SQLException {

	    SqlSelect roles = new SqlSelect("roles", conn);
	    roles.select("name");
	    roles.select("id");
        Map<String,Integer> name2id = roles.getStringToInt();

        SqlUpdate ur = new SqlUpdate("user_roles", conn);
        ur.set("user", 1);
        ur.set("role", name2id.get("Администратор").intValue());
        ur.addBatch();
        ur.set("user", 1);
        ur.set("role", name2id.get("Менеджер").intValue());
        ur.addBatch();
        ur.insert();

        SqlUpdate u = new SqlUpdate("users", conn);
        u.set("default_role", name2id.get("Менеджер").intValue());
        u.condition("id", 1);
        u.update();
    }


	private void createTables() throws SQLException
	{
		// Brings each destination store's tables in line with its schema through
		// DatabaseSynchronizer.
		sync(destConn, mainSchema);
		sync(destChangelogConn, changelogSchema);
		sync(destArchiveConn, archiveSchema);
	}



	/**
	 * A null connection and a failed connection test are both reported; any non-empty message from
	 * testConnection counts as a failure.
	 */
	private void checkDB(Conn conn) throws DBCopyException
	{
		if (conn == null)
		{
			error.append(getText("error.connectionCreatingError", ""));
			throw new DBCopyException();
		}

		String message = conn.testConnection();

		if (StringUtils.notEmpty(message))
		{
			error.append(getText("error.connectionError", conn.getConfigurationName(), message));
			throw new DBCopyException();
		}
	}



	/**
	 * A null configuration is reported with a fixed message, while an invalid one is reported by
	 * its name.
	 */
	private void checkConfig(DatabaseConfiguration dbConfiguration) throws DBCopyException
	{
		if (dbConfiguration == null)
		{
			error.append(getText("error.nullConfig"));
			throw new DBCopyException();
		}

		if (dbConfiguration.isInvalid())
		{
			error.append(getText("error.invalidConfiguration", dbConfiguration.name));
			throw new DBCopyException();
		}

	}



	private void checkDestinationDatabaseEmptiness(Conn destConn) throws SQLException, DBCopyException
	{
		if (destConn.existsTable("traveler_order"))
		{
			SqlSelect sql = new SqlSelect("traveler_order", destConn);

			if (!sql.isEmpty())
			{
				error.append(getText("error.notEmptyDB", destConn.getConfigurationName()));
				throw new DBCopyException();
			}
		}
	}



	private void sync(Conn destConn, DataSchema dataSchema) throws SQLException
	{
		// Skipped entirely once the worker is cancelled.
		if (isCancelled())
		{
			return;
		}

		DatabaseSynchronizer synchronizer = new DatabaseSynchronizer(dataSchema, destConn);
		synchronizer.synchronize();
	}



	private int getTotalDatabaseRowCount() throws SQLException
	{
		return getTotalDatabaseRowCount(sourceConn, mainSchema) +
		       getTotalDatabaseRowCount(sourceChangelogConn, changelogSchema) +
		       getTotalDatabaseRowCount(sourceArchiveConn, archiveSchema);

	}



	/**
	 * Sums row counts only over persistent tables that already exist in the given source store;
	 * views and missing tables contribute nothing.
	 */
	private int getTotalDatabaseRowCount(Conn conn, DataSchema dataSchema) throws SQLException
	{
		int totalRowCount = 0;
		for (ObjectSchema tableSchema : dataSchema.getObjects())
		{
			if (tableSchema.isPersistent() && conn.existsTable(tableSchema.getName()))
			{
				totalRowCount += SQL.getRowCount(tableSchema, conn);
			}
		}

		return totalRowCount;
	}



	/**
	 * Copies each persistent table in schema order. The same field list builds both the INSERT
	 * placeholders and the SELECT columns, so parameter index i refers to the same column on both
	 * sides.
	 */
	private void copyData(Conn sourceConn, Conn destConn, DataSchema dataSchema) throws SQLException
	{
		if (isCancelled())
		{
			return;
		}

		for (ObjectSchema tableSchema : dataSchema.getObjects())
		{
			String tableName = tableSchema.getName();

			if (!tableSchema.isPersistent())
			{
				continue;
			}

			// These two tables are never copied.
			switch (tableName)
			{
                case "ext_lanbevio_rates":
                case "system_events":
					continue;
			}

			// Cancellation is checked between tables, so a table that has been started is copied
			// to its end.
			if (isCancelled())
			{
				return;
			}

			System.out.println("Copying \"" + tableName + "\"...");

			List<String> fields = Lists.newArrayList(tableSchema.getFieldNamesNoObsolete());
            SQLInsertBuilder insertBuilder = new SQLInsertBuilder(tableName, destConn);

            for (String fieldName : fields)
            {
                insertBuilder.set(fieldName, "?");
            }

            PreparedStatement insert = destConn.prepareStatement(insertBuilder.getStatement());

        	SqlSelectBuilder sourceTable = new OldSQLSelectBuilder(tableSchema, sourceConn);
        	sourceTable.select(fields);
            sourceTable.orderBy("id");

			ResultSet resultSet = new ResultSet(sourceTable);
			// On MSSQL this allows explicit id values in identity columns; it is switched OFF
			// again after the table, since SQL Server keeps it ON for only one table at a time.
			setIdentityInsert(destConn, tableSchema, "ON");

			int batchSize = 0;
			// Holds the ids seen in this table only; for example source ids 7, 7, 8 insert 7 and 8
			// once each.
			Set<Integer> allIds = Sets.newHashSet();

			while (resultSet.next())
			{
				if (!isSkipDuplicate(fields, resultSet, allIds))
				{
					for (int i = 1; i <= fields.size(); i++)
					{
						FieldSchema field = tableSchema.getField(fields.get(i - 1));

						// TEXT columns are read as strings; other types keep the driver's object.
						Object value = field.getType() == FieldType.TEXT ?
								resultSet.getString(i) : resultSet.getObject(i);

						if (value != null)
						{
							if (field.getType() == FieldType.BINARY)
							{
								// Binary data goes through byte arrays when either side is H2 and
								// through a stream otherwise.
								if ((sourceConn.conf().type() == DatabaseType.H2) || (destConn.conf().type() == DatabaseType.H2))
								{
									handleHsqlBinary(sourceConn, destConn, resultSet, insert, i);
								}
								else
								{
									insert.setBinaryStream(i, resultSet.getBinaryStream(i));
								}
							}
							else if ((field.getTypeClass() == FieldSchema.TypeClass.DATE) && value instanceof Date)
							{
								// Dates outside the range accepted by common.date.Date are written
								// as the field's null value instead.
								if (common.date.Date.checkRange((Date) value))
								{
									insert.setObject(i, value);
								}
								else
								{
									insert.setObject(i, field.getNullValue());
								}
							}
							else
							{
								insert.setObject(i, value);
							}
						}
						else
						{
							// A missing value is written as the field's own null value.
							insert.setObject(i, field.getNullValue());
						}
					}

					insert.addBatch();
				}
				else
				{
					System.out.println("Duplicate '" + tableName + "'");
				}

				// Skipped duplicates still advance progress and the batch counter, so a flushed
				// batch can contain fewer than 5,001 inserts.
				myProgress++;
				batchSize++;

				if (batchSize > MAX_BATCH_SIZE)
				{
					executeBatch(insert, tableSchema);
					setProgress(ProgressManager.percent(myProgress, maxProgress));
					batchSize = 0;
				}
			}

			// Flushes the rest of the table; 12,000 rows, for example, go out as 5,001, 5,001 and
			// 1,998.
			if (batchSize > 0)
			{
				executeBatch(insert, tableSchema);
				setProgress(ProgressManager.percent(myProgress, maxProgress));
			}

			setIdentityInsert(destConn, tableSchema, "OFF");
		}
	}



	/**
	 * Returns true when the row's id was already seen in this table and records the id either way;
	 * tables without an id field and the id value -1 are never treated as duplicates.
	 */
	private boolean isSkipDuplicate(List<String> fields, ResultSet statement, Set<Integer> allIds) throws SQLException
	{
		boolean result = false;

		if (fields.contains("id"))
		{
			int id = getIdValue(fields, statement);
			if (id != -1)
			{
				result = allIds.contains(id);
				allIds.add(id);
			}
		}

		return result;
	}



	/**
	 * Finds the 1-based column of the id field in SELECT order and reads it as an int, returning
	 * -1 when the field list has no id.
	 */
	private int getIdValue(List<String> fields, ResultSet statement) throws SQLException
	{
		for (int i = 1; i <= fields.size(); i++)
		{
			if ("id".equals(fields.get(i - 1)))
			{
				return statement.getInt(i);
			}
		}

		return -1;
	}



	/**
	 * Бинарные колонки, когда источник или приёмник — H2:
	 * если данные читаются из H2, они читаются в массив байт;
	 * если данные пишутся в H2, поток читается в массив байт.
	 */
	private void handleHsqlBinary(Conn fromConn, Conn toConn, ResultSet resultSet, PreparedStatement insert, int i) throws SQLException
	{
		if (fromConn.conf().type() == DatabaseType.H2)
		{
			// Reading from H2 casts the column value to byte[], so the driver must return a byte
			// array for binary columns.
			byte[] bytes = (byte[]) resultSet.getObject(i);

			if (toConn.conf().type() == DatabaseType.H2)
			{
				insert.setObject(i, bytes);
			}
			else
			{
				insert.setBytes(i, bytes);
			}
		}
		else if (toConn.conf().type() == DatabaseType.H2)
		{
			try
			{
				// The whole stream is read into memory; an IOException is rethrown as SQLException
				// so it follows the copy's normal failure path.
				byte[] bytes = ByteStreams.toByteArray(resultSet.getBinaryStream(i));
				insert.setObject(i, bytes);
			}
			catch (IOException ex)
			{
				throw new SQLException(ex);
			}
		}
	}



	private void executeBatch(PreparedStatement insert, ObjectSchema tableSchema) throws SQLException
	{
		// If the update counts show any row was not inserted, the copy aborts with the table name
		// in the message.
		if (!SqlUtils.checkBatchExecution(insert.executeBatch()))
		{
			throw new SQLException("Not all rows have been inserted into table " + tableSchema.getName());
		}
	}



	private void setIdentityInsert(Conn conn, ObjectSchema tableSchema, String state) throws SQLException
	{
		// Does nothing unless the destination is MSSQL and the table's id field has type ID; state
		// is ON or OFF.
		if (conn.conf().type() != DatabaseType.MSSQL)
		{
			return;
		}

		if (tableSchema.containsField("id") && tableSchema.getField("id").getType() == FieldType.ID)
		{
            String sql = "SET IDENTITY_INSERT " + conn.quote(tableSchema.getName()) + " " + state;
            Statement statement = conn.createStatement();
            statement.execute(sql);
		}
	}



	/**
	 * Drops destination objects in all three stores; with forceDropping false, nothing is dropped
	 * after cancellation.
	 */
	private void dropTablesAndViews(boolean forceDropping) throws SQLException
	{
		dropTablesAndViews(destConn, mainSchema, forceDropping);
		dropTablesAndViews(destChangelogConn, changelogSchema, forceDropping);
		dropTablesAndViews(destArchiveConn, archiveSchema, forceDropping);
	}



	private void dropTablesAndViews(Conn destConn, DataSchema dataSchema, boolean forceDropping) throws SQLException
	{
		if (isCancelled() && !forceDropping)
		{
			return;
		}

		// All statements for one store run as a single batch; obsolete objects are skipped, and an
		// empty drop statement is not added.
		Statement statement = destConn.createStatement();
		for (ObjectSchema tableSchema : dataSchema.getObjects())
		{
			if (tableSchema.isObsolete())
			{
				continue;
			}

			String sql;

			if (tableSchema.isPersistent())
			{
				sql = destConn.getDropTableSql(tableSchema.getName());
			}
			else
			{
				sql = destConn.getDropViewSql(tableSchema.getName());
			}

			if (StringUtils.notEmpty(sql))
			{
				statement.addBatch(sql);
			}

		}

		SqlUtils.checkBatchResults(statement.executeBatch());
	}



	private String getText(String key, String... args)
	{
		// Looks up localized text under the key in DBCopy's resources, filling in args.
		return Resources.getText(key, DBCopy.class, args);
	}



	private class DBCopyException extends Exception
	{

	}
}
