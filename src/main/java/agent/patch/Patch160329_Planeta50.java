/*
 * Rebuilds the changelog tables and then rechecks the database configuration, but only when the
 * stored configuration guid equals the literal below.
 */
package agent.patch;

import changelog.ChangelogManager;

import common.db.Conn;
import common.db.SqlSelect;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;

import db.DbUtil;

import java.sql.SQLException;

import patch.Patch;

/**
 * Для инсталяции с данным конфигурационным id пересоздаются таблицы журнала изменений.
 */
public class Patch160329_Planeta50 extends Patch {

	@Override
	public void run() throws SQLException {
		// Any other configuration guid leaves the database untouched.
		if ("7b2e43a0-ef1a-4746-877b-9213d3938428".equals(getConfigurationGuid())) {
			recreateChangelogTables();
			DbUtil.checkDatabaseConfiguration(conn, null);
		}
	}
	
	/**
	 * Reads the guid from the configuration row with id 1.
	 */
	public String getConfigurationGuid() throws SQLException {
		SqlSelect select = new SqlSelect("configuration", conn);
		select.select("guid");
		select.condition("id", 1);
		return select.getString("guid");
	}
	
	private void recreateChangelogTables() throws SQLException {
		// Opens a separate changelog connection, closed by try-with-resources, that shadows the
		// inherited conn. Every object in the changelog data schema gets its table recreated.
		try (Conn conn = Conn.createForChangelog()) {
			for (ObjectSchema schema : ChangelogManager.loadChangelogDataSchema(new DataSchema()).getObjects()) {
				DbUtil.recreateTable(schema, conn);
			}
		}
	}
}
