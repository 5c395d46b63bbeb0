/*
 * Keeps a local inventory of file copies under the data directory and mirrors their contents in
 * the separate Files database. New files are copied to AttachedFile.invFile() and logged to a
 * files.data file in a folder named by the first two guid characters. Removal moves a copy into a
 * "removed" folder that is deleted at JVM exit, and restoreRemoved can copy it back before then.
 * publish upserts contents keyed by guid, download writes them back into the inventory, and sync
 * publishes the current user's unpublished files and then flags them in the main database.
 */
package base.files;

import base.files.model.AttachedFile;

import bl.Configuration;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import common.base.AppParams;
import common.base.date.DateUtils;
import common.base.util.FileUtils;
import common.db.Conn;
import common.db.Databases;
import common.db.SqlSelect;

import core.AppCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import util.Log;
import util.sql.SqlUpdate;

public class AttachedFileOps {

	public static final String FILES_DIR = "files";
	public static final String THUMBNAIL_DIR = "thumbnails";
	public static final String TEMP_DIR = "temp";

	/**
	 * Копирует файл src в папку Inventory под произвольным guid-рандомным именем
	 * @param src файл, который нужно скопировать
	 */
	public AttachedFile copyToInventory(File src, String filename) throws IOException {
		return copyNewToInventory(src, new AttachedFile(filename));
	}

	/**
	 * Копирует файл src в папку Inventory под произвольным guid-рандомным именем
	 * @param src файл, который нужно скопировать
	 * @param ext - расширение файла
	 */
	public AttachedFile copyToInventory(File src, String filename, String ext) throws IOException {
		return copyNewToInventory(src, new AttachedFile(filename, ext));
	}

	private AttachedFile copyNewToInventory(File src, AttachedFile attachedFile) throws IOException {
		copyToInventory(src, attachedFile);

		// A guid beginning "ab" is logged to files/ab/files.data under the data directory. Each
		// line holds the current millis, the guid and the filename, separated by spaces.
		File aiLog = new File(AppParams.dataDir(), FILES_DIR + '/' + attachedFile.guid.substring(0, 2) + "/files.data");
		String timestamp = System.currentTimeMillis() + " " + attachedFile.guid + " " + attachedFile.filename();
		Files.append(timestamp + "\n", aiLog, Charsets.UTF_8);

		return attachedFile.created();
	}

	private void copyToInventory(File src, AttachedFile attachedFile) throws IOException {
		File dest = attachedFile.invFile();
		// Creates missing parent folders first, because Files.copy does not create them; an
		// existing destination is overwritten.
		Files.createParentDirs(dest);
		Files.copy(src, dest);
	}

	public void removeFromInventory(AttachedFile file) throws IOException {
		File invFile = file.invFile();
		if (invFile.exists()) {
			File parent = invFile.getParentFile();
			// The removed copy keeps the inventory file name, which is how restoreRemoved finds it
			// again.
			File removed = new File(removedDir(), invFile.getName());
			Files.createParentDirs(removed);
			Files.move(invFile, removed);
			// The moved copy is deleted only when the JVM exits normally, so it can be restored
			// only during the same run.
			removed.deleteOnExit();

			// The old parent folder is also scheduled for deletion, but File.delete fails on a
			// non-empty folder, so it goes only if it is empty at exit.
			if (parent.exists() && parent.isDirectory())
				parent.deleteOnExit();
		}
	}

	public void restoreRemoved(List<AttachedFile> files) throws IOException {
		for (AttachedFile file : files) {
			File removed = new File(removedDir(), file.invFile().getName());
			// Throws on the first missing copy; files earlier in the list have already been
			// restored.
			if (removed.exists())
				copyToInventory(removed, file);
			else
				throw new FileNotFoundException("File " + file.invFile().getName() + " not found in removed");
		}
	}

	private File removedDir() {
		return new File(AppParams.dataDir(), FILES_DIR + "/removed");
	}

	/**
	 * Copies file to a directory. Filename is taken from attachedFile
	 */
	public File prepareViewFile(AttachedFile attachedFile, File dest) throws IOException {
		// An existing file with the same name in dest is overwritten.
		File destFile = new File(dest, attachedFile.filename());
		Files.createParentDirs(destFile);
		Files.copy(attachedFile.invFile(), destFile);
		return destFile;
	}

	public File createTempDir() {
		// Only builds a path named by the current millis; the folder itself is not created here.
		return new File(AppParams.dataDir(), TEMP_DIR + '/' + String.valueOf(System.currentTimeMillis()));
	}

	public List<AttachedFile> publish(List<AttachedFile> files) throws IOException, SQLException {
		if (files.isEmpty())
			return Collections.emptyList();
		List<AttachedFile> published = Lists.newArrayList();
		// Uses its own connection to the Files database. Files with no inventory copy are skipped
		// and left out of the returned list.
		try (Conn conn = Conn.create(Databases.Files)) {
			for (AttachedFile file : files) {
				File invFile = file.invFile();
				if (invFile.exists()) {
					SqlUpdate update = new SqlUpdate("files", conn);
					update.set("guid", file.guid);
					update.set("ext", file.ext);
					update.set("name", file.name);
					update.set("datetime", DateUtils.now());
					update.set("size", invFile.length());
					update.set("file", invFile);
					// The upsert is keyed by guid, so publishing the same file again replaces its
					// stored row.
					update.condition("guid", file.guid);
					update.upsert();
					published.add(file.published());
				}
			}
		}
		return published;
	}

	public List<AttachedFile> download(List<AttachedFile> files, FxTask.PubTask<List<AttachedFile>> progress) throws SQLException, IOException {
		List<AttachedFile> downloaded = Lists.newArrayListWithCapacity(files.size());
		try (Conn conn = Conn.create(Databases.Files)) {
			SqlSelect select = new SqlSelect("files", conn, AppCore.fileManager().filesDataSchema);
			select.select("guid");
			select.select("file");
			// One query fetches every requested guid. Each returned row is matched to the first
			// file in the list with that guid.
			select.conditionWithStrings("guid", files.stream().map(f -> f.guid).collect(Collectors.toList()));
			while (select.next()) {
				String guid = select.getString("guid");
				Optional<AttachedFile> op = files.stream().filter(f -> f.guid.equals(guid)).findFirst();
				if (op.isPresent()) {
					AttachedFile file = op.get();
					File invFile = file.invFile();
					Files.createParentDirs(invFile);
					InputStream is = select.getInputStream("file");
					FileOutputStream os = null;
					// Both streams are closed in finally even if the copy fails. progress receives
					// each file as soon as it is written, and the result holds only files whose
					// guid was found.
					try {
						os = new FileOutputStream(invFile);
						ByteStreams.copy(is, os);
						file = file.downloaded();
						progress.updateValue(Collections.singletonList(file));
						downloaded.add(file);
					} finally {
						FileUtils.closeQuietly(os);
						FileUtils.closeQuietly(is);
					}
				}
			}
		}
		return downloaded;
	}

	/**
	 * Публикует в файловую БД неопубликованные файлы текущего пользователя,
	 * если приложение не локальное и файловая БД включена
	 */
	public void sync() {
		// Does nothing for a local application or when file_db_enabled is false.
		if (AppCore.local() || !Configuration.self().getBoolean("file_db_enabled")) return;
		try (Conn conn = Conn.create()) {
			SqlSelect select = AttachedFileDao.select(conn);
			select.condition("published", false);
			select.condition("user", AppCore.userId());

			// Files whose inventory copy is missing are dropped before publishing.
			List<AttachedFile> files = select.fetch(AttachedFileDao::model)
					.stream()
					.filter(file -> file.invFile().exists())
					.collect(Collectors.toList());
			// Only the files publish() actually wrote are marked as published; SQL and IO errors
			// are logged and not rethrown.
			AttachedFileDao.markAsPublished(publish(files), conn);
		} catch (SQLException | IOException e) {
			Log.write(e);
		}
	}
}
