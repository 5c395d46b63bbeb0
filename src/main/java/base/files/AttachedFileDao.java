/*
 * Reads and writes rows of the "files" table, each tying a stored file to an object id and an
 * AttachContext. Loading starts from select(), narrows it by one or more (context, object_id)
 * pairs and wraps each row, built by model(), in a BoundFile. Writes go through SqlUpdate: attach
 * inserts a row, changeContext rebinds rows, rename changes a name, detach deletes rows and
 * markAsPublished sets the published flag. Every method uses the Conn it is given and opens no
 * connection of its own.
 */
package base.files;

import base.files.model.AttachedFile;
import base.files.model.BoundFile;
import base.files.model.FileContext;

import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;

import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import util.sql.SqlUpdate;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toList;

public class AttachedFileDao {

	/**
	 * Loads all files attached to the objectId in the given context
	 */
	public static List<BoundFile> load(AttachContext context, int objectId, Conn conn) throws SQLException {
		// An objectId of 0 returns an empty list without running a query.
		if (objectId == 0)
			return Collections.emptyList();
		return load(singletonList(new FileContext(objectId, context)), conn);
	}

	/**
	 * Loads files not bound to any object
	 */
	public static List<AttachedFile> loadDetached(Conn conn) throws SQLException {
		// Detached files are the rows matching FileContext.NONE, sorted by descending id, so ids
		// 3, 7, 5 come back as 7, 5, 3.
		return load(singletonList(FileContext.NONE), conn).stream()
				.map(boundFile -> boundFile.attachedFile)
				.sorted((f1, f2) -> f2.id - f1.id)
				.collect(toList());
	}

	/**
	 * Loads all files bound to any of the given contexts
	 */
	public static List<BoundFile> load(List<FileContext> contexts, Conn conn) throws SQLException {
		if (contexts.isEmpty())
			return emptyList();

		SqlSelect select = select(conn);
		select.select("object_id");
		select.select("context");
		// One context gives two plain conditions. Several contexts give one OR clause of
		// "[context] = c and [object_id] = n" parts, so (Order, 12) and (Tourist, 40) give
		// "[context] = 1 and [object_id] = 12" or "[context] = 5 and [object_id] = 40".
		if (contexts.size() == 1) {
			FileContext fc = contexts.get(0);
			select.condition("context", fc.context);
			select.condition("object_id", fc.objectId);
		} else {
			Function<FileContext, String> filter = fc -> "[context] = " + fc.context.getId() + " and [object_id] = " + fc.objectId;
			select.conditionOr(contexts.stream().map(filter).collect(toList()));
		}

		List<BoundFile> files = new ArrayList<>();
		while (select.next()) {
			AttachedFile file = model(select);
			int objectId = select.getInt("object_id");
			// A stored context id with no matching constant becomes None.
			AttachContext context = AttachContext.getById(select.getInt("context"));
			FileContext boundingContext = new FileContext(objectId, context);
			files.add(new BoundFile(file, boundingContext));
		}
		return files;
	}

	/**
	 * Selects only the columns model() reads; callers add their own columns and conditions before
	 * iterating.
	 */
	public static SqlSelect select(Conn conn) {
		SqlSelect select = new SqlSelect("files", conn);
		select.select("id");
		select.select("guid");
		select.select("ext");
		select.select("name");
		select.select("published");
		return select;
	}

	public static AttachedFile model(SqlSelect select) throws SQLException {
		return new AttachedFile(select.getInt("id"),
				select.getString("guid"),
				select.getString("name"),
				select.getString("ext"),
				select.getBoolean("published"));
	}

	/**
	 * Inserts a new row. The size is the inventory file's current length and the user is the
	 * current application user; the returned file carries the id from inserted().
	 */
	public static AttachedFile attach(AttachedFile file, int objectId, AttachContext context, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("files", conn);
		update.set("guid", file.guid);
		update.set("ext", file.ext);
		update.set("name", file.name);
		update.set("datetime", ZonedDateTime.now());
		update.set("size", file.invFile().length());
		update.set("user", AppCore.userId());
		update.set("object_id", objectId);
		update.set("context", context);
		return file.withId(update.inserted());
	}

	public static void detach(List<AttachedFile> attachedFiles, Conn conn) throws SQLException {
		List<Integer> ids = getIds(attachedFiles);
		// getIds drops zero ids, so when none remain no delete is issued.
		if (ids.isEmpty())
			return;

		SqlUpdate update = new SqlUpdate("files", conn);
		update.condition("id", ids);
		update.delete();
	}

	/**
	 * Rebinds all given rows to the new object and context in a single update.
	 */
	public static void changeContext(List<AttachedFile> files, int newObjectId, AttachContext context, Conn conn)
			throws SQLException {
		SqlUpdate u = new SqlUpdate("files", conn);
		u.set("object_id", newObjectId);
		u.set("context", context);
		u.condition("id", getIds(files));
		u.update();
	}

	public static AttachedFile rename(AttachedFile file, String name, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("files", conn);
		update.set("name", name);
		update.updateWithId(file.id);
		return file.withName(name);
	}

	public static List<Integer> getIds(List<AttachedFile> attachedFiles) {
		// Keeps only non-zero ids, so files with ids 4, 0, 9 give 4, 9.
		return attachedFiles.stream().filter(f -> f.id != 0).map(f -> f.id).collect(toList());
	}

	public static void markAsPublished(List<AttachedFile> files, Conn conn) throws SQLException {
		// An empty list issues no update.
		if (files.isEmpty())
			return;
		SqlUpdate update = new SqlUpdate("files", conn);
		update.set("published", true);
		update.condition("id", files.stream().map(f -> f.id).collect(toList()));
		update.update();
	}

	public static int getFileCount(Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("files", conn);
		// The COUNT over id is read back under the "id" column name.
		select.select(Aggregate.COUNT, "id");
		return select.getInt("id");
	}

}
