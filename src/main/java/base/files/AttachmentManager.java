package base.files;

import base.files.model.AttachedFile;
import base.files.model.FileContext;

import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;

/**
 * Bridge between the file manager form and storage; implementations choose whether state is kept
 * in memory.
 */
public interface AttachmentManager {

	List<AttachedFile> files(FileContext context);

	/**
	 * Loads files of the context asynchronously and passes them to the consumer
	 */
	void filesAsync(FileContext context, Consumer<List<AttachedFile>> consumer);

	/**
	 * Returns files attached to no one
	 */
	List<AttachedFile> detachedFiles();

	/**
	 * @param file attaching file
	 * @return file with id set received from database
	 */
	AttachedFile attach(AttachedFile file, FileContext context) throws SQLException;

	void detach(List<AttachedFile> files) throws SQLException;

	void changeContext(FileContext from, FileContext to, List<AttachedFile> files) throws SQLException;

	AttachedFile rename(AttachedFile file, String name, FileContext context) throws SQLException;

	/**
	 * Replaces the cached list for the context; notifications may do nothing.
	 */
	void setFiles(FileContext context, List<AttachedFile> files);

	void filesRemoved(FileContext context, List<AttachedFile> files);

	/**
	 * Marks the given files as published in the database.
	 */
	void filesPublished(List<AttachedFile> files) throws SQLException;

	/**
	 * True means the file manager should not allow changes.
	 */
	boolean isReadOnly();
}
