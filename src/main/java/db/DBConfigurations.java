package db;

import com.google.common.io.Files;

import common.base.AppParams;
import common.db.Conn;
import common.db.DatabaseConfiguration;
import common.db.DatabaseType;
import common.db.DbParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import util.Log;

/**
 * The current database configuration, kept in the data dir as config/db.properties (an older
 * config/db.conf in the same key=value format is read when there is no db.properties). Keys:
 * name, type (a DatabaseType name), host, catalog, user, password, changelog (true/false; when
 * absent, on for server databases and off for embedded ones).
 * <p>
 * Loading or setting the configuration also hands it to Conn, which all connections are made
 * from.
 */
public class DBConfigurations {
	private static final String FILE = "config/db.properties";
	private static final String OLD_FILE = "config/db.conf";

	private static DatabaseConfiguration current;
	private static boolean loaded;

	public static synchronized boolean exists() {
		load();
		return current != null;
	}

	/**
	 * Null when no configuration is stored.
	 */
	public static synchronized DatabaseConfiguration getCurrent() {
		load();
		return current;
	}

	public static synchronized String getCurrentDatabaseName() {
		load();
		return current != null ? current.name : "";
	}

	/**
	 * Stores the configuration as the current one and makes Conn use it.
	 */
	public static synchronized void setCurrentDb(DatabaseConfiguration conf) {
		current = conf;
		loaded = true;
		Conn.setConfiguration(conf);
		save(conf);
	}

	private static void load() {
		if (loaded) {
			return;
		}
		loaded = true;
		File file = new File(AppParams.dataDir(), FILE);
		if (!file.exists()) {
			file = new File(AppParams.dataDir(), OLD_FILE);
		}
		if (!file.exists()) {
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			Log.write(e);
			return;
		}
		current = fromProperties(props);
		Conn.setConfiguration(current);
	}

	private static DatabaseConfiguration fromProperties(Properties props) {
		DatabaseType type = DatabaseType.find(props.getProperty("type", "").trim()).getOrElse(DatabaseType.H2);
		DbParams params = new DbParams(type,
				props.getProperty("host", "").trim(),
				props.getProperty("catalog", "").trim(),
				props.getProperty("user", "").trim(),
				props.getProperty("password", ""));
		String name = props.getProperty("name", "").trim();
		DatabaseConfiguration conf = name.isEmpty() ? new DatabaseConfiguration(params) : new DatabaseConfiguration(name, params);
		String changelog = props.getProperty("changelog");
		if (changelog != null ? Boolean.parseBoolean(changelog.trim()) : !type.isEmbedded()) {
			conf.enableChangelog();
		}
		return conf;
	}

	private static void save(DatabaseConfiguration conf) {
		Properties props = new Properties();
		props.setProperty("name", conf.name);
		props.setProperty("type", conf.type().name());
		props.setProperty("host", conf.host());
		props.setProperty("catalog", conf.catalog());
		props.setProperty("user", conf.user());
		props.setProperty("password", conf.password() != null ? conf.password() : "");
		props.setProperty("changelog", String.valueOf(conf.isChangelogEnabled()));
		File file = new File(AppParams.dataDir(), FILE);
		try {
			Files.createParentDirs(file);
			try (OutputStream out = new FileOutputStream(file)) {
				props.store(out, "Database configuration");
			}
		} catch (IOException e) {
			Log.write(e);
		}
	}
}
