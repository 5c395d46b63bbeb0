package db;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import common.base.AppParams;
import common.base.util.FileUtils;
import common.db.Conn;
import common.db.DatabaseConfiguration;
import common.db.DatabaseType;
import common.db.Databases;
import common.swing.util.MySwingWorker;

import config.LocalConfiguration;

import core.forms.AbstractMainForm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;

import org.apache.commons.lang.time.FastDateFormat;

import util.Log;
import util.Messenger;

/**
 * Backup of the embedded H2 databases (main, changelog, archive, files) into one zip named
 * "name_yyMMdd_HHmmss.zip". Each database is written online by H2's BACKUP TO, and its files go
 * into the zip under "catalog/", as they lie under the data dir's "db" folder.
 */
public class BackupH2 {
	private static final FastDateFormat stamp = FastDateFormat.getInstance("yyMMdd_HHmmss");
	/** Automatic backups kept in the data dir's backup folder for one configuration. */
	private static final int KEEP_BACKUPS = 7;

	public static String getBackupZipName(String name) {
		return name + "_" + stamp.format(System.currentTimeMillis()) + ".zip";
	}

	public static File getBackupDir() {
		return new File(AppParams.dataDir(), "backup");
	}

	/**
	 * False, with the error logged, when the configuration is not H2 or a backup step fails.
	 */
	public static boolean backup(DatabaseConfiguration conf, File zip) {
		if (conf == null || conf.type() != DatabaseType.H2) {
			return false;
		}
		File tmpDir = new File(getBackupDir(), "tmp");
		try {
			Files.createParentDirs(zip);
			tmpDir.mkdirs();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				for (Databases d : Databases.values()) {
					String catalog = d.getName(conf.catalog());
					// A database that was never created is skipped; connecting would create it.
					if (!new File(AppParams.dataDir(), "db/" + catalog + "/" + catalog + ".mv.db").exists()) {
						continue;
					}
					File part = new File(tmpDir, catalog + ".zip");
					try (Conn conn = Conn.create(conf, d);
						 PreparedStatement st = conn.prepareStatement("BACKUP TO ?")) {
						st.setString(1, part.getAbsolutePath());
						st.execute();
					}
					copyEntries(part, catalog + "/", out);
					part.delete();
				}
			}
			return true;
		} catch (IOException | SQLException e) {
			Log.write(e);
			zip.delete();
			return false;
		} finally {
			tmpDir.delete();
		}
	}

	/**
	 * Backup started from the menu: with manualBackup the user picks the zip file, otherwise it
	 * goes to the data dir's backup folder and is copied to the configured backup directory. The
	 * work runs off the event thread; the result is reported to the user.
	 */
	public static void backup(DatabaseConfiguration conf, boolean manualBackup, AbstractMainForm form) {
		File zip = new File(getBackupDir(), getBackupZipName(conf.name));
		if (manualBackup) {
			JFileChooser chooser = new JFileChooser();
			chooser.setSelectedFile(new File(LocalConfiguration.getStringOpt("backup-directory")
					.map(File::new).filter(File::isDirectory).orElse(getBackupDir()), zip.getName()));
			if (chooser.showSaveDialog(form.getComponent()) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			zip = chooser.getSelectedFile();
		}
		File target = zip;
		MySwingWorker.exec(() -> {
			boolean ok = backup(conf, target);
			if (ok && !manualBackup) {
				copyToBackupDirectory(target);
			}
			return ok;
		}).onSuccess(ok -> {
			if (ok) {
				Messenger.message("Резервная копия базы данных сохранена в файл\n" + target.getAbsolutePath(), form);
			} else {
				Messenger.error("Не удалось создать резервную копию базы данных.", form);
			}
		});
	}

	/**
	 * Copies the zip to the backup directory set in the local configuration, when it exists.
	 */
	public static void copyToBackupDirectory(File zip) {
		LocalConfiguration.getStringOpt("backup-directory")
				.map(File::new)
				.filter(File::isDirectory)
				.filter(dir -> !dir.getAbsoluteFile().equals(zip.getAbsoluteFile().getParentFile()))
				.ifPresent(dir -> {
					try {
						Files.copy(zip, new File(dir, zip.getName()));
					} catch (IOException e) {
						Log.write(e);
					}
				});
	}

	/**
	 * Keeps the newest KEEP_BACKUPS zips of this configuration in the data dir's backup folder.
	 */
	public static void deleteOldBackupFiles(DatabaseConfiguration conf) {
		Pattern p = Pattern.compile(Pattern.quote(conf.name) + "_\\d{6}_\\d{6}\\.zip");
		File[] backups = FileUtils.listFiles(getBackupDir(), f -> f.isFile() && p.matcher(f.getName()).matches());
		// The stamp is fixed-width, so name order is time order.
		Arrays.sort(backups, Comparator.comparing(File::getName).reversed());
		for (int i = KEEP_BACKUPS; i < backups.length; i++) {
			if (!backups[i].delete()) {
				Log.info("Cannot delete old backup " + backups[i], BackupH2.class);
			}
		}
	}

	private static void copyEntries(File zip, String prefix, ZipOutputStream out) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				out.putNextEntry(new ZipEntry(prefix + entry.getName()));
				ByteStreams.copy(in, out);
				out.closeEntry();
			}
		}
	}
}
