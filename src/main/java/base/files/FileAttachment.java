/*
 * Caches attached files per FileContext, shows their total count on a button and opens the file
 * manager form. The form gets an AttachmentManager that writes through AttachedFileDao and keeps
 * the cache and button in step. Contexts, email and connection are suppliers, read each time they
 * are needed. Files of an unsaved object sit under objectId 0 until bind() moves them to the real
 * id. An instance has at most one file manager form open; opening it again brings that form to the
 * front.
 */
package base.files;

import base.Dict;
import base.files.model.AttachedFile;
import base.files.model.BoundFile;
import base.files.model.FileContext;

import com.google.common.collect.Lists;

import common.base.StreamUtils;
import common.base.util.Log;
import common.base.util.Match;
import common.db.Conn;
import common.swing.component.MyButton;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.forms.AbstractForm;
import core.forms.Form;

import forms.FormContext;
import forms.FormManager;

import java.io.File;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

/**
 * Кнопка прикреплённых файлов: хранит файлы по контекстам, показывает их количество
 * и открывает менеджер файлов, передавая ему AttachmentManager для работы с БД.
 */
public class FileAttachment {

	private static final ImageIcon ICON = new ImageIcon(Form.class.getResource("resources/icons/file-text-o.png"));
	public static final String DEFAULT_LABEL = "<html>" + Dict.$("files") + "&nbsp;&nbsp;&nbsp;&nbsp;";

	private final Supplier<List<FileContext>> contexts;
	private final Supplier<String> email;

	private final Supplier<Conn> conn;

	/**
	 * A context missing from the map has not been loaded. addFiles, removeFiles and filesRemoved
	 * change only contexts that are already present.
	 */
	private final Map<FileContext, List<AttachedFile>> files = new HashMap<FileContext, List<AttachedFile>>() {
		public List<AttachedFile> put(FileContext context, List<AttachedFile> files) {
			return super.put(context, files);
		}
	};

	private final Supplier<Optional<FileContext>> contextToSelect;

	MyButton filesButton = MyButton.button(ICON, DEFAULT_LABEL, this::showFileManager).narrow().width(90);
	private boolean readOnly;

	public FileAttachment(Supplier<List<FileContext>> contexts,
											Supplier<Optional<FileContext>> contextToSelect,
											Supplier<String> email,
											Supplier<Conn> conn) {
		this.contexts = contexts;
		this.contextToSelect = contextToSelect;
		this.email = email;
		this.conn = conn;
	}

	public static FileAttachment create(Supplier<FileContext> context, Supplier<String> email, Supplier<Conn> conn) {
		// Wraps a single context and preselects none.
		return new FileAttachment(() -> Collections.singletonList(context.get()), Optional::empty, email, conn);
	}

	public void setFiles(List<BoundFile> files) {
		Collector<BoundFile, ?, List<AttachedFile>> collector = Collectors.mapping(
				bf -> bf.attachedFile,
				Collectors.toList());
		// Groups by bounding context and replaces only those contexts' lists. Two files on (Order,
		// 12) and one on (Tourist, 40) give two entries, and other cached contexts are kept.
		this.files.putAll(files.stream().collect(Collectors.groupingBy(bf -> bf.boundingContext, collector)));
		updateFilesButton();
	}

	public void updateFilesButton() {
		String text;
		int fileCount = fileCount();
		// With no files the plain label shows; otherwise the total appears in rich blue, for
		// example 3 for three files across all contexts.
		if (fileCount == 0) {
			text = DEFAULT_LABEL;
		} else {
			text = String.format("<html>%s&nbsp;&nbsp;<font color=#%s>%d</font>",
					Dict.$("files"), Colors.toHex(Colors.RICH_BLUE), fileCount);
		}
		filesButton.setText(text);
	}

	private int fileCount() {
		return files.values().stream().mapToInt(List::size).sum();
	}

	/**
	 * Binds files of the unbound context (objectId 0) to the given object
	 */
	public void bind(int objectId, AttachContext context, Conn conn) throws SQLException {
		FileContext bindContext = new FileContext(objectId, context);
		FileContext unboundContext = new FileContext(0, context);
		// Acts only when the unbound context is cached. An empty list is simply dropped. Otherwise
		// the database rows are rebound first, so a SQL failure leaves the cache unchanged.
		if (files.containsKey(unboundContext)) {
			List<AttachedFile> files = this.files.get(unboundContext);
			if (files.isEmpty()) {
				this.files.remove(unboundContext);
			} else {
				AttachedFileDao.changeContext(files, objectId, context, conn);
				this.files.remove(unboundContext);
				this.files.put(bindContext, files);
			}
		}
	}

	public MyButton filesButton() {
		return filesButton;
	}

	private void showFileManager() {
		showFileManager(Collections.emptyList());
	}

	private void showFileManager(List<File> filesToAttach) {
		// Looks for an open FileManagerForm whose "owner" parameter is this very instance.
		Match.match(FormManager.find(FileManagerForm.class)
				.filter(form -> form.getFormContext().getParam("owner") == this)
				.findFirst())
				.some(AbstractForm::toFront).none(() -> {
					FormContext fm = new FormContext(this, conn.get());
					fm.setParam("object_contexts", contexts.get());
					contextToSelect.get().ifPresent(fc -> fm.setParam("context_to_select", fc));
					fm.setParam("owner", this);
					// files_to_attach is set only when there are files to pass.
					if (!filesToAttach.isEmpty())
						fm.setParam("files_to_attach", filesToAttach);
					fm.setParam("manager", attachmentManager());
					fm.setParam("email", email);
					FormManager.open("file_manager", fm);
				});
	}

	private AttachmentManager attachmentManager() {
		return new AttachmentManager() {
			@Override
			public List<AttachedFile> files(FileContext context) {
				// Cached lists win. An uncached objectId 0 gives an empty list without a query;
				// other contexts are loaded synchronously and are not added to the cache.
				if (files.containsKey(context))
					return files.get(context);
				return context.objectId != 0
						? loadFiles(context)
						: Collections.emptyList();
			}

			@Override
			public void filesAsync(FileContext context, Consumer<List<AttachedFile>> consumer) {
				// The consumer is called only on success; nothing calls it if the load fails.
				if (context.objectId == 0) {
					consumer.accept(Collections.emptyList());
				} else {
					MySwingWorker.exec(() -> AttachedFileDao.load(context.context, context.objectId, conn.get()))
							.onSuccess(list -> consumer.accept(StreamUtils.map(list, f -> f.attachedFile)));
				}
			}

			@Override
			public List<AttachedFile> detachedFiles() {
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
				AttachedFileDao.changeContext(files, to.objectId, to.context, conn.get());
				// The database update comes first; the cache and button then change on the EDT,
				// and only for contexts already cached.
				Swing.ensureEDT(() -> {
					removeFiles(from, files);
					addFiles(to, files);
					updateFilesButton();
				});
			}

			public Map<FileContext, List<AttachedFile>> fileMap() {
				return files;
			}

			@Override
			public AttachedFile rename(AttachedFile file, String name, FileContext context) throws SQLException {
				AttachedFile renamed = AttachedFileDao.rename(file, name, conn.get());
				// Replaces cached entries equal to renamed on a copy and stores it under context.
				// An uncached context therefore ends up with an empty list.
				List<AttachedFile> files = StreamUtils.map(existFilesCopy(context), f -> f.equals(renamed) ? renamed : f);
				fileMap().put(context, files);
				return renamed;
			}

			@Override
			public void setFiles(FileContext context, List<AttachedFile> files) {
				Swing.ensureEDT(() -> {
					FileAttachment.this.files.put(context, files);
					updateFilesButton();
				});
			}

			@Override
			public void filesRemoved(FileContext context, List<AttachedFile> removedFiles) {
				Swing.ensureEDT(() -> {
					// Removal goes by equals, on a fresh list, and only for a cached context.
					if (files.containsKey(context)) {
						List<AttachedFile> splitFiles = files.getOrDefault(context, Collections.emptyList())
								.stream()
								.filter(file -> !removedFiles.contains(file))
								.collect(Collectors.toList());
						files.put(context, splitFiles);
						updateFilesButton();
					}
				});
			}

			@Override
			public void filesPublished(List<AttachedFile> files) throws SQLException {
				AttachedFileDao.markAsPublished(files, conn.get());
			}

			@Override
			public boolean isReadOnly() {
				return readOnly;
			}
		};
	}

	public void addFiles(FileContext context, List<AttachedFile> addedFiles) {
		if (files.containsKey(context)) {
			// Works on a copy, so the list stored earlier, which a caller may have made immutable,
			// is never modified.
			List<AttachedFile> files = existFilesCopy(context);
			files.addAll(addedFiles);
			this.files.put(context, files);
		}
	}

	public void removeFiles(FileContext context, List<AttachedFile> removedFiles ) {
		if (files.containsKey(context)) {
			List<AttachedFile> files = existFilesCopy(context);
			// removeAll drops every equal occurrence, not just the first.
			files.removeAll(removedFiles);
			this.files.put(context, files);
		}
	}

	public List<AttachedFile> existFilesCopy(FileContext context) {
		return Lists.newArrayList(files.getOrDefault(context, Collections.emptyList()));
	}

	private List<AttachedFile> loadFiles(FileContext context) {
		try {
			return AttachedFileDao.load(Collections.singletonList(context), conn.get()).stream()
					.map(boundFile -> boundFile.attachedFile)
					.collect(Collectors.toList());
		} catch (SQLException e) {
			// A SQL error is logged and gives an empty list.
			Log.write(e);
			return Collections.emptyList();
		}
	}

	public void addFiles(List<File> files) {
		// If this instance's form is already open it is only brought to the front, and these files
		// are not passed to it.
		showFileManager(files);
	}

	public void setReadOnly(boolean readOnly) {
		// The manager's isReadOnly reads this flag on every call, so a change applies to a form
		// that is already open.
		this.readOnly = readOnly;
	}
}
