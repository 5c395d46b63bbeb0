/*
 * Holds the server, database, credentials and target folder for one backup run as immutable public
 * fields. create copies host, catalog, user and password from a DatabaseConfiguration.
 */
package base.backup;

import common.db.DatabaseConfiguration;

public class BackupConfiguration {

	public final String server;
	public final String database;
	public final String user;
	public final String password;
	/**
	 * Folder where archives are written; the form passes it trimmed, and it may be empty.
	 */
	public final String backupDir;

	public BackupConfiguration(String server, String database, String user, String password, String backupDir) {
		this.server = server;
		this.database = database;
		this.user = user;
		this.password = password;
		this.backupDir = backupDir;
	}

	public static BackupConfiguration create(DatabaseConfiguration configuration, String backupDir) {
		return new BackupConfiguration(configuration.host(), configuration.catalog(), configuration.user(),
				configuration.password(), backupDir);
	}

}
