package db;

import bl.BL;

import common.db.Conn;
import common.db.SqlSelect;

import config.Module;
import config.Schema;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import util.Log;
import util.sql.SqlUpdate;

/**
 * Parameters kept in the single row of the "config" table, and the modification times of the
 * module resources that DbUtil compares with config.last_sync to decide what to re-sync.
 */
public class DBConfigurationUtils {

	public static Timestamp getSchemaLastModification() {
		return lastModification("data_schema");
	}

	public static Timestamp getContentsLastModification() {
		return lastModification("table_contents");
	}

	public static Timestamp getViewsLastModification() {
		return lastModification("views");
	}

	/**
	 * The newest modification time of that XML resource over the loaded modules (for a jar, the
	 * time of its entry); 0 when none of them has it.
	 */
	private static Timestamp lastModification(String resourceName) {
		long last = 0;
		for (Module module : BL.self().getModules().values()) {
			URL url = Schema.class.getResource(module.getSchemaPath(resourceName, "xml"));
			if (url != null) {
				try {
					URLConnection connection = url.openConnection();
					connection.setUseCaches(false);
					last = Math.max(last, connection.getLastModified());
					connection.getInputStream().close();
				} catch (IOException e) {
					Log.write(e);
				}
			}
		}
		return new Timestamp(last);
	}

	public static void setConfigParam(Conn conn, String key, String value) {
		try {
			SqlUpdate update = configUpdate(conn);
			update.set(key, value);
			update.sync();
		} catch (SQLException e) {
			Log.write(e);
		}
	}

	public static void setConfigParam(Conn conn, String key, Date value) {
		try {
			SqlUpdate update = configUpdate(conn);
			update.set(key, value);
			update.sync();
		} catch (SQLException e) {
			Log.write(e);
		}
	}

	private static SqlUpdate configUpdate(Conn conn) {
		SqlUpdate update = new SqlUpdate("config", conn);
		update.disableChangelog();
		update.conditionWithParams("1 = 1");
		return update;
	}

	/**
	 * "" when the row or the value is absent, or the table cannot be read.
	 */
	public static String getStringParam(Conn conn, String key) {
		SqlSelect select = new SqlSelect("config", conn);
		select.select(key);
		try {
			String value = select.getString(key);
			return value != null ? value : "";
		} catch (SQLException e) {
			Log.write(e);
			return "";
		}
	}
}
