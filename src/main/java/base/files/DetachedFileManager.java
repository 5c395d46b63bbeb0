/*
 * Serves files bound to no object through the AttachmentManager interface. It keeps no cache: each
 * call goes straight to AttachedFileDao with a connection taken from the supplier at that moment,
 * and the notification methods are no-ops.
 */
package base.files;

import base.files.model.AttachedFile;
import base.files.model.FileContext;

import common.base.util.Log;
import common.db.Conn;
import common.swing.util.MySwingWorker;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class DetachedFileManager implements AttachmentManager {

	private final Supplier<Conn> conn;

	public DetachedFileManager(Supplier<Conn> conn) {
		this.conn = conn;
	}

	@Override
	public List<AttachedFile> files(FileContext context) {
		// The detached list comes only from detachedFiles or filesAsync.
		return Collections.emptyList();
	}

	@Override
	public void filesAsync(FileContext context, Consumer<List<AttachedFile>> consumer) {
		// Ignores the context and loads the detached files on a MySwingWorker; the consumer gets
		// the list on success, and a failure is only logged.
		MySwingWorker.exec(() -> AttachedFileDao.loadDetached(conn.get()))
				.onSuccess(consumer)
				.onFailure(Log::write);
	}

	@Override
	public List<AttachedFile> detachedFiles() {
		// A SQL error is logged and gives an empty list.
		try {
			return AttachedFileDao.loadDetached(conn.get());
		} catch (SQLException e) {
			Log.write(e);
		}
		return Collections.emptyList();
	}

	@Override
	public AttachedFile attach(AttachedFile file, FileContext context) throws SQLException {
		return AttachedFileDao.attach(file, context.objectId, context.context, conn.get());
	}

	@Override
	public void detach(List<AttachedFile> files) throws SQLException {
		AttachedFileDao.detach(files, conn.get());
	}

	@Override
	public void changeContext(FileContext from, FileContext to, List<AttachedFile> files) throws SQLException {
		// Only the destination is written; from is not used.
		AttachedFileDao.changeContext(files, to.objectId, to.context, conn.get());
	}

	@Override
	public AttachedFile rename(AttachedFile file, String name, FileContext context) throws SQLException {
		return AttachedFileDao.rename(file, name, conn.get());
	}

	@Override
	public void setFiles(FileContext context, List<AttachedFile> files) {
		// do nothing
	}

	@Override
	public void filesRemoved(FileContext context, List<AttachedFile> files) {
		// do nothing
	}

	@Override
	public void filesPublished(List<AttachedFile> files) throws SQLException {
		AttachedFileDao.markAsPublished(files, conn.get());
	}

	@Override
	public boolean isReadOnly() {
		// Detached files are always editable here.
		return false;
	}

}
