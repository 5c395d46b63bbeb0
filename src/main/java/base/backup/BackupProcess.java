/*
 * Background worker that creates a backup archive in the configured folder and returns it. For a
 * local H2 database it delegates to BackupH2. Otherwise it first checks that the SQL Server is
 * reachable through localhost, then backs up the main, _changelog and _archive databases to .bak
 * files in a temporary folder under the data directory, and zips them into the backup folder. A
 * successful run then deletes other archives stamped today. Progress is reported as stage property
 * changes, and cancellation is checked between steps.
 */
package base.backup;

import com.google.common.collect.ImmutableList;

import common.base.util.Log;
import common.base.util.ZipUtils;
import common.swing.util.MySwingWorker;

import core.AppCore;

import db.BackupH2;
import db.DBConfigurations;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;

import static common.base.AppParams.dataDir;
import static common.base.util.FileUtils.listFiles;
import static java.lang.Integer.valueOf;
import static java.lang.System.currentTimeMillis;
import static java.util.Collections.singleton;
import static java.util.regex.Pattern.compile;
import static java.util.stream.Collectors.toList;
import static org.apache.log4j.Logger.getLogger;

public class BackupProcess extends MySwingWorker<Optional<File>> {

	private final BackupConfiguration conf;

	public BackupProcess(BackupConfiguration conf) {
		this.conf = conf;
	}

	@Override
	protected Optional<File> doInBackground() throws Exception {
		return backup();
	}

	/**
	 * In the SQL Server branch checkIfLocalhost runs first, so a remote server fails with
	 * NonLocalhost before any file is touched.
	 */
	public Optional<File> backup() throws BackupException {
		Optional<File> zip;
		if (AppCore.local())
			zip = backupH2();
		else {
			checkIfLocalhost();
			zip = backupMssql();
		}
		zip.ifPresent(this::removePreviousTodaysBackups);
		return zip;
	}

	/**
	 * The H2 branch fires only the backup stage and reports a failed BackupH2 call as an empty
	 * result rather than an exception.
	 */
	private Optional<File> backupH2() {
		firePropertyChange("stage", "check", "backup");
		File zipFile = getZipFile(new File(conf.backupDir));
		if (BackupH2.backup(DBConfigurations.getCurrent(), zipFile))
			return Optional.of(zipFile);
		else
			return Optional.empty();
	}

	/**
	 * Runs only the SQL Server path, without the H2 branch or the localhost check that backup
	 * performs.
	 */
	public void runMssqlBackup() throws BackupException {
		backupMssql().ifPresent(this::removePreviousTodaysBackups);
	}

	/**
	 * BACKUP DATABASE writes its file on the SQL Server machine, so the .bak files appear under
	 * the local data directory only when that server is this host.
	 */
	private Optional<File> backupMssql() throws BackupException {
		firePropertyChange("stage", "check", "backup");
		File tmpDir = new File(dataDir(), "backup");
		File backupDir = new File(conf.backupDir);

		checkDirectoryExists(tmpDir);
		checkDirectoryExists(backupDir);

		// Database names are the configured one plus suffixes, for example shop, shop_changelog
		// and shop_archive; bakFiles lists their .bak paths in the same order.
		List<String> databases = ImmutableList.of("", "_changelog", "_archive").stream()
				.map(suffix -> conf.database + suffix)
				.collect(toList());

		List<File> bakFiles = databases.stream()
				.map(db -> new File(tmpDir, db + ".bak"))
				.collect(toList());

		for (String db : databases) {
			if (isCancelled())
				return Optional.empty();
			backupMssql(db, tmpDir);
		}

		Optional<File> zip = zip(backupDir, bakFiles);
		// A non-empty zip makes the .bak files redundant, so they are removed; a zero-length zip
		// is deleted but is still returned.
		zip.ifPresent(file -> {
			if (file.length() > 0)
				tryToRemove(bakFiles);
			else if (!file.delete())
				Log.write("Can't delete " + file.getAbsolutePath(), getClass());
		});
		return zip;
	}

	public void checkDirectoryExists(File backupDir) throws BackupException {
		// Creates missing folders including their parents; only a failed creation raises
		// BackupException.
		if (!backupDir.exists() && !backupDir.mkdirs()) {
			IOException e = new IOException("Can't create backup directory " + backupDir.getAbsolutePath());
			e.fillInStackTrace();
			throw new BackupException(e);
		}
	}

	/**
	 * This cleanup runs after a successful zip, so a failure here is logged rather than failing
	 * the run.
	 */
	private void tryToRemove(List<File> bakFiles) {
		try {
			removeBakFiles(bakFiles);
		} catch (BackupException e) {
			getLogger(BackupProcess.class).error("Can't remove bak files", e);
		}
	}

	/**
	 * Stops at the first file that exists but cannot be deleted.
	 */
	private void removeBakFiles(Collection<File> bakFiles) throws BackupException {
		for (File bak : bakFiles)
			if (bak.exists() && !bak.delete()) {
				IOException e = new IOException("Can't remove bak file " + bak.getAbsolutePath());
				e.fillInStackTrace();
				throw new BackupException(e);
			}
	}

	/**
	 * If the run was cancelled after the database backups, zipping is skipped and the .bak files
	 * stay in the temporary folder.
	 */
	private Optional<File> zip(File backupDir, List<File> bakFiles) throws BackupException {
		if (isCancelled())
			return Optional.empty();
		firePropertyChange("stage", "backup", "zip");
		File zipFile = getZipFile(backupDir);
		try {
			Log.info("Zipping backup...", BackupProcess.class);
			ZipUtils.compress(zipFile, bakFiles);
			Log.info("Backup zipped to " + zipFile.getAbsolutePath(), BackupProcess.class);
		} catch (IOException e) {
			throw new BackupException(e);
		}
		return Optional.of(zipFile);
	}

	/**
	 * Names the archive after the database and the current time, for example shop_ followed by
	 * yyMMdd_HHmmss and .zip, which is the form that BackupForm and extractDateTime parse.
	 */
	private File getZipFile(File backupDir) {
		FastDateFormat format = FastDateFormat.getInstance("yyMMdd_HHmmss");
		return new File(backupDir, conf.database + "_" + format.format(currentTimeMillis()) + ".zip");
	}

	/**
	 * Connects to localhost plus any instance suffix, with the same credentials and database, and
	 * runs select 1. Any connection or driver-loading failure becomes NonLocalhost.
	 */
	private void checkIfLocalhost() throws BackupException {
		Log.info("Check backup from localhost", BackupProcess.class);
		String instance = extractInstanceSuffix(conf.server);
		BackupConfiguration configuration = new BackupConfiguration("localhost" + instance, conf.database, conf.user,
				conf.password, conf.backupDir);
		String url = constructConnectionUrl(conf.database, configuration);

		Connection con = null;
		Statement stmt = null;
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			con = DriverManager.getConnection(url);
			stmt = con.createStatement();
			stmt.executeQuery("select 1");
		} catch (SQLException | ClassNotFoundException e) {
			throw new BackupException.NonLocalhost(e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (con != null)
					con.close();
			} catch (SQLException e) {
				Log.write(e);
			}
		}
	}

	/**
	 * Keeps the backslash, so srv\inst yields \inst and the check targets localhost\inst; a server
	 * without a backslash yields an empty suffix.
	 */
	private String extractInstanceSuffix(String server) {
		int j = server.indexOf("\\");
		if (j != -1) {
			String instance = server.substring(j);
			return instance;
		}
		return "";
	}

	private void backupMssql(String database, File backupDir) throws BackupException {
		if (isCancelled())
			return;
		String url = constructConnectionUrl(database, conf);

		// BACKUP DATABASE appends to an existing file by default, so the old .bak is removed first
		// to keep one backup set per file.
		File bak = new File(backupDir, database + ".bak");
		removeBakFiles(singleton(bak));

		Connection con = null;
		Statement stmt = null;
		try {
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			con = DriverManager.getConnection(url);
			stmt = con.createStatement();
			Log.info("Backing up " + database, BackupProcess.class);
			// identifier and path are quoted/escaped for T-SQL
			stmt.execute("backup database [" + database.replace("]", "]]") + "] to disk='"
					+ bak.getAbsolutePath().replace("'", "''") + "'");
			Log.info("Backed up " + database + " to " + bak.getAbsolutePath(), BackupProcess.class);

		} catch (SQLException | ClassNotFoundException e) {
			throw new BackupException(e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (con != null)
					con.close();
			} catch (SQLException e) {
				Log.write(e);
			}
		}
	}

	private String constructConnectionUrl(String database, BackupConfiguration conf) {
		String server = conf.server;

		String host, instance = "";
		int j = server.indexOf("\\");
		if (j != -1) {
			host = server.substring(0, j);
			instance = server.substring(j + 1);
		} else
			host = server;

		String url = "jdbc:jtds:sqlserver://" + host + "/";
		url = url + database;
		url += ";user=" + conf.user + ";password=" + conf.password;
		if (!"".equals(instance))
			url += ";instance=" + instance;
		return url;
	}

	/**
	 * Deletes every zip in the backup folder, whatever its database prefix and other than the new
	 * one, whose name ends in a timestamp later than today's midnight, so repeated runs on one day
	 * leave the latest archive. Names without a timestamp are kept, and so is a file stamped
	 * exactly at midnight, since isAfter is strict.
	 */
	private void removePreviousTodaysBackups(File backupFile) {
		File dir = new File(conf.backupDir);
		LocalDateTime dayStart = LocalDateTime.now().toLocalDate().atStartOfDay();
		for (File f : listFiles(dir, "zip"))
			if (!f.getName().equals(backupFile.getName())) {
				Optional<LocalDateTime> dateTime = extractDateTime(f.getName());
				if (dateTime.isPresent() && dateTime.get().isAfter(dayStart))
					f.delete();
			}
	}

	private static final Pattern backupDateTimePattern = compile("(\\d{2})(\\d{2})(\\d{2})_(\\d{2})(\\d{2})(\\d{2}).zip");

	/**
	 * Reads a two-digit year, month, day, hour, minute and second, adding 2000 to the year; groups
	 * out of range make LocalDateTime.of throw DateTimeException.
	 */
	private Optional<LocalDateTime> extractDateTime(String filename) {
		Matcher matcher = backupDateTimePattern.matcher(filename);
		if (matcher.find()) {
			LocalDateTime dateTime = LocalDateTime.of(
					2000 + valueOf(matcher.group(1)),
					valueOf(matcher.group(2)),
					valueOf(matcher.group(3)),
					valueOf(matcher.group(4)),
					valueOf(matcher.group(5)),
					valueOf(matcher.group(6)));
			return Optional.of(dateTime);
		} else
			return Optional.empty();
	}

}
